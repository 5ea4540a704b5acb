/*
 * Base type for messages on the connection: subclasses read their fields from a NetInput, write
 * them to a NetOutput, and may override handle, which does nothing by default.
 */
package ru.velrira.mcoreconnector.network.protocol;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

public abstract class Packet {

    public abstract void read(NetInput buf) throws IOException;

    public abstract void write(NetOutput buf) throws IOException;

    public void handle(AbstractPacketHandler handler) {

    }

}

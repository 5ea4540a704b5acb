/*
 * Carries a single player name as a length-prefixed UTF-8 string and hands it to the handler
 * overload for this type.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * Sent by the proxy when a player quits.
 */
public class PlayerLeave extends Packet {
    private String name;

    public PlayerLeave() {
    }

    public PlayerLeave(String name) {
        this.name = name;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // After the packet id the frame holds only this string, so its own length prefix is the
        // only bound read uses.
        name = buf.readString();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeString(name);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

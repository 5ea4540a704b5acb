/*
 * Wraps one free-form status string, sent as a VarInt byte length and UTF-8 bytes; with no getter,
 * the value moves only through read, write and handle.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.server;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * What an arena server's plug-ins report to the core.
 */
public class ArenaStatus extends Packet {
    private String status;

    public ArenaStatus() {
    }

    public ArenaStatus(String status) {
        this.status = status;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // A status of 300 UTF-8 bytes is preceded by a 2-byte VarInt length.
        status = buf.readString();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeString(status);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

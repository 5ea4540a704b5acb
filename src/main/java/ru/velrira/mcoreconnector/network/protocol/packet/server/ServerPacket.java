/*
 * Carries a server's address, port, name and player limit across the link: write puts the four
 * fields out as string, var-int, string, var-int, read takes them back in that same order, and
 * handle passes the packet to the handler's overload for this type.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.server;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * Sent by a Bukkit server to announce itself: its address, name and player limit.
 */
public class ServerPacket extends Packet {
    private String ip;
    private int port;
    private String name;
    private int maxPlayers;

    /**
     * Leaves the strings null and the numbers 0 until read fills them.
     */
    public ServerPacket() {
    }

    public ServerPacket(String ip, int port, String name, int maxPlayers) {
        this.ip = ip;
        this.port = port;
        this.name = name;
        this.maxPlayers = maxPlayers;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // The reads must keep the exact order of the writes below, since each field starts where
        // the one before it ended in the stream.
        ip = buf.readString();
        port = buf.readVarInt();
        name = buf.readString();
        maxPlayers = buf.readVarInt();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeString(ip);
        buf.writeVarInt(port);
        buf.writeString(name);
        buf.writeVarInt(maxPlayers);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

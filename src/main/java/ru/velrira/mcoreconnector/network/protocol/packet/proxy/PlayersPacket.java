/*
 * Sends a list of players as a VarInt count followed by three strings per entry: name, address,
 * server. Because the array starts empty, a packet made with no arguments writes only a zero
 * count, one byte.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * The players online, with their address and server. Sent empty, it asks for the list.
 */
public class PlayersPacket extends Packet {
    /**
     * The empty default keeps write from failing on a packet built with the no-argument
     * constructor.
     */
    private Info[] players = new Info[0];

    public PlayersPacket() {
    }

    public PlayersPacket(Info[] players) {
        this.players = players;
    }

    /**
     * One online player.
     */
    public static class Info {
        /**
         * Private, but the outer class reads them directly in write, which nested-class access
         * allows.
         */
        private String name;
        private String ip;
        private String server;

        public Info(String name, String ip, String server) {
            this.name = name;
            this.ip = ip;
            this.server = server;
        }
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // The count from the peer sizes the array before any entry is read.
        players = new Info[buf.readVarInt()];
        for (int i = 0; i < players.length; i++) {
            // Arguments are evaluated left to right, matching the name, ip, server order write
            // uses.
            players[i] = new Info(buf.readString(), buf.readString(), buf.readString());
        }
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeVarInt(players.length);
        for (Info info : players) {
            buf.writeString(info.name);
            buf.writeString(info.ip);
            buf.writeString(info.server);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

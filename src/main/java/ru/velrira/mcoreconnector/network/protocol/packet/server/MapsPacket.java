/*
 * Holds a list of map names, sent as a VarInt count followed by one length-prefixed UTF-8 string
 * per name. read replaces the array each time, and write needs maps set, because the field has no
 * default.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.server;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * The map names that the core hands to the plug-ins of a Bukkit server.
 */
public class MapsPacket extends Packet {
    private String[] maps;

    public MapsPacket() {
    }

    public MapsPacket(String[] maps) {
        this.maps = maps;
    }

    public String[] getMaps() {
        return maps;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // For three maps the frame holds 3 as a one-byte VarInt, then three strings, each with its
        // own length prefix.
        maps = new String[buf.readVarInt()];
        for (int i = 0; i < maps.length; i++) {
            maps[i] = buf.readString();
        }
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeVarInt(maps.length);
        for (String s : maps) {
            buf.writeString(s);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

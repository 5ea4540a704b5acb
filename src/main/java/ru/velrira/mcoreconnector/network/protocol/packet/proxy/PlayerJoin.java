/*
 * Carries a player's address and name as two length-prefixed UTF-8 strings, address first; the
 * private fields are reached only through read and write.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * Sent by the proxy when a player logs in.
 */
public class PlayerJoin extends Packet {
    private String ip;
    private String name;

    public PlayerJoin() {
    }

    public PlayerJoin(String ip, String name) {
        this.ip = ip;
        this.name = name;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // ip is read before name to match the order write emits them; swapping either side would
        // mix the two up.
        ip = buf.readString();
        name = buf.readString();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeString(ip);
        buf.writeString(name);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

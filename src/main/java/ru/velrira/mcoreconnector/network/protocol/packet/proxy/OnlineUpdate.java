/*
 * Holds a single player count, sent as a VarInt and passed to the handler overload for this type.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * The core's count of online players, shown in the proxy's server list.
 */
public class OnlineUpdate extends Packet {
    private int online;

    public OnlineUpdate() {
    }

    public OnlineUpdate(int online) {
        this.online = online;
    }

    public int getOnline() {
        return online;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // writeVarInt shifts without sign, so a count of 300 takes 2 bytes while any negative
        // value takes 5.
        online = buf.readVarInt();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeVarInt(online);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

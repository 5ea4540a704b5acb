/*
 * Describes one connection: whether it is closed, the packet handler in use, packet writing, the
 * PacketProtocol for id lookup, closing, and access to the Netty channel and the BossHandler in
 * its pipeline.
 */
package ru.velrira.mcoreconnector.network.protocol.channel;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.PacketProtocol;
import ru.velrira.mcoreconnector.network.protocol.handler.BossHandler;
import ru.velrira.mcoreconnector.network.protocol.handler.PacketHandler;

public interface ChannelWrapper {

    boolean isClosed();

    PacketHandler getHandler();

    void setHandler(PacketHandler handler);

    void write(Packet packet);

    PacketProtocol getProtocol();

    void close();

    InetSocketAddress getAddress();

    Channel getHandle();

    BossHandler getBoss();

    ChannelWrapper getChannel();

}

/*
 * Adds connection lifecycle callbacks to the per-packet hooks; BossHandler calls connected,
 * disconnected and exception, and each is empty by default.
 */
package ru.velrira.mcoreconnector.network.protocol.handler;

import ru.velrira.mcoreconnector.network.protocol.channel.ChannelWrapper;

public abstract class PacketHandler extends AbstractPacketHandler {

    public void disconnected(ChannelWrapper channel) {

    }

    public void connected(ChannelWrapper channel) {

    }

    public void exception(Throwable t) {

    }
}

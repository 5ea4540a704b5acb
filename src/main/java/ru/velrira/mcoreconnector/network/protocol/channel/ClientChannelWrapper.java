/*
 * Wraps a Netty channel and the PacketProtocol it uses; BossHandler creates it when the channel
 * becomes active. The handler is not stored here but read from and written to the BossHandler
 * found in the channel pipeline.
 */
package ru.velrira.mcoreconnector.network.protocol.channel;

import io.netty.channel.Channel;

import java.net.InetSocketAddress;

import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.PacketProtocol;
import ru.velrira.mcoreconnector.network.protocol.handler.BossHandler;
import ru.velrira.mcoreconnector.network.protocol.handler.PacketHandler;

public class ClientChannelWrapper implements ChannelWrapper {

    private volatile boolean closed;
    private Channel handle;
    private PacketProtocol protocol;

    public ClientChannelWrapper(Channel channel, PacketProtocol protocol) {
        this.handle = channel;
        this.protocol = protocol;
    }

    public PacketProtocol getProtocol() {
        return this.protocol;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Looks up the BossHandler in the pipeline on every call, so a BossHandler must be installed
     * there.
     */
    public PacketHandler getHandler() {
        return getHandle().pipeline().get(BossHandler.class).getHandler();
    }

    public void setHandler(PacketHandler handler) {
        getHandle().pipeline().get(BossHandler.class).setHandler(handler);
    }

    /**
     * Each write is flushed at once; the packet travels the pipeline as an object, so its encoding
     * depends on the pipeline's outbound handlers.
     */
    public void write(Packet packet) {
        handle.writeAndFlush(packet);
    }

    public void close() {
        // Later calls return early; pending writes are flushed before the channel is closed.
        if (this.closed) return;

        this.closed = true;
        handle.flush();
        handle.close();
        handle.disconnect();
    }

    public InetSocketAddress getAddress() {
        // The cast requires a socket-based channel whose remote address is an InetSocketAddress.
        return (InetSocketAddress) handle.remoteAddress();
    }

    @Override
    public Channel getHandle() {
        return this.handle;
    }

    @Override
    public BossHandler getBoss() {
        return getHandle().pipeline().get(BossHandler.class);
    }

    @Override
    public ChannelWrapper getChannel() {
        return this;
    }
}

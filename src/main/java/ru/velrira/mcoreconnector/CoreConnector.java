/*
 * Holds a single Netty client connection from a plugin to a core server. start() connects and then
 * stores the instance in a static field that getInstance() returns. bootstrap() builds each
 * channel's pipeline as sizer, codec and BossHandler, with the codec and BossHandler sharing one
 * PacketProtocol. A failed connect schedules another bootstrap() five seconds later. The server
 * and proxy handlers arrive through their setters: while either is non-null the connector counts
 * as connected, and sendPacket writes to that handler's channel.
 */
package ru.velrira.mcoreconnector;

import com.google.common.base.Preconditions;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;

import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import ru.velrira.mcoreconnector.network.connection.handlers.Proxy;
import ru.velrira.mcoreconnector.network.connection.handlers.Server;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.PacketCodec;
import ru.velrira.mcoreconnector.network.protocol.PacketProtocol;
import ru.velrira.mcoreconnector.network.protocol.PacketSizer;
import ru.velrira.mcoreconnector.network.protocol.ProtocolMode;
import ru.velrira.mcoreconnector.network.protocol.handler.BossHandler;

public class CoreConnector
{

    /**
     * Set by start() and cleared by shutdown(); null before start() runs.
     */
    private static CoreConnector connector;

    private ProtocolMode mode;
    private InetSocketAddress address;
    private EventLoopGroup group;

    /**
     * Written by the connect listener on every attempt; isConnected() does not read it.
     */
    private boolean connected;

    private Server server;
    private Proxy proxy;

    private String name;

    public CoreConnector(ProtocolMode mode, InetSocketAddress address, EventLoopGroup group)
    {
        this.mode = mode;
        this.address = address;
        this.group = group;
    }

    public static CoreConnector getInstance()
    {
        return connector;
    }

    public ProtocolMode getMode()
    {
        return mode;
    }

    public void start()
    {
        // Only one connector may be registered at a time: a second start(), even on another
        // instance, throws IllegalStateException until shutdown() clears the field.
        Preconditions.checkState(connector == null);

        System.out.println("[Core] Connecting to: " + address.getHostString() + ":" + address.getPort());
        bootstrap();
        // bootstrap() does not wait for the connect, so the instance is registered even while the
        // channel is not yet up or is retrying.
        connector = this;
    }

    public boolean isConnected()
    {
        // Connected here means a handler has been attached, not that the socket is open.
        return server != null || proxy != null;
    }

    public void sendPacket(Packet packet)
    {
        // When both handlers are set, the server handler wins; with neither, the packet is dropped
        // without error.
        if (server != null)
        {
            server.getChannel().write(packet);
        } else if (proxy != null)
        {
            proxy.getChannel().write(packet);
        }
    }

    public Server getServer()
    {
        return server;
    }

    public void setServer(Server server)
    {
        this.server = server;
    }

    public Proxy getProxy()
    {
        return proxy;
    }

    public void setProxy(Proxy proxy)
    {
        this.proxy = proxy;
    }

    public Bootstrap bootstrap()
    {
        Bootstrap b = new Bootstrap();
        // Uses the native epoll transport when the platform supports it, otherwise NIO.
        b.channel((Epoll.isAvailable()) ? EpollSocketChannel.class : NioSocketChannel.class);
        b.handler(new ChannelInitializer<SocketChannel>()
        {
            @Override
            protected void initChannel(SocketChannel channel) throws Exception
            {
                final ChannelPipeline pipeline = channel.pipeline();

                channel.config().setOption(ChannelOption.IP_TOS, 0x18);
                // TCP_NODELAY disables Nagle's algorithm, so small packets are sent at once rather
                // than batched.
                channel.config().setOption(ChannelOption.TCP_NODELAY, true);

                // A new protocol object is made per channel and handed to both the codec and
                // BossHandler, so they share the same instance.
                PacketProtocol protocol = new PacketProtocol();

                // Inbound bytes run through handlers in insertion order: the sizer frames them
                // before the codec decodes them and BossHandler receives packets. Outbound writes
                // pass back through the codec and then the sizer.
                pipeline.addLast("sizer", new PacketSizer());
                pipeline.addLast("codec", new PacketCodec(protocol));

                pipeline.addLast("handler", new BossHandler(mode, protocol));
            }
        });
        b.group(group);
        ChannelFuture future = b.connect(address);
        future.addListener((ChannelFutureListener) channelFuture ->
        {
            if (channelFuture.isSuccess())
            {
                System.out.println("Connected to: " + address.getHostString() + ":" + address.getPort());
            } else
            {
                // Retry the connection after a delay
                System.out.println("Connection failed. Reconnecting...");
                // Each retry calls bootstrap() again with a new Bootstrap and channel, every five
                // seconds with no limit, until a connect succeeds or the event loop is shut down.
                channelFuture.channel().eventLoop().schedule(this::bootstrap, 5L, TimeUnit.SECONDS);
            }

            connected = channelFuture.isSuccess();
        });
        // start() ignores the returned Bootstrap.
        return b;
    }

    public void shutdown()
    {
        // Only clears the static reference; the channel and event loop group keep running unless
        // the caller shuts the group down.
        connector = null;
    }

    public InetSocketAddress getAddress()
    {
        return address;
    }

    public EventLoopGroup getGroup()
    {
        return group;
    }

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }
}

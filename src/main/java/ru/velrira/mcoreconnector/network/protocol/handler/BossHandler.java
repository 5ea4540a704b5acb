/*
 * Sits in a Netty pipeline as the inbound end of a client connection and moves packet handling off
 * the event loop. channelRead only queues each decoded Packet; a thread started in channelActive
 * takes them in arrival order and calls handle with whichever PacketHandler is current, so
 * setHandler changes the target for every packet taken after it. channelActive also creates the
 * ClientChannelWrapper that connected, disconnected and refreshReadTimeoutHandler() use. When the
 * channel goes inactive, the worker thread is interrupted and, unless the event loop is shutting
 * down, a new connection is bootstrapped five seconds later.
 */
package ru.velrira.mcoreconnector.network.protocol.handler;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.ConnectTimeoutException;
import io.netty.handler.timeout.ReadTimeoutException;
import io.netty.handler.timeout.ReadTimeoutHandler;
import io.netty.handler.timeout.WriteTimeoutException;

import java.net.ConnectException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.network.connection.handlers.HandshakeHandler;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.PacketProtocol;
import ru.velrira.mcoreconnector.network.protocol.ProtocolMode;
import ru.velrira.mcoreconnector.network.protocol.channel.ChannelWrapper;
import ru.velrira.mcoreconnector.network.protocol.channel.ClientChannelWrapper;

public class BossHandler extends ChannelInboundHandlerAdapter {

    /**
     * Set in channelActive and null until then.
     */
    private ChannelWrapper channel;

    /**
     * Starts as a HandshakeHandler; the worker thread reads this field for each packet, so a
     * replacement takes effect from the next packet taken.
     */
    private PacketHandler handler;

    private PacketProtocol protocol;

    /**
     * Seconds, as passed to ReadTimeoutHandler; zero or less removes the read timeout.
     */
    private int readTimeout = 30;

    /**
     * Unbounded queue that channelRead fills and the worker thread drains.
     */
    private BlockingQueue<Packet> packets = new LinkedBlockingQueue<>();
    private Thread packetHandleThread;

    public BossHandler(ProtocolMode mode, PacketProtocol protocol) {
        this.protocol = protocol;
        this.handler = new HandshakeHandler(channel);
    }

    public void setHandler(PacketHandler handler) {
        this.handler = handler;
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
        String message;
        // A plain ConnectException counts as a timeout only when its message contains that text,
        // in any case.
        if ((cause instanceof ConnectTimeoutException) || ((cause instanceof ConnectException) && (cause.getMessage().toLowerCase().contains("connection timed out")))) {
            message = "Connection timed out.";
        } else if (cause instanceof ReadTimeoutException) {
            message = "Read timed out.";
        } else if (cause instanceof WriteTimeoutException) {
            message = "Write timed out.";
        } else {
            // Anything else, such as a ConnectException reading "Connection refused", is reported
            // through its toString, which includes the class name.
            message = cause.toString();
        }

        System.out.println("Error occurred: " + message);

        // The handler gets the raw exception, not the shortened message; closing an active channel
        // afterwards fires channelInactive and its reconnect scheduling.
        if (this.handler != null) {
            this.handler.exception(cause);
        }
        cause.printStackTrace();
        ctx.close();
    }

    /**
     * Applies to the live pipeline at once through the wrapper, so channelActive must already have
     * run.
     */
    public void setReadTimeout(int timeout) {
        this.readTimeout = timeout;
        refreshReadTimeoutHandler();
    }

    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        // The wrapper is created only when a handler is set; with no handler the channel field
        // stays null.
        if (this.handler != null) {
            channel = new ClientChannelWrapper(ctx.channel(), protocol);
            this.handler.connected(this.channel);
        }

        // Incoming packets are handled one by one on a separate thread
        packetHandleThread = new Thread(() -> {
            try {
                Packet packet;
                // take blocks while the queue is empty and never returns null, so the loop ends
                // only when an interrupt makes take throw.
                while ((packet = packets.take()) != null) {
                    try {
                        // Handling errors are printed and skipped, so one failing packet does not
                        // stop the thread.
                        packet.handle(handler);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (InterruptedException ignored) {

            }
        });
        packetHandleThread.start();
    }

    /**
     * Uses the wrapper's channel, so it requires channelActive to have created the wrapper.
     */
    public void refreshReadTimeoutHandler() {
        refreshReadTimeoutHandler(this.channel.getHandle());
    }

    public void refreshReadTimeoutHandler(Channel channel) {
        if (channel == null) return;

        // The timeout handler is kept under the name "readTimeout" at the head of the pipeline;
        // e.g. setReadTimeout(10) after the default 30 replaces it with a 10-second handler, and
        // setReadTimeout(0) removes it.
        if (this.readTimeout <= 0) {
            if (channel.pipeline().get("readTimeout") != null) {
                channel.pipeline().remove("readTimeout");
            }
        } else if (channel.pipeline().get("readTimeout") == null) {
            channel.pipeline().addFirst("readTimeout", new ReadTimeoutHandler(this.readTimeout));
        } else {
            channel.pipeline().replace("readTimeout", "readTimeout", new ReadTimeoutHandler(this.readTimeout));
        }
    }

    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        if (this.handler != null) {
            this.handler.disconnected(this.channel);
        }

        // Interrupting ends the worker's wait; packets still in the queue are not handled.
        if (packetHandleThread != null) {
            packetHandleThread.interrupt();
        }

        // Reconnect after a delay unless the event loop is shutting down
        if (!ctx.channel().eventLoop().isShuttingDown()) {
            // When the event loop is shutting down, no reconnect is scheduled.
            ctx.channel().eventLoop().schedule(() -> CoreConnector.getInstance().bootstrap(), 5, TimeUnit.SECONDS);
        }
        ctx.close();
    }

    @Override
    public void channelRead(ChannelHandlerContext ctx, Object msg) throws Exception {
        // The cast requires an earlier decoder to have produced Packet objects; any other message
        // throws ClassCastException, which Netty passes to exceptionCaught.
        packets.add((Packet) msg);
    }

    public ChannelWrapper getChannel() {
        return channel;
    }

    public PacketHandler getHandler() {
        return handler;
    }

    public PacketProtocol getProtocol() {
        return protocol;
    }

    public int getReadTimeout() {
        return readTimeout;
    }

    /**
     * Returns the live queue itself, so items added or taken through it affect the worker thread.
     */
    public BlockingQueue<Packet> getPackets() {
        return packets;
    }

    public Thread getPacketHandleThread() {
        return packetHandleThread;
    }
}

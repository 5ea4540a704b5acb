/*
 * Runs the connector's side of the handshake with the core. When the channel connects, connected
 * switches the protocol to HANDSHAKE and sends a Handshake with this side's type, name, password
 * and version. The core's ConnectionAccept reply then either closes the channel or stores the
 * assigned name. It also switches the sub-protocol to the configured mode and replaces this
 * handler with a Server or ProxyHandler before echoing the accept packet back.
 */
package ru.velrira.mcoreconnector.network.connection.handlers;

import org.bukkit.Bukkit;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.bukkit.BukkitConnector;
import ru.velrira.mcoreconnector.bungee.ProxyConnector;
import ru.velrira.mcoreconnector.network.protocol.ProtocolMode;
import ru.velrira.mcoreconnector.network.protocol.channel.ChannelWrapper;
import ru.velrira.mcoreconnector.network.protocol.handler.PacketHandler;
import ru.velrira.mcoreconnector.network.protocol.packet.handshake.ConnectionAccept;
import ru.velrira.mcoreconnector.network.protocol.packet.handshake.Handshake;

public class HandshakeHandler extends PacketHandler {
    private ChannelWrapper channel;

    public HandshakeHandler(ChannelWrapper channel) {
        this.channel = channel;
    }

    @Override
    public void handle(ConnectionAccept connectionAccept) {
        // On rejection the channel is closed and the method returns, so no name is stored and the
        // handler is never replaced.
        if (!connectionAccept.isAccepted()) {
            System.out.println("Connection rejected by the core.");
            channel.close();
            return;
        }

        // The name must be stored before the Server handler is built, because its constructor
        // sends CoreConnector's name in the ServerPacket.
        CoreConnector.getInstance().setName(connectionAccept.getServerName());
        channel.getProtocol().setSubProtocol(CoreConnector.getInstance().getMode());

        switch (CoreConnector.getInstance().getMode()) {
            case BUKKIT:
                channel.setHandler(new Server(channel));
                break;
            case BUNGEE:
                channel.setHandler(new ProxyHandler(channel));
                break;
            default:
                System.out.println("Invalid mode.");
                channel.close();
                return;
        }

        // The echo is written only after the new handler is installed, so any reply from the core
        // reaches the mode-specific handler.
        channel.write(connectionAccept);
    }

    @Override
    public void connected(ChannelWrapper channel) {
        // Replaces the channel given to the constructor, and sets HANDSHAKE before writing so the
        // Handshake packet is encoded in that sub-protocol.
        this.channel = channel;
        this.channel.getProtocol().setSubProtocol(ProtocolMode.HANDSHAKE);

        // Handshake type: 0 for a Bukkit server, 1 for a BungeeCord proxy
        switch (CoreConnector.getInstance().getMode()) {
            case BUKKIT:
                this.channel.write(new Handshake(0, Bukkit.getServerName(), BukkitConnector.config.getString("core.password"), Handshake.VERSION));
                break;
            case BUNGEE:
                this.channel.write(new Handshake(1, ProxyConnector.config.getString("server-name"), ProxyConnector.config.getString("core.password"), Handshake.VERSION));
                break;
        }
    }
}

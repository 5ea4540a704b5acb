/*
 * Describes a backend server change as a VarInt action, the server name, its host string and a
 * VarInt port, read and written in that order. getAddress builds a socket address from host and
 * port on demand.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;
import java.net.InetSocketAddress;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * Action 0 adds a backend server to the proxy, 1 removes it.
 */
public class ServerAction extends Packet {
    private int action;
    private String server;
    private String ip;
    private int port;

    public ServerAction() {
    }

    public ServerAction(int action, String server, String ip, int port) {
        this.action = action;
        this.server = server;
        this.ip = ip;
        this.port = port;
    }

    public int getAction() {
        return action;
    }

    public String getServer() {
        return server;
    }

    public String getIp() {
        return ip;
    }

    public int getPort() {
        return port;
    }

    /**
     * Creates a new InetSocketAddress on each call; this constructor tries to resolve the host
     * name, so the call may block on a DNS lookup.
     */
    public InetSocketAddress getAddress() {
        return new InetSocketAddress(ip, port);
    }

    @Override
    public void read(NetInput buf) throws IOException {
        action = buf.readVarInt();
        server = buf.readString();
        ip = buf.readString();
        // Ports fit in at most 3 VarInt bytes; 25565, for example, lies between 2^14 and 2^21 and
        // takes three.
        port = buf.readVarInt();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeVarInt(action);
        buf.writeString(server);
        buf.writeString(ip);
        buf.writeVarInt(port);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

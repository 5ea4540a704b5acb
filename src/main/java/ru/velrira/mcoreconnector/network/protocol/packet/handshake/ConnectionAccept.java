/*
 * Carries the core's reply to a Handshake as a boolean then a VarInt-prefixed UTF-8 name; read and
 * write keep the same field order so both peers agree byte for byte.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.handshake;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * The core's answer to a Handshake, with the name it gives the server when it accepts it.
 */
public class ConnectionAccept extends Packet {
    private boolean accepted;
    private String serverName;

    /**
     * Leaves both fields unset until read fills them.
     */
    public ConnectionAccept() {
    }

    public ConnectionAccept(boolean accepted, String serverName) {
        this.accepted = accepted;
        this.serverName = serverName;
    }

    public boolean isAccepted() {
        return accepted;
    }

    public String getServerName() {
        return serverName;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        accepted = buf.readBoolean();
        serverName = buf.readString();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeBoolean(accepted);
        // writeString calls getBytes on the name, so the name must be non-null even when the
        // answer is a refusal.
        buf.writeString(serverName);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        // Double dispatch: calling the handler overload for this exact type lets the handler react
        // without a cast.
        handler.handle(this);
    }
}

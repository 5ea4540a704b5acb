package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * Something done to a player: a message, a command run for them, a kick or a move to a server.
 * Sent by the proxy too when a player switches server.
 */
public class PlayerAction extends Packet {
    private String player;
    private String message;
    private Type action;

    public PlayerAction() {
    }

    public PlayerAction(String player, String message, Type action) {
        this.player = player;
        this.message = message;
        this.action = action;
    }

    public String getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public Type getAction() {
        return action;
    }

    public enum Type {
        MESSAGE, COMMAND, KICK, REDIRECT
    }

    @Override
    public void read(NetInput buf) throws IOException {
        player = buf.readString();
        message = buf.readString();
        action = Type.values()[buf.readVarInt()];
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeString(player);
        buf.writeString(message);
        buf.writeVarInt(action.ordinal());
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

/*
 * One class serves both sides of a login check: player name, message and allowed flag. write emits
 * all three, in that order, whichever side builds the packet, and read expects the same layout.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * A login question from the proxy, and the core's answer: allowed or not, with a message.
 */
public class PlayerLogin extends Packet {
    private String player;
    private String message;
    /**
     * Written last as a single byte after the two strings.
     */
    private boolean allowed;

    public PlayerLogin() {
    }

    public PlayerLogin(String player, String message, boolean allowed) {
        this.player = player;
        this.message = message;
        this.allowed = allowed;
    }

    public String getPlayer() {
        return player;
    }

    public String getMessage() {
        return message;
    }

    public boolean isAllowed() {
        return allowed;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        player = buf.readString();
        message = buf.readString();
        // The flag is read after both strings; write needs message non-null too, because
        // writeString calls getBytes on it.
        allowed = buf.readBoolean();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeString(player);
        buf.writeString(message);
        buf.writeBoolean(allowed);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

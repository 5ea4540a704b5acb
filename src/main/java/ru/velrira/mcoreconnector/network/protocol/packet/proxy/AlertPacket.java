/*
 * Holds one string, written as a VarInt byte length and its UTF-8 bytes, and handed to the handler
 * overload for this type through handle.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * A message for every player.
 */
public class AlertPacket extends Packet {
    private String message;

    public AlertPacket() {
    }

    public AlertPacket(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // With ByteBufNetInput, a frame shorter than the declared length throws from readBytes.
        message = buf.readString();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        // The message must be non-null, since writeString calls getBytes on it.
        buf.writeString(message);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

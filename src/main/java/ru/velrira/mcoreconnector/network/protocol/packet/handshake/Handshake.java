/*
 * Defines the opening packet, written as a VarInt type, the name, the password and a VarInt
 * version in that order; read mirrors write field for field. Its handle method passes it to the
 * handler overload for Handshake.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.handshake;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * The first packet on a link: type 0 for a Bukkit server, 1 for a BungeeCord proxy, the name it
 * asks for, the core password and the protocol version.
 */
public class Handshake extends Packet {
    /**
     * Shared constant for the version field; the constructor does not fill it in, so a sender
     * passes it explicitly.
     */
    public static final int VERSION = 1;

    private int type;
    private String name;
    private String password;
    private int version;

    public Handshake() {
    }

    public Handshake(int type, String name, String password, int version) {
        this.type = type;
        this.name = name;
        this.password = password;
        this.version = version;
    }

    public int getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getPassword() {
        return password;
    }

    public int getVersion() {
        return version;
    }

    @Override
    public void read(NetInput buf) throws IOException {
        // type and version go as VarInts, so any value below 128 takes a single byte.
        type = buf.readVarInt();
        name = buf.readString();
        password = buf.readString();
        version = buf.readVarInt();
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeVarInt(type);
        buf.writeString(name);
        // The password travels as plain UTF-8 inside the frame, with no encoding of its own beyond
        // the length prefix.
        buf.writeString(password);
        buf.writeVarInt(version);
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

package ru.velrira.mcoreconnector.io;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/**
 * Writes to a Netty ByteBuf: a VarInt in groups of 7 bits, low group first, and a String as its
 * VarInt byte length followed by its UTF-8 bytes.
 */
public class ByteBufNetOutput implements NetOutput {
    private final ByteBuf buf;

    public ByteBufNetOutput(ByteBuf buf) {
        this.buf = buf;
    }

    @Override
    public void writeBoolean(boolean b) {
        buf.writeBoolean(b);
    }

    @Override
    public void writeVarInt(int i) {
        while ((i & ~0x7F) != 0) {
            buf.writeByte((i & 0x7F) | 0x80);
            i >>>= 7;
        }
        buf.writeByte(i);
    }

    @Override
    public void writeString(String s) {
        byte[] bytes = s.getBytes(StandardCharsets.UTF_8);
        writeVarInt(bytes.length);
        buf.writeBytes(bytes);
    }
}

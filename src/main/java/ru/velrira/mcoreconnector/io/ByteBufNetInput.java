/*
 * Adapts a Netty ByteBuf to NetInput so a packet's read method can pull typed values from a
 * received frame; PacketCodec and PacketSizer each wrap the buffer they decode in a new instance.
 * Every read advances the buffer's reader index, so successive calls consume fields in order.
 * Variable-length numbers go through readVar, and a string is a VarInt byte length followed by
 * that many UTF-8 bytes. Single-value reads past the end throw the buffer's
 * IndexOutOfBoundsException, which PacketSizer catches to wait for more bytes.
 */
package ru.velrira.mcoreconnector.io;

import io.netty.buffer.ByteBuf;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Reads a Netty ByteBuf as NetInput, in the encodings that ByteBufNetOutput writes; a UUID is two
 * longs. A bulk read into an array reads what there is and returns how many values it read.
 */
public class ByteBufNetInput implements NetInput {
    private final ByteBuf buf;

    public ByteBufNetInput(ByteBuf buf) {
        this.buf = buf;
    }

    @Override
    public boolean readBoolean() {
        return buf.readBoolean();
    }

    @Override
    public byte readByte() {
        return buf.readByte();
    }

    @Override
    public int readUnsignedByte() {
        return buf.readUnsignedByte();
    }

    @Override
    public short readShort() {
        return buf.readShort();
    }

    @Override
    public int readUnsignedShort() {
        return buf.readUnsignedShort();
    }

    @Override
    public char readChar() {
        return buf.readChar();
    }

    @Override
    public int readInt() {
        return buf.readInt();
    }

    @Override
    public int readVarInt() throws IOException {
        // The long is cast down, so only the low 32 bits of a 5-byte value are kept.
        return (int) readVar(5);
    }

    @Override
    public long readLong() {
        return buf.readLong();
    }

    @Override
    public long readVarLong() throws IOException {
        return readVar(10);
    }

    /**
     * Accumulates 7 bits per byte, lowest group first, and stops at the first byte whose high bit
     * is clear; for example bytes 0xAC 0x02 give 0x2C | (0x02 << 7) = 44 + 256 = 300. maxBytes
     * caps the loop: 5 bytes cover an int and 10 cover a long, and a longer run throws
     * IOException. A byte missing mid-number throws from buf.readByte before the cap is reached.
     */
    private long readVar(int maxBytes) throws IOException {
        long value = 0;
        for (int i = 0; i < maxBytes; i++) {
            byte b = buf.readByte();
            // Casting to long before the shift keeps groups above bit 31 from wrapping, which the
            // 10-byte VarLong needs.
            value |= (long) (b & 0x7F) << (i * 7);
            if ((b & 0x80) == 0) {
                return value;
            }
        }
        throw new IOException("Variable-length number longer than " + maxBytes + " bytes");
    }

    @Override
    public float readFloat() {
        return buf.readFloat();
    }

    @Override
    public double readDouble() {
        return buf.readDouble();
    }

    @Override
    public byte[] readBytes(int length) {
        // Throws if fewer than length bytes remain, unlike the bulk readBytes below, which reads
        // only what there is.
        byte[] bytes = new byte[length];
        buf.readBytes(bytes);
        return bytes;
    }

    @Override
    public int readBytes(byte[] buffer) {
        return readBytes(buffer, 0, buffer.length);
    }

    @Override
    public int readBytes(byte[] buffer, int offset, int length) {
        // Clamps to the readable bytes, so a short buffer fills only the front of the array and
        // the returned count says how much; the rest keeps its old contents.
        int count = Math.min(length, buf.readableBytes());
        buf.readBytes(buffer, offset, count);
        return count;
    }

    @Override
    public short[] readShorts(int length) {
        // The returned count is not checked here, so if the buffer runs short the tail of the new
        // array stays zero.
        short[] shorts = new short[length];
        readShorts(shorts);
        return shorts;
    }

    @Override
    public int readShorts(short[] buffer) {
        return readShorts(buffer, 0, buffer.length);
    }

    @Override
    public int readShorts(short[] buffer, int offset, int length) {
        // Counts whole 2-byte values only: with 5 readable bytes and length 4, it reads 2 shorts
        // and leaves 1 byte unread.
        int count = Math.min(length, buf.readableBytes() / 2);
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = buf.readShort();
        }
        return count;
    }

    @Override
    public int[] readInts(int length) {
        int[] ints = new int[length];
        readInts(ints);
        return ints;
    }

    @Override
    public int readInts(int[] buffer) {
        return readInts(buffer, 0, buffer.length);
    }

    @Override
    public int readInts(int[] buffer, int offset, int length) {
        int count = Math.min(length, buf.readableBytes() / 4);
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = buf.readInt();
        }
        return count;
    }

    @Override
    public long[] readLongs(int length) {
        long[] longs = new long[length];
        readLongs(longs);
        return longs;
    }

    @Override
    public int readLongs(long[] buffer) {
        return readLongs(buffer, 0, buffer.length);
    }

    @Override
    public int readLongs(long[] buffer, int offset, int length) {
        int count = Math.min(length, buf.readableBytes() / 8);
        for (int i = 0; i < count; i++) {
            buffer[offset + i] = buf.readLong();
        }
        return count;
    }

    @Override
    public String readString() throws IOException {
        // The VarInt is a byte count, not a character count; readBytes(int) throws if the frame
        // holds fewer bytes.
        return new String(readBytes(readVarInt()), StandardCharsets.UTF_8);
    }

    @Override
    public UUID readUUID() {
        // Java evaluates arguments left to right, so the first long read becomes the most
        // significant half.
        return new UUID(readLong(), readLong());
    }

    @Override
    public int available() {
        // Counts bytes left in this buffer, not values of any wider type.
        return buf.readableBytes();
    }
}

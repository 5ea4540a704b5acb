/*
 * Declares the read operations for decoding data received over the network. It covers single
 * primitives, variable-length ints and longs, strings and UUIDs. There are three forms for byte,
 * short, int and long arrays: one takes a length and returns an array, one fills a whole given
 * buffer and returns an int, and one fills a slice of a buffer and returns an int. Some readers
 * declare IOException and others do not, so callers handle failures per method.
 */
package ru.velrira.mcoreconnector.io;

import java.io.IOException;
import java.util.UUID;

public interface NetInput {
    boolean readBoolean();

    byte readByte();

    int readUnsignedByte();

    short readShort();

    int readUnsignedShort();

    char readChar();

    int readInt();

    int readVarInt() throws IOException;

    long readLong();

    long readVarLong() throws IOException;

    float readFloat();

    double readDouble();

    byte[] readBytes(int length);

    int readBytes(byte[] buffer) throws IOException;

    int readBytes(byte[] buffer, int offset, int length);

    short[] readShorts(int length) throws IOException;

    int readShorts(short[] buffer) throws IOException;

    int readShorts(short[] buffer, int offset, int length) throws IOException;

    int[] readInts(int length) throws IOException;

    int readInts(int[] buffer) throws IOException;

    int readInts(int[] buffer, int offset, int length) throws IOException;

    long[] readLongs(int length) throws IOException;

    int readLongs(long[] buffer) throws IOException;

    int readLongs(long[] buffer, int offset, int length) throws IOException;

    String readString() throws IOException;

    UUID readUUID() throws IOException;

    int available();
}

package ru.velrira.mcoreconnector.io;

import java.io.IOException;

/**
 * Typed writes to a connection's outgoing data, the twin of NetInput.
 */
public interface NetOutput {
    void writeBoolean(boolean b);

    void writeVarInt(int i) throws IOException;

    void writeString(String s) throws IOException;
}

/*
 * Selects which packet set PacketProtocol registers; UNKNOWN registers none.
 */
package ru.velrira.mcoreconnector.network.protocol;

public enum ProtocolMode {

    BUNGEE, BUKKIT, HANDSHAKE, UNKNOWN

}

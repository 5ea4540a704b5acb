package org.bukkit;

import java.util.Collection;

import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;

/**
 * Stand-in for the Bukkit server: the static calls that plug-ins make, answered by the one
 * running CraftServer.
 */
public final class Bukkit {
    private static CraftServer server;

    private Bukkit() {
    }

    /**
     * Replaces any earlier server in this stub, unlike Bukkit, which throws when a server is
     * already set.
     */
    public static void setServer(CraftServer server) {
        Bukkit.server = server;
    }

    public static CraftServer getServer() {
        return server;
    }

    public static String getServerName() {
        return server.name;
    }

    public static String getIp() {
        return server.ip;
    }

    public static int getPort() {
        return server.port;
    }

    public static int getMaxPlayers() {
        return server.maxPlayers;
    }

    public static Collection<? extends Player> getOnlinePlayers() {
        return server.players.values();
    }

    public static PluginManager getPluginManager() {
        return server.pluginManager;
    }
}

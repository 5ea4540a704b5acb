/*
 * Bukkit plugin entry point. onEnable loads config.yml, registers the listener and starts a
 * CoreConnector in BUKKIT mode against core.host and core.port, on a four-thread event loop group
 * it creates itself. onDisable shuts that group down and clears the connector.
 */
package ru.velrira.mcoreconnector.bukkit;

import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;

import java.net.InetSocketAddress;

import org.bukkit.Bukkit;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.plugin.java.JavaPlugin;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.network.protocol.ProtocolMode;

public class BukkitConnector extends JavaPlugin
{

    public static FileConfiguration config;

    private static JavaPlugin plugin;

    public static JavaPlugin getPlugin()
    {
        return plugin;
    }

    @Override
    public void onEnable()
    {
        long time = System.currentTimeMillis();

        // Must be set before BukkitConfig.get, which finds the data folder through getPlugin().
        plugin = this;
        config = BukkitConfig.get("config.yml");

        Bukkit.getPluginManager().registerEvents(new BukkitListener(), this);

        CoreConnector con = new CoreConnector(
            ProtocolMode.BUKKIT,
            new InetSocketAddress(
                config.getString("core.host"),
                config.getInt("core.port")
            ),
            (Epoll.isAvailable()) ? new EpollEventLoopGroup(4) : new NioEventLoopGroup(4)
        );

        // Returns before the connect completes; failures retry in the background.
        con.start();

        System.out.println("Плагин включен. (" + (System.currentTimeMillis() - time) + " ms)");
    }

    @Override
    public void onDisable()
    {
        if (CoreConnector.getInstance() != null)
        {
            // The plugin created this group, so it shuts it down; this also ends any pending
            // reconnect scheduled on it.
            CoreConnector.getInstance().getGroup().shutdownGracefully();
            CoreConnector.getInstance().shutdown();

        }
        System.out.println("Плагин выключен.");
    }
}

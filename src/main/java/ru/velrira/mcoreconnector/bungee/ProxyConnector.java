/*
 * BungeeCord plugin entry point. onEnable loads settings through ProxyConfig, starts a
 * CoreConnector in BUNGEE mode on the proxy's own event loops, and then registers ProxyListener.
 * onDisable only clears the connector instance.
 */
package ru.velrira.mcoreconnector.bungee;

import java.net.InetSocketAddress;

import net.md_5.bungee.BungeeCord;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.network.protocol.ProtocolMode;

public class ProxyConnector extends Plugin
{

    public static Configuration config;

    private static Plugin plugin;

    public static Plugin getPlugin() { return plugin; }

    @Override
    public void onEnable()
    {
        long time = System.currentTimeMillis();

        plugin = this;

        // Must run before the config lookups below.
        ProxyConfig.configInit();

        CoreConnector con = new CoreConnector(
                ProtocolMode.BUNGEE,
                new InetSocketAddress(config.getString("core.host"), config.getInt("core.port")),
                BungeeCord.getInstance().eventLoops
        );
        con.start();

        // Registered after start(), so getInstance() is non-null when the listener's handlers run.
        getProxy().getPluginManager().registerListener(this, new ProxyListener());

        System.out.println("Плагин включен. (" + (System.currentTimeMillis() - time) + " ms)");
    }

    @Override
    public void onDisable()
    {
        if(CoreConnector.getInstance() != null)
            CoreConnector.getInstance().shutdown();
        System.out.println("Плагин выключен.");
    }

}

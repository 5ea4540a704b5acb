/*
 * Read-only view of the proxy-side state kept for the core connection: the channel, the online
 * count reported by the core, logins awaiting a core decision, and the settings the core sent.
 */
package ru.velrira.mcoreconnector.network.connection.handlers;

import java.util.List;

import net.md_5.bungee.api.event.PreLoginEvent;

import ru.velrira.mcoreconnector.network.protocol.channel.ChannelWrapper;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ProxySettings;

public interface Proxy {
    ChannelWrapper getChannel();

    int getOnline();

    List<PreLoginEvent> getPendingLogins();

    String getMotd();

    ProxySettings.Fallback[] getFallback();

    ProxySettings.Tab getTab();
}

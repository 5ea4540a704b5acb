/*
 * Forwards BungeeCord player events to the core and applies values held by the Proxy handler to
 * the proxy. Logins are held open with an intent and queued on the Proxy handler while a
 * PlayerLogin packet is sent. Joins, server switches and disconnects become packets. The tab
 * header, fallback routing, online count and MOTD are read from the Proxy handler. Every handler
 * calls CoreConnector.getInstance() without a null check, so all of them rely on start() having
 * run.
 */
package ru.velrira.mcoreconnector.bungee;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import java.util.stream.Collectors;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.LoginEvent;
import net.md_5.bungee.api.event.PlayerDisconnectEvent;
import net.md_5.bungee.api.event.PreLoginEvent;
import net.md_5.bungee.api.event.ProxyPingEvent;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.event.ServerKickEvent;
import net.md_5.bungee.api.event.ServerSwitchEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerAction;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerJoin;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerLeave;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerLogin;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ProxySettings;

public class ProxyListener implements Listener
{

    @EventHandler
    public void PreLoginEvent(PreLoginEvent event)
    {
        if (CoreConnector.getInstance().isConnected())
        {
            //--- Вход ---//
            event.registerIntent(ProxyConnector.getPlugin());

            CoreConnector.getInstance().getProxy().getPendingLogins().add(event);
            CoreConnector.getInstance().getProxy().getChannel().write(
                new PlayerLogin(
                    event.getConnection().getName(),
                    "",
                    true
                )
            );
        } else
        {
            //-- Обработка ошибки, если ядро выключено --//
            event.setCancelReason(
                    ChatColor.RED + "Ошибка подключения к серверу.\n\n" +
                            "Сообщите администрации:\nsupport.example/admin-one\nsupport.example/admin-two"
            );
            // While no core handler is attached, every login is refused with this message.
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void LoginEvent(LoginEvent event)
    {
        // Events that happen while disconnected are dropped, not queued.
        if (!CoreConnector.getInstance().isConnected()) return;

        CoreConnector.getInstance().getProxy().getChannel().write(
            new PlayerJoin(
                event.getConnection().getAddress().getHostString(),
                event.getConnection().getName()
            )
        );
    }

    @EventHandler
    public void ServerSwitchEvent(ServerSwitchEvent event)
    {
        if (!CoreConnector.getInstance().isConnected()) return;

        // Reports the server the player is on after the switch, typed as REDIRECT.
        CoreConnector.getInstance().getProxy().getChannel().write(
            new PlayerAction(
                event.getPlayer().getName(),
                event.getPlayer().getServer().getInfo().getName(),
                PlayerAction.Type.REDIRECT
            )
        );
    }

    @EventHandler
    public void ServerConnectEvent(ServerConnectEvent event)
    {
        if (!CoreConnector.getInstance().isConnected()) return;

        ProxySettings.Tab tab = CoreConnector.getInstance().getProxy().getTab();
        // A null tab leaves the player's header and footer unchanged.
        if(tab != null)
            event.getPlayer().setTabHeader(TextComponent.fromLegacyText(tab.getHeader()), TextComponent.fromLegacyText(tab.getFooter()));
    }

    @EventHandler
    public void PlayerDisconnectEvent(PlayerDisconnectEvent event)
    {
        if (!CoreConnector.getInstance().isConnected()) return;

        // Unlike the other handlers, this one sends through sendPacket, which picks the server or
        // proxy handler.
        CoreConnector.getInstance().sendPacket(
            new PlayerLeave(event.getPlayer().getName())
        );
    }

    @EventHandler
    public void ServerKickEvent(ServerKickEvent event)
    {
        ProxiedPlayer p = event.getPlayer();
        ServerInfo kickedfrom = event.getKickedFrom();

        // No fallback is attempted without a source server.
        if(kickedfrom == null) return;

        // Fallback is a two-step lookup. First, find a rule whose regex matches the kicked-from
        // name or equals it literally. Then find the rule named by that rule's target, whose regex
        // selects the candidate servers. Example: kicked from "lobby-2", rule A has regex
        // "lobby-.*" and target "hub", and rule B is named "hub" with regex "hub-[0-9]+"; servers
        // hub-1 and hub-2 qualify, and one is picked at random.
        ProxySettings.Fallback[] fb = CoreConnector.getInstance().getProxy().getFallback();

        ProxySettings.Fallback c = Arrays.stream(fb)
                .filter(x -> kickedfrom.getName().matches(x.getRegex()) || kickedfrom.getName().equals(x.getRegex()))
                .findAny()
                .orElse(null);

        if(c == null) return;

        ProxySettings.Fallback t = Arrays.stream(fb)
                .filter(x -> x.getName().equals(c.getTargetName()))
                .findAny()
                .orElse(null);
        if(t == null) return;

        List<ServerInfo> targets = ProxyConnector.getPlugin().getProxy().getServers().values()
                .stream()
                .filter(x -> x.getName().matches(t.getRegex()) || x.getName().equals(t.getRegex()))
                .collect(Collectors.toList());

        // With no candidate servers, the kick goes ahead as normal.
        if(targets.size() > 0)
        {
            event.setCancelServer(targets.get(ThreadLocalRandom.current().nextInt(targets.size())));
            // Cancelling with a cancel server moves the player there instead of disconnecting
            // them; the kick reason is then shown in red as a chat message.
            event.setCancelled(true);
            p.sendMessage(TextComponent.fromLegacyText(ChatColor.RED + BaseComponent.toPlainText(event.getKickReasonComponent())));
        }
    }

    @EventHandler
    public void ProxyPingEvent(ProxyPingEvent event)
    {

        ServerPing ping = event.getResponse();
        if(CoreConnector.getInstance().isConnected())
        {
            // Online count and MOTD come from the core. Max players, and the MOTD while the core
            // has sent none, keep the proxy's own value.
            ping.getPlayers().setOnline(CoreConnector.getInstance().getProxy().getOnline());
            String motd = CoreConnector.getInstance().getProxy().getMotd();
            if (motd != null) ping.setDescription(motd);
        } else {
            ping.setDescription(ChatColor.RED + "Нет связи с ядром                                                  Ожидайте...");
            // While the core is unreachable, both online and max are reported as zero.
            ping.getPlayers().setOnline(0);
            ping.getPlayers().setMax(0);
        }

        // An empty sample hides the hover player list whether or not the core is connected.
        ping.getPlayers().setSample(new ServerPing.PlayerInfo[0]);
        event.setResponse(ping);

        // Logs the full response on every ping.
        System.out.println(event.getResponse().toString());

    }

}

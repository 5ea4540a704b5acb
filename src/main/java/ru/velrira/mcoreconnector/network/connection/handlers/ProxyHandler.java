/*
 * Handles core packets while this connector runs on a BungeeCord proxy. Building it sends the
 * current player list, registers the instance with CoreConnector and empties the proxy's server
 * map. From then on, the core adds and removes servers through ServerAction, and it pushes
 * settings, alerts, online counts and per-player actions. Pending pre-logins are held in a list
 * that the core resolves one name at a time with PlayerLogin. Disconnecting unregisters the
 * instance.
 */
package ru.velrira.mcoreconnector.network.connection.handlers;

import com.google.common.collect.Lists;

import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PreLoginEvent;

import ru.velrira.mcoreconnector.CoreConnector;
import ru.velrira.mcoreconnector.bungee.ProxyConnector;
import ru.velrira.mcoreconnector.network.protocol.channel.ChannelWrapper;
import ru.velrira.mcoreconnector.network.protocol.handler.PacketHandler;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.AlertPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.OnlineUpdate;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerAction;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerLogin;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayersPacket;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ProxySettings;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.ServerAction;

public class ProxyHandler extends PacketHandler implements Proxy {
    private ChannelWrapper channel;
    private int online;
    /**
     * Returned by reference through getPendingLogins, and nothing in this class adds to it;
     * entries leave only when handle(PlayerLogin) resolves them.
     */
    private List<PreLoginEvent> pendingLogins = Lists.newArrayList();
    /**
     * Empty arrays rather than null, so getMotd returns null and getFallback returns an empty
     * array until ProxySettings arrives; tab itself stays null until then.
     */
    private String[] motd = new String[0];
    private ProxySettings.Fallback[] fallback = new ProxySettings.Fallback[0];
    private ProxySettings.Tab tab;

    public ProxyHandler(ChannelWrapper channel) {
        this.channel = channel;
        // Reuses the PlayersPacket handler, which ignores its argument, to send the core the
        // current player list right away.
        this.handle(new PlayersPacket());
        CoreConnector.getInstance().setProxy(this);
        // Clears the existing server map so the proxy only routes to servers the core later
        // registers through ServerAction.
        ProxyServer.getInstance().getServers().clear();
    }

    public ProxySettings.Tab getTab() {
        return tab;
    }

    @Override
    public void handle(PlayersPacket playersPacket) {
        // A player who is not yet connected to a backend server is reported with an empty server
        // name.
        channel.write(new PlayersPacket(ProxyServer.getInstance().getPlayers().stream()
                .map(x -> new PlayersPacket.Info(x.getName(), x.getAddress().getHostString(), x.getServer() == null ? "" : x.getServer().getInfo().getName())).
                toArray(PlayersPacket.Info[]::new)
        ));
    }

    public ProxySettings.Fallback[] getFallback() {
        return fallback;
    }

    @Override
    public void handle(ProxySettings proxySettings) {
        // Each ProxySettings packet replaces all three values at once, rather than merging them
        // into the earlier ones.
        this.fallback = proxySettings.getFallbacks();
        this.motd = proxySettings.getMotd();
        this.tab = proxySettings.getTab();
    }

    @Override
    public void handle(AlertPacket alertPacket) {
        ProxyConnector.getPlugin().getProxy().getPlayers().forEach(p -> p.sendMessage(TextComponent.fromLegacyText(alertPacket.getMessage())));
    }

    @Override
    public void handle(PlayerAction playerAction) {
        // Actions for players who are not on this proxy are dropped without a reply.
        ProxiedPlayer player = ProxyConnector.getPlugin().getProxy().getPlayer(playerAction.getPlayer());

        if (player != null) {
            switch (playerAction.getAction()) {
                case MESSAGE:
                    player.sendMessage(TextComponent.fromLegacyText(playerAction.getMessage()));
                    break;
                case COMMAND:
                    ProxyConnector.getPlugin().getProxy().getPluginManager().dispatchCommand(player, playerAction.getMessage());
                    break;
                case KICK:
                    player.disconnect(TextComponent.fromLegacyText(playerAction.getMessage()));
                    break;
                case REDIRECT:
                    // For REDIRECT the message holds a target server name; unknown names are
                    // ignored and the player stays put.
                    ServerInfo si = ProxyServer.getInstance().getServerInfo(playerAction.getMessage());

                    if (si != null) player.connect(si);
                    break;
            }
        }
    }

    @Override
    public void handle(ServerAction serverAction) {
        // 0 registers a server, 1 unregisters it
        switch (serverAction.getAction()) {
            case 0:
                // Built with an empty MOTD and restricted set to false. The put on the next line
                // overwrites any server already registered under the same name.
                ServerInfo si = ProxyServer.getInstance().constructServerInfo(serverAction.getServer(),
                        serverAction.getAddress(), "", false);
                ProxyServer.getInstance().getServers().put(serverAction.getServer(), si);
                // Logs the packet's ip and port, while the ServerInfo itself is built from
                // getAddress.
                System.out.println("Server " + serverAction.getServer() + " - " + serverAction.getIp() + ":" +
                        serverAction.getPort() + " registered");
                break;
            case 1:
                // Unregistering an unknown name returns early, so nothing is logged; action values
                // other than 0 and 1 do nothing.
                if (ProxyServer.getInstance().getServers().get(serverAction.getServer()) == null) return;
                ProxyServer.getInstance().getServers().remove(serverAction.getServer());
                System.out.println("Server " + serverAction.getServer() + " unregistered");
                break;
        }
    }

    @Override
    public List<PreLoginEvent> getPendingLogins() {
        return pendingLogins;
    }

    public String getMotd() {
        // Picks a random MOTD entry, or null while there is none.
        return motd.length == 0 ? null : motd[ThreadLocalRandom.current().nextInt(motd.length)];
    }

    @Override
    public void handle(PlayerLogin playerLogin) {
        // Resolves every pending login whose name matches. For example, with pending [alice, bob]
        // and a PlayerLogin for bob with allowed=false, bob's event is cancelled with the core's
        // message and its intent is completed so BungeeCord resumes the login. Bob is removed,
        // leaving [alice].
        pendingLogins.removeIf(x -> {
            if (x.getConnection().getName().equals(playerLogin.getPlayer())) {
                if (!playerLogin.isAllowed()) {
                    x.setCancelReason(playerLogin.getMessage());
                    x.setCancelled(true);
                }
                x.completeIntent(ProxyConnector.getPlugin());
                return true;
            }
            return false;
        });
    }

    @Override
    public int getOnline() {
        return online;
    }

    @Override
    public void handle(OnlineUpdate onlineUpdate) {
        // Stores the count reported by the core, not the number of players on this proxy.
        online = onlineUpdate.getOnline();
    }

    @Override
    public ChannelWrapper getChannel() {
        return channel;
    }

    @Override
    public void disconnected(ChannelWrapper channel) {
        // Only clears the registration; logins still pending are not completed here.
        CoreConnector.getInstance().setProxy(null);
    }
}

/*
 * Runs the built plug-in jar inside a CraftServer in this JVM against a CoreServer on a free local
 * port, and checks each job by waiting for lines the two sides print. Before each test System.out
 * is swapped for a Printed buffer, so the plug-in's and the server's output can be awaited in
 * order with expect, while the core prints into its own buffer. After each test the plug-ins are
 * disabled, the core is closed and the console is put back. The waits end at the awaited line, not
 * after a fixed delay, except in the final test.
 */
package ru.velrira.mcoreconnector;

import static org.assertj.core.api.Assertions.assertThat;

import core.CoreServer;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.Bukkit;
import org.bukkit.craftbukkit.v1_8_R3.CraftServer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ru.velrira.mcoreconnector.bukkit.BukkitConfig;
import ru.velrira.mcoreconnector.bukkit.events.IncomingPacketEvent;
import ru.velrira.mcoreconnector.network.protocol.packet.proxy.PlayerAction;
import ru.velrira.mcoreconnector.network.protocol.packet.server.ArenaStatus;
import ru.velrira.mcoreconnector.network.protocol.packet.server.MapsPacket;

/**
 * The jobs of the Bukkit side: the built jar in the plugins folder of the Bukkit stand-in, run in
 * this JVM, and the core stand-in.
 */
class BukkitJobsIT {
    /**
     * JUnit gives each test a fresh folder, so a config written in one test never reaches another.
     */
    @TempDir
    File plugins;
    /**
     * Taken when the test object is built, before captureOutput swaps System.out, so stop can
     * restore the real console.
     */
    private final PrintStream console = System.out;
    private final Hosts.Printed out = new Hosts.Printed();
    /**
     * Kept apart from out, so awaiting a line on one side never moves the cursor past text of the
     * other.
     */
    private final Hosts.Printed coreOut = new Hosts.Printed();
    /**
     * These four values are the ones the announce test expects to find in the ServerPacket.
     */
    private final CraftServer server = new CraftServer("lobby-1", "127.0.0.1", 25565, 20);
    private CoreServer core;

    @BeforeEach
    void captureOutput() throws Exception {
        // Must happen before enablePlugins, since the plug-in and the server print through
        // System.out.
        System.setOut(out.stream());
    }

    @AfterEach
    void stop() {
        server.disablePlugins();
        // Null when a test fails before it starts a core.
        if (core != null) {
            core.close();
        }
        System.setOut(console);
    }

    private int startCore(String password) throws Exception {
        int port = Hosts.freePort();
        // The core only accepts a handshake carrying this password; Hosts.install always writes
        // "secret" into the config.
        core = new CoreServer(port, password, coreOut.stream());
        return port;
    }

    /**
     * Returns what the core printed up to the plug-in's echo of its ConnectionAccept.
     */
    private String connect() throws Exception {
        Hosts.install(plugins, startCore("secret"));
        server.enablePlugins(plugins);
        // Waits on both sides: the plug-in's connected event and the core's log of the accept.
        out.expect("Event called: CoreConnectedEvent");
        return coreOut.expect("[lobby-1] <- ConnectionAccept{accepted=true, serverName=lobby-1}");
    }

    @Test
    void enableCopiesConfigOnceAndConnectsWhereItSays() throws Exception {
        Hosts.install(plugins, 0);
        server.enablePlugins(plugins);
        out.expect("[Core] Connecting to: 127.0.0.1:9000");
        out.expect("Плагин включен.");
        assertThat(new File(plugins, "MCoreConnector/config.yml")).content(StandardCharsets.UTF_8).contains("port: 9000");
        server.disablePlugins();

        // The config is now rewritten with the core's port; the handshake reaching the core proves
        // the plug-in used that file and did not copy its default over it.
        Hosts.install(plugins, startCore("secret"));
        server.enablePlugins(plugins);
        coreOut.expect("<- Handshake{type=0, name=lobby-1, password=secret, version=1}");
    }

    @Test
    void reconnectsEveryFiveSecondsUntilTheCoreIsUpAndAfterItDrops() throws Exception {
        // Nothing listens on this port yet, so every attempt fails until the core is started
        // below.
        int port = Hosts.freePort();
        Hosts.install(plugins, port);
        server.enablePlugins(plugins);
        out.expect("Connection failed. Reconnecting...");
        out.expect("Connection failed. Reconnecting...");

        core = new CoreServer(port, "secret", coreOut.stream());
        coreOut.expect("<- ConnectionAccept{accepted=true");
        // Dropping the link from the core must bring a second accept and a second connected event.
        core.command("close lobby-1");
        coreOut.expect("<- ConnectionAccept{accepted=true");
        out.expect("Event called: CoreConnectedEvent");
        out.expect("Event called: CoreConnectedEvent");
    }

    @Test
    void handshakeRefusedClosesTheLinkAndAcceptedTakesTheCoresName() throws Exception {
        // This core expects "other" while the config says "secret", so the handshake is refused.
        Hosts.install(plugins, startCore("other"));
        server.enablePlugins(plugins);
        coreOut.expect("Refused: wrong password or version");
        out.expect("Connection rejected by the core.");
        // Both sides go down first, because connect starts a new core and enables the plug-ins
        // again.
        core.close();
        server.disablePlugins();

        connect();
        assertThat(CoreConnector.getInstance().getName()).isEqualTo("lobby-1");
    }

    @Test
    void announcesTheServerAndItsPlayers() throws Exception {
        // Bob joins before the plug-in is enabled, so the list it sends on connecting must already
        // hold him.
        server.command("join Bob");
        // Both packets must appear in the core's log before its accept echo, the text connect
        // returns.
        assertThat(connect()).contains("<- ServerPacket{ip=127.0.0.1, port=25565, name=lobby-1, maxPlayers=20}", "<- PlayersPacket{players=[Info{name=Bob, ip=127.0.0.1, server=lobby-1}]}");
        assertThat(CoreConnector.getInstance().isConnected()).isTrue();
    }

    @Test
    void coreCommandsRunWithTheirPermissionAndUnregister() throws Exception {
        connect();
        server.command("join Bob");
        // Registers spawn with the permission core.spawn and the alias s; the map also files it as
        // core:spawn.
        core.command("command-add lobby-1 spawn core.spawn s");
        out.expect("Command spawn (s) registered");
        assertThat(server.getCommandMap().getCommand("core:spawn")).isNotNull();

        server.command("Bob /spawn x");
        out.expect("[to Bob] You do not have permission");
        server.command("perm Bob core.spawn");
        // Run through the alias s, but the dispatch must name the command spawn and carry both
        // arguments.
        server.command("Bob /s x y");
        coreOut.expect("<- CommandDispatch{player=Bob, command=spawn, args=[x, y]}");

        core.command("command-remove lobby-1 spawn");
        out.expect("Command spawn () unregistered");
        // Unregistering removes the alias label s as well as the name.
        assertThat(server.getCommandMap().getCommand("s")).isNull();
    }

    @Test
    void alertReachesEveryPlayer() throws Exception {
        connect();
        server.command("join Bob");
        server.command("join Ann");
        core.command("alert lobby-1 Restart soon");
        // The two messages may arrive in either order, so both waits are joined and checked for
        // each player's line.
        assertThat(out.expect("Restart soon") + out.expect("Restart soon")).contains("[to Bob] Restart soon", "[to Ann] Restart soon");
    }

    public static class MapsListener implements Listener {
        /**
         * A blocking queue, so the test's poll can wait up to ten seconds for the event.
         */
        final LinkedBlockingQueue<IncomingPacketEvent> events = new LinkedBlockingQueue<>();

        @EventHandler
        public void on(IncomingPacketEvent event) {
            events.add(event);
        }
    }

    @Test
    void mapsReachOtherPluginsAsAnEvent() throws Exception {
        MapsListener listener = new MapsListener();
        connect();
        Bukkit.getPluginManager().registerEvents(listener, null);
        core.command("maps lobby-1 castle forest");
        assertThat(((MapsPacket) listener.events.poll(10, TimeUnit.SECONDS).getPacket()).getMaps()).containsExactly("castle", "forest");
    }

    @Test
    void packetsFromOtherPluginsReachTheCoreOnceConnected() throws Exception {
        int port = Hosts.freePort();
        Hosts.install(plugins, port);
        server.enablePlugins(plugins);
        // Sent while no core listens; the check at the end shows it was dropped rather than sent
        // later.
        CoreConnector.getInstance().sendPacket(new ArenaStatus("dropped"));
        core = new CoreServer(port, "secret", coreOut.stream());
        coreOut.expect("<- ConnectionAccept{accepted=true");

        CoreConnector.getInstance().sendPacket(new ArenaStatus("waiting"));
        CoreConnector.getInstance().sendPacket(new PlayerAction("Bob", "hub-1", PlayerAction.Type.REDIRECT));
        coreOut.expect("<- ArenaStatus{status=waiting}");
        coreOut.expect("<- PlayerAction{player=Bob, message=hub-1, action=REDIRECT}");
        // Checks the whole core log, not only the text after the last wait.
        assertThat(coreOut.toString()).doesNotContain("dropped");
    }

    @Test
    void configFilesLoadCreateAndSave() throws Exception {
        connect();
        // The folder has no files yet; writing castle.yml and asking again shows the folder is
        // read on each call.
        assertThat(BukkitConfig.getConfigDirectory("arenas")).isEmpty();
        Files.write(new File(plugins, "MCoreConnector/arenas/castle.yml").toPath(), "spawn:\n  x: 12\n".getBytes(StandardCharsets.UTF_8));
        assertThat(BukkitConfig.getConfigDirectory("arenas").get("castle.yml").getInt("spawn.x")).isEqualTo(12);

        // Asking for a missing file gives an empty config and creates the file, as the next line
        // checks.
        assertThat(BukkitConfig.get("stats.yml").getString("kills")).isNull();
        assertThat(new File(plugins, "MCoreConnector/stats.yml")).exists();
        // The password read back comes from the config.yml that Hosts.install wrote.
        BukkitConfig.save(BukkitConfig.get("config.yml"), "copy.yml");
        assertThat(BukkitConfig.get("copy.yml").getString("core.password")).isEqualTo("secret");
    }

    @Test
    void disableStopsTheLoopsAndDoesNotReconnect() throws Exception {
        connect();
        CoreConnector connector = CoreConnector.getInstance();
        server.disablePlugins();
        assertThat(CoreConnector.getInstance()).isNull();
        // The connector's event loop group must be shutting down once the plug-in is disabled.
        assertThat(connector.getGroup().isShuttingDown()).isTrue();
        coreOut.expect("[lobby-1] link closed");
        // Longer than the five-second reconnect period, so a reconnect would have logged a new
        // handshake after the closed link.
        Thread.sleep(6000);
        assertThat(coreOut.rest()).doesNotContain("Handshake");
    }
}

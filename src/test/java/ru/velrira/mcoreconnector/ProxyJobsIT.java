/*
 * Starts the proxy program from the built bungee jar as a separate Java process, with the built
 * plug-in jar in its plugins folder, and runs a CoreServer in this JVM. Console lines are typed
 * into the process's standard input, and a thread copies everything it prints into out, so each
 * test drives the proxy by typing and waits on both logs in order. connect gives a linked proxy
 * with three servers, login completes a player's login with the core's approval, and settings
 * sends the proxy settings and waits until they have been handled. After each test the proxy is
 * asked to stop, given ten seconds and then killed, and the core is closed.
 */
package ru.velrira.mcoreconnector;

import static org.assertj.core.api.Assertions.assertThat;

import com.google.common.io.ByteStreams;

import core.CoreServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The jobs of the proxy side: the BungeeCord stand-in, run as its own program with the built jar
 * in its plugins folder, and the core stand-in.
 */
class ProxyJobsIT {
    /**
     * The proxy's working folder; its plugins folder is made inside it.
     */
    @TempDir
    File dir;
    private final Hosts.Printed out = new Hosts.Printed();
    private final Hosts.Printed coreOut = new Hosts.Printed();
    private CoreServer core;
    private Process proxy;
    /**
     * Writes to the proxy's standard input, which serves as its console.
     */
    private Writer typed;

    @AfterEach
    void stop() throws Exception {
        // A test that already stopped the proxy skips typing stop to a process that has exited.
        if (proxy.isAlive()) {
            type("stop");
        }
        proxy.waitFor(10, TimeUnit.SECONDS);
        // Kills the proxy if it did not stop within the wait; it does nothing when the process has
        // already exited.
        proxy.destroyForcibly();
        if (core != null) {
            core.close();
        }
    }

    private void start(int port) throws IOException {
        Hosts.install(new File(dir, "plugins"), port);
        // Starts the proxy with the same Java as the tests; UTF-8 keeps the Russian lines intact,
        // and merging stderr lets exceptions show in out.
        proxy = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Dfile.encoding=UTF-8", "-jar",
                new File("../stubs/bungee/target/bungee-stub.jar").getAbsolutePath()).directory(dir).redirectErrorStream(true).start();
        typed = new OutputStreamWriter(proxy.getOutputStream(), StandardCharsets.UTF_8);
        // Copies until the proxy's output ends; the read error when the process dies is ignored.
        new Thread(() -> {
            try {
                ByteStreams.copy(proxy.getInputStream(), out);
            } catch (IOException ignored) {
            }
        }).start();
    }

    private void type(String line) throws IOException {
        typed.write(line + "\n");
        // Without the flush the line would stay in the writer's buffer and the proxy would never
        // read it.
        typed.flush();
    }

    private void startCore(int port) throws Exception {
        core = new CoreServer(port, "secret", coreOut.stream());
    }

    /**
     * Returns what the core printed up to the plug-in's echo of its ConnectionAccept.
     */
    private String linked() throws InterruptedException {
        // Hosts.install names the proxy proxy-1 in its config, which the core puts in front of its
        // log lines.
        return coreOut.expect("[proxy-1] <- ConnectionAccept{accepted=true, serverName=proxy-1}");
    }

    /**
     * A linked proxy with the servers lobby-1, hub-1 and cup+.
     */
    private void connect() throws Exception {
        int port = Hosts.freePort();
        // The core is started first, so the proxy's first connection attempt succeeds.
        startCore(port);
        start(port);
        linked();
        for (String server : new String[]{"lobby-1", "hub-1", "cup+"}) {
            core.command("server-add proxy-1 " + server + " 127.0.0.1 25565");
            // Each server is awaited before the next is added, so the list holds them in this
            // order.
            out.expect("Server " + server);
        }
    }

    private void login(String player) throws Exception {
        // The proxy holds the login until the core answers it, then sends the player to lobby-1,
        // the first server added.
        type("login " + player + " 10.0.0.7");
        coreOut.expect("<- PlayerLogin{player=" + player);
        core.command("login proxy-1 " + player + " allow");
        out.expect(player + " moved to lobby-1");
    }

    /**
     * Sends the settings, then waits for the answer to a players request, which comes once the
     * proxy has handled them.
     */
    private void settings(String settings) throws InterruptedException {
        // As the tests below use it, the text after Welcome gives header, footer and fallback
        // rules, with - for an empty part.
        core.command("settings proxy-1 Welcome // " + settings);
        // The core's players request is answered only after the settings sent before it have been
        // handled.
        core.command("players proxy-1");
        coreOut.expect("<- PlayersPacket");
    }

    @Test
    void enableCopiesConfigOnceAndLinksWithItsServerName() throws Exception {
        // Port 0 leaves no config, so the plug-in writes its default one.
        start(0);
        out.expect("[Core] Connecting to: 127.0.0.1:9000");
        out.expect("Плагин включен.");
        type("stop");
        proxy.waitFor(10, TimeUnit.SECONDS);
        assertThat(new File(dir, "plugins/MCoreConnector/config.yml")).content(StandardCharsets.UTF_8).contains("server-name: proxy");

        int port = Hosts.freePort();
        startCore(port);
        // The config now names proxy-1 and the core's port; type 1 marks the handshake of a proxy,
        // where a Bukkit server sends 0.
        start(port);
        coreOut.expect("<- Handshake{type=1, name=proxy-1, password=secret, version=1}");
    }

    @Test
    void handshakeSendsThePlayersAndEmptiesTheServerListEachTime() throws Exception {
        connect();
        core.command("close proxy-1");
        // The log up to the new accept must show the closed link and the empty player list sent
        // again on the new handshake.
        assertThat(linked()).contains("link closed", "<- PlayersPacket{players=[]}");
        type("login Ann");
        coreOut.expect("<- PlayerLogin{player=Ann");
        core.command("login proxy-1 Ann allow");
        // After relinking the proxy has no servers, so an allowed login has nowhere to go.
        out.expect("Ann disconnected: no server to join");
    }

    @Test
    void serversAreAddedAndRemoved() throws Exception {
        connect();
        login("Ann");
        core.command("server-remove proxy-1 hub-1");
        out.expect("Server hub-1 unregistered");
        type("switch Ann hub-1");
        // The removed server is missing from the list the proxy prints.
        out.expect("No such server; servers: [lobby-1, cup+]");
    }

    @Test
    void playerActionsActOnPlayersOfThisProxyOnly() throws Exception {
        connect();
        login("Ann");
        core.command("action proxy-1 Nobody MESSAGE hi");
        core.command("action proxy-1 Ann MESSAGE hi");
        // Nobody is not on this proxy, so the log up to Ann's message must hold nothing for him.
        assertThat(out.expect("[to Ann] §fhi")).doesNotContain("Nobody");
        // COMMAND runs the message as a command of Ann's, here a switch to hub-1.
        core.command("action proxy-1 Ann COMMAND server hub-1");
        out.expect("Ann moved to hub-1");
        core.command("action proxy-1 Ann REDIRECT cup+");
        out.expect("Ann moved to cup+");
        core.command("action proxy-1 Ann KICK Bye");
        out.expect("Ann disconnected: §fBye");
    }

    @Test
    void alertReachesEveryPlayer() throws Exception {
        connect();
        login("Ann");
        login("Bob");
        core.command("alert proxy-1 Restart soon");
        // The two messages may arrive in either order, so both waits are joined and checked for
        // each player's line.
        assertThat(out.expect("Restart soon") + out.expect("Restart soon")).contains("[to Ann] §fRestart soon", "[to Bob] §fRestart soon");
    }

    @Test
    void playersRequestIsAnsweredWithThePlayerList() throws Exception {
        connect();
        login("Ann");
        core.command("players proxy-1");
        // Ann's entry keeps the IP she logged in from and the server she was sent to.
        coreOut.expect("<- PlayersPacket{players=[Info{name=Ann, ip=10.0.0.7, server=lobby-1}]}");
    }

    @Test
    void loginsWaitForTheCoresAnswerAndAreRefusedWithoutACore() throws Exception {
        int port = Hosts.freePort();
        start(port);
        out.expect("Connection failed");
        type("login Early");
        // With no core to ask, the login is refused at once with the plug-in's no-core message.
        out.expect("Early refused: §f§cОшибка подключения к серверу.");

        startCore(port);
        linked();
        core.command("server-add proxy-1 lobby-1 127.0.0.1 25565");
        type("login Mallory");
        coreOut.expect("<- PlayerLogin{player=Mallory");
        core.command("login proxy-1 Mallory deny Banned");
        // A denied login carries the core's reason; the login of Ann that follows shows a denial
        // leaves later logins working.
        out.expect("Mallory refused: §f§fBanned");
        login("Ann");
    }

    @Test
    void loginSwitchAndQuitAreReported() throws Exception {
        connect();
        login("Ann");
        coreOut.expect("<- PlayerJoin{ip=10.0.0.7, name=Ann}");
        // The proxy reports the move to lobby-1 as a REDIRECT action, and each later switch as
        // another one.
        coreOut.expect("<- PlayerAction{player=Ann, message=lobby-1, action=REDIRECT}");
        type("switch Ann hub-1");
        coreOut.expect("<- PlayerAction{player=Ann, message=hub-1, action=REDIRECT}");
        type("quit Ann");
        coreOut.expect("<- PlayerLeave{name=Ann}");
    }

    @Test
    void tabHeaderIsSetOnConnectOnlyWhenTheSettingsHaveOne() throws Exception {
        connect();
        login("Ann");
        settings("Head // Foot");
        type("switch Ann hub-1");
        // The header and footer reach the tab list on her next server connect.
        assertThat(out.expect("Ann moved to hub-1")).contains("[tab of Ann] header §fHead, footer §fFoot");
        settings("- // -");
        type("switch Ann lobby-1");
        // With - for both parts no tab line is printed.
        assertThat(out.expect("Ann moved to lobby-1")).doesNotContain("[tab of");
    }

    @Test
    void kickedPlayersFallBackWhereARuleItsTargetAndAServerMatch() throws Exception {
        connect();
        // Rules are split by semicolons, three words each; as the expectations trace, a kick sends
        // Ann from lobby-1 or cup+ to hub-1, while from gone, whose rule names lost, no server
        // answers and she is disconnected.
        settings("- // - // lobby lobby-\\d+ hub;hub hub-\\d+ hub;cup cup+ hub;gone gone lost");
        core.command("server-add proxy-1 gone 127.0.0.1 25565");
        login("Ann");
        type("kick Ann Closed");
        // The kick reason is shown to the player in red before the move.
        assertThat(out.expect("Ann moved to hub-1")).contains("[to Ann] §cClosed");
        type("switch Ann cup+");
        type("kick Ann Closed");
        out.expect("Ann moved to hub-1");
        type("switch Ann gone");
        type("kick Ann Closed");
        out.expect("Ann disconnected: §fClosed");

        login("Bob");
        core.command("server-remove proxy-1 hub-1");
        out.expect("Server hub-1 unregistered");
        type("kick Bob Closed");
        // Once hub-1 is removed no server answers the lobby rule's target, so Bob is disconnected.
        out.expect("Bob disconnected: §fClosed");
    }

    @Test
    void pingShowsTheCoresCountAndMotdOrANoticeWithoutIt() throws Exception {
        int port = Hosts.freePort();
        start(port);
        out.expect("Connection failed");
        type("ping");
        // Without a core the ping shows no counts and the plug-in's notice instead of a MOTD.
        out.expect("Ping: 0/0 players, 0 in the sample, MOTD §f§cНет связи с ядром");

        startCore(port);
        linked();
        type("ping");
        // Once linked the ping shows the proxy's limit and default MOTD, and must not fail on the
        // way.
        assertThat(out.expect("Ping: 0/100 players, 0 in the sample, MOTD §fA BungeeCord proxy")).doesNotContain("Exception");
        core.command("server-add proxy-1 lobby-1 127.0.0.1 25565");
        core.command("online proxy-1 42");
        settings("-");
        login("Ann");
        type("ping");
        // The count is the core's 42, not the one player logged in here, and the MOTD is Welcome
        // from the settings.
        out.expect("Ping: 42/100 players, 0 in the sample, MOTD §f§fWelcome");
    }

    @Test
    void disablePrintsItsLineAndTheProxyStops() throws Exception {
        connect();
        type("stop");
        out.expect("Плагин выключен.");
        // The proxy process must end by itself once its plug-ins are disabled.
        assertThat(proxy.waitFor(10, TimeUnit.SECONDS)).isTrue();
    }
}

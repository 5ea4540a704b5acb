package ru.velrira.mcoreconnector;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;

/**
 * What the job tests share: a host's plugins folder, a free port, what a program prints.
 */
class Hosts {

    /**
     * The built jar in the plugins folder, with a config that points at the port unless it is 0.
     */
    static void install(File plugins, int port) throws IOException {
        File config = new File(plugins, "MCoreConnector/config.yml");
        config.getParentFile().mkdirs();
        Files.copy(Paths.get("target/mcoreconnector.jar"), new File(plugins, "mcoreconnector.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (port != 0) {
            Files.write(config.toPath(), ("core:\n  host: 127.0.0.1\n  port: " + port + "\n  password: secret\nserver-name: proxy-1\n")
                    .getBytes(StandardCharsets.UTF_8));
        }
    }

    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * What a program prints, read in order: each expect finds its text after the one before.
     */
    static class Printed extends ByteArrayOutputStream {
        private int cursor;

        PrintStream stream() throws UnsupportedEncodingException {
            return new PrintStream(this, true, "UTF-8");
        }

        String rest() {
            return new String(toByteArray(), StandardCharsets.UTF_8).substring(cursor);
        }

        /**
         * Waits for the text and returns what was printed up to its end.
         */
        String expect(String text) throws InterruptedException {
            for (long end = System.currentTimeMillis() + 12000; ; Thread.sleep(50)) {
                String rest = rest();
                int at = rest.indexOf(text);
                if (at >= 0) {
                    cursor += at + text.length();
                    return rest.substring(0, at + text.length());
                }
                if (System.currentTimeMillis() > end) {
                    fail("no \"" + text + "\" in:\n" + rest);
                }
            }
        }
    }
}

/*
 * Packs the proxy settings into three sections: a VarInt-counted list of fallback rules of three
 * strings each, a VarInt-counted list of MOTD strings, then a boolean presence flag followed by
 * header and footer only when the flag is true. read and write walk the sections in the same
 * order. The arrays have no default, so write needs fallbacks and motd set before it runs.
 */
package ru.velrira.mcoreconnector.network.protocol.packet.proxy;

import java.io.IOException;

import ru.velrira.mcoreconnector.io.NetInput;
import ru.velrira.mcoreconnector.io.NetOutput;
import ru.velrira.mcoreconnector.network.protocol.Packet;
import ru.velrira.mcoreconnector.network.protocol.handler.AbstractPacketHandler;

/**
 * The proxy's fallback rules, MOTDs and tab header and footer; the tab may be absent.
 */
public class ProxySettings extends Packet {
    /**
     * Null after the no-argument constructor until read fills it; write reads its length directly.
     */
    private Fallback[] fallbacks;
    private String[] motd;
    /**
     * May be null; the flag written before it tells the reader whether header and footer follow.
     */
    private Tab tab;

    public ProxySettings() {
    }

    public ProxySettings(Fallback[] fallbacks, String[] motd, Tab tab) {
        this.fallbacks = fallbacks;
        this.motd = motd;
        this.tab = tab;
    }

    public Fallback[] getFallbacks() {
        return fallbacks;
    }

    public String[] getMotd() {
        return motd;
    }

    public Tab getTab() {
        return tab;
    }

    /**
     * A rule: players kicked from a server that the regex matches go to a server that the target
     * rule's regex matches.
     */
    public static class Fallback {
        private String name;
        private String regex;
        private String targetName;

        public Fallback(String name, String regex, String targetName) {
            this.name = name;
            this.regex = regex;
            this.targetName = targetName;
        }

        public String getName() {
            return name;
        }

        public String getRegex() {
            return regex;
        }

        public String getTargetName() {
            return targetName;
        }
    }

    /**
     * The tab list header and footer.
     */
    public static class Tab {
        private String header;
        private String footer;

        public Tab(String header, String footer) {
            this.header = header;
            this.footer = footer;
        }

        public String getHeader() {
            return header;
        }

        public String getFooter() {
            return footer;
        }
    }

    @Override
    public void read(NetInput buf) throws IOException {
        fallbacks = new Fallback[buf.readVarInt()];
        for (int i = 0; i < fallbacks.length; i++) {
            // Name, regex and target name are read in argument order, the same order write emits
            // them.
            fallbacks[i] = new Fallback(buf.readString(), buf.readString(), buf.readString());
        }
        // A zero count yields an empty array, not null.
        motd = new String[buf.readVarInt()];
        for (int i = 0; i < motd.length; i++) {
            motd[i] = buf.readString();
        }
        // If the flag is false no further bytes are read and tab is left null; a packet with no
        // fallbacks, no MOTDs and no tab is three bytes: 0, 0, false.
        tab = buf.readBoolean() ? new Tab(buf.readString(), buf.readString()) : null;
    }

    @Override
    public void write(NetOutput buf) throws IOException {
        buf.writeVarInt(fallbacks.length);
        for (Fallback fallback : fallbacks) {
            // The nested class's private fields are read directly here; the getters serve other
            // code.
            buf.writeString(fallback.name);
            buf.writeString(fallback.regex);
            buf.writeString(fallback.targetName);
        }
        buf.writeVarInt(motd.length);
        for (String s : motd) {
            buf.writeString(s);
        }
        // The flag must come before the strings so the reader knows whether to read them.
        buf.writeBoolean(tab != null);
        if (tab != null) {
            buf.writeString(tab.header);
            buf.writeString(tab.footer);
        }
    }

    @Override
    public void handle(AbstractPacketHandler handler) {
        handler.handle(this);
    }
}

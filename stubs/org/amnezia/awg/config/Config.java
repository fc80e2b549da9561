/*
 * Stand-in for the AmneziaWG tunnel library's configuration (the library is on no registry): a
 * parser of the tunnel text the app renders (access/AccessProfile, mesh/MeshSessionManager), one
 * [Interface] section and any number of [Peer] sections of "Key = Value" lines, '#' starting a
 * comment. Unknown keys, repeated keys and bad values throw BadConfigException.
 */
package org.amnezia.awg.config;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class Config {
    private final Interface interfaze;
    private final List<Peer> peers;

    private Config(final Interface interfaze, final List<Peer> peers) {
        this.interfaze = interfaze;
        this.peers = Collections.unmodifiableList(peers);
    }

    public static Config parse(final BufferedReader reader) throws IOException, BadConfigException {
        final List<Map<String, String>> sections = new ArrayList<>();
        final List<Boolean> peerSections = new ArrayList<>();
        String line;
        while ((line = reader.readLine()) != null) {
            final int comment = line.indexOf('#');
            line = (comment < 0 ? line : line.substring(0, comment)).trim();
            if (line.isEmpty())
                continue;
            if (line.startsWith("[")) {
                final String name = line.toLowerCase(Locale.ROOT);
                if (!name.equals("[interface]") && !name.equals("[peer]"))
                    throw new BadConfigException("Unknown section " + line);
                sections.add(new LinkedHashMap<>());
                peerSections.add(name.equals("[peer]"));
                continue;
            }
            final int equals = line.indexOf('=');
            if (sections.isEmpty() || equals <= 0)
                throw new BadConfigException("Line outside a section or without a value: " + line);
            final String key = line.substring(0, equals).trim().toLowerCase(Locale.ROOT);
            final String value = line.substring(equals + 1).trim();
            if (value.isEmpty() || sections.get(sections.size() - 1).put(key, value) != null)
                throw new BadConfigException("Empty or repeated key " + key);
        }
        Interface interfaze = null;
        final List<Peer> peers = new ArrayList<>();
        for (int i = 0; i < sections.size(); i++) {
            if (peerSections.get(i)) {
                peers.add(Peer.parse(sections.get(i)));
            } else if (interfaze != null) {
                throw new BadConfigException("More than one [Interface]");
            } else {
                interfaze = Interface.parse(sections.get(i));
            }
        }
        if (interfaze == null)
            throw new BadConfigException("No [Interface]");
        return new Config(interfaze, peers);
    }

    static int parseNumber(final String text, final int minimum, final int maximum) throws BadConfigException {
        final long value = parseLong(text);
        if (value < minimum || value > maximum)
            throw new BadConfigException("Number out of range: " + text);
        return (int) value;
    }

    static long parseLong(final String text) throws BadConfigException {
        if (!text.matches("[0-9]{1,10}"))
            throw new BadConfigException("Not a number: " + text);
        return Long.parseLong(text);
    }

    static List<String> list(final String text) {
        final List<String> items = new ArrayList<>();
        for (final String item : text.split(","))
            if (!item.trim().isEmpty())
                items.add(item.trim());
        return items;
    }

    public Interface getInterface() {
        return interfaze;
    }

    public List<Peer> getPeers() {
        return peers;
    }
}

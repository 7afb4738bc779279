// Stand-in for the game's net.minecraft.client.multiplayer.resolver.ServerAddress: not the real game; a host and port.
package net.minecraft.client.multiplayer.resolver;

public final class ServerAddress {
    private final String host;
    private final int port;

    public ServerAddress(String host, int port) {
        this.host = host;
        this.port = port;
    }

    /** "host", "host:port" or "[v6]:port"; the port defaults to 25565 and a bad one gives the invalid address. */
    public static ServerAddress parseString(String input) {
        // A blank input keeps an empty host here and port 0 counts as bad, while the game's parse
        // gives the invalid address for an empty host and accepts port 0.
        if (input == null) return new ServerAddress("server.invalid", 25565);
        String s = input.trim();
        String host = s;
        String port = null;
        if (s.startsWith("[")) {
            int end = s.indexOf(']');
            if (end < 0) return new ServerAddress("server.invalid", 25565);
            host = s.substring(1, end);
            if (s.length() > end + 1) {
                if (s.charAt(end + 1) != ':') return new ServerAddress("server.invalid", 25565);
                port = s.substring(end + 2);
            }
        } else if (s.indexOf(':') >= 0 && s.indexOf(':') == s.lastIndexOf(':')) {
            host = s.substring(0, s.indexOf(':'));
            port = s.substring(s.indexOf(':') + 1);
        }
        if (port == null) return new ServerAddress(host, 25565);
        try {
            int p = Integer.parseInt(port);
            return p > 0 && p <= 65535 ? new ServerAddress(host, p) : new ServerAddress("server.invalid", 25565);
        } catch (NumberFormatException e) {
            return new ServerAddress("server.invalid", 25565);
        }
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    @Override
    public String toString() {
        return host + ":" + port;
    }
}

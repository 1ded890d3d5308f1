/*
 * Holds fixed connection settings and chooses the WebSocket endpoint: the built-in URI is used
 * unless the nro.dev.config system property names a properties file, whose endpoint key then
 * overrides it. An override must pass requireSecure, which WebSocketTransport's constructor also
 * applies to whatever URI it receives.
 */
package nro.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Properties;

public final class GameConfig {
    public static final URI GAME_ENDPOINT = URI.create("wss://game.aurora.example/ws");
    public static final String SERVER_NAME = "Aurora";
    public static final String WEBSITE = "https://aurora.example";
    public static final String VERSION = "2.3.0";
    public static final Duration CONNECT_TIMEOUT = Duration.ofSeconds(15);
    public static final Duration SEND_TIMEOUT = Duration.ofSeconds(15);
    public static final int RECEIVE_CAPACITY = 8 * 1024 * 1024;

    private GameConfig() {}

    /**
     * A missing file or read error propagates as IOException; a file without an endpoint key falls
     * back to the built-in URI, which is then checked like any override.
     */
    public static URI resolveEndpoint() throws IOException {
        String overridePath = System.getProperty("nro.dev.config");
        if (overridePath == null) return GAME_ENDPOINT;
        Properties values = new Properties();
        try (InputStream input = Files.newInputStream(Path.of(overridePath))) { values.load(input); }
        URI override;
        try { override = URI.create(values.getProperty("endpoint", GAME_ENDPOINT.toString())); }
        catch (IllegalArgumentException invalid) { throw new IOException("Invalid developer endpoint", invalid); }
        requireSecure(override);
        return override;
    }

    public static void requireSecure(URI endpoint) {
        if (!"wss".equalsIgnoreCase(endpoint.getScheme()) || endpoint.getHost() == null
                || endpoint.getRawUserInfo() != null || endpoint.getRawFragment() != null)
            throw new IllegalArgumentException("Endpoint must be a secure WSS URI without credentials or fragment");
    }

    /**
     * Always uses the built-in endpoint's host, even when resolveEndpoint returned an override.
     */
    public static String getServerIdentity() {
        return SERVER_NAME + ":" + GAME_ENDPOINT.getHost() + ":443:0,0,0";
    }
}

/*
 * Tests GameConfig.resolveEndpoint. With no nro.dev.config property it returns the built-in
 * GAME_ENDPOINT; with one, it reads the endpoint key from that properties file. The second test
 * expects every override it tries to be refused.
 */
package nro.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GameConfigTest {
    @TempDir
    Path dir;

    @AfterEach
    void clear() {
        // Clearing the property after each test keeps a temp-directory path from reaching later
        // tests.
        System.clearProperty("nro.dev.config");
    }

    URI resolve(String content) throws IOException {
        Path file = dir.resolve("dev.properties");
        Files.writeString(file, content);
        System.setProperty("nro.dev.config", file.toString());
        return GameConfig.resolveEndpoint();
    }

    @Test
    void overrideFileReplacesTheBuiltInEndpoint() throws IOException {
        assertEquals(GameConfig.GAME_ENDPOINT, GameConfig.resolveEndpoint());
        assertEquals(URI.create("wss://localhost:18443/ws"), resolve("endpoint=wss://localhost:18443/ws\n"));
        // A file that exists but has no endpoint key falls back to the built-in value.
        assertEquals(GameConfig.GAME_ENDPOINT, resolve("other=1\n"));
    }

    @Test
    void overrideMustExistAndPassTheWssChecks() {
        System.setProperty("nro.dev.config", dir.resolve("missing.properties").toString());
        assertThrows(IOException.class, GameConfig::resolveEndpoint);
        // A space in the host makes the URI unparseable, which surfaces as an IOException. The
        // cases below do parse but are refused with IllegalArgumentException: a ws scheme, user
        // info, a fragment and a missing host.
        assertThrows(IOException.class, () -> resolve("endpoint=wss://local host/\n"));
        assertThrows(IllegalArgumentException.class, () -> resolve("endpoint=ws://localhost:1/ws\n"));
        assertThrows(IllegalArgumentException.class, () -> resolve("endpoint=wss://user@localhost:1/ws\n"));
        assertThrows(IllegalArgumentException.class, () -> resolve("endpoint=wss://localhost:1/ws#part\n"));
        assertThrows(IllegalArgumentException.class, () -> resolve("endpoint=wss:/ws\n"));
    }
}

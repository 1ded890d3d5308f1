/*
 * Drives the loading screen end to end: a local GameServerStub serves two files over a TLS
 * WebSocket, MicroEmulator supplies an in-memory record store, and each test points the main
 * GameSession at an endpoint by writing a config file named in the nro.dev.config property.
 * startServer sets this up once, freshStart disconnects and deletes the stored resources before
 * each test, and await polls for results that the session's threads produce.
 */
package nro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Random;
import java.util.function.BooleanSupplier;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import main.GameCanvas;
import nro.net.WebSocketTransport;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import stub.GameServerStub;

/** Jobs 3 and 4 through the loading screen, GameSession and the real transport, against the stand-in. */
class DownloadTest {
    @TempDir
    static Path dir;
    static GameServerStub server;
    static URI endpoint;
    /**
     * At 70000 bytes this file is larger than 65535, so it can only arrive through the extended
     * framing with its three-byte length.
     */
    static byte[] big = new byte[70000];

    @BeforeAll
    static void startServer() throws Exception {
        Path resources = Files.createDirectories(dir.resolve("resources"));
        Files.writeString(resources.resolve("a.txt"), "hello");
        new Random(1).nextBytes(big);
        Files.write(resources.resolve("big.bin"), big);
        int port = freePort();
        Path keystore = dir.resolve("stub.p12");
        server = new GameServerStub(port, resources, "Làng Aru", keystore);
        server.start();
        // Waits until the server accepts plain TCP connections, so that no test connects before it
        // is listening.
        await(() -> {
            try (Socket probe = new Socket("localhost", port)) {
                return true;
            } catch (IOException notYet) {
                return false;
            }
        });
        // No test before this one opens a TLS connection, so the default context reads these.
        System.setProperty("javax.net.ssl.trustStore", keystore.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "changeit");
        endpoint = URI.create("wss://localhost:" + port + "/ws");
        Common emulator = new Common(null);
        emulator.setRecordStoreManager(new MemoryRecordStoreManager());
        MIDletBridge.setMicroEmulator(emulator);
    }

    @AfterAll
    static void stopServer() throws Exception {
        GameSession.getMain().disconnect();
        System.clearProperty("nro.dev.config");
        server.stop();
    }

    @BeforeEach
    void freshStart() throws IOException {
        // The main session is shared by every test, so a connection left open by an earlier test
        // is dropped first.
        GameSession.getMain().disconnect();
        useEndpoint(endpoint);
        try {
            // Without this, the LoadingScreen constructor would find record 1 set by an earlier
            // download and start with resourcesLoaded true.
            RecordStore.deleteRecordStore(LoadingScreen.STORE);
        } catch (RecordStoreException none) {
            // nothing stored yet
        }
    }

    static void useEndpoint(URI uri) throws IOException {
        Path config = dir.resolve("dev.properties");
        Files.writeString(config, "endpoint=" + uri + "\n");
        System.setProperty("nro.dev.config", config.toString());
    }

    /**
     * Binding port 0 makes the system pick an unused port, and the socket is closed before
     * returning, so the failure test finds nothing listening on it.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + 20_000_000_000L;
        while (!condition.getAsBoolean()) {
            assertTrue(System.nanoTime() < deadline, "timed out");
            Thread.sleep(50);
        }
    }

    @Test
    void transportTalksToTheServerOverTls() throws Exception {
        WebSocketTransport transport = new WebSocketTransport(endpoint);
        transport.connect();
        assertTrue(transport.isConnected());
        // Sends command 0xE5 with a zero length. Reading only four bytes of the answer checks its
        // command, a payload length of 9 and a first payload byte of 8, which in the key-answer
        // layout built by PacketCodecTest.keyed is the key's length.
        transport.send(new byte[]{(byte) 0xE5, 0, 0});
        byte[] answer = new byte[4];
        new DataInputStream(transport.getInput()).readFully(answer);
        assertArrayEquals(new byte[]{(byte) 0xE5, 0, 9, 8}, answer);
        transport.close();
        assertFalse(transport.isConnected());
        assertThrows(IOException.class, transport::connect);
    }

    @Test
    void downloadStoresEachResourceThenPlayEntersTheMap() throws Exception {
        GameCanvas.currentScreen = new LoadingScreen();
        assertFalse(LoadingScreen.resourcesLoaded);
        // Nothing is connected after freshStart, so command 2 connects first, and onConnected then
        // sends the download request.
        GameCanvas.commands.execute(2, null);
        await(() -> LoadingScreen.resourcesLoaded);

        RecordStore store = RecordStore.openRecordStore(LoadingScreen.STORE, false);
        // Record 1 is the completion flag and records 2 and 3 hold the two files. Each record is
        // the resource message without its type byte, so it reads as a UTF name followed by the
        // file's bytes.
        assertEquals(3, store.getNumRecords());
        assertArrayEquals(new byte[]{1}, store.getRecord(1));
        DataInputStream record = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)));
        assertEquals("big.bin", record.readUTF());
        assertArrayEquals(big, record.readAllBytes());
        store.closeRecordStore();

        // a later start finds the resources, and play connects first
        GameSession.getMain().disconnect();
        // Clearing the static flag makes the next assertion depend on the constructor reading
        // record 1 back from the store.
        LoadingScreen.resourcesLoaded = false;
        GameCanvas.currentScreen = new LoadingScreen();
        assertTrue(LoadingScreen.resourcesLoaded);
        // Command 7 calls connect and sends the login at once, so the login waits in the session
        // until the key exchange ends; the server's map-enter answer then replaces the current
        // screen.
        GameCanvas.commands.execute(7, null);
        await(() -> GameCanvas.currentScreen instanceof MapScreen);
        assertEquals("Làng Aru", ((MapScreen) GameCanvas.currentScreen).mapName);
    }

    @Test
    void failedConnectionShowsAnErrorAndCommandTwoRetries() throws Exception {
        // Nothing listens on a freshly freed port, so the connection fails and onConnectFailed
        // sets the error status through fail().
        useEndpoint(URI.create("wss://localhost:" + freePort() + "/ws"));
        LoadingScreen screen = new LoadingScreen();
        GameCanvas.currentScreen = screen;
        screen.execute(2, null);
        await(() -> screen.status.startsWith("Không kết nối"));
        assertFalse(LoadingScreen.resourcesLoaded);

        useEndpoint(endpoint);
        // fail() cleared the downloading flag, so the same screen accepts command 2 again and this
        // time finishes the download.
        screen.execute(2, null);
        await(() -> LoadingScreen.resourcesLoaded);
    }
}

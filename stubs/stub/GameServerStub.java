/*
 * Stand-in for the game server, which can't be had here: a small WSS server on this machine that
 * speaks just enough of the game's protocol for the client's jobs. It answers the key exchange,
 * serves the files of one folder as resources, and answers a login with the map-enter message of
 * the map name it was started with; it ignores everything else.
 *
 * Start: GameServerStub PORT FOLDER MAP_NAME [KEYSTORE]. The keystore (PKCS12, password
 * "changeit", default target/stub-keystore.p12) holds a self-signed certificate for localhost and
 * is made with keytool when it is missing; the game trusts it as its trust store.
 */
package stub;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.List;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.DefaultSSLWebSocketServerFactory;
import org.java_websocket.server.WebSocketServer;

public final class GameServerStub extends WebSocketServer {
    static final char[] PASSWORD = "changeit".toCharArray();
    static final int KEY_EXCHANGE = 0xE5, RESOURCES = 0xB6, LOGIN = 0xE3, MAP_ENTER = 0xE8;

    private final Path folder;
    private final String mapName;
    private final SecureRandom random = new SecureRandom();

    public GameServerStub(int port, Path folder, String mapName, Path keystore) throws Exception {
        super(new InetSocketAddress("localhost", port));
        this.folder = folder;
        this.mapName = mapName;
        setWebSocketFactory(new DefaultSSLWebSocketServerFactory(sslContext(keystore)));
        setReuseAddr(true);
    }

    public static void main(String[] args) throws Exception {
        Path keystore = Path.of(args.length > 3 ? args[3] : "target/stub-keystore.p12");
        GameServerStub server = new GameServerStub(Integer.parseInt(args[0]), Path.of(args[1]), args[2], keystore);
        server.start();
    }

    /** Makes the self-signed localhost certificate when the keystore is missing. */
    static SSLContext sslContext(Path keystore) throws Exception {
        if (!Files.exists(keystore)) {
            if (keystore.getParent() != null) Files.createDirectories(keystore.getParent());
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "localhost", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname", "CN=localhost",
                    "-ext", "SAN=dns:localhost,ip:127.0.0.1", "-storetype", "PKCS12",
                    "-keystore", keystore.toString(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start();
            if (process.waitFor() != 0) throw new IOException("keytool failed");
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream input = Files.newInputStream(keystore)) {
            store.load(input, PASSWORD);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    @Override
    public void onStart() {
        System.out.println("STUB listening on port " + getPort());
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        conn.setAttachment(new Peer());
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer frames) {
        Peer peer = conn.getAttachment();
        try {
            while (frames.hasRemaining()) {
                int command = peer.decode(frames.get() & 0xff);
                int length = (peer.decode(frames.get() & 0xff) << 8) | peer.decode(frames.get() & 0xff);
                byte[] data = new byte[length];
                for (int i = 0; i < length; i++) data[i] = (byte) peer.decode(frames.get() & 0xff);
                handle(conn, peer, command, data);
            }
        } catch (Exception e) {
            conn.close();
        }
    }

    private void handle(WebSocket conn, Peer peer, int command, byte[] data) throws IOException {
        if (command == KEY_EXCHANGE && peer.key == null) {
            byte[] raw = new byte[8];
            random.nextBytes(raw);
            // the answer goes out unencoded: command, 2-byte length, then a length byte and the key
            byte[] answer = new byte[3 + 1 + raw.length];
            answer[0] = (byte) KEY_EXCHANGE;
            answer[2] = (byte) (1 + raw.length);
            answer[3] = (byte) raw.length;
            System.arraycopy(raw, 0, answer, 4, raw.length);
            conn.send(answer);
            peer.key = raw.clone();
            for (int i = 1; i < raw.length; i++) peer.key[i] = (byte) (peer.key[i] ^ peer.key[i - 1]);
        } else if (command == RESOURCES && data.length > 0 && data[0] == 0) {
            List<Path> files;
            try (Stream<Path> listing = Files.list(folder)) {
                files = listing.filter(Files::isRegularFile).sorted().toList();
            }
            for (Path file : files) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(bytes);
                out.writeByte(1);
                out.writeUTF(file.getFileName().toString());
                out.write(Files.readAllBytes(file));
                conn.send(peer.frame(RESOURCES, bytes.toByteArray(), true));
            }
            conn.send(peer.frame(RESOURCES, new byte[]{2}, true));
        } else if (command == LOGIN && data.length > 0 && data[0] == 0) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream(bytes).writeUTF(mapName);
            conn.send(peer.frame(MAP_ENTER, bytes.toByteArray(), false));
        }
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.close();
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        System.err.println("STUB error " + ex);
    }

    /** One client's key stream: both directions start at key position 0 after the exchange. */
    static final class Peer {
        byte[] key;
        int in;
        int out;

        int decode(int value) {
            if (key == null) return value;
            int result = value ^ (key[in] & 0xff);
            in = (in + 1) % key.length;
            return result;
        }

        int encode(int value) {
            int result = value ^ (key[out] & 0xff);
            out = (out + 1) % key.length;
            return result;
        }

        /** Extended frames carry a 3-byte little-endian length, each byte shifted by 128 after encoding. */
        synchronized byte[] frame(int command, byte[] data, boolean extended) {
            ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 4);
            frame.write(encode(command));
            if (extended) {
                for (int shift = 0; shift < 24; shift += 8) frame.write((encode((data.length >> shift) & 0xff) - 128) & 0xff);
            } else {
                frame.write(encode(data.length >> 8));
                frame.write(encode(data.length & 0xff));
            }
            for (byte value : data) frame.write(encode(value & 0xff));
            return frame.toByteArray();
        }
    }
}

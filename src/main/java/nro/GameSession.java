/*
 * Runs one client connection per session object: connect starts a reader thread that opens the
 * transport, performs a key exchange with command -27, then starts a writer thread that drains the
 * outgoing queue. Messages sent before the handshake finishes wait in a bounded queue and are
 * flushed once the writer starts. Each attempt gets its own ActiveConnection, and every thread
 * checks that its connection is still the active one before acting, so threads of a torn-down
 * connection stop quietly. Failures, a 25-second handshake timeout and disconnect all end in
 * teardown, which clears the active slot and closes the transport.
 */
package nro;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;
import nro.net.DevLog;
import nro.net.GameConfig;
import nro.net.PacketCodec;
import nro.net.Transport;
import nro.net.WebSocketTransport;

public final class GameSession implements MessageSender {

    private static final GameSession MAIN = new GameSession();
    private static final GameSession SECONDARY = new GameSession();
    /**
     * One daemon scheduler serves the handshake timeouts of both sessions, and being a daemon it
     * does not keep the JVM alive.
     */
    private static final ScheduledExecutorService TIMEOUTS =
            Executors.newSingleThreadScheduledExecutor(runnable -> {
                Thread thread = new Thread(runnable, "nro-handshake-timeout");
                thread.setDaemon(true);
                return thread;
            });

    private final Supplier<Transport> factory;

    /**
     * Null when idle; each connect attempt installs a new ActiveConnection, and threads compare
     * against it by identity to learn that their connection was torn down.
     */
    private volatile ActiveConnection active;

    private volatile SessionHandler handler;

    public boolean isMainSession = true;

    /**
     * True from a successful connect until the handshake completes or the connection is torn down.
     */
    public volatile boolean handshaking;

    /**
     * Constructor mặc định sử dụng WebSocketTransport.
     */
    public GameSession() {
        // The endpoint is resolved on each factory call; a config IOException is rethrown
        // unchecked so connect can catch it as a RuntimeException.
        this(() -> {
            try {
                return new WebSocketTransport(GameConfig.resolveEndpoint());
            } catch (IOException e) {
                throw new IllegalArgumentException("Developer configuration invalid", e);
            }
        });
    }

    /**
     * Constructor cho phép truyền vào transport factory.
     *
     * @param factory Supplier để tạo ra Transport mới.
     */
    GameSession(Supplier<Transport> factory) {
        this.factory = factory;
    }

    public static GameSession getMain() {
        return MAIN;
    }

    public static GameSession getSecondary() {
        return SECONDARY;
    }

    public void setHandler(SessionHandler handler) {
        this.handler = handler;
    }

    public boolean isActive() {
        return active != null;
    }

    public synchronized void clearPending() {
        if (active != null) {
            active.pending.clear();
        }
    }

    public synchronized void connect(String host, int port) {
        // A second connect while a connection exists, even one still handshaking, is ignored.
        if (active != null) {
            return;
        }
        ActiveConnection connection;
        try {
            // Transport creation failures are reported as connect failures without ever setting
            // active.
            connection = new ActiveConnection(factory.get());
        } catch (RuntimeException e) {
            DevLog.logError("CONNECT", e);
            if (handler != null) {
                handler.onConnectFailed(isMainSession);
            }
            return;
        }
        active = connection;
        handshaking = true;
        connection.reader = newDaemonThread("nro-receiver", () -> runSession(connection));
        // Scheduled before the reader starts, so timeout is already set when the reader cancels it
        // after a successful handshake.
        connection.timeout = TIMEOUTS.schedule(() -> checkHandshake(connection), 25, TimeUnit.SECONDS);
        connection.reader.start();
    }

    @Override
    public synchronized void send(Message message) {
        ActiveConnection connection = active;
        if (connection == null) {
            return;
        }
        byte[] payload = message.toByteArray();
        // The payload is copied into the queue; once 256 packets are waiting, the whole connection
        // fails instead of the message being dropped.
        if (!connection.pending.offer(new PacketCodec.Packet(message.command, payload.clone()))) {
            fail(connection, new IOException("Outgoing queue limit exceeded"));
        }
    }

    private void runSession(ActiveConnection connection) {
        try {
            connection.transport.connect();
            // disconnect may have run while connect blocked; returning lets the finally block
            // close the transport.
            if (active != connection) {
                return;
            }
            // Key request is command -27 with an empty body, and the first packet read back is
            // handled as the key response.
            connection.transport.send(connection.codec.writePacket((byte) -27, new byte[0]));
            PacketCodec.Packet keyResponse = connection.codec.readPacket(connection.transport.getInput());
            connection.codec.handleKeyExchange(keyResponse);
            DevLog.debug("KEY_EXCHANGE");
            synchronized (this) {
                if (active != connection) {
                    return;
                }
                // The lock is reentrant, so onConnected can call send on this thread; its packets
                // land in the emptied queue ahead of older ones, e.g. queued A, B plus C sent by
                // the handler become C, A, B.
                List<PacketCodec.Packet> pendingMessages = new ArrayList<>();
                connection.pending.drainTo(pendingMessages);
                if (handler != null) {
                    handler.onConnected(isMainSession);
                }
                // onConnected may have called disconnect, so the check is repeated before
                // re-queuing.
                if (active != connection) {
                    return;
                }
                for (PacketCodec.Packet pendingMessage : pendingMessages) {
                    // If the handler's packets plus the drained ones exceed 256, the connection
                    // fails.
                    if (!connection.pending.offer(pendingMessage)) {
                        throw new IOException("Outgoing queue limit exceeded");
                    }
                }
                // ready tells fail to report onDisconnected instead of onConnectFailed, and makes
                // checkHandshake do nothing.
                connection.ready = true;
                handshaking = false;
                connection.timeout.cancel(false);
                connection.writer = newDaemonThread("nro-sender", () -> runWriter(connection));
                connection.writer.start();
            }
            while (active == connection) {
                PacketCodec.Packet packet = connection.codec.readPacket(connection.transport.getInput());
                if (active != connection) {
                    return;
                }
                // A second key response after the exchange ends the session.
                if (packet.getCommand() == -27) {
                    throw new IOException("Unexpected repeated key response");
                }
                if (packet.getCommand() == -24) {
                    DevLog.debug("MAP_ENTER");
                }
                Message message = new Message(packet.getCommand(), packet.getData());
                // cleanup runs even if the handler throws; that exception then fails the
                // connection through the outer catch.
                try {
                    if (handler != null) {
                        handler.onMessage(message);
                    }
                } finally {
                    message.cleanup();
                }
            }
        } catch (Exception e) {
            fail(connection, e);
        } finally {
            // The reader closes the transport on every exit path, including the early returns.
            connection.transport.close();
        }
    }

    private void runWriter(ActiveConnection connection) {
        try {
            while (active == connection) {
                // take blocks until a packet arrives; teardown's interrupt wakes it, and the
                // resulting exception reaches fail, which returns at once because active has
                // changed.
                PacketCodec.Packet packet = connection.pending.take();
                if (active != connection) {
                    return;
                }
                connection.transport.send(connection.codec.writePacket(packet.getCommand(), packet.getData()));
                if (packet.getCommand() == -29 && packet.getData().length > 0 && packet.getData()[0] == 0) {
                    DevLog.debug("LOGIN");
                }
            }
        } catch (Exception e) {
            fail(connection, e);
        }
    }

    private synchronized void fail(ActiveConnection connection, Exception e) {
        // Only the first failure of the current connection is reported; stale or repeated ones
        // stop here.
        if (active != connection) {
            return;
        }
        boolean wasReady = connection.ready;
        teardown(connection);
        DevLog.logError("SESSION", e);
        if (handler != null) {
            if (wasReady) {
                handler.onDisconnected(isMainSession);
            } else {
                handler.onConnectFailed(isMainSession);
            }
        }
    }

    /**
     * Runs on the timeout thread 25 seconds after connect; for a replaced connection fail returns
     * without effect.
     */
    private synchronized void checkHandshake(ActiveConnection connection) {
        if (!connection.ready) {
            fail(connection, new IOException("Handshake timeout"));
        }
    }

    /**
     * Unlike fail, disconnect notifies no handler callback.
     */
    public synchronized void disconnect() {
        if (active != null) {
            teardown(active);
        }
    }

    /**
     * Callers hold the session lock. Clearing active first stops every loop and guard in the
     * reader and writer; a thread never interrupts itself, so a failing reader or writer can tear
     * down its own connection.
     */
    private void teardown(ActiveConnection connection) {
        active = null;
        handshaking = false;
        connection.pending.clear();
        if (connection.timeout != null) {
            connection.timeout.cancel(false);
        }
        connection.transport.close();
        if (connection.reader != null && connection.reader != Thread.currentThread()) {
            connection.reader.interrupt();
        }
        if (connection.writer != null && connection.writer != Thread.currentThread()) {
            connection.writer.interrupt();
        }
    }

    private static Thread newDaemonThread(String name, Runnable runnable) {
        Thread thread = new Thread(runnable, name);
        thread.setDaemon(true);
        return thread;
    }

    /**
     * Per-attempt state: the transport, its codec carrying the key exchange result, and up to 256
     * queued outgoing packets.
     */
    private static final class ActiveConnection {
        final Transport transport;
        final PacketCodec codec = new PacketCodec();
        final ArrayBlockingQueue<PacketCodec.Packet> pending = new ArrayBlockingQueue<>(256);

        volatile boolean ready;
        volatile Thread reader;
        volatile Thread writer;
        volatile ScheduledFuture<?> timeout;

        ActiveConnection(Transport transport) {
            this.transport = transport;
        }
    }
}

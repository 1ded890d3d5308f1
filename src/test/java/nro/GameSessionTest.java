/*
 * Tests GameSession against an in-memory FakeTransport: serve pushes bytes that the session reads
 * as if they came from the server, and next takes the frames the session sent, returning null
 * after five seconds. Recorder turns the handler callbacks into strings in a queue and sends
 * command 1 from onConnected, so the tests also see what a handler sends while connecting. Frames
 * here are a command byte, a two-byte length and the payload.
 */
package nro;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import nro.net.GameConfig;
import nro.net.ReceiveBuffer;
import nro.net.Transport;
import org.junit.jupiter.api.Test;

class GameSessionTest {

    /** The server's side of a connection, driven by the test. */
    static final class FakeTransport implements Transport {
        final ReceiveBuffer input = new ReceiveBuffer(GameConfig.RECEIVE_CAPACITY);
        final BlockingQueue<byte[]> sent = new LinkedBlockingQueue<>();
        IOException connectFailure;
        volatile boolean closed;

        /**
         * Throws the preset failure, if there is one, so that a test can refuse the connection.
         */
        @Override public void connect() throws IOException { if (connectFailure != null) throw connectFailure; }
        @Override public void send(byte[] bytes) { sent.add(bytes); }
        @Override public InputStream getInput() { return input; }
        @Override public boolean isConnected() { return !closed; }
        @Override public void close() { closed = true; input.close(); }

        /**
         * Values are cut to bytes, so 0xE5 arrives as the signed byte -27.
         */
        void serve(int... values) throws IOException {
            byte[] bytes = new byte[values.length];
            for (int i = 0; i < values.length; i++) bytes[i] = (byte) values[i];
            input.enqueue(ByteBuffer.wrap(bytes));
        }

        byte[] next() throws InterruptedException { return sent.poll(5, TimeUnit.SECONDS); }
    }

    /** Records the callbacks; onConnected sends command 1 first. */
    static final class Recorder implements SessionHandler {
        final BlockingQueue<String> events = new LinkedBlockingQueue<>();
        final GameSession session;

        Recorder(GameSession session) {
            this.session = session;
            session.setHandler(this);
        }

        @Override public void onConnected(boolean isMainSession) {
            session.send(new Message((byte) 1, new byte[0]));
            events.add("connected");
        }
        @Override public void onConnectFailed(boolean isMainSession) { events.add("failed"); }
        @Override public void onDisconnected(boolean isMainSession) { events.add("disconnected"); }
        @Override public void onMessage(Message message) {
            events.add("message " + message.command + " " + Arrays.toString(message.toByteArray()));
        }

        String next() throws InterruptedException { return events.poll(5, TimeUnit.SECONDS); }
    }

    // a key of one zero byte leaves the frames as they are
    static final int[] KEY_RESPONSE = {0xE5, 0, 2, 1, 0};

    @Test
    void keyExchangeThenHandlerSendsThenQueuedSendsThenMessages() throws Exception {
        FakeTransport transport = new FakeTransport();
        GameSession session = new GameSession(() -> transport);
        Recorder handler = new Recorder(session);
        // The session counts as active from connect on, before the key exchange has finished.
        session.connect("localhost", 1);
        // This is sent before the key exchange, so the session holds it, and it goes out only
        // after the handler's own command 1.
        session.send(new Message((byte) 2, new byte[]{7}));
        assertTrue(session.isActive());

        // The first frame is the key request: command 0xE5 with an empty payload.
        assertArrayEquals(new byte[]{(byte) 0xE5, 0, 0}, transport.next());
        transport.serve(KEY_RESPONSE);
        assertEquals("connected", handler.next());
        assertArrayEquals(new byte[]{1, 0, 0}, transport.next());
        assertArrayEquals(new byte[]{2, 0, 1, 7}, transport.next());

        // Command 5 with length 00 02 and payload 8 9 reaches onMessage as one message.
        transport.serve(5, 0, 2, 8, 9);
        assertEquals("message 5 [8, 9]", handler.next());
        // Ending the input makes the session report a disconnect, become inactive and close its
        // transport.
        transport.input.markEnded();
        assertEquals("disconnected", handler.next());
        assertFalse(session.isActive());
        assertTrue(transport.closed);
    }

    @Test
    void failuresBeforeTheSessionIsReadyReportConnectFailed() throws Exception {
        // Four cases each end in onConnectFailed rather than onDisconnected: a transport factory
        // that throws, a refused connect, a wrong command in the first answer, and a backlog of
        // sends during the handshake.
        GameSession broken = new GameSession(() -> { throw new IllegalArgumentException("bad endpoint"); });
        Recorder handler = new Recorder(broken);
        broken.connect("localhost", 1);
        assertEquals("failed", handler.next());
        assertFalse(broken.isActive());

        FakeTransport refused = new FakeTransport();
        refused.connectFailure = new IOException("refused");
        handler = new Recorder(new GameSession(() -> refused));
        handler.session.connect("localhost", 1);
        assertEquals("failed", handler.next());

        FakeTransport wrongKey = new FakeTransport();
        handler = new Recorder(new GameSession(() -> wrongKey));
        handler.session.connect("localhost", 1);
        // This answer has the key answer's layout but command 0x10 in place of 0xE5.
        wrongKey.serve(0x10, 0, 2, 1, 0);
        assertEquals("failed", handler.next());

        FakeTransport slow = new FakeTransport();
        handler = new Recorder(new GameSession(() -> slow));
        handler.session.connect("localhost", 1);
        // Counting i from 0 through 256 makes 257 sends while no key answer arrives; the session
        // gives up with a failure and is no longer active.
        for (int i = 0; i <= 256; i++) handler.session.send(new Message((byte) 3, new byte[0]));
        assertEquals("failed", handler.next());
        assertFalse(handler.session.isActive());
    }

    @Test
    void repeatedKeyResponseEndsAReadySession() throws Exception {
        FakeTransport transport = new FakeTransport();
        Recorder handler = new Recorder(new GameSession(() -> transport));
        handler.session.connect("localhost", 1);
        transport.serve(KEY_RESPONSE);
        assertEquals("connected", handler.next());
        // A second key answer after the session is ready ends it as a disconnect, not as a connect
        // failure.
        transport.serve(KEY_RESPONSE);
        assertEquals("disconnected", handler.next());
    }
}

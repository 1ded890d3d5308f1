/*
 * Carries game bytes over one WebSocket built from a shared HttpClient that refuses redirects.
 * connect blocks until the handshake finishes or the timeout passes, and the listener callbacks
 * then feed each binary frame into a bounded ReceiveBuffer that callers read through getInput.
 * Messages are requested one at a time, and the next only after the previous frame was buffered,
 * so a failed enqueue stops delivery. The closed flag is set by close, onClose and onError and
 * never cleared, making an instance single-use; send and isConnected both require it to be false.
 */
package nro.net;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

public final class WebSocketTransport implements WebSocket.Listener, Transport {
    private static final HttpClient CLIENT = HttpClient.newBuilder()
        .connectTimeout(GameConfig.CONNECT_TIMEOUT)
        .followRedirects(HttpClient.Redirect.NEVER)
        .build();

    private final URI endpoint;
    private final ReceiveBuffer input = new ReceiveBuffer(GameConfig.RECEIVE_CAPACITY);
    private final AtomicBoolean closed = new AtomicBoolean();
    private final AtomicBoolean attempted = new AtomicBoolean();
    private final AtomicLong sent = new AtomicLong();
    private final AtomicLong received = new AtomicLong();
    private volatile WebSocket socket;
    private volatile boolean connected;

    public WebSocketTransport(URI endpoint) {
        GameConfig.requireSecure(endpoint);
        this.endpoint = endpoint;
    }

    /**
     * attempted makes a second call fail even after a successful connect, and a close before
     * connecting also fails here.
     */
    @Override public void connect() throws IOException {
        if (closed.get() || !attempted.compareAndSet(false, true)) {
            throw new IOException("Transport is single-use");
        }
        DevLog.debug("WSS connecting host=" + endpoint.getHost());
        CompletableFuture<WebSocket> future = CLIENT.newWebSocketBuilder()
            .connectTimeout(GameConfig.CONNECT_TIMEOUT)
            .buildAsync(endpoint, this);
        try {
            // If close ran while waiting, the socket that just opened is aborted rather than left
            // open.
            WebSocket opened = future.get(GameConfig.CONNECT_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            if (closed.get()) {
                opened.abort();
                throw new IOException("Connection cancelled");
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            // Cancelling the future and closing leave the transport unusable, so a retry needs a
            // new instance.
            future.cancel(true);
            close();
            throw new IOException("WSS interrupted", interrupted);
        } catch (ExecutionException | TimeoutException failure) {
            future.cancel(true);
            close();
            throw new IOException("WSS connection failed", failure);
        }
    }

    /**
     * The socket is recorded before the closed check so a later close can reach it; request(1)
     * starts delivery of the first message.
     */
    @Override public void onOpen(WebSocket webSocket) {
        socket = webSocket;
        if (closed.get()) {
            webSocket.abort();
            return;
        }
        connected = true;
        DevLog.debug("WSS opened HTTP_101 CONNECTED");
        webSocket.request(1);
    }

    /**
     * Fragments are appended in arrival order whatever last says, since the stream is a plain byte
     * sequence; the byte counter moves only after enqueue succeeds, and an overflow goes to
     * onError instead of requesting more.
     */
    @Override public CompletionStage<?> onBinary(WebSocket webSocket, ByteBuffer data, boolean last) {
        int count = data.remaining();
        try {
            input.enqueue(data);
            received.addAndGet(count);
            DevLog.debug("WSS bytes_received=" + count);
            webSocket.request(1);
        } catch (IOException failure) {
            onError(webSocket, failure);
        }
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Any text frame ends the connection.
     */
    @Override public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
        onError(webSocket, new IOException("Text frames are not game protocol"));
        return CompletableFuture.completedFuture(null);
    }

    /**
     * Echoes the ping payload as a pong and keeps message delivery going.
     */
    @Override public CompletionStage<?> onPing(WebSocket webSocket, ByteBuffer message) {
        webSocket.request(1);
        return webSocket.sendPong(message);
    }

    @Override public CompletionStage<?> onPong(WebSocket webSocket, ByteBuffer message) {
        webSocket.request(1);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * markEnded rather than fail, so bytes already buffered can still be read before -1 is
     * returned.
     */
    @Override public CompletionStage<?> onClose(WebSocket webSocket, int statusCode, String reason) {
        connected = false;
        closed.set(true);
        input.markEnded();
        DevLog.debug("WSS close_status=" + statusCode);
        return CompletableFuture.completedFuture(null);
    }

    /**
     * fail discards buffered bytes and wakes blocked readers with the wrapped error; only the
     * error's type is logged.
     */
    @Override public void onError(WebSocket webSocket, Throwable error) {
        connected = false;
        closed.set(true);
        input.fail(new IOException("WSS receive failed", error));
        if (webSocket != null) webSocket.abort();
        DevLog.logError("WSS", error);
    }

    /**
     * Synchronized so whole frames go out one at a time, each waiting up to SEND_TIMEOUT; any
     * failure closes the transport, so later sends throw.
     */
    @Override public synchronized void send(byte[] data) throws IOException {
        WebSocket current = socket;
        if (!isConnected() || current == null) throw new IOException("WSS not connected");
        try {
            // Defensive copy of the caller's buffer.
            current.sendBinary(ByteBuffer.wrap(data.clone()), true)
                .get(GameConfig.SEND_TIMEOUT.toMillis(), TimeUnit.MILLISECONDS);
            sent.addAndGet(data.length);
            DevLog.debug("WSS bytes_sent=" + data.length);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            close();
            throw new IOException("WSS send interrupted", interrupted);
        } catch (ExecutionException | TimeoutException | RuntimeException failure) {
            close();
            throw new IOException("WSS send failed", failure);
        }
    }

    @Override public InputStream getInput() { return input; }
    /**
     * Both flags are needed: connected turns true only in onOpen, while closed only ever turns
     * true.
     */
    @Override public boolean isConnected() { return connected && !closed.get(); }
    public long getBytesSent() { return sent.get(); }
    public long getBytesReceived() { return received.get(); }

    /**
     * connected is cleared before the compare-and-set so repeated calls still leave it false; only
     * the first call fails the buffer, sends a close frame and aborts the socket once that frame
     * completes or one second passes.
     */
    @Override public void close() {
        connected = false;
        if (!closed.compareAndSet(false, true)) return;
        input.close();
        WebSocket current = socket;
        if (current != null) {
            try {
                current.sendClose(WebSocket.NORMAL_CLOSURE, "")
                    .orTimeout(1, TimeUnit.SECONDS)
                    .whenComplete((ignored, error) -> current.abort());
            } catch (RuntimeException failure) {
                current.abort();
            }
        }
    }
}

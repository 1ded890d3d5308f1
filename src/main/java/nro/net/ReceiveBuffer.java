/*
 * Turns pushed ByteBuffer chunks into a blocking InputStream. enqueue copies each non-empty chunk
 * onto a queue and wakes readers; read hands out bytes from the head chunk, waiting while nothing
 * is buffered. markEnded lets readers drain what is left and then see -1, whereas fail and close
 * drop all buffered data and make every later read throw. All state is guarded by the instance
 * monitor.
 */
package nro.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Objects;

public final class ReceiveBuffer extends InputStream {
    private final int capacity;
    private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
    private int offset;
    private int buffered;
    private boolean ended;
    private IOException failure;

    public ReceiveBuffer(int capacity) {
        if (capacity < 1) throw new IllegalArgumentException("capacity");
        this.capacity = capacity;
    }

    /**
     * Comparing against capacity - buffered cannot overflow because buffered never exceeds
     * capacity; with capacity 10 and 7 bytes buffered, a 4-byte chunk fails the whole stream.
     */
    public synchronized void enqueue(ByteBuffer source) throws IOException {
        if (ended) throw new IOException("Receive stream closed");
        int length = source.remaining();
        // Oversized input is rejected before copying/allocation.
        if (length > capacity - buffered) {
            IOException overflow = new IOException("Receive buffer limit exceeded");
            fail(overflow);
            throw overflow;
        }
        if (length == 0) return;
        byte[] copy = new byte[length];
        source.get(copy);
        chunks.addLast(copy);
        buffered += length;
        notifyAll();
    }

    public synchronized void markEnded() {
        ended = true;
        notifyAll();
    }

    /**
     * A later call replaces the stored error, and enqueue afterwards throws because ended is set.
     */
    public synchronized void fail(IOException error) {
        failure = error;
        ended = true;
        chunks.clear();
        offset = 0;
        buffered = 0;
        notifyAll();
    }

    /**
     * Returns at most the rest of the head chunk, so one call may deliver fewer bytes than
     * requested even when more are queued.
     */
    @Override public synchronized int read(byte[] destination, int start, int length) throws IOException {
        Objects.checkFromIndexSize(start, length, destination.length);
        if (length == 0) return 0;
        while (buffered == 0 && !ended) {
            try { wait(); }
            catch (InterruptedException interrupt) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException("Receive interrupted");
            }
        }
        // Failure is checked before the empty test so a failed stream throws rather than reporting
        // end of stream.
        if (failure != null) throw failure;
        if (buffered == 0) return -1;
        byte[] source = chunks.getFirst();
        int count = Math.min(length, source.length - offset);
        System.arraycopy(source, offset, destination, start, count);
        offset += count;
        buffered -= count;
        if (offset == source.length) {
            chunks.removeFirst();
            offset = 0;
        }
        return count;
    }

    @Override public int read() throws IOException {
        byte[] one = new byte[1];
        int count = read(one, 0, 1);
        // Masking keeps byte 0xFF as 255, distinct from the -1 end marker.
        return count == -1 ? -1 : one[0] & 0xff;
    }

    @Override public synchronized int available() { return buffered; }

    @Override public void close() { fail(new IOException("Receive stream closed")); }
}

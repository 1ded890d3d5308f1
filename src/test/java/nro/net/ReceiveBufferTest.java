/*
 * Tests ReceiveBuffer, the input stream a transport fills with enqueue. Bytes queued before
 * markEnded can still be read, and a failure or an overflow makes every read throw the same
 * exception.
 */
package nro.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.IOException;
import java.nio.ByteBuffer;

import org.junit.jupiter.api.Test;

class ReceiveBufferTest {

    @Test
    void bufferedBytesStayReadableAfterTheEnd() throws IOException {
        ReceiveBuffer buffer = new ReceiveBuffer(8);
        buffer.enqueue(ByteBuffer.wrap(new byte[]{1, 2}));
        buffer.enqueue(ByteBuffer.wrap(new byte[]{3}));
        buffer.markEnded();
        byte[] into = new byte[4];
        // The read returns only the 2 bytes of the first chunk, not all 3 bytes that are buffered.
        assertEquals(2, buffer.read(into, 0, 4));
        assertEquals(3, buffer.read());
        assertEquals(-1, buffer.read());
        assertThrows(IOException.class, () -> buffer.enqueue(ByteBuffer.wrap(new byte[]{4})));
    }

    @Test
    void failureAndOverflowDropUnreadBytesAndPoisonEveryRead() throws IOException {
        ReceiveBuffer failed = new ReceiveBuffer(8);
        failed.enqueue(ByteBuffer.wrap(new byte[]{1}));
        IOException error = new IOException("gone");
        failed.fail(error);
        assertSame(error, assertThrows(IOException.class, failed::read));
        assertSame(error, assertThrows(IOException.class, failed::read));

        ReceiveBuffer full = new ReceiveBuffer(4);
        full.enqueue(ByteBuffer.wrap(new byte[]{1, 2, 3}));
        // The 3 queued bytes plus 2 more would make 5, over the capacity of 4, so enqueue throws,
        // and later reads rethrow that same exception.
        IOException overflow = assertThrows(IOException.class, () -> full.enqueue(ByteBuffer.wrap(new byte[]{4, 5})));
        assertSame(overflow, assertThrows(IOException.class, full::read));
    }
}

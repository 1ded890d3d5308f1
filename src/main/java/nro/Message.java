package nro;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * One game message: a command and its payload. An outgoing message is written through writer(),
 * an incoming one is read through reader().
 */
public final class Message {
    public final byte command;
    private final byte[] data;
    private ByteArrayOutputStream written;
    private DataOutputStream writer;
    private DataInputStream reader;

    public Message(byte command) {
        // Starts with an empty payload; an outgoing message fills it through writer().
        this(command, new byte[0]);
    }

    public Message(byte command, byte[] data) {
        this.command = command;
        this.data = data;
    }

    /**
     * Created on first use; once it exists, toByteArray returns what was written instead of the
     * constructor's data.
     */
    public DataOutputStream writer() {
        if (writer == null) {
            written = new ByteArrayOutputStream();
            writer = new DataOutputStream(written);
        }
        return writer;
    }

    public DataInputStream reader() {
        // Reads only the constructor's data, never what writer() wrote.
        if (reader == null) reader = new DataInputStream(new ByteArrayInputStream(data));
        return reader;
    }

    public byte[] toByteArray() {
        // Written bytes come back as a copy; incoming data comes back as the array itself.
        return written != null ? written.toByteArray() : data;
    }

    /** Drops the streams once the message has been handled. */
    public void cleanup() {
        // After this, toByteArray falls back to the constructor's data and writer() starts a
        // fresh, empty stream.
        reader = null;
        writer = null;
        written = null;
    }
}

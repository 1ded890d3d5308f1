/*
 * Frames game packets and XORs each byte with a rotating key once a key exchange has completed.
 * Before that, bytes pass through unchanged and only an empty 0xE5 request may be written; the
 * first 0xE5 packet handed to handleKeyExchange installs the key. Separate read and write offsets
 * into the key advance by one per byte, so frames must be decoded in the order they arrived and
 * encoded in the order they are sent.
 */
package nro.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class PacketCodec {
    public record Packet(byte command, byte[] data) {
        public byte getCommand() { return command; }
        public byte[] getData() { return data; }
    }

    private byte[] key;
    private int readOffset;
    private int writeOffset;

    public boolean isKeyed() { return key != null; }

    /**
     * Accepts only one exchange per codec; the payload is a length byte of 1 to 127 followed by
     * exactly that many key bytes, with nothing left over.
     */
    public void handleKeyExchange(Packet packet) throws IOException {
        if (isKeyed() || packet.getCommand() != (byte) 0xE5) {
            throw new IOException("Unexpected key exchange");
        }
        DataInputStream input = new DataInputStream(new ByteArrayInputStream(packet.getData()));
        int length = input.readUnsignedByte();
        if (length == 0 || length > 127 || input.available() != length) {
            throw new IOException("Invalid key response length");
        }
        byte[] candidate = new byte[length];
        input.readFully(candidate);
        // Each byte is XORed with the already transformed previous one, a running prefix XOR:
        // received 1, 2, 4 becomes 1, 3, 7.
        for (int i = 1; i < candidate.length; i++) {
            candidate[i] = (byte) (candidate[i] ^ candidate[i - 1]);
        }
        // Both offsets restart at zero, so the first byte read and the first byte written after
        // this each use key[0].
        writeOffset = 0;
        readOffset = 0;
        key = candidate;
    }

    /**
     * The command byte is decoded first; commands in isExtendedCommand carry a three-byte length,
     * others a two-byte big-endian one, and the payload is then read fully, blocking until it
     * arrives or ending in EOFException.
     */
    public Packet readPacket(InputStream stream) throws IOException {
        DataInputStream input = new DataInputStream(stream);
        byte command = (byte) decodeByte(input.readUnsignedByte());
        int length;
        if (isExtendedCommand(command)) {
            if (!isKeyed()) throw new IOException("Extended packet before key exchange");
            // Each length byte has 128 added modulo 256 before decoding, and the three results are
            // joined least significant first, so decoded bytes 0x10, 0x02, 0x00 give 0x0210 = 528.
            length = decodeByte((input.readUnsignedByte() + 128) & 0xff)
                | (decodeByte((input.readUnsignedByte() + 128) & 0xff) << 8)
                | (decodeByte((input.readUnsignedByte() + 128) & 0xff) << 16);
        } else {
            length = (decodeByte(input.readUnsignedByte()) << 8)
                | decodeByte(input.readUnsignedByte());
        }
        byte[] data = new byte[length];
        input.readFully(data);
        for (int i = 0; i < data.length; i++) {
            data[i] = (byte) decodeByte(data[i] & 0xff);
        }
        return new Packet(command, data);
    }

    /**
     * Synchronized so concurrent callers cannot interleave their use of writeOffset; the frame is
     * command, length high byte, length low byte, then payload, each encoded in that order.
     */
    public synchronized byte[] writePacket(byte command, byte[] data) throws IOException {
        if (data.length > 65535) throw new IOException("Outgoing packet exceeds unsigned short");
        if (!isKeyed() && !(command == (byte) 0xE5 && data.length == 0)) {
            throw new IOException("Only key request is allowed before key exchange");
        }
        ByteArrayOutputStream frame = new ByteArrayOutputStream(data.length + 3);
        DataOutputStream output = new DataOutputStream(frame);
        output.writeByte(encodeByte(command & 0xff));
        output.writeByte(encodeByte(data.length >>> 8));
        output.writeByte(encodeByte(data.length & 0xff));
        for (byte value : data) output.writeByte(encodeByte(value & 0xff));
        return frame.toByteArray();
    }

    /**
     * Commands in this set are read with the three-byte length form and are refused until a key is
     * installed.
     */
    public static boolean isExtendedCommand(byte command) {
        return command == (byte) 0xE0 || command == (byte) 0xBE || command == 11
            || command == (byte) 0xBD || command == (byte) 0xB6
            || command == (byte) 0xA9 || command == 66;
    }

    /**
     * With a three-byte key the offsets run 0, 1, 2, 0, so the fourth byte read reuses key[0].
     */
    private int decodeByte(int value) {
        if (key == null) return value;
        int result = value ^ (key[readOffset] & 0xff);
        readOffset = (readOffset + 1) % key.length;
        return result;
    }

    private int encodeByte(int value) {
        if (key == null) return value;
        int result = value ^ (key[writeOffset] & 0xff);
        writeOffset = (writeOffset + 1) % key.length;
        return result;
    }
}

/*
 * Tests PacketCodec, which turns a command and payload into frames and back once a key exchange
 * has set its key. keyed builds a key answer whose payload is the key's length byte followed by
 * the key, and hands it to handleKeyExchange under command 0xE5.
 */
package nro.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class PacketCodecTest {

    static PacketCodec keyed(byte... raw) throws IOException {
        PacketCodec codec = new PacketCodec();
        byte[] data = new byte[raw.length + 1];
        data[0] = (byte) raw.length;
        System.arraycopy(raw, 0, data, 1, raw.length);
        codec.handleKeyExchange(new PacketCodec.Packet((byte) 0xE5, data));
        return codec;
    }

    @Test
    void keyIsChainedAndFramesRoundTripAcrossPackets() throws IOException {
        // raw 01 02 03 becomes 01 03 00: command 0, length 00 01 and data 00 go out as 01 03 01 01
        assertArrayEquals(new byte[]{0x01, 0x03, 0x01, 0x01}, keyed((byte) 1, (byte) 2, (byte) 3).writePacket((byte) 0, new byte[]{0}));

        // Writer and reader are keyed alike and handle the two frames in the same order, so any
        // key position carried from one frame to the next stays in step on both sides.
        PacketCodec writer = keyed((byte) 9, (byte) 40, (byte) 77);
        PacketCodec reader = keyed((byte) 9, (byte) 40, (byte) 77);
        byte[] first = writer.writePacket((byte) -29, new byte[]{0, 5, 6, 7});
        byte[] second = writer.writePacket((byte) 12, new byte[]{-1});
        ByteArrayInputStream wire = new ByteArrayInputStream(concat(first, second));
        PacketCodec.Packet one = reader.readPacket(wire);
        PacketCodec.Packet two = reader.readPacket(wire);
        assertEquals(-29, one.getCommand());
        assertArrayEquals(new byte[]{0, 5, 6, 7}, one.getData());
        assertEquals(12, two.getCommand());
        assertArrayEquals(new byte[]{-1}, two.getData());
    }

    @Test
    void extendedCommandsCarryAShiftedThreeByteLength() throws IOException {
        byte[] body = new byte[70000];
        body[69999] = 42;
        byte[] frame = new byte[4 + body.length];
        frame[0] = (byte) 0xB6;
        // Each of the three length bytes is stored minus 128, low byte first. 70000 is 0x011170,
        // which gives 112-128=-16, 17-128=-111 and 1-128=-127.
        frame[1] = (byte) ((70000 & 0xff) - 128);
        frame[2] = (byte) (((70000 >> 8) & 0xff) - 128);
        frame[3] = (byte) ((70000 >> 16) - 128);
        System.arraycopy(body, 0, frame, 4, body.length);
        PacketCodec.Packet packet = keyed((byte) 0).readPacket(new ByteArrayInputStream(frame));
        assertEquals((byte) 0xB6, packet.getCommand());
        assertArrayEquals(body, packet.getData());
    }

    @Test
    void refusesWhatTheProtocolDoesNotAllow() throws IOException {
        PacketCodec fresh = new PacketCodec();
        // Before a key is set, only the key request itself can be written, and it goes out as a
        // plain command with a zero length.
        assertArrayEquals(new byte[]{(byte) 0xE5, 0, 0}, fresh.writePacket((byte) 0xE5, new byte[0]));
        assertThrows(IOException.class, () -> fresh.writePacket((byte) -29, new byte[]{0}));
        assertThrows(IOException.class, () -> fresh.readPacket(new ByteArrayInputStream(new byte[]{(byte) 0xB6, 0, 0, 0})));
        // The key length byte says 2, but only one key byte follows.
        assertThrows(IOException.class, () -> fresh.handleKeyExchange(new PacketCodec.Packet((byte) 0xE5, new byte[]{2, 1})));
        // A key length of zero is refused.
        assertThrows(IOException.class, () -> fresh.handleKeyExchange(new PacketCodec.Packet((byte) 0xE5, new byte[]{0})));
        assertThrows(IOException.class, () -> fresh.handleKeyExchange(new PacketCodec.Packet((byte) 0x10, new byte[]{1, 1})));
        PacketCodec codec = keyed((byte) 5);
        // A codec that is already keyed refuses a second key answer.
        assertThrows(IOException.class, () -> codec.handleKeyExchange(new PacketCodec.Packet((byte) 0xE5, new byte[]{1, 1})));
        // 65536 bytes is one more than a two-byte length can hold.
        assertThrows(IOException.class, () -> codec.writePacket((byte) 1, new byte[65536]));
    }

    static byte[] concat(byte[] a, byte[] b) {
        byte[] all = new byte[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }
}

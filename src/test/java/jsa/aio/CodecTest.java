/*
 * Unit tests that drive BinaryCodec and HttpCodec directly, with a BinarySession standing in for a
 * connection. read() puts the bytes in a 1024-byte buffer and does not flip it, matching how a
 * session passes data on. frame() builds a little-endian header of a 2-byte total length and a
 * 2-byte command, followed by the body. The length is passed in separately so a test can declare a
 * wrong one. The tests check that several frames in one read are split and that a frame cut across
 * reads is joined on the same session. They also check what happens when a declared length is
 * shorter than the header.
 */
package jsa.aio;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.List;

import jsa.aio.codec.ICodec;
import jsa.aio.codec.binary.BinaryCodec;
import jsa.aio.codec.http.HttpCodec;
import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;
import jsa.aio.session.binary.BinarySession;

import org.junit.jupiter.api.Test;

/** Codecs without a network: each read arrives as a buffer in write mode, as a session hands it on. */
class CodecTest {

    /**
     * The Recorder's codecExceptionClose returns closeOnError. With true, a bad frame makes decode
     * throw; with false, decode returns the frames it parsed before the bad one.
     */
    static IoSession session(boolean closeOnError) {
        IoSession session = new BinarySession();
        session.setActionHandler(new Recorder(true) {
            public boolean codecExceptionClose(IoSession s, Throwable cause, ByteBuffer buffer) {
                return closeOnError;
            }
        });
        return session;
    }

    static ByteBuffer read(byte[] bytes) {
        return ByteBuffer.allocate(1024).put(bytes);
    }

    /**
     * The declared length counts the 4 header bytes: "abc" gives 4 + 3 = 7. The body is copied
     * with getBytes, so only single-byte text fits the allocation.
     */
    static byte[] frame(int length, int command, String body) {
        ByteBuffer frame = ByteBuffer.allocate(4 + body.length()).order(ByteOrder.LITTLE_ENDIAN);
        // The casts truncate, so command 65535 is written as the short -1; the test expects it
        // read back as "65535".
        return frame.putShort((short) length).putShort((short) command).put(body.getBytes()).array();
    }

    static byte[] join(byte[] a, byte[] b) {
        return ByteBuffer.allocate(a.length + b.length).put(a).put(b).array();
    }

    @Test
    void binaryFramesAreSplitAndJoinedAcrossReads() {
        ICodec codec = new BinaryCodec();
        IoSession session = session(true);
        // One read holds a 7-byte frame and a 6-byte frame, which gives two messages.
        List<IMessage> two = codec.decode(read(join(frame(7, 1, "abc"), frame(6, 65535, "de"))), session);
        assertEquals(2, two.size());
        assertEquals("1", two.get(0).getCommand());
        assertArrayEquals("abc".getBytes(), (byte[]) two.get(0).getData());
        assertEquals("65535", two.get(1).getCommand());
        assertArrayEquals("de".getBytes(), (byte[]) two.get(1).getData());

        byte[] whole = frame(10, 2, "halves");
        // The first 5 bytes are the header plus one body byte, so no message comes out until the
        // second read gives the other 5 of the 10.
        assertTrue(codec.decode(read(java.util.Arrays.copyOfRange(whole, 0, 5)), session).isEmpty());
        List<IMessage> one = codec.decode(read(java.util.Arrays.copyOfRange(whole, 5, 10)), session);
        assertEquals(1, one.size());
        assertArrayEquals("halves".getBytes(), (byte[]) one.get(0).getData());
    }

    @Test
    void binaryLengthUnderFourFailsDecode() {
        // The second frame declares length 2, less than its own 4-byte header.
        byte[] bytes = join(frame(7, 1, "abc"), frame(2, 1, ""));
        assertThrows(IllegalArgumentException.class, () -> new BinaryCodec().decode(read(bytes), session(true)));
        List<IMessage> decoded = new BinaryCodec().decode(read(bytes), session(false));
        assertEquals(1, decoded.size());
        assertArrayEquals("abc".getBytes(), (byte[]) decoded.get(0).getData());
    }

    @Test
    void httpRequestInTwoReadsDecodesOnceComplete() {
        ICodec codec = new HttpCodec();
        IoSession session = session(true);
        // The split falls inside the Content-Length header name, so the codec must wait for the
        // rest of the headers.
        assertTrue(codec.decode(read("POST /p HTTP/1.1\r\nContent-Le".getBytes()), session).isEmpty());
        // The body k=v is 3 bytes, matching Content-Length: 3. The command is the path, and k
        // comes from the body.
        List<IMessage> one = codec.decode(read("ngth: 3\r\n\r\nk=v".getBytes()), session);
        assertEquals(1, one.size());
        assertEquals("/p", one.get(0).getCommand());
        assertEquals("v", ((jsa.aio.utils.Request) one.get(0).getData()).getParameter("k"));
    }
}

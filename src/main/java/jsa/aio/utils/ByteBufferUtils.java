/*
 * Tests whether a buffer already holds a complete frame without consuming any bytes.
 */
package jsa.aio.utils;

import java.nio.ByteBuffer;

public class ByteBufferUtils {

    /**
     * Reads a 1, 2 or 4-byte length prefix in the buffer's byte order, rejects lengths outside
     * 0..maxDataLength, restores the position, then compares remaining bytes, prefix included,
     * with the length.
     */
    public static boolean prefixedDataAvailable(ByteBuffer byteBuffer,
                                                int prefixLength, int maxDataLength) {

        if (byteBuffer.remaining() < prefixLength) {
            return false;
        }

        int start = byteBuffer.position();
        int dataLength;
        switch (prefixLength) {
            case 1:
                dataLength = getUnsigned(byteBuffer);
                break;
            case 2:
                dataLength = getUnsignedShort(byteBuffer);
                break;
            // A 4-byte prefix is signed, so values of 2^31 and above read as negative and are
            // rejected below.
            case 4:
                dataLength = byteBuffer.getInt();
                break;
            default:
                throw new IllegalArgumentException("prefixLength: " + prefixLength);
        }

        if (dataLength < 0 || dataLength > maxDataLength) {
            throw new IllegalArgumentException("dataLength: " + dataLength);
        }

        byteBuffer.position(start);

        return byteBuffer.remaining() >= dataLength;
    }

    /**
     * Only bounds the remaining bytes, then rewinds to position 0; it returns true or throws.
     */
    public static boolean httpDataAvailable(ByteBuffer byteBuffer, int maxDataLength) {

        if (byteBuffer.remaining() > maxDataLength) {
            throw new IllegalArgumentException("dataLength: " + byteBuffer.remaining() + ",over " + maxDataLength);
        }

        byteBuffer.rewind();
        return true;
    }

    private static final short getUnsigned(ByteBuffer byteBuffer) {
        return (short) (byteBuffer.get() & 0xff);
    }

    private static int getUnsignedShort(ByteBuffer byteBuffer) {
        return byteBuffer.getShort() & 0xffff;
    }
}

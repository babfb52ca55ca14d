/*
 * Converts between byte streams and messages. Each frame is a little-endian 2-byte total length,
 * then a 2-byte unsigned command, then the body. Bytes of a frame that is not yet complete are
 * kept on the session and joined in front of the next read.
 */
package jsa.aio.codec.binary;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import jsa.aio.codec.ICodec;
import jsa.aio.message.IMessage;
import jsa.aio.message.Message;
import jsa.aio.session.IoSession;
import jsa.aio.utils.ByteBufferUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BinaryCodec implements ICodec {
	static final Logger logger = LoggerFactory.getLogger(BinaryCodec.class);

	/**
	 * Session attribute that holds bytes left over from the previous decode call.
	 */
	private static final String RemainBufferKey = "_@#_Remain_buf_key_#@_";


	public List<IMessage> decode(ByteBuffer byteBuffer, IoSession session) {
		// The caller passes the buffer in write mode, right after reading into it; flip makes
		// those bytes readable.
		byteBuffer.flip();
		ByteBuffer tmp_buf = null;
		List<IMessage> messages = new ArrayList<IMessage>();
		try {
			// Removing the attribute means leftover bytes are used only once. Left in place, they
			// would be joined in front of later reads again.
			byte[] remain_buf = (byte[]) session.removeAttribute(RemainBufferKey);
			byte[] bytes = new byte[0];
			if (null != remain_buf) {
				bytes = new byte[byteBuffer.remaining()];
				byteBuffer.get(bytes);
				tmp_buf = ByteBuffer.allocate(remain_buf.length + bytes.length);
				tmp_buf.put(remain_buf).put(bytes);
				tmp_buf.rewind();
			} else {
				tmp_buf = byteBuffer;
			}
			// 包体长度的起始位置
			tmp_buf.order(ByteOrder.LITTLE_ENDIAN);
			// Loops while a whole frame is present, checked with a 2-byte length prefix and the
			// getMaxDataSize() limit.
			while (ByteBufferUtils.prefixedDataAvailable(tmp_buf, 2, getMaxDataSize())) {
				short length = tmp_buf.getShort();
				// The length counts its own 2 bytes and the 2-byte command. Bytes 08 00 01 00 AA
				// BB CC DD decode to length 8, command 1 and a 4-byte body.
				if (length < 4) {
					throw new IllegalArgumentException("invalid packet length: " + length);
				}
				int cmd = getUnsignedShort(tmp_buf);
				bytes = new byte[length - 4];
				tmp_buf.get(bytes);

				IMessage msg = new Message();
				msg.setCommand(cmd + "");
				msg.setData(bytes);
				messages.add(msg);
				if (!tmp_buf.hasRemaining()) break;
				// The unread bytes are copied into a new buffer at position 0 before the next
				// frame is checked.
				byte[] tmp = new byte[tmp_buf.remaining()];
				tmp_buf.get(tmp, 0, tmp.length);
				tmp_buf = ByteBuffer.wrap(tmp);
				tmp_buf.order(ByteOrder.LITTLE_ENDIAN);
			}

			if (tmp_buf.hasRemaining()) {
				bytes = new byte[tmp_buf.remaining()];
				tmp_buf.get(bytes);
				session.setAttribute(RemainBufferKey, bytes);
			}
			return messages;
		} catch (Exception e) {
			tmp_buf.rewind();
			// The handler decides what happens. If it returns true, decoding throws. Otherwise the
			// messages decoded before the error are returned.
			if (session.getActionHandler().codecExceptionClose(session, e, tmp_buf))
				throw new IllegalArgumentException("decode error: ", e);
		}
		return messages;
	}


	public ByteBuffer encode(IMessage msg, IoSession session) {

		// 无命令号时 数据按字符串直接编码
		if (msg.getCommand() == null || msg.getCommand().equals("")) {
			byte[] text = ((String) msg.getData()).getBytes();
			ByteBuffer buffer = ByteBuffer.allocate(text.length);
			buffer.order(ByteOrder.LITTLE_ENDIAN);
			buffer.put(text);
			buffer.flip();
			return buffer;
		}

		byte[] body = new byte[]{};
		if (msg.getData() != null) {
			body = (byte[]) msg.getData();
		}
		// For a 3-byte body and command 65535, the length is 7, and the command is written as FF
		// FF, which getUnsignedShort reads back as 65535.
		short capacity = (short) (body.length + 4);

		ByteBuffer buffer = ByteBuffer.allocate(capacity);
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		buffer.putShort(capacity);

		putUnsignedShort(buffer, Integer.parseInt(msg.getCommand()));
		buffer.put(body);
		buffer.flip();
		return buffer;
	}

	/**
	 * Upper frame size, 64 KiB by default, passed to the availability check; subclasses may
	 * override it.
	 */
	protected int getMaxDataSize() {
		return 1024 * 64;
	}

	private int getUnsignedShort(ByteBuffer buff) {
		return buff.getShort() & 0xFFFF;
	}

	private void putUnsignedShort(ByteBuffer buff, int value) {
		buff.putShort((short) (value & 0xFFFF));
	}

}

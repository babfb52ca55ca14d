/*
 * Turns a parsed Request into an HTTP/1.1 200 response, and splits incoming bytes into Request
 * messages. encode writes the status line, Content-Type, the request's other headers and a
 * Content-Length that matches the body. It gzips the body when the client's Accept-Encoding
 * includes gzip. decode joins bytes left over from the previous read with the new ones and lets
 * Request.parse consume as many requests as it can. Leftover bytes and a half-read Request are
 * stored on the session under two attribute keys for the next call.
 */
package jsa.aio.codec.http;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import jsa.aio.codec.ICodec;
import jsa.aio.message.IMessage;
import jsa.aio.message.Message;
import jsa.aio.session.IoSession;
import jsa.aio.utils.Request;

public class HttpCodec implements ICodec {
	/**
	 * Session attribute keys. decode removes both at the start and sets them again at the end, so
	 * they carry state only from one read of a session to the next.
	 */
	private static final String RemainBufferKey = "_@#_Remain_buf_key_#@_";
	private static final String RequestKey = "_@#_Request_Byte_key_#@_";
	private static final String CRLF = "\r\n";

	public ByteBuffer encode(IMessage msg, IoSession session) {
		Request request = (Request) msg.getData();
		// Content-Type is taken out of the header map so the header loop below does not write it a
		// second time. The request's Content-Length is dropped too: the response writes its own.
		String contentType = request.getHeader().remove("Content-Type");
		request.getHeader().remove("Content-Length");
		StringBuffer sb = new StringBuffer("HTTP/1.1 200 OK");
		sb.append(CRLF).append("Content-Type: ").append(contentType);
		if (request != null) {
			String connection = request.getHeader().get("Connection") == null ? ""
					: request.getHeader().get("Connection");
			String keepAlive = request.getHeader().get("Keep-Alive") == null ? ""
					: request.getHeader().get("Keep-Alive");
			// With neither Connection nor Keep-Alive present, or with Connection: close, the session
			// is marked to close once its writes finish.
			if (connection.equals("") && keepAlive.equals("") || connection.equalsIgnoreCase("close")) {
				session.setKeepAlive(false);
			}
			String acceptEncoding = request.getHeader().get("Accept-Encoding") == null ? ""
					: request.getHeader().get("Accept-Encoding");
			if (acceptEncoding.contains("gzip"))
				request.getHeader().put("Content-Encoding", "gzip");
			for (String k : request.getHeader().keySet())
				sb.append(CRLF).append(k + ": ").append(request.getHeader().get(k));
		}
		// From here on the response header map decides compression: Content-Encoding is either
		// copied from the request or added above because the client accepted gzip.
		byte[] responseContent = request.responseContent;
		ByteBuffer buffer = null;
		String encoding = request.getHeader().get("Content-Encoding");
		if (encoding != null && encoding.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			GZIPOutputStream gout = null;
			byte[] result = new byte[0];
			try {
				gout = new GZIPOutputStream(out);
				gout.write(responseContent);
				gout.flush();
				gout.finish();
				result = out.toByteArray();
				gout.close();
				out.close();
			} catch (IOException e) {
			}
			sb.append(CRLF).append("Content-Length: ").append(result.length);
			sb.append(CRLF);

			sb.append(CRLF);
			// The buffer is sized from the header bytes in the platform default charset plus the
			// compressed body. The flip leaves position 0 and the limit at the end, ready for a
			// channel write.
			buffer = ByteBuffer.allocate(sb.toString().getBytes().length + result.length);
			buffer.put(sb.toString().getBytes()).put(result);
			buffer.flip();
		} else {
			sb.append(CRLF).append("Content-Length: ").append(responseContent.length);
			sb.append(CRLF);

			sb.append(CRLF);
			buffer = ByteBuffer.allocate(sb.toString().getBytes().length + responseContent.length);
			buffer.put(sb.toString().getBytes()).put(responseContent);
			buffer.flip();
		}

		return buffer;
	}

	public List<IMessage> decode(ByteBuffer byteBuffer, IoSession session) {
		// The read buffer arrives in fill mode straight from the channel, and this flip makes the
		// bytes just read readable, so callers must not flip it first.
		byteBuffer.flip();
		ByteBuffer tmp_buf = null;
		List<IMessage> messages = new ArrayList<IMessage>();
		try {
			byte[] remain_buf = (byte[]) session.removeAttribute(RemainBufferKey);
			if (null != remain_buf) {
				byte[] bytes = new byte[byteBuffer.remaining()];
				byteBuffer.get(bytes);
				tmp_buf = ByteBuffer.allocate(remain_buf.length + bytes.length);
				tmp_buf.put(remain_buf).put(bytes);
				// rewind is enough here because tmp_buf is exactly full. For example, 10 leftover
				// bytes plus 5 new ones give a 15-byte buffer, read from 0 to 15.
				tmp_buf.rewind();
			} else {
				tmp_buf = byteBuffer;
			}
			Request request = getRequest(session);
			// parse returns true once a whole request is read, with a 20480-byte limit. Each
			// complete request becomes one Message carrying its command and the Request itself.
			while (request.parse(tmp_buf, getMaxDataSize())) {
				IMessage msg = new Message();
				msg.setCommand(request.getCommand());
				msg.setData(request);
				messages.add(msg);
				if (!tmp_buf.hasRemaining())
					break;
				// The unread rest is copied into a fresh buffer so the next Request starts parsing
				// at position 0.
				request = new Request();
				byte[] tmp = new byte[tmp_buf.remaining()];
				tmp_buf.get(tmp, 0, tmp.length);
				tmp_buf = ByteBuffer.wrap(tmp);
			}
			// Bytes not consumed are saved for the next decode call, which prepends them.
			if (tmp_buf.hasRemaining()) {
				byte[] bytes = new byte[tmp_buf.remaining()];
				tmp_buf.get(bytes);
				session.setAttribute(RemainBufferKey, bytes);
			}
			// A Request still being read is kept so getRequest can resume it on the next read.
			if (!request.isReaderOver())
				session.setAttribute(RequestKey, request);
		} catch (Exception e) {
			// The handler sees the buffer from its start. A true result is rethrown, and
			// ReadCompletionHandler catches it and closes the session.
			tmp_buf.rewind();
			if (session.getActionHandler().codecExceptionClose(session, e, tmp_buf))
				throw new IllegalArgumentException("decode error: ", e);
		}
		return messages;
	}

	private Request getRequest(IoSession session) {
		Request request = (Request) session.removeAttribute(RequestKey);
		if (request == null)
			request = new Request();
		return request;
	}

	/**
	 * Protected so a subclass can change the size passed to Request.parse.
	 */
	protected int getMaxDataSize() {
		return 20 * 1024;
	}
}

/*
 * Drives each session's read loop. It decodes the filled buffer, delivers each message to the
 * handler and issues the next read into the same buffer until the session is closed.
 */
package jsa.aio.io;

import java.nio.ByteBuffer;
import java.nio.channels.CompletionHandler;
import java.util.List;
import java.util.concurrent.TimeUnit;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;

public class ReadCompletionHandler implements CompletionHandler<Integer, IoSession> {

	public void completed(Integer result, IoSession session) {
		// A negative count means end of stream.
		if (result < 0) {
			session.close(true);
			session.getActionHandler().readException(session);
			return;
		}
		session.setLastReadTime(System.currentTimeMillis());
		ByteBuffer buf = session.getBuffer();
		try {
			// decode flips the buffer itself and copies out any bytes it cannot use yet.
			List<IMessage> requests = session.getCodec().decode(buf, session);
			if (requests != null && !requests.isEmpty()) {
				for (IMessage msg : requests) {
					try {
						// The per-message catch lets one failing message leave the delivery of the
						// rest untouched.
						session.getActionHandler().messageReceived(session, msg);
					} catch (Exception e) {
						session.getActionHandler().exceptionCaught(session, msg, e);
					}
				}
			}
		} catch (Exception e) {
			// The handler's answer is ignored here, because the session is closed either way.
			session.getActionHandler().codecExceptionClose(session, e, ByteBuffer.allocate(0));
			session.close(true);
		} finally {
			// Clearing is needed before the buffer is reused for the next read.
			buf.clear();
			if (!session.isClosed()) {
				// The timeout is in seconds; a read that times out ends in failed, which closes
				// the session.
				if (session.getReadTimeout() > 0) {
					session.getChannel().read(buf, session.getReadTimeout(), TimeUnit.SECONDS, session, this);
				} else {
					session.getChannel().read(buf, session, this);
				}
			}
		}
	}

	public void failed(Throwable exc, IoSession session) {
		session.close(true);
		session.getActionHandler().readException(session);
	}
}

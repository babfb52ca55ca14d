/*
 * Callbacks the I/O layer makes on a session's handler for creation, closing, idleness, received
 * and sent messages, and failures. The result of codecExceptionClose decides whether a decode
 * error ends the session.
 */
package jsa.aio.handler;

import java.nio.ByteBuffer;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;

public interface IActionHandler<T extends IMessage> {

	public void sessionCreated(IoSession session);

	public void sessionClosed(IoSession session);

	public void exceptionCaught(IoSession session, T message, Throwable cause);

	public void readException(IoSession session);

	public void writeException(IoSession session);

	/**
	 * @return true: close
	 */
	public boolean codecExceptionClose(IoSession session, Throwable cause, ByteBuffer byteBuffer);

	/**
	 * ReadCompletionHandler calls this once for each message decoded from a read.
	 */
	public void messageReceived(IoSession session, T message);

	public void messageSent(IoSession session, T message);

	public void sessionIdle(IoSession session);

}

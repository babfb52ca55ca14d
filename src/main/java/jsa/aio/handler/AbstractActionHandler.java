/*
 * Base handler that runs each message's command through JsaExecutors on a dispatcher chosen per
 * session and message. By default a codec error closes the session, and read and write errors need
 * no extra action.
 */
package jsa.aio.handler;

import java.nio.ByteBuffer;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;
import jsa.dispatcher.IDispatcher;
import jsa.executor.JsaExecutors;

public abstract class AbstractActionHandler<T extends IMessage> implements IActionHandler<T> {
	protected final void execute(IoSession session, T message) {
		IDispatcher dispatcher = getDispatcher(session, message);
		// The task runs on the dispatcher, so an executor failure is reported to exceptionCaught
		// there and never reaches the caller of execute.
		dispatcher.dispatch(() -> {
			try {
				JsaExecutors.execute(message.getCommand(), session, message);
			} catch (Exception e) {
				exceptionCaught(session, message, e);
			}
		});
	}

	@Override
	public boolean codecExceptionClose(IoSession session, Throwable cause, ByteBuffer byteBuffer) {
		return true;
	}

	@Override
	public void readException(IoSession session) {
	}

	@Override
	public void writeException(IoSession session) {
	}

	protected abstract IDispatcher getDispatcher(IoSession session, T message);
}

/*
 * Runs when a client connect finishes. It marks the client's session connected, calls
 * sessionCreated and then starts reading. A failed connect closes the client, passes the error to
 * connectException and logs it.
 */
package jsa.aio.io;

import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

import jsa.aio.client.JsaClient;
import jsa.aio.handler.IActionHandler;
import jsa.aio.session.IoSession;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClientCompletionHandler implements CompletionHandler<Void, JsaClient> {
	private static Logger logger = LoggerFactory.getLogger(ClientCompletionHandler.class);
	private static final ReadCompletionHandler readCompletionHandler = new ReadCompletionHandler();

	public void completed(Void result, JsaClient attachment) {
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		IoSession session = attachment.getSession();
		session.setConnected(true);
		IActionHandler actionHandler = session.getActionHandler();
		try {
			actionHandler.sessionCreated(session);
		} catch (Exception e) {
			actionHandler.exceptionCaught(session, null, e);
			return;
		} finally {
			// The finally block runs even after the return in the catch, so reading starts with a
			// cleared buffer whether or not sessionCreated threw.
			session.getBuffer().clear();
			AsynchronousSocketChannel channel = session.getChannel();
			channel.read(session.getBuffer(), session, readCompletionHandler);
		}
	}

	public void failed(Throwable exc, JsaClient attachment) {
		attachment.close();
		attachment.connectException(exc);
		logger.error("ClientConnectHandler.failed()", exc);
	}
}

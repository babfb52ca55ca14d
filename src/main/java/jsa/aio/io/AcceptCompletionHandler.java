/*
 * Sets up each accepted socket. It re-arms the server's accept, builds a session with a handler
 * and codec from the server's factories, sets socket options and registers the session in
 * SessionManager. It then calls sessionCreated and starts the first read with one shared
 * ReadCompletionHandler. A failed accept also re-arms the accept and is logged.
 */
package jsa.aio.io;

import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousSocketChannel;
import java.nio.channels.CompletionHandler;

import jsa.aio.AbstractServer;
import jsa.aio.handler.IActionHandler;
import jsa.aio.session.IoSession;
import jsa.aio.session.SessionManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AcceptCompletionHandler implements CompletionHandler<AsynchronousSocketChannel, AbstractServer> {
	private static Logger logger = LoggerFactory.getLogger(AcceptCompletionHandler.class);
	/**
	 * Static, so it is shared by every instance. The first completed accept sets it, and that ends
	 * the waiting thread started in the constructor.
	 */
	private static boolean started = false;
	private static final ReadCompletionHandler readCompletionHandler = new ReadCompletionHandler();

	public AcceptCompletionHandler() {
		// This thread does nothing but sleep in one-second steps until the first connection is
		// accepted.
		new Thread(() -> {
			while (!started) {
				try {
					Thread.sleep(1000);
				} catch (Exception e) {
				}
			}
		}).start();
	}

	public void completed(AsynchronousSocketChannel channel, AbstractServer attachment) {
		started = true;
		// The next accept is requested before this connection is set up, so new clients are taken
		// while this one is prepared.
		attachment.pendingAccept();
		Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
		IActionHandler actionHandler = attachment.getActionHandlerFactory().getActionHandler();
		IoSession session = attachment.getSessionFactory().getSession();
		session.setConnected(true);
		session.setChannel(channel);
		session.setActionHandler(actionHandler);
		session.setCodec(attachment.getCodecFactory().getCodec());
		try {
			channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
			// Send and receive buffers are 16 KiB each.
			channel.setOption(StandardSocketOptions.SO_SNDBUF, 16 * 1024);
			channel.setOption(StandardSocketOptions.SO_RCVBUF, 16 * 1024);
			channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);
			SessionManager.putSession(session.getSessionId(), session);
			actionHandler.sessionCreated(session);
			// The read fills the session's buffer, and ReadCompletionHandler keeps the read loop
			// going from there.
			channel.read(session.getBuffer(), session, readCompletionHandler);
		} catch (Exception e) {
			// Any setup failure goes to the handler with a null message.
			actionHandler.exceptionCaught(session, null, e);
		}
	}

	public void failed(Throwable exc, AbstractServer attachment) {
		attachment.pendingAccept();
		logger.error("AcceptCompletionHandler.failed()", exc);
	}
}

/*
 * A test handler that records session events in thread-safe queues and a counter, which tests poll
 * with timeouts. In the server role, received messages go to the inherited execute, which tests
 * expect to reach JsaExecutors and report failures to exceptionCaught. In the client role,
 * messages are only queued. Tasks run on the calling thread.
 */
package jsa.aio;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import jsa.aio.handler.AbstractActionHandler;
import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;
import jsa.dispatcher.IDispatcher;

/** Records what sessions report. On a server it routes each message through execute. */
class Recorder extends AbstractActionHandler<IMessage> {
    final BlockingQueue<IMessage> received = new LinkedBlockingQueue<>();
    final BlockingQueue<Throwable> errors = new LinkedBlockingQueue<>();
    final BlockingQueue<IoSession> idle = new LinkedBlockingQueue<>();
    /**
     * BinaryServerTest expects this to be exactly 1 after each close.
     */
    final AtomicInteger closed = new AtomicInteger();
    private final boolean server;

    Recorder(boolean server) {
        this.server = server;
    }

    public void sessionCreated(IoSession session) {
    }

    public void sessionClosed(IoSession session) {
        closed.incrementAndGet();
        try {
            Thread.sleep(20); // a handler that takes time here, as one that logs does
        } catch (InterruptedException e) {
        }
    }

    public void exceptionCaught(IoSession session, IMessage message, Throwable cause) {
        errors.add(cause);
    }

    public void messageReceived(IoSession session, IMessage message) {
        // Only a server routes the message to an executor; a client keeps it for the test to read.
        if (server)
            execute(session, message);
        else
            received.add(message);
    }

    public void messageSent(IoSession session, IMessage message) {
    }

    public void sessionIdle(IoSession session) {
        idle.add(session);
    }

    protected IDispatcher getDispatcher(IoSession session, IMessage message) {
        // Runs tasks in place, so executors run in arrival order on the session's thread.
        return Runnable::run;
    }
}

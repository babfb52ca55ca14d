/*
 * Continues a session's writes after each write completes. A fully sent head WriteObject is
 * removed, messageSent is called and the session is asked for its next write. A partly sent one is
 * resubmitted through PendingWriter, and a session whose writes stay stuck is closed.
 */
package jsa.aio.io;

import java.nio.channels.CompletionHandler;
import java.util.Queue;

import jsa.aio.io.write.PendingWriter;
import jsa.aio.io.write.WriteObject;
import jsa.aio.session.IoSession;

public class WriteCompletionHandler implements CompletionHandler<Integer, IoSession> {

	public void completed(Integer result, IoSession session) {
		// A session without keep-alive is closed as soon as nothing is left to send.
		if (!session.keepAlive()) {
			Queue<WriteObject> writeQueue = session.getWriteQueue();
			if (writeQueue.size() <= 0) {
				session.close(true);
				return;
			}
			WriteObject wo = writeQueue.peek();
			if (wo == null || !wo.getData().hasRemaining()) {
				session.close(true);
				return;
			}
		}

		if (result < 0) {
			session.close(true);
			session.getActionHandler().writeException(session);
			return;
		}
		Queue<WriteObject> writeQueue = session.getWriteQueue();
		WriteObject wo = writeQueue.peek();
		if (wo == null) {
			// The queue is empty, so the session is asked to start whatever is queued next.
			session.pendingWrite();
			return;
		}
		if (!wo.getData().hasRemaining()) {
			writeQueue.poll();
			wo.unblock();
			try {
				session.getActionHandler().messageSent(session, wo.getSource());
			} finally {
				// In finally, so the next write is still requested if messageSent throws.
				session.pendingWrite();
			}
		} else {
			// A partial write of under 10 bytes counts as stalled: once wo.attempt() returns more
			// than 5 the session is closed. A larger partial write calls unblock instead.
			if (result < 10) {
				if (wo.attempt() > 5) {
					session.close(true);
					System.out.println("Write block, so close it !");
					session.getActionHandler().writeException(session);
					return;
				}
			} else {
				wo.unblock();
			}
			PendingWriter.pendingWrite(wo);
		}
	}

	public void failed(Throwable exc, IoSession session) {
		session.close(true);
		session.getActionHandler().writeException(session);
	}

}

/*
 * Starts the asynchronous socket write for one queued write object, passing the session as
 * attachment to a single completion handler instance shared by every write.
 */
package jsa.aio.io.write;

import java.nio.channels.AsynchronousSocketChannel;
import java.util.concurrent.TimeUnit;

import jsa.aio.io.WriteCompletionHandler;
import jsa.aio.session.IoSession;

/**
 * 异步写处理
 */
public class PendingWriter {
    private static WriteCompletionHandler writer = new WriteCompletionHandler();

    public static final void pendingWrite(WriteObject wo) {
        IoSession session = wo.getSession();
        AsynchronousSocketChannel channel = session.getChannel();
        // Nothing is written once a close has been requested or the channel is shut; a positive
        // write timeout is applied in seconds, otherwise the write has no timeout.
        if (!session.isClosed() && channel.isOpen()) {
            if (session.getWriteTimeout() > 0)
                channel.write(wo.getData(), session.getWriteTimeout(), TimeUnit.SECONDS, session, writer);
            else
                channel.write(wo.getData(), session, writer);
        }
    }
}

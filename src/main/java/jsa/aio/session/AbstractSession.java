/*
 * Holds one connection's state and serializes its outgoing writes. write encodes a message, queues
 * it, and an atomic counter decides whether this caller starts the channel write. pendingWrite
 * lowers that counter and either starts the next queued write or, once the count reaches zero
 * after a close request, finishes the close. close(boolean) marks the session closed at once and
 * tears down either now or after the queue drains. The final teardown unregisters the session from
 * SessionManager and notifies the action handler at most once.
 */
package jsa.aio.session;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.HashMap;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.LinkedTransferQueue;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import jsa.aio.codec.ICodec;
import jsa.aio.handler.IActionHandler;
import jsa.aio.io.write.PendingWriter;
import jsa.aio.io.write.WriteObject;
import jsa.aio.message.IMessage;
import jsa.aio.utils.IpUtil;
import jsa.aio.utils.MessageUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * AbstractIoSession<br>
 */
public class AbstractSession implements IoSession {

    private static final Logger logger = LoggerFactory.getLogger(AbstractSession.class);

    private IActionHandler actionHandler = null;
    private AsynchronousSocketChannel channel = null;
    private ICodec codec = null;
    /**
     * Allocated once per session at 1024 bytes and handed out by getBuffer; nothing here replaces
     * or resizes it.
     */
    private ByteBuffer buffer = ByteBuffer.allocate(1024);

    // 会话的id
    private static final AtomicLong idCreator = new AtomicLong();

    /**
     * Set the first time close is called; write and isClosed read it, and pendingWrite checks it
     * to finish a deferred close.
     */
    private final AtomicBoolean closeState = new AtomicBoolean(false);

    private long sessionId;
    private long lastReadTime;
    private String remoteAddress = "";
    private boolean isConnected = false;
    private boolean keepAlive = true;
    private int idleTime;      // 心跳间隔
    private int writeTimeout;  // 写超时时长
    private int readTimeout;   // 读超时时长
    private Map<Object, Object> values = new HashMap<Object, Object>();

    // 待写队列
    private final Queue<WriteObject> writeQueue = new LinkedTransferQueue<WriteObject>();
    // 写锁
    private final AtomicInteger lock = new AtomicInteger();

    /**
     * Ids come from one static counter shared by every AbstractSession instance, so they start at
     * 0 and rise by one per session in this JVM.
     */
    public AbstractSession() {
        this.sessionId = idCreator.getAndIncrement();
    }

    @Override
    public void broadcast(IMessage message) {
        MessageUtil.send2all(message);
    }

    @Override
    public void write(IMessage message) {
        // Messages sent after a close request, and null messages, are dropped with no exception.
        if (this.isClosed() || message == null) {
            return;
        }
        // Encoding runs on the calling thread before queuing, so queue order follows the order of
        // the offer calls.
        ByteBuffer buf = codec.encode(message, this);
        WriteObject wo = new WriteObject(this, buf, message);
        writeQueue.offer(wo);
        // The counter holds how many writes are queued or in flight; only the caller that moves it
        // from 0 to 1 starts a channel write. Example: three quick writes give counts 1, 2, 3 and
        // only the first calls registerWrite.
        if (lock.getAndIncrement() == 0) {
            registerWrite();
        }

    }

    @Override
    public boolean keepAlive() {
        return this.keepAlive;
    }

    @Override
    public void setKeepAlive(boolean keepAlive) {
        this.keepAlive = keepAlive;
    }

    @Override
    public void pendingWrite() {
        // A nonzero result means more objects are waiting, so the next one is started. Example:
        // count 3 drops to 2 and the next write begins; 1 drops to 0 and writing goes idle.
        if (lock.decrementAndGet() != 0) {
            registerWrite();
        } else {
            // Reached only when the count hits zero; a close(false) that was waiting for the queue
            // to drain completes here.
            if (closeState.get()) {
                clearBeforeClose();
            }
        }
    }

    private void registerWrite() {
        // peek leaves the object at the head of the queue; unless it is removed before the next
        // pendingWrite, the same buffer is sent again. An empty queue starts nothing.
        WriteObject wo = writeQueue.peek();
        if (wo != null) {
            PendingWriter.pendingWrite(wo);
        }
    }

    @Override
    public void setIdleTime(int second) {
        this.idleTime = second;
    }

    @Override
    public int getIdleTime() {
        return this.idleTime;
    }

    @Override
    public int getReadTimeout() {
        return this.readTimeout;
    }

    @Override
    public void setReadTimeout(int readTimeout) {
        this.readTimeout = readTimeout;
    }

    @Override
    public int getWriteTimeout() {
        return this.writeTimeout;
    }

    @Override
    public void setWriteTimeout(int time) {
        this.writeTimeout = time;
    }

    @Override
    public void close(boolean immediately) {

        // Claimed before clearing, so a read failing on another thread finds the session closed.
        // Without a write in flight no pendingWrite would come to finish a close(false), so it closes now.
        if (closeState.compareAndSet(false, true)) {
            isConnected = false;
            if (immediately || lock.get() == 0) {
                clearBeforeClose();
            }
        }
    }

    /**
     * Drops every unsent write object before closing the channel, so queued messages are lost on
     * this path.
     */
    private void clearBeforeClose() {
        // 清空待写列表
        writeQueue.clear();
        // 关闭连接
        close();
    }

    // Claimed atomically: close(true) and a write completing after it through pendingWrite both get here.
    private final AtomicBoolean alreadyClosed = new AtomicBoolean(false);

    /**
     * An exception from closing the channel is ignored; the finally block still unregisters the
     * session and calls sessionClosed, guarded by alreadyClosed.
     */
    private void close() {

        try {
            this.channel.close();
            isConnected = false;
        } catch (Exception e) {
        } finally {

            if (alreadyClosed.compareAndSet(false, true)) {
                SessionManager.removeSession(this.getSessionId());
                this.getActionHandler().sessionClosed(this);
            }
        }
    }

    @Override
    public boolean isClosed() {
        // True from the moment close is requested, even while a graceful close is still draining
        // and the channel is open.
        return closeState.get();
    }

    @Override
    public void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    @Override
    public boolean isConnected() {
        return isConnected;
    }

    @Override
    public String getRemoteAddress() {
        return this.remoteAddress;
    }

    @Override
    public void setAttribute(Object key, Object value) {
        values.put(key, value);
    }

    @Override
    public Object getAttribute(Object key) {
        return values.get(key);
    }

    @Override
    public Object removeAttribute(Object key) {
        return values.remove(key);
    }

    @Override
    public long getSessionId() {
        return this.sessionId;
    }

    @Override
    public IActionHandler getActionHandler() {
        return this.actionHandler;
    }

    @Override
    public void setActionHandler(IActionHandler actionHandler) {
        this.actionHandler = actionHandler;
    }

    @Override
    public AsynchronousSocketChannel getChannel() {
        return this.channel;
    }

    @Override
    public void setChannel(AsynchronousSocketChannel channel) {
        this.channel = channel;
        // A null channel, or a failing address lookup, leaves remoteAddress at its previous value,
        // empty by default.
        if (channel != null) {
            try {
                // 获取客户端ip
                remoteAddress = IpUtil.ipToString(channel.getRemoteAddress());
            } catch (Exception e) {
            }
        }
    }

    @Override
    public ICodec getCodec() {
        return this.codec;
    }

    @Override
    public void setCodec(ICodec codec) {
        this.codec = codec;
    }

    @Override
    public ByteBuffer getBuffer() {
        return this.buffer;
    }

    @Override
    public Queue<WriteObject> getWriteQueue() {
        // Returns the live queue, so outside offers or polls change what the write counter is
        // tracking.
        return writeQueue;
    }

    @Override
    public long getLastReadTime() {
        return lastReadTime;
    }

    @Override
    public void setLastReadTime(long time) {
        this.lastReadTime = time;
    }
}

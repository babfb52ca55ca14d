/*
 * Pairs one encoded buffer with the session that sends it and the message it was encoded from, and
 * keeps two small counters for repeated failed or slow write attempts.
 */
package jsa.aio.io.write;

import java.nio.ByteBuffer;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;

public final class WriteObject {
    private final IoSession session;
    private final ByteBuffer data;
    private final IMessage source;    //data的消息来源

    public WriteObject(IoSession session, ByteBuffer data, IMessage msg) {
        this.session = session;
        this.data = data;
        this.source = msg;
    }

    public final IMessage getSource() {
        return this.source;
    }

    public final IoSession getSession() {
        return session;
    }

    public final ByteBuffer getData() {
        return data;
    }

    /**
     * Both counters are bytes: attempt() and slowly() pre-increment and return the new count, so
     * the 128th call wraps to -128; unblock and unSlowly never decrement below zero.
     */
    private byte _attempt = 0;
    private byte _slowlyTimes = 0;

    /**
     * 标志连续失败的次数
     */
    public final byte attempt() {
        return ++_attempt;
    }

    /**
     * 标志网络堵塞的次数
     */
    public final byte slowly() {
        return ++_slowlyTimes;
    }

    public final void unblock() {
        if (_attempt > 0) _attempt--;
    }

    public final void unSlowly() {
        if (_slowlyTimes > 0) _slowlyTimes--;
    }
}

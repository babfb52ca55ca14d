/*
 * Fans a message out to sessions by calling write on each; send2all targets every session
 * registered in SessionManager.
 */
package jsa.aio.utils;

import java.util.Collection;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;
import jsa.aio.session.SessionManager;

/**
 * 消息工具类<br>
 */
public class MessageUtil {

    /**
     * 发送消息给一个客户端
     */
    public static void send2one(IoSession session, IMessage message) {
        // A null session is skipped, while a null collection passed to send2many throws
        // NullPointerException.
        if (null != session) {
            session.write(message);
        }
    }

    /**
     * 发送消息给多个客户端
     */
    public static void send2many(Collection<IoSession> sessions, IMessage message) {
        if (null == sessions) {
            throw new NullPointerException("sessions is null.");
        }
        for (IoSession o : sessions) {
            send2one(o, message);
        }
    }

    /**
     * 发送消息给所有客户端
     */
    public static void send2all(IMessage message) {
        // Works on a copied list, so sessions registered during the send are not reached.
        send2many(SessionManager.getSessions(), message);
    }
}

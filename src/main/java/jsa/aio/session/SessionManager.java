/*
 * Keeps a process-wide registry of sessions keyed by id in a concurrent map; lookups, insertions
 * and removals go straight to it, and closeAll drains it.
 */
package jsa.aio.session;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Session管理器
 */
public class SessionManager {

    private static Map<Long, IoSession> sessions = new ConcurrentHashMap<Long, IoSession>();

    /**
     * 根据session标识获取session
     */
    public static IoSession getSession(Long key) {
        return sessions.get(key);
    }

    /**
     * 获取所有Session
     */
    public static Collection<IoSession> getSessions() {
        // Returns a copy, so callers can iterate while sessions are added or removed.
        return new ArrayList<>(sessions.values());
    }

    /**
     * @param key     ：session标识
     * @param session ：与客户端的Session
     */
    public static void putSession(Long key, IoSession session) {
        sessions.put(key, session);
    }

    /**
     * 根据session标识移出session
     */
    public static IoSession removeSession(Long key) {
        return sessions.remove(key);
    }

    /**
     * 关闭所有Session
     */
    public static void closeAll() {
        // Repeats until the map is empty, so sessions added during the pass are closed too; each
        // is removed before close(true), and exceptions are swallowed before the next pass.
        while (!sessions.isEmpty()) {
            try {
                ArrayList<Long> keys = new ArrayList<Long>(sessions.keySet());
                for (Long key : keys) {
                    IoSession s = sessions.remove(key);
                    if (s != null && !s.isClosed()) {
                        s.close(true);
                    }
                }
            } catch (Exception e) {
            }
        }
    }
}

/*
 * Declares one factory method that hands out IoSession instances to callers.
 */
package jsa.aio.session;

/**
 * Session工厂
 */
public interface IoSessionFactory {

    IoSession getSession();
}

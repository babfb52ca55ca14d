/*
 * Creates a new BinarySession on each call, each with a fresh id.
 */
package jsa.aio.session.binary;

import jsa.aio.session.IoSession;
import jsa.aio.session.IoSessionFactory;

public class BinarySessionFactory implements IoSessionFactory {
    @Override
    public IoSession getSession() {
        return new BinarySession();
    }
}

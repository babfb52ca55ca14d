package jsa.aio.session.binary;

import jsa.aio.session.AbstractSession;

/**
 * 一般的客户端Session
 */
public class BinarySession extends AbstractSession {
}

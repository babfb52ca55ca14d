/*
 * An AbstractServer whose constructor stores its port and codec factory and then starts it, so a
 * failed start throws from new. Every session shares the single handler, so tests read server-side
 * events from TestServer.handler.
 */
package jsa.aio;

import jsa.aio.codec.ICodecFactory;
import jsa.aio.handler.IActionHandlerFactory;

/** A server on the loopback address whose sessions share one Recorder; idle checks every 100 ms. */
class TestServer extends AbstractServer {
    final Recorder handler = new Recorder(true);
    private final int port;
    private final ICodecFactory codecFactory;

    TestServer(int port, ICodecFactory codecFactory) {
        this.port = port;
        this.codecFactory = codecFactory;
        // start runs after both fields are set, because getPort and getCodecFactory read them.
        start();
    }

    protected String getHost() {
        return "127.0.0.1";
    }

    public int getPort() {
        return port;
    }

    public ICodecFactory getCodecFactory() {
        return codecFactory;
    }

    protected long getIdleCheckInterval() {
        return 100;
    }

    protected void initialize() {
    }

    public IActionHandlerFactory getActionHandlerFactory() {
        // The same recorder serves every session.
        return () -> handler;
    }

    protected boolean canShutdown() {
        return true;
    }
}

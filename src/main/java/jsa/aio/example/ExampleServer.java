/*
 * Runs a demonstration server whose commands live in the static JsaExecutors map, filled by
 * initialize. The constructor flag picks the HTTP codec factory or the superclass default. Each
 * session's handler passes received messages to execute and runs the resulting tasks on a shared
 * pool of four threads. A session set idle after 60 is closed by sessionIdle. main starts the
 * server, then starts a HookServer on StopServer.PORT, which StopServerTest uses to stop this
 * process.
 */
package jsa.aio.example;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jsa.aio.AbstractServer;
import jsa.aio.HookServer;
import jsa.aio.StopServer;
import jsa.aio.codec.ICodecFactory;
import jsa.aio.codec.http.HttpCodecFactory;
import jsa.aio.handler.AbstractActionHandler;
import jsa.aio.handler.IActionHandlerFactory;
import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;
import jsa.aio.utils.Request;
import jsa.dispatcher.IDispatcher;
import jsa.executor.JsaExecutors;

/**
 * Example server on the loopback address, port 8000. Binary frames: command 1 echoes the body,
 * command 2 broadcasts it to every session. With the argument "http": the path /echo answers with
 * the request's parameters. The stop port (StopServer.PORT) ends it.
 */
public class ExampleServer extends AbstractServer {

    private final boolean http;
    /**
     * One pool of four threads is shared by every session.
     */
    private final ExecutorService workers = Executors.newFixedThreadPool(4);

    public ExampleServer(boolean http) {
        this.http = http;
    }

    @Override
    protected void initialize() {
        // Echo: the same message object is written back to its own session.
        JsaExecutors.register("1", (session, message) -> session.write(message));
        JsaExecutors.register("2", (session, message) -> session.broadcast(message));
        // The HTTP codec maps a request's path to the command, so this key is the path and not a
        // number.
        JsaExecutors.register("/echo", (session, message) -> {
            Request request = (Request) message.getData();
            // The body is the context map's toString, for example {a=1}; key order follows the
            // map, which is why HttpServerTest sorts it first.
            request.responseContent = request.getContext().toString().getBytes(StandardCharsets.UTF_8);
            session.write(message);
        });
    }

    @Override
    protected String getHost() {
        return "127.0.0.1";
    }

    @Override
    public ICodecFactory getCodecFactory() {
        // Without the flag, the superclass's codec factory is kept.
        return http ? new HttpCodecFactory() : super.getCodecFactory();
    }

    @Override
    public IActionHandlerFactory getActionHandlerFactory() {
        return Handler::new;
    }

    @Override
    protected boolean canShutdown() {
        return true;
    }

    private class Handler extends AbstractActionHandler<IMessage> {

        public void sessionCreated(IoSession session) {
            session.setIdleTime(60);
            // Prints the session id and remote address so each connection can be followed in the
            // output.
            System.out.println("session " + session.getSessionId() + " opened from " + session.getRemoteAddress());
        }

        public void sessionClosed(IoSession session) {
            System.out.println("session " + session.getSessionId() + " closed");
        }

        public void exceptionCaught(IoSession session, IMessage message, Throwable cause) {
            System.out.println("session " + session.getSessionId() + " error: " + cause);
        }

        public void messageReceived(IoSession session, IMessage message) {
            execute(session, message);
        }

        public void messageSent(IoSession session, IMessage message) {
        }

        public void sessionIdle(IoSession session) {
            // The idle time set in sessionCreated leads here, where the session is closed.
            session.close(true);
        }

        protected IDispatcher getDispatcher(IoSession session, IMessage message) {
            // Each task is queued on the shared pool, so executors run off the session's own
            // thread.
            return workers::execute;
        }
    }

    public static void main(String[] args) {
        // Only an exact first argument "http" switches to the HTTP codec.
        ExampleServer server = new ExampleServer(args.length > 0 && args[0].equals("http"));
        server.start();
        // The stop listener starts after the server, on the fixed StopServer.PORT.
        new HookServer(server, StopServer.PORT).start();
    }
}

/*
 * Runs a command-line client that sends each text argument as one message and prints the reply to
 * each. The handler's messageReceived decodes each reply body as UTF-8 and puts it on the shared
 * replies queue. The main thread sends one message, then waits on that queue for up to 10 seconds
 * before sending the next, so replies are paired with requests only by arrival order.
 */
package jsa.aio.example;

import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import jsa.aio.client.JsaClient;
import jsa.aio.handler.AbstractActionHandler;
import jsa.aio.handler.IActionHandlerFactory;
import jsa.aio.message.IMessage;
import jsa.aio.message.Message;
import jsa.aio.session.IoSession;
import jsa.dispatcher.IDispatcher;

/**
 * Example client: sends each text as command 1 (echo), or command 2 (broadcast) after the
 * argument --broadcast, and prints each reply.
 */
public class ExampleClient extends JsaClient {

    /**
     * A blocking queue lets the handler's thread add replies while main waits on poll with a
     * timeout.
     */
    private final BlockingQueue<String> replies = new LinkedBlockingQueue<String>();

    public ExampleClient(String host, int port) throws Exception {
        super(host, port);
    }

    @Override
    public IActionHandlerFactory getActionHandlerFactory() {
        // Constructor reference to the inner class, so each Handler is bound to this client and
        // can reach its replies queue.
        return Handler::new;
    }

    @Override
    public void connectException(Throwable exc) {
        System.out.println("connect failed: " + exc);
        // Ends the process with status 1, so main never runs its send loop after a failed connect.
        System.exit(1);
    }

    private class Handler extends AbstractActionHandler<IMessage> {

        public void sessionCreated(IoSession session) {
        }

        public void sessionClosed(IoSession session) {
        }

        public void exceptionCaught(IoSession session, IMessage message, Throwable cause) {
            System.out.println("error: " + cause);
        }

        public void messageReceived(IoSession session, IMessage message) {
            // The message data is expected to be a byte array here; anything else fails the cast.
            replies.add(new String((byte[]) message.getData(), StandardCharsets.UTF_8));
        }

        public void messageSent(IoSession session, IMessage message) {
        }

        public void sessionIdle(IoSession session) {
        }

        protected IDispatcher getDispatcher(IoSession session, IMessage message) {
            // Runs each handler task on the calling thread instead of handing it to a pool.
            return Runnable::run;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length < 3) {
            System.out.println("usage: ExampleClient host port [--broadcast] text...");
            return;
        }
        // With exactly three arguments and the third being --broadcast, the loop below starts at 3
        // and sends nothing.
        boolean broadcast = args[2].equals("--broadcast");
        ExampleClient client = new ExampleClient(args[0], Integer.parseInt(args[1]));
        for (int i = broadcast ? 3 : 2; i < args.length; i++) {
            // Command "1" is echo and "2" is broadcast on the example server.
            Message message = new Message(broadcast ? "2" : "1");
            message.setData(args[i].getBytes(StandardCharsets.UTF_8));
            client.sendRequest(message);
            // poll returns null after 10 seconds with no reply, which prints as "reply: null".
            System.out.println("reply: " + client.replies.poll(10, TimeUnit.SECONDS));
        }
        client.close();
    }
}

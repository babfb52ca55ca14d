/*
 * A JsaClient to the loopback address, whose single client-role Recorder collects replies and
 * connect failures. message() builds a Message from a command and a byte body.
 */
package jsa.aio;

import jsa.aio.client.JsaClient;
import jsa.aio.handler.IActionHandlerFactory;
import jsa.aio.message.Message;

class TestClient extends JsaClient {
    Recorder handler; // set from the super constructor, so it has no initializer

    TestClient(int port) throws Exception {
        super("127.0.0.1", port);
    }

    public IActionHandlerFactory getActionHandlerFactory() {
        handler = new Recorder(false);
        // The factory hands out this same recorder on every call.
        return () -> handler;
    }

    public void connectException(Throwable exc) {
        // Connect failures go to the same errors queue that connectFailureIsReported polls.
        handler.errors.add(exc);
    }

    static Message message(String command, byte[] body) {
        Message message = new Message(command);
        message.setData(body);
        return message;
    }
}

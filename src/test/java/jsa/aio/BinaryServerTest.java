/*
 * Integration tests for the binary codec, all run against one TestServer on port 18100 that the
 * tests share. Commands 1 to 4 go into the process-wide JsaExecutors map before the server starts.
 * Each test connects TestClients and reads replies from each client's Recorder queues. Server-side
 * errors and idle reports come from the server's Recorder. Every wait is limited to 5 seconds. Two
 * tests reach outside this server: one binds a second server to the same port, and one connects to
 * a port where nothing listens.
 */
package jsa.aio;

import static java.util.concurrent.TimeUnit.SECONDS;
import static jsa.aio.TestClient.message;
import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.util.concurrent.ExecutorService;

import jsa.aio.codec.binary.BinaryCodecFactory;
import jsa.aio.message.IMessage;
import jsa.executor.JsaExecutors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class BinaryServerTest {
    /**
     * Must differ from HttpServerTest's port, 18101, since both servers may be running at once.
     */
    static final int PORT = 18100;
    static TestServer server;

    @BeforeAll
    static void start() {
        JsaExecutors.register("1", (session, message) -> session.write(message));
        JsaExecutors.register("2", (session, message) -> session.broadcast(message));
        // A one-unit idle time, with TestServer checking every 100 ms, makes the server report
        // this session quickly.
        JsaExecutors.register("3", (session, message) -> session.setIdleTime(1));
        JsaExecutors.register("4", (session, message) -> session.close(false));
        server = new TestServer(PORT, new BinaryCodecFactory());
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    static byte[] next(TestClient client) throws InterruptedException {
        // A missing reply fails after 5 seconds instead of blocking the run.
        IMessage reply = client.handler.received.poll(5, SECONDS);
        assertNotNull(reply, "no reply");
        return (byte[]) reply.getData();
    }

    @Test
    void repliesComeBackWholeAndInOrder() throws Exception {
        byte[] big = new byte[3000]; // longer than the session's 1024-byte read buffer
        for (int i = 0; i < big.length; i++)
            big[i] = (byte) i;
        TestClient client = new TestClient(PORT);
        // Both requests go out before any reply is read, so the assertions check that replies keep
        // the send order.
        client.sendRequest(message("1", "hello".getBytes()));
        client.sendRequest(message("1", big));
        assertArrayEquals("hello".getBytes(), next(client));
        assertArrayEquals(big, next(client));
        client.close();
    }

    @Test
    void unregisteredCommandReachesExceptionCaught() throws Exception {
        TestClient client = new TestClient(PORT);
        // Command 77 has no executor, so JsaExecutors.execute throws IllegalArgumentException with
        // "77" in its message, and the test expects it at the server's exceptionCaught.
        client.sendRequest(message("77", new byte[0]));
        Throwable cause = server.handler.errors.poll(5, SECONDS);
        assertTrue(cause instanceof IllegalArgumentException && cause.getMessage().contains("77"), "" + cause);
        client.close();
    }

    @Test
    void broadcastReachesEveryClient() throws Exception {
        TestClient a = new TestClient(PORT), b = new TestClient(PORT);
        b.sendRequest(message("1", "b".getBytes())); // b's session is registered once it answers
        assertArrayEquals("b".getBytes(), next(b));
        a.sendRequest(message("2", "all".getBytes()));
        assertArrayEquals("all".getBytes(), next(a));
        // b also gets the broadcast, though it never asked for it.
        assertArrayEquals("all".getBytes(), next(b));
        a.close();
        b.close();
    }

    @Test
    void idleSessionIsReported() throws Exception {
        TestClient client = new TestClient(PORT);
        client.sendRequest(message("3", new byte[0]));
        assertNotNull(server.handler.idle.poll(5, SECONDS));
        client.close();
    }

    @Test
    void closeWithNoWriteQueuedClosesAtOnce() throws Exception {
        TestClient client = new TestClient(PORT);
        client.sendRequest(message("4", new byte[0]));
        // Checks every 100 ms, up to 50 times, so the close must be seen within about 5 seconds.
        for (int i = 0; i < 50 && client.handler.closed.get() == 0; i++)
            Thread.sleep(100);
        assertEquals(1, client.handler.closed.get()); // the server closed the connection
    }

    @Test
    void failedStartEndsItsThreads() throws Exception {
        ExecutorService[] pool = new ExecutorService[1];
        // A second server on the port already in use should throw from its constructor, which
        // calls start. The one-slot array captures the pool from inside the anonymous subclass.
        assertThrows(IllegalStateException.class, () -> new TestServer(PORT, new BinaryCodecFactory()) {
            protected ExecutorService getExecutor() {
                return pool[0] = super.getExecutor();
            }
        });
        // Even after a failed start, the pool it created must finish within 5 seconds.
        assertTrue(pool[0].awaitTermination(5, SECONDS));
    }

    @Test
    void sessionClosedOncePerClose() throws Exception {
        for (int i = 0; i < 5; i++) {
            TestClient client = new TestClient(PORT);
            client.sendRequest(message("1", "x".getBytes()));
            next(client);
            client.close();
            // Waits longer than Recorder's 20 ms sleep in sessionClosed, so a second close report
            // would already be counted.
            Thread.sleep(200);
            assertEquals(1, client.handler.closed.get());
        }
    }

    @Test
    void connectFailureIsReported() throws Exception {
        int free;
        // Port 0 binds an ephemeral loopback port; closing the socket frees it, leaving a port
        // with no listener.
        try (ServerSocket s = new ServerSocket(0, 1, java.net.InetAddress.getLoopbackAddress())) {
            free = s.getLocalPort();
        }
        TestClient client = new TestClient(free) {
            protected int getWriteTimeout() {
                return 1;
            }
        };
        assertNotNull(client.handler.errors.poll(5, SECONDS));
        // After a failed connect, sending is expected to throw IllegalStateException.
        assertThrows(IllegalStateException.class, () -> client.sendRequest(message("1", new byte[0])));
    }
}

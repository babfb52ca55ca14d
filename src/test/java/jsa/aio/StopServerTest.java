/*
 * Starts ExampleServer as a child JVM with this test's classpath and reads its output until the
 * stop port is listening. It then checks that an unknown line gets "unknown command: hello". Next
 * it calls StopServer.stop and expects the child to print "stop successfully" and exit with status
 * 0. A second test captures System.out to check the message stop prints when no server answers.
 */
package jsa.aio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import jsa.aio.example.ExampleServer;

import org.junit.jupiter.api.Test;

/** Uses the example's ports, 8000 and StopServer.PORT. */
class StopServerTest {

    /**
     * Reads the child's output line by line until one contains the text, and fails if the output
     * ends first.
     */
    static void await(BufferedReader out, String text) throws Exception {
        for (String line; (line = out.readLine()) != null; )
            if (line.contains(text))
                return;
        fail("child ended before printing: " + text);
    }

    @Test
    void stopLineEndsTheServerProcess() throws Exception {
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process child = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), ExampleServer.class.getName())
                .redirectErrorStream(true).start();
        try {
            // The preemptive timeout ends the test if readLine blocks on a child that prints
            // nothing.
            assertTimeoutPreemptively(Duration.ofSeconds(60), () -> {
                BufferedReader out = new BufferedReader(new InputStreamReader(child.getInputStream()));
                await(out, "stop port listening");
                try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), StopServer.PORT)) {
                    // Autoflush makes println send the line at once.
                    new PrintWriter(socket.getOutputStream(), true).println("hello");
                    String reply = new BufferedReader(new InputStreamReader(socket.getInputStream())).readLine();
                    assertEquals("unknown command: hello", reply);
                }
                new StopServer().stop();
                await(out, "stop successfully");
                assertTrue(child.waitFor(10, TimeUnit.SECONDS));
                assertEquals(0, child.exitValue());
            });
        } finally {
            // Runs even if an assertion failed, so no child server is left holding the ports.
            child.destroyForcibly().waitFor(10, TimeUnit.SECONDS);
        }
    }

    @Test
    void stopWithNothingListeningSaysSo() {
        PrintStream stdout = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // System.out is swapped to capture what stop prints, and restored in the finally block.
        System.setOut(new PrintStream(printed, true));
        try {
            new StopServer().stop();
        } finally {
            System.setOut(stdout);
        }
        // Passes only when nothing listens on StopServer.PORT at that moment.
        assertTrue(printed.toString().startsWith("no server answered on port " + StopServer.PORT), printed.toString());
    }
}

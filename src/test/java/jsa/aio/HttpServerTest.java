/*
 * Tests a server using HttpCodecFactory on port 18101, with one executor at /hi that replies "hi "
 * followed by the request's parameters in sorted order. exchange writes a raw request on a plain
 * socket and reads until the server closes the connection. It splits the head from the body at the
 * first blank line. It then checks for exactly one Content-Length header, equal to the body's
 * length. The tests cover query strings, urlencoded and multipart POST bodies, and gzip encoding
 * of the reply.
 */
package jsa.aio;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.TreeMap;
import java.util.zip.GZIPInputStream;

import jsa.aio.codec.http.HttpCodecFactory;
import jsa.aio.utils.Request;
import jsa.executor.JsaExecutors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class HttpServerTest {
    static final int PORT = 18101;
    static TestServer server;

    @BeforeAll
    static void start() {
        JsaExecutors.register("/hi", (session, message) -> {
            Request request = (Request) message.getData();
            // Copying into a TreeMap sorts the keys, so the expected strings are fixed, as in "hi
            // {a=1, b=x y!}".
            request.responseContent = ("hi " + new TreeMap<>(request.getContext())).getBytes();
            session.write(message);
        });
        server = new TestServer(PORT, new HttpCodecFactory());
    }

    @AfterAll
    static void stop() {
        server.shutdown();
    }

    /** Sends a request with no Connection header and reads until the server closes. */
    static String[] exchange(String request) throws Exception {
        try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), PORT)) {
            // A 5-second read timeout keeps a server that never closes from hanging the test.
            socket.setSoTimeout(5000);
            socket.getOutputStream().write(request.getBytes());
            byte[] response = socket.getInputStream().readAllBytes();
            // ISO-8859-1 maps each byte to one char, so body.length() equals the byte count and
            // gzip bytes survive the trip back at getBytes.
            String text = new String(response, "ISO-8859-1");
            int end = text.indexOf("\r\n\r\n");
            String head = text.substring(0, end);
            String body = text.substring(end + 4);
            String[] lengths = head.lines().filter(l -> l.toLowerCase().startsWith("content-length:")).toArray(String[]::new);
            assertEquals(1, lengths.length, head);
            // 15 is the length of "content-length:", so the rest is the number.
            assertEquals(body.length(), Integer.parseInt(lengths[0].substring(15).trim()), head);
            return new String[] {head, body};
        }
    }

    @Test
    void parametersOfGetPostAndMultipartReachTheHandler() throws Exception {
        // The plus sign decodes to a space and %21 to '!'.
        assertEquals("hi {a=1, b=x y!}", exchange("GET /hi?a=1&b=x+y%21 HTTP/1.1\r\nHost: t\r\n\r\n")[1]);
        // x=5&y=a%26b is 11 characters, and %26 decodes to '&' inside y's value without splitting
        // it.
        assertEquals("hi {x=5, y=a&b}", exchange("POST /hi HTTP/1.1\r\ncontent-type: application/x-www-form-urlencoded\r\n"
                + "content-length: 11\r\n\r\nx=5&y=a%26b")[1]);
        String form = "--XyZ\r\nContent-Disposition: form-data; name=\"name\"\r\n\r\nj\r\nsa\r\n"
                + "--XyZ\r\nContent-Disposition: form-data; name=\"sex\"\r\n\r\nm\r\n--XyZ--\r\n";
        // The query's id=3 joins the form fields, and the name value keeps its inner CRLF.
        assertEquals("hi {id=3, name=j\r\nsa, sex=m}", exchange("POST /hi?id=3 HTTP/1.1\r\nContent-Type: multipart/form-data; boundary=XyZ\r\n"
                + "Content-Length: " + form.length() + "\r\n\r\n" + form)[1]);
    }

    @Test
    void bodyIsGzippedWhenAccepted() throws Exception {
        String[] response = exchange("GET /hi?z=9 HTTP/1.1\r\nAccept-Encoding: gzip, deflate\r\n\r\n");
        assertTrue(response[0].contains("\r\nContent-Encoding: gzip"), response[0]);
        // The gzip body is decompressed and must give the same text an uncompressed reply would.
        byte[] body = new GZIPInputStream(new ByteArrayInputStream(response[1].getBytes("ISO-8859-1"))).readAllBytes();
        assertEquals("hi {z=9}", new String(body));
    }
}

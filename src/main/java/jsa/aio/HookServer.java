package jsa.aio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Pairs a server instance with a port number. Construction opens no socket.
 */
public class HookServer {

    /**
     * The line StopServer sends. The JVM then exits, and the server's shutdown hook closes it.
     */
    public static final String STOP = "stop";

    private ServerSocket ss;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private AbstractServer server;
    private int port;

    public HookServer(AbstractServer server, int port) {
        this.server = server;
        this.port = port;
    }

    /**
     * Listens on the loopback address and blocks its caller, reading one line per connection.
     */
    public void start() {
        try {
            ss = new ServerSocket(port, 1, InetAddress.getLoopbackAddress());
            System.out.println("stop port listening: " + port);
            while (true) {
                socket = ss.accept();
                in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
                out = new PrintWriter(socket.getOutputStream(), true);
                String line = in.readLine();
                if (STOP.equals(line)) {
                    out.println("stopping server on port " + (server == null ? "-" : server.getPort()));
                    socket.close();
                    System.exit(0);
                }
                out.println("unknown command: " + line);
                socket.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Listens on the stop port with no server behind it, so StopServer can be tried on its own.
     */
    public static void main(String arg[]) {
        new HookServer(null, StopServer.PORT).start();
    }
}

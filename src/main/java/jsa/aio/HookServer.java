package jsa.aio;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Pairs a server instance with a port number. Construction opens no socket.
 */
public class HookServer {

    private ServerSocket ss;
    private Socket socket;
    private BufferedReader in;
    private PrintWriter out;
    private AbstractServer main;
    private int port;

    public HookServer(AbstractServer main, int port) {
        this.main = main;
        this.port = port;
    }

    public void start() {
    }

    public static void main(String arg[]) {
    }
}

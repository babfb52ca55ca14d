package jsa.aio;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.Socket;

public class StopServer {
    /**
     * The port a HookServer listens on for the stop line.
     */
    public static final int PORT = 8001;

    Socket socket;
    BufferedReader in;
    PrintWriter out;


    /**
     * Sends the stop line to the HookServer on the loopback address and prints its answer.
     */
    public void stop() {
        try {
            socket = new Socket(InetAddress.getLoopbackAddress(), PORT);
            in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
            out = new PrintWriter(socket.getOutputStream(), true);
            out.println(HookServer.STOP);
            System.out.println(in.readLine());
            socket.close();
        } catch (IOException e) {
            System.out.println("no server answered on port " + PORT + ": " + e.getMessage());
        }
    }

    /**
     * Creates one instance and calls stop on it. Arguments are ignored.
     */
    public static void main(String arg[]) {
        StopServer s = new StopServer();
        s.stop();
    }
}

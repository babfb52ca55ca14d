package jsa.aio;

import java.io.BufferedReader;
import java.io.PrintWriter;
import java.net.Socket;

public class StopServer {
    Socket socket;
    BufferedReader in;
    PrintWriter out;


    public void stop() {
    }

    /**
     * Creates one instance and calls stop on it. Arguments are ignored.
     */
    public static void main(String arg[]) {
        StopServer s = new StopServer();
        s.stop();
    }
}

/*
 * Connects an IoSession to a server over an asynchronous socket and sends messages through it. The
 * constructor sets the socket options, gives the session its timeouts, action handler, codec and
 * channel, and then starts a non-blocking connect whose result goes to the shared
 * ClientCompletionHandler with this client as attachment. The session is fully set up before
 * connect() because the connect can finish on another thread at any time after that call.
 * sendRequest() waits for the session to report it is connected and then writes.
 */
package jsa.aio.client;

import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousSocketChannel;

import jsa.aio.codec.ICodecFactory;
import jsa.aio.codec.binary.BinaryCodecFactory;
import jsa.aio.handler.IActionHandlerFactory;
import jsa.aio.io.ClientCompletionHandler;
import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;
import jsa.aio.session.binary.BinarySessionFactory;

public abstract class JsaClient {

    private AsynchronousSocketChannel channel = null;
    /**
     * Static, so every client shares one connect handler; the client itself is the attachment.
     */
    private static final ClientCompletionHandler clientConnectHandler = new ClientCompletionHandler();

    private IoSession session = new BinarySessionFactory().getSession();

    public JsaClient(String ip, int port) throws Exception {
        channel = AsynchronousSocketChannel.open();
        // 设置TcpNoDelay 表示不延迟
        channel.setOption(StandardSocketOptions.TCP_NODELAY, true);
        channel.setOption(StandardSocketOptions.SO_SNDBUF, 16 * 1024);
        channel.setOption(StandardSocketOptions.SO_RCVBUF, 16 * 1024);
        channel.setOption(StandardSocketOptions.SO_KEEPALIVE, true);

        session = getSession();
        session.setWriteTimeout(getWriteTimeout());
        session.setReadTimeout(getReadTimeout());
        session.setActionHandler(getActionHandlerFactory().getActionHandler());
        session.setCodec(getCodecFactory().getCodec());
        session.setChannel(channel);

        channel.connect(new InetSocketAddress(ip, port), this, clientConnectHandler);
    }

    /**
     * 可以采用同步的方式来发送具体消息
     *
     * @throws Exception
     */
    public void sendRequest(IMessage msg) throws Exception {


        //当未连接上时  阻塞发包请求
        if (session.isConnected() == false) {
            // Polls every 50 ms. With the default write timeout of 20 s, it throws once more than
            // 20000 ms have passed since the first check; a timeout of 0 or less waits without
            // limit.
            long s = System.currentTimeMillis();
            while (session.isConnected() == false) {
                Thread.sleep(50);
                if (getWriteTimeout() > 0) {
                    if (System.currentTimeMillis() - s > (getWriteTimeout() * 1000)) {
                        throw new IllegalStateException("network error ,pls check it !");
                    }
                }
            }
        }

        session.write(msg);
    }

    public void close() {
        try {
            session.close(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setSession(IoSession session) {
        this.session = session;
    }

    public IoSession getSession() {
        return session;
    }

    public ICodecFactory getCodecFactory() {
        return new BinaryCodecFactory();
    }

    public abstract IActionHandlerFactory getActionHandlerFactory();

    public abstract void connectException(Throwable exc);


    /**
     * Seconds; sendRequest multiplies it by 1000 for its wait.
     */
    protected int getWriteTimeout() {
        return 20;
    }

    protected int getReadTimeout() {
        return 20;
    }
}

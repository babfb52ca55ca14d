/*
 * Runs an asynchronous TCP server whose accept and I/O callbacks run on a channel group built from
 * getExecutor(). start() binds the listening channel, registers a JVM shutdown hook, calls the
 * subclass's initialize(), starts a daemon thread that checks idle sessions, and then posts the
 * first accept. The accept goes to one AcceptCompletionHandler shared by all servers, with the
 * server as attachment, and pendingAccept() posts one accept each time it is called. On JVM exit
 * the hook closes the channel and group, closes all sessions through SessionManager, and waits
 * until the subclass's canShutdown() returns true.
 */
package jsa.aio;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.StandardSocketOptions;
import java.nio.channels.AsynchronousChannelGroup;
import java.nio.channels.AsynchronousServerSocketChannel;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import jsa.aio.codec.ICodecFactory;
import jsa.aio.codec.binary.BinaryCodecFactory;
import jsa.aio.handler.IActionHandlerFactory;
import jsa.aio.io.AcceptCompletionHandler;
import jsa.aio.session.IoSession;
import jsa.aio.session.IoSessionFactory;
import jsa.aio.session.SessionManager;
import jsa.aio.session.binary.BinarySessionFactory;

public abstract class AbstractServer {

    protected AsynchronousChannelGroup channelGroup;
    protected AsynchronousServerSocketChannel serverSocketChannel;

    /**
     * Static, so every server in the JVM uses this handler; each accept passes its own server as
     * the attachment.
     */
    private static final AcceptCompletionHandler acceptCompletionHandler = new AcceptCompletionHandler();

    private int port = 8000; //监听端口
    private int backlog = 0; //排队请求个数

    /**
     * 每隔一段时间(30s)  判断session是否存在空闲未读的状态,如果存在触发sessionIdle方法
     */
    private static long idleJudgeInterval = 30000;

    /**
     * Static and shared by every server in the JVM: once any server's shutdown() sets it, every
     * idle-check loop stops.
     */
    private static boolean isShutdown = false;

    public void start() {
        try {
            // The group runs completion handlers on the pool that getExecutor() returns, and
            // shutdownNow() on the group ends those threads.
            channelGroup = AsynchronousChannelGroup.withThreadPool(getExecutor());
            serverSocketChannel = AsynchronousServerSocketChannel.open(channelGroup);
            // SO_REUSEADDR lets a restarted server bind the port while connections from an earlier
            // run are still in TIME_WAIT.
            serverSocketChannel.setOption(StandardSocketOptions.SO_REUSEADDR, true);
            serverSocketChannel.setOption(StandardSocketOptions.SO_RCVBUF, 16 * 1024);
            // Listens on getHost(), all interfaces by default. A backlog below 1 means the platform
            // default queue length is used.
            serverSocketChannel.bind(new InetSocketAddress(getHost(), getPort()), getBacklog());

            initShutdownHook();
            initialize();
            startIdleCheck();
            
            System.out.println();
            System.out.println("====================================================");
            System.out.println("= server started successfully port:" + getPort() + " =");
            System.out.println("====================================================");

        } catch (IOException e) {
        	e.printStackTrace();
            System.out.println();
            System.out.println("====================================================");
            System.out.println("==  server started Failed port:" + getPort() + "   ===");
            System.out.println("====================================================");
            // The group's pool threads are not daemons: shutting the group down closes the channel
            // and lets them end. The failure goes to the caller rather than to pendingAccept.
            try {
                if (channelGroup != null)
                    channelGroup.shutdownNow();
            } catch (IOException ex) {
            }
            throw new IllegalStateException("server start failed port:" + getPort(), e);
        }

        // Reached only after a successful start, because the catch block always throws.
        pendingAccept();
    }

    public void pendingAccept() {
        // Requires start() to have opened the channel. An accept that is still pending when this
        // is called again makes the channel throw, and that error is rethrown as
        // IllegalStateException.
        if (serverSocketChannel.isOpen())
            try {
                serverSocketChannel.accept(this, acceptCompletionHandler);
            } catch (Exception e) {
                throw new IllegalStateException(" pendingAccept Failed ");
            }
        else throw new IllegalStateException(" Channel has been closed. ");
    }


    //////////////////////////////////////////////////////////////////////////////////////
    // 注册系统关闭时 执行的操作 主要包含 关闭serversocketchannel  关闭session

    private Thread hook = null;

    private void initShutdownHook() {
        hook = new Thread() {
            public void run() {
                try {
                    // The order matters: new connections stop first, then open sessions are
                    // closed, then the hook polls canShutdown() every 2 s until the subclass
                    // reports its work done.
                    shutdown();
                    SessionManager.closeAll();
                    while (!canShutdown()) {
                        Thread.sleep(2000);
                    }
                    System.out.println("####################################################");
                    System.out.println("########## stop successfully #######################");
                    System.out.println("####################################################");
                    removeShutdownHook();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };
        hook.setName("ShutdownHookThread");
        hook.setDaemon(true);
        Runtime.getRuntime().addShutdownHook(hook);

    }

    /**
     * 在新线程中延迟移除关闭钩子
     */
    private void removeShutdownHook() {
        Thread thread = new Thread() {
            public void run() {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }
                Runtime.getRuntime().removeShutdownHook(hook);
            }
        };
        thread.start();
    }

    //////////////////////////////////////////////////////////////////////////////////////
    // 定时监测session空闲情况

    private void startIdleCheck() {
        Thread t = new Thread(new Runnable() {
            public void run() {
                checkIdle();
            }
        });
        t.setName("IdleCheckThread");
        t.setDaemon(true);
        t.start();
    }

    /**
     * getIdleTime() is in seconds and getLastReadTime() in milliseconds. With an idle time of 60
     * and a last read at 1000 ms, sessionIdle fires on the first pass at or after 61000 ms. It
     * fires again on every later pass until a read moves the last-read time, and it can be late by
     * up to one check interval.
     */
    private void checkIdle() {
        while (!isShutdown) {
            try {
                long now = System.currentTimeMillis();
                for (IoSession session : SessionManager.getSessions()) {
                    // An idle time of zero or less turns idle detection off for that session.
                    if (session.getIdleTime() <= 0)
                        continue;
                    if (now < (session.getLastReadTime() + (session.getIdleTime() * 1000)))
                        continue;
                    if (session.isClosed())
                        continue;
                    try {
                        // A handler's exception is dropped so one session cannot stop the checks
                        // for the rest.
                        session.getActionHandler().sessionIdle(session);
                    } catch (Exception e) {
                    }
                }
                // Exceptions, interruption included, are caught below, so the loop ends only when
                // isShutdown is set.
                Thread.sleep(getIdleCheckInterval());
            } catch (Exception e) {
            }
        }
    }

    ///////////////////////////////////////////////////////////////////////////////////

    public void shutdown() {
        try {
            // Set before closing so the idle-check loop exits on its next pass.
            isShutdown = true;
            serverSocketChannel.close();
            // shutdownNow() closes every channel in the group and stops its pool threads.
            channelGroup.shutdownNow();
        } catch (IOException e) {
        	e.printStackTrace();
        }
    }

    protected int getBacklog() {
        return backlog;
    }

    public int getPort() {
        return port;
    }

    /**
     * Override to listen on one address only, such as the loopback address.
     */
    protected String getHost() {
        return "0.0.0.0";
    }

    protected long getIdleCheckInterval() {
        return idleJudgeInterval;
    }

    protected ExecutorService getExecutor() {
        // The pool has 8 threads on any machine.
        return Executors.newFixedThreadPool(8);
    }

    /**
     * 默认生成二进制session工厂
     */
    public IoSessionFactory getSessionFactory() {
        return new BinarySessionFactory();
    }

    /**
     * 默认编码为二进制编码工厂
     */
    public ICodecFactory getCodecFactory() {
        return new BinaryCodecFactory();
    }

    protected abstract void initialize();

    public abstract IActionHandlerFactory getActionHandlerFactory();

    /**
     * @return 是否已经处理完 业务    true  则可以终止jvm
     */
    protected abstract boolean canShutdown();
}

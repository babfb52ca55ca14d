package jsa.aio.session;

import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousSocketChannel;
import java.util.Queue;

import jsa.aio.codec.ICodec;
import jsa.aio.handler.IActionHandler;
import jsa.aio.io.write.WriteObject;
import jsa.aio.message.IMessage;

/**
 * IoSession
 */
public interface IoSession {

    /**
     * 发送广播 ，广播给所有的client
     */
    void broadcast(IMessage message);

    /**
     * 发送数据
     */
    void write(IMessage message);

    /**
     * 标识连接是保持
     */
    boolean keepAlive();

    void setKeepAlive(boolean keepAlive);

    /**
     * 关闭连接
     *
     * @param immediately true:立即；false:不立即
     */
    void close(boolean immediately);

    /**
     * @return ：是否关闭
     */
    boolean isClosed();

    /**
     * 设置连接状态
     */
    void setConnected(boolean isConnected);

    /**
     * @return ：是否连接
     */
    boolean isConnected();

    /**
     * 设置连接空闲时间
     */
    void setIdleTime(int second);

    /**
     * @return ：空闲检查时间
     */
    int getIdleTime();

    /**
     * @return ：写超时时间
     */
    int getWriteTimeout();

    /**
     * 写超时时间
     */
    void setWriteTimeout(int time);

    /**
     * @return ：读超时时间
     */
    int getReadTimeout();

    /**
     * 设置读超时
     */
    void setReadTimeout(int readTimeout);

    /**
     * 设置最后读取时间
     */
    void setLastReadTime(long time);

    /**
     * @return ： 最后读取时间
     */
    long getLastReadTime();

    /**
     * @return ：远程端的IP
     */
    String getRemoteAddress();

    /**
     * 设置Session中数据
     */
    void setAttribute(Object key, Object value);

    /**
     * @return ：获取Session中数据
     */
    Object getAttribute(Object key);

    /**
     * 移出Session中数据
     */
    Object removeAttribute(Object key);

    /**
     * @return ： Session的ID
     */
    long getSessionId();

    /**
     * 设置行为处理器
     */
    void setActionHandler(IActionHandler actionHandler);

    /**
     * @return ： 行为处理器
     */

    IActionHandler getActionHandler();

    /**
     * @return ： 通信管道
     */
    AsynchronousSocketChannel getChannel();

    /**
     * 设置通信管道
     */
    void setChannel(AsynchronousSocketChannel channel);

    /**
     * @return ：数据格式编解码器
     */
    ICodec getCodec();

    /**
     * 设置数据格式编解码器
     */
    void setCodec(ICodec codec);

    /**
     * @return ：读数据缓冲区
     */
    ByteBuffer getBuffer();

    /**
     * @return ：写队列
     */
    Queue<WriteObject> getWriteQueue();

    /**
     * 写操作处理
     */
    void pendingWrite();
}

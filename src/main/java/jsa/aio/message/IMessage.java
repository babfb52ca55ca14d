/*
 * Contract for a message: a command string plus a typed payload.
 */
package jsa.aio.message;

/**
 * 消息
 */
public interface IMessage<T> {
    // 消息命令
    String getCommand();

    void setCommand(String cmd);

    // 消息详情
    T getData();

    void setData(T data);
}

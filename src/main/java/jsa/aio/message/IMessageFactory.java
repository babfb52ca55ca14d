/*
 * Contract for supplying message instances of one payload type.
 */
package jsa.aio.message;

/**
 * 消息工厂
 */
public interface IMessageFactory<T>{
    IMessage<T> getMessage();
}

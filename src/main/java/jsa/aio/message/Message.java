/*
 * Mutable message with an Object payload; the command starts as an empty string and the payload as
 * null until set.
 */
package jsa.aio.message;

/**
 * 消息
 */
public class Message implements IMessage<Object> {
    private String cmd = "";
    private Object data = null;

    public Message(){}

    public Message(String cmd){
        this.cmd = cmd;
    }

    @Override
    public String getCommand() {
        return this.cmd;
    }

    @Override
    public void setCommand(String cmd) {
        this.cmd = cmd;
    }

    @Override
    public Object getData() {
        return this.data;
    }

    @Override
    public void setData(Object data) {
        this.data = data;
    }
}

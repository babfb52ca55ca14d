package jsa.aio.codec;

import java.nio.ByteBuffer;
import java.util.List;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;

/**
 * 定义了协议编解码接口
 */
public interface ICodec {

	/**
	 * 解码器
	 * 
	 * @param buffer
	 * @param session
	 * @return 返回被解码的消息列表
	 */
	List<IMessage> decode(ByteBuffer buffer, IoSession session);

	/**
	 * 编码器
	 * 
	 * @param message
	 * @param session
	 * @return 返回被编码的消息
	 */
	ByteBuffer encode(IMessage message, IoSession session);

}

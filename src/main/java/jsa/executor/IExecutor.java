package jsa.executor;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;

/**
 * The code that handles one command, registered in JsaExecutors.
 */
public interface IExecutor {
	void execute(IoSession session, IMessage message) throws Exception;
}

package jsa.executor;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jsa.aio.message.IMessage;
import jsa.aio.session.IoSession;

/**
 * Command router: a command (a binary frame's command number as text, or an HTTP request's path)
 * maps to the executor that handles it.
 */
public class JsaExecutors {
	private static final Map<String, IExecutor> executors = new ConcurrentHashMap<String, IExecutor>();

	public static void register(String command, IExecutor executor) {
		executors.put(command, executor);
	}

	public static void execute(String command, IoSession session, IMessage message) throws Exception {
		IExecutor executor = executors.get(command);
		if (executor == null)
			throw new IllegalArgumentException("no executor registered for command: " + command);
		executor.execute(session, message);
	}
}

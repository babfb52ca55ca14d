/*
 * Supplies the action handler; AcceptCompletionHandler asks for one per accepted connection.
 */
package jsa.aio.handler;

import jsa.aio.message.IMessage;

public interface IActionHandlerFactory<T extends IMessage> {
	public IActionHandler<T> getActionHandler();
}

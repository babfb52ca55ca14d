package jsa.dispatcher;

/**
 * Runs a handler's task. The library's caller supplies it through getDispatcher, for example a
 * lambda that runs the task in place or hands it to an ExecutorService.
 */
public interface IDispatcher {
	void dispatch(Runnable task);
}

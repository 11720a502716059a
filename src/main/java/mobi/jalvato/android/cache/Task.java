package mobi.jalvato.android.cache;

import android.os.Handler;

/**
 * Worker thread task
 *
 * @see Runnable
 */
public abstract class Task implements Runnable {
	/**
	 * Unique task Id
	 */
	protected final int requestId;

	/**
	 * Callback handler
	 */
	protected final Handler handler;

	/**
	 * Task constructor
	 *
	 * @param taskId Unique task Id
	 * @param handler Handler for returning result to the main thread
	 */
	protected Task(int taskId, Handler handler) {
		requestId = taskId;
		this.handler = handler;
	}
}

/*
 * Wraps a fixed-size ExecutorService: execute queues a Runnable, and threadNum worker threads take
 * the tasks from an unbounded queue in the order they were submitted.
 */
package syvovio.zk.util;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A fixed number of worker threads that run the queued load tasks in turn.
 */
public class LoadThreadPool {

	private ExecutorService mExecutor;

	public LoadThreadPool(int threadNum) {
		mExecutor = Executors.newFixedThreadPool(threadNum);
	}

	public void execute(Runnable task) {
		mExecutor.execute(task);
	}
}

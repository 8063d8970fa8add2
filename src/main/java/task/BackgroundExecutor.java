/*
 * Runs submitted tasks on one shared pool of three worker threads, reached through a lazily
 * created instance.
 */
package task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Simple executor for background tasks.
 */
public class BackgroundExecutor {
	/**
	 * The initializer can use NUM_THREADS before its declaration because that field is a
	 * compile-time constant inlined as 3.
	 */
	private ExecutorService executor = Executors.newFixedThreadPool(NUM_THREADS);

	private static final int NUM_THREADS = 3;
	private static BackgroundExecutor instance;

	public static BackgroundExecutor getInstance() {
		if (instance == null) {
			instance = new BackgroundExecutor();
		}
		return instance;
	}

	public void execute(Runnable r) {
		executor.execute(r);
	}
}

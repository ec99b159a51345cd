package com.miribex.query;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskExecutor {
	private static final ExecutorService pool = Executors.newFixedThreadPool(3,new NamedThreadFactory());

	/**
	 * Threads come from NamedThreadFactory and carry its default name. Every task shares one pool
	 * of three threads.
	 */
	public static void execute(Runnable task) {
		pool.execute(task);
	}
}

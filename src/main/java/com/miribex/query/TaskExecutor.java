package com.miribex.query;

import java.util.concurrent.Executors;

public class TaskExecutor {

	/**
	 * Threads come from NamedThreadFactory and carry its default name.
	 */
	public static void execute(Runnable task) {
		Executors.newFixedThreadPool(3,new NamedThreadFactory()).execute(task);
	}
}

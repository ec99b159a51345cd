/*
 * Creates pool threads with a set priority and daemon flag, and a numbered name built from a
 * label.
 */
package com.miribex.query;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Custom Thread Factoy Class
 */
public class NamedThreadFactory implements ThreadFactory {
	/**
	 * Static, so numbering is shared across all factory instances, and the first thread created is
	 * No.1.
	 */
	private static final AtomicInteger threadCounter = new AtomicInteger(0);
	private String threadName;
	private int priority;
	private boolean daemon;


	/**
	 * Defaults to normal priority and non-daemon threads.
	 */
	public NamedThreadFactory() {
		this("Commodity Query Task");
	}

	public NamedThreadFactory(String threadName) {
		this(threadName, Thread.NORM_PRIORITY);
	}

	public NamedThreadFactory(String threadName, int priority) {
		this(threadName, priority, false);
	}

	public NamedThreadFactory(String threadName, int priority, boolean daemon) {
		this.threadName = threadName;
		this.priority = priority;
		this.daemon = daemon;
	}

	@Override
	public Thread newThread(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.setPriority(priority);
		thread.setDaemon(daemon);
		// With the default label, the first thread is named "CustomThreadFactory Commodity Query
		// Task No.1".
		thread.setName("CustomThreadFactory " + threadName + " No." + threadCounter.incrementAndGet());
		return thread;
	}
}

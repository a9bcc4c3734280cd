package com.velralio.util;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CallbackExecutor {
	private static final Logger logger = LoggerFactory.getLogger(CallbackExecutor.class);
	
	private final Thread.UncaughtExceptionHandler usersHandler;
	
	public CallbackExecutor(Thread.UncaughtExceptionHandler handler) {
		this.usersHandler = handler;
	}
	
	public void startTask(Runnable task) {
		logger.info(String.format("CallbackExecutor#startTask(%s)", task));
		// Captured on the calling thread before the new thread starts, because the new thread's
		// stack would not show who requested the task.
		final StackTraceElement[] invokerStackTrace = Thread.currentThread().getStackTrace();
		Thread thread = new Thread(task);

		// A new uncaught exception handler is made per task. usersHandler must be non-null or the
		// report is lost.
		thread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, final Throwable e) {
				// Append the caller's stack so the origin of the task is visible
				e.setStackTrace(CollectionsUtils.merge(
						e.getStackTrace(), invokerStackTrace, new StackTraceElement[0][]
				));

				usersHandler.uncaughtException(t, e);
			}
		});

		thread.start();
	}
}

/*
 * Runs a Runnable on the main looper's thread, either inline when already there or by posting to
 * one shared Handler. runOnUiThread blocks the caller on an AsyncResult until the posted task
 * finishes, while runOnUiThreadAsync returns at once.
 */
package com.velralio.util;

import android.os.Handler;
import android.os.Looper;

public class AndroidUtil {
	private static Handler mHandler = new Handler(Looper.getMainLooper());

	public static void runOnUiThread(final Runnable runnable) throws InterruptedException {
		// Running inline here avoids posting to the UI thread and then blocking that same thread
		// while it waits on itself.
		if (currentIsUiThread()) {
			runnable.run();
			return;
		}

		final AsyncResult<Void> asyncResult = new AsyncResult<Void>();
		Runnable r = new Runnable() {
			@Override
			public void run() {
				runnable.run();
				asyncResult.success();
			}
		};
		
		mHandler.post(r);
		try {
			asyncResult.await();
		} catch (AsyncResult.AsyncResultException e) {
			throw new RuntimeException(e);
		}
	}

	public static void runOnUiThreadAsync(Runnable runnable) {
		if (currentIsUiThread()) {
			runnable.run();
			return;
		}

		mHandler.post(runnable);
	}

	public static boolean currentIsUiThread() {
		// FIXME: Will it OK about `UI Thread` determination implementation?
		return (Thread.currentThread().equals(Looper.getMainLooper().getThread()));
	}
}

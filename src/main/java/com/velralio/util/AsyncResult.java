/*
 * Lets one thread block until others report completion through a CountDownLatch, with an optional
 * failure attached. Each success or fail call counts the latch down once, and await rethrows the
 * recorded AsyncResultException after the count reaches zero.
 */
package com.velralio.util;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class AsyncResult<T> {
	public static class AsyncResultException extends Exception {
		private static final long serialVersionUID = 1L;
		
		public AsyncResultException() {}
		public AsyncResultException(String detailMessage) { super(detailMessage); }
		public AsyncResultException(Exception e) { super(e); }
		public AsyncResultException(String detailMessage, Exception e) { super(detailMessage, e); }
	}
	
	private final CountDownLatch latch;
	private AsyncResultException exception;
	
	public AsyncResult() {
		this(1);
	}
	/**
	 * count is how many success or fail calls await needs. With count 2, one fail then one success
	 * makes await throw, and a later fail replaces an earlier fail's exception.
	 */
	public AsyncResult(int count) {
		latch = new CountDownLatch(count);
	}
	
	public synchronized void success() {
		latch.countDown();
	}
	
	public synchronized void fail() {
		exception = new AsyncResultException();
		latch.countDown();
	}
	
	public synchronized void fail(String message) {
		exception = new AsyncResultException(message);
		latch.countDown();
		
	}
	
	public synchronized void fail(Exception exception) {
		this.exception = new AsyncResultException(exception);
		latch.countDown();
	}
	
	public synchronized void fail(String message, Exception exception) {
		this.exception = new AsyncResultException(message, exception);
		latch.countDown();
	}
	
	/**
	 * A false from the latch means not all counts arrived within timeoutMillis; this is reported
	 * as TimeoutException before any recorded failure is checked.
	 */
	public void await(int timeoutMillis) throws InterruptedException, TimeoutException, AsyncResultException {
		if (latch.await(timeoutMillis, TimeUnit.MILLISECONDS) == false) {
			throw new TimeoutException();
		}
		if (exception != null) {
			throw exception;
		}
	}
	
	public void await() throws InterruptedException, AsyncResultException {
		latch.await();
		if (exception != null) {
			throw exception;
		}
	}
}

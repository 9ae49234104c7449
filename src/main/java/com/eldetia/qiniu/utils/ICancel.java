/*
 * Contract for cancelling a running task, optionally interrupting it.
 */
package com.eldetia.qiniu.utils;

public interface ICancel {

	public abstract boolean cancel(boolean mayInterruptIfRunning);
}

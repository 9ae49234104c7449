/*
 * Callback contract for progress in current/total units and for failure.
 */
package com.eldetia.qiniu.utils;

public interface IOnProcess {
	public abstract void onProcess(long current, long total);

	public abstract void onFailure(Exception ex);
}

/*
 * Base callback for an upload: the init, progress and pause hooks do nothing unless overridden,
 * while subclasses must handle failure and the raw success bytes.
 */
package com.eldetia.qiniu.auth;

import com.eldetia.qiniu.utils.IOnProcess;

public abstract class CallRet implements IOnProcess {
	public void onInit(int statusCode) {
		
	}
	
	public void onProcess(long current, long total) {

	}

	public void onPause(Object param) {
		
	}

	@Override
	public abstract void onFailure(Exception ex);

	abstract public void onSuccess(byte[] response);
}

/*
 * Holds an error code, reason and detail with getters only; the fields have package access.
 */
package com.jalritec.model;

public class Result {
	int errorCode;
	String errorReason;
	String errorDetail;

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorReason() {
		return errorReason;
	}

	public String getErrorDetail() {
		return errorDetail;
	}
}

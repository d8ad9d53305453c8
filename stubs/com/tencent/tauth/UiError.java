package com.tencent.tauth;

/**
 * Stand-in for the QQ open SDK's UiError: only the message the callers read.
 */
public class UiError {
	public String errorMessage;

	public UiError(String errorMessage) {
		this.errorMessage = errorMessage;
	}
}

package com.zalbemex.events;

/**
 * Base of the app's events. exception is null until the sender sets it; subscribers read its
 * message, and some match that text.
 */
public class AppEvent {
	private Exception exception;

	public Exception getException() {
		return exception;
	}

	public void setException(Exception exception) {
		this.exception = exception;
	}
}

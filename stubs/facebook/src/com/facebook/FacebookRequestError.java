package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x FacebookRequestError: the error a failed request answers
 * with.
 */
public class FacebookRequestError {

	private final String message;

	public FacebookRequestError(String message) {
		this.message = message;
	}

	@Override
	public String toString() {
		// Only the message is printed; the SDK's string also gives the HTTP status and error code.
		return "{FacebookRequestError: " + message + "}";
	}
}

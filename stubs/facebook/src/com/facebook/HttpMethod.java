package com.facebook;

/**
 * Stand-in for the Facebook SDK 3.x HttpMethod: the HTTP method of a Graph API request.
 */
public enum HttpMethod {
	/**
	 * The SDK also has DELETE.
	 */
	GET,
	POST
}

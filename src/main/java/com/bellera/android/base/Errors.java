package com.bellera.android.base;

/**
 * Enumerations for the error values.
 * 
 */
public enum Errors {
	/**
	 * Device does not have a data connection.
	 */
	NETWORK_ERROR,
	/**
	 * Error when communicating with the server.
	 */
	HTTP_ERROR,
	/**
	 * No data found.
	 */
	NO_DATA_FOUND,

	/**
	 * Add image to favorite error.
	 */
	ADD_FAVORITE,
	
	/**
	 * Invalid authentication key.
	 */
	INVALID_AUTH_KEY,
	/**
	 * Unknown error.
	 */
	DEFAULT_ERROR,

	/**
	 * User exists while registering.
	 */
	USER_IS_ALREADY_REGISTERED,

	/**
	 * No records found.
	 */
	NO_RECORD_FOUND,

	/**
	 * Invalid username or password.
	 */
	INVALID_USERNAME_PASSWORD, 
	
	/**
	 * Email Already Exist
	 */
	EMAIL_ALREADY_EXIST,
}

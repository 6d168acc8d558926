/*
 * A single shared instance sends each request as one JSON HTTP POST and hands back the raw
 * response. A static helper turns the numeric code in a server error object into an Errors value
 * for the error dialogs.
 */
package com.bellera.android.utils;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONObject;

import com.bellera.android.base.Errors;

/**
 * Posts JSON requests to the server and maps the server's error codes.
 */
public class JSONUtil {

	/**
	 * Created eagerly. The instance keeps no fields, so all callers share it.
	 */
	private static JSONUtil instance = new JSONUtil();

	private JSONUtil() {
	}

	public static JSONUtil getInstance() {
		return instance;
	}

	/**
	 * Sends the request object as the JSON body of an HTTP POST to the url.
	 */
	public HttpResponse request(String url, JSONObject request) throws ClientProtocolException, IOException {
		// A new client per call, so requests from different threads do not share a connection.
		DefaultHttpClient client = new DefaultHttpClient();
		HttpPost post = new HttpPost(url);
		StringEntity entity = new StringEntity(request.toString(), "UTF-8");
		entity.setContentType("application/json");
		post.setEntity(entity);
		// The status code is not checked. Callers read and parse the body themselves.
		return client.execute(post);
	}

	/**
	 * Maps the "code" of a server error object to an Errors value.
	 */
	public static Errors getError(JSONObject error) {
		// optInt gives 0 for a missing or non-numeric code, which falls to DEFAULT_ERROR.
		switch (error.optInt("code")) {
		// FetchAlbumItemsTask treats -1 as an empty album and does not call this method for it.
		case -1:
			return Errors.NO_RECORD_FOUND;
		case 1:
			return Errors.INVALID_AUTH_KEY;
		case 2:
			return Errors.INVALID_USERNAME_PASSWORD;
		case 3:
			return Errors.USER_IS_ALREADY_REGISTERED;
		case 4:
			return Errors.EMAIL_ALREADY_EXIST;
		case 5:
			return Errors.NO_DATA_FOUND;
		case 6:
			return Errors.HTTP_ERROR;
		default:
			return Errors.DEFAULT_ERROR;
		}
	}
}

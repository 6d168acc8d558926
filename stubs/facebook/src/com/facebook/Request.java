package com.facebook;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK 3.x Request. No Facebook server is asked: "/fql" on an opened
 * session answers {"data":[{"uid": ..., "contact_email": ...}]} for the stand-in user set with
 * Session.setStandInUser; any other request answers with an error.
 */
public class Request {

	private final Session session;
	private final String graphPath;
	private final Callback callback;

	/** Told of the request's response. */
	public interface Callback {
		void onCompleted(Response response);
	}

	/**
	 * The parameters and the HTTP method are ignored, so the query text sent to /fql has no effect
	 * on the answer.
	 */
	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.session = session;
		this.graphPath = graphPath;
		this.callback = callback;
	}

	/** Answers each request later on the main looper. */
	public static void executeBatchAsync(Request... requests) {
		Handler handler = new Handler(Looper.getMainLooper());
		for (final Request request : requests) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// A null callback throws here, whereas the SDK lets a request run without one.
					request.callback.onCompleted(request.execute());
				}
			});
		}
	}

	private Response execute() {
		if (session == null || !session.isOpened()) {
			return new Response(null, new FacebookRequestError("the session is not open"));
		}
		if (!"/fql".equals(graphPath)) {
			return new Response(null, new FacebookRequestError("unknown graph path " + graphPath));
		}
		try {
			JSONObject row = new JSONObject();
			row.put("uid", Session.getStandInUid());
			row.put("contact_email", Session.getStandInEmail());
			JSONArray data = new JSONArray();
			data.put(row);
			JSONObject answer = new JSONObject();
			answer.put("data", data);
			return new Response(new GraphObject(answer), null);
		} catch (JSONException e) {
			return new Response(null, new FacebookRequestError(e.toString()));
		}
	}
}

package com.facebook;

import com.facebook.model.GraphObject;

/**
 * Stand-in for the Facebook SDK 3.x Response: the answer of a request, either a graph object or
 * an error.
 */
public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	/**
	 * No request, connection or cache flag is kept, though the SDK's Response also carries these.
	 */
	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public FacebookRequestError getError() {
		return error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	@Override
	public String toString() {
		return "{Response: graphObject: "
				+ (graphObject == null ? null : graphObject.getInnerJSONObject())
				+ ", error: " + error + "}";
	}
}

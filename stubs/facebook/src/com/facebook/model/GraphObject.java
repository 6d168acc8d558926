package com.facebook.model;

import org.json.JSONObject;

/**
 * Stand-in for the Facebook SDK 3.x GraphObject: a Graph API answer holding its JSON object.
 */
public class GraphObject {

	private final JSONObject innerJSONObject;

	/**
	 * The SDK's GraphObject is an interface made through GraphObject.Factory, not by a
	 * constructor.
	 */
	public GraphObject(JSONObject innerJSONObject) {
		this.innerJSONObject = innerJSONObject;
	}

	public JSONObject getInnerJSONObject() {
		return innerJSONObject;
	}
}

// Stand-in for the Facebook SDK 3 class com.facebook.Response: the answer to a Graph Request.
// It carries the JSON object that came back; on an error (an HTTP error status, an "error" key,
// a body that is not a JSON object, or no connection) it has no graph object.
package com.facebook;

import com.facebook.model.GraphObject;

import org.json.JSONObject;

/**
 * Has no getError, unlike the SDK's Response; an error shows only as a null graph object.
 */
public class Response {

	private final GraphObject graphObject;

	Response(JSONObject json) {
		this.graphObject = json != null ? GraphObject.Factory.create(json) : null;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}
}

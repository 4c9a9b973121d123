// Stand-in for the Facebook SDK (a sign-in service that cannot be had here): the answer to a Graph request.
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
	private final JSONObject graphObject;

	GraphResponse(JSONObject graphObject) {
		this.graphObject = graphObject;
	}

	public JSONObject getJSONObject() {
		return graphObject;
	}
}

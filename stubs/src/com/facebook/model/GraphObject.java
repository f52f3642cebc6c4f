// Stand-in for the Facebook SDK 3 interface com.facebook.model.GraphObject: a Graph object backed
// by its JSON, made with GraphObject.Factory.create(JSONObject).
package com.facebook.model;

import org.json.JSONObject;

/**
 * Only the inner JSON; the SDK's GraphObject also has getProperty and setProperty.
 */
public interface GraphObject {

	JSONObject getInnerJSONObject();

	final class Factory {

		private Factory() {
		}

		public static GraphObject create(final JSONObject json) {
			return new GraphObject() {
				@Override
				public JSONObject getInnerJSONObject() {
					return json;
				}
			};
		}
	}
}

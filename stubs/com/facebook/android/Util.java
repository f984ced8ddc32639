// Stand-in for Util of Facebook's old Android SDK: parses a Graph API answer.
package com.facebook.android;

import org.json.JSONException;
import org.json.JSONObject;

public final class Util
{
	/**
	 * Parses an answer into a JSONObject; a Graph error object ({"error": ...}) throws FacebookError
	 * with the error's message.
	 */
	public static JSONObject parseJson(String response) throws JSONException, FacebookError
	{
		JSONObject json = new JSONObject(response);
		if (json.has("error"))
		{
			JSONObject error = json.optJSONObject("error");
			throw new FacebookError(error != null ? error.optString("message") : json.getString("error"));
		}
		return json;
	}
}

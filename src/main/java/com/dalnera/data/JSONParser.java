/*
 * One blocking HTTP GET that returns the body parsed as JSON; run it off the main thread, as
 * InstagramApp does.
 */
package com.dalnera.data;

import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Fetches a URL and parses the response body as one JSON object.
 */
public class JSONParser {

	/**
	 * GETs the URL. An error status (getInputStream throws for 400 and above), a network failure
	 * or a body that is not a JSON object throws.
	 */
	public JSONObject getJSONFromUrlByGet(String url) throws Exception {
		HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
		try {
			connection.setRequestMethod("GET");
			// The body is read in full before finally disconnects.
			return new JSONObject(Utils.streamToString(connection.getInputStream()));
		} finally {
			connection.disconnect();
		}
	}
}

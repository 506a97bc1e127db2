/*
 * Reads and writes the session as plain strings in one private preferences file; InstagramApp
 * stores it after the token exchange and clears it on sign-out.
 */
package com.dalnera.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the signed-in user's access token, id, user name and full name in the app's
 * SharedPreferences file "photo_service_session". No token stored means nobody is signed in.
 */
public class InstagramSession {

	private static final String SHARED = "photo_service_session";
	/**
	 * The key names match the fields of the token reply that InstagramApp copies in.
	 */
	private static final String API_ACCESS_TOKEN = "access_token";
	private static final String API_ID = "id";
	private static final String API_USERNAME = "username";
	private static final String API_NAME = "full_name";

	private SharedPreferences sharedPref;

	public InstagramSession(Context context) {
		sharedPref = context.getSharedPreferences(SHARED, Context.MODE_PRIVATE);
	}

	public void storeAccessToken(String accessToken, String id, String username, String name) {
		// commit writes synchronously. InstagramApp calls this from its network thread, so the
		// main thread does not wait on the write.
		sharedPref.edit()
				.putString(API_ACCESS_TOKEN, accessToken)
				.putString(API_ID, id)
				.putString(API_USERNAME, username)
				.putString(API_NAME, name)
				.commit();
	}

	/**
	 * Removes everything stored, so the next start asks to sign in again.
	 */
	public void resetAccessToken() {
		// clear removes every key in this file, not only the token.
		sharedPref.edit().clear().commit();
	}

	/**
	 * The stored token, or null when nobody is signed in.
	 */
	public String getAccessToken() {
		return sharedPref.getString(API_ACCESS_TOKEN, null);
	}
}

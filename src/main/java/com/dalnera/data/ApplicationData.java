package com.dalnera.data;

/**
 * Holds the app's client credentials and callback URL as compile-time constants.
 */
public class ApplicationData {

	// Application Details - Instagram

	// Client ID
    public static final String CLIENT_ID = "";

	// Client Secret
    public static final String CLIENT_SECRET = "";

	// Callback URL
    public static final String CALLBACK_URL = "";

	// The photo service's address; every request of the app is built from it. The system
	// property api.url overrides it (tests and runs point it at the stand-in on 127.0.0.1).
    public static final String API_URL = System.getProperty("api.url", "https://api.dalnera.com");

}

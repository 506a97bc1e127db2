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

}

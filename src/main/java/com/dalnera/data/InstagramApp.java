/*
 * Runs the OAuth code flow and the profile read for the photo service: getAuthUrl gives the page
 * the sign-in screen opens, the code from the callback goes to getAccessToken, and the token it
 * saves through InstagramSession is then used by fetchUserName. Each network call starts its own
 * thread, so calls can overlap. Results come back as listener calls posted to the main looper, or
 * as messages to the caller's Handler. hasAccessToken and resetAccessToken only read or clear the
 * stored session.
 */
package com.dalnera.data;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Signs in to the photo service with OAuth and reads the signed-in user. Network work runs on
 * its own thread; listener calls come on the main thread and user results go to the caller's
 * Handler.
 */
public class InstagramApp {

	/** The redirect the sign-in page ends on; InstaLogin intercepts URLs that start with it. */
	public static String mCallbackUrl;

	/**
	 * The what values of the messages fetchUserName sends, exactly one per call.
	 */
	public static final int WHAT_FINALIZE = 0;
	public static final int WHAT_ERROR = 1;

	private InstagramSession mSession;
	private OAuthAuthenticationListener mListener;
	private String mClientId;
	private String mClientSecret;
	/** Filled in place by fetchUserName; getUserInfo always returns this same map. */
	private HashMap<String, String> userInfo = new HashMap<String, String>();
	/**
	 * Bound to the main looper, so listener calls run where they can touch views.
	 */
	private Handler mMainHandler = new Handler(Looper.getMainLooper());

	public InstagramApp(Context context, String clientId, String clientSecret, String callbackUrl) {
		mClientId = clientId;
		mClientSecret = clientSecret;
		// mCallbackUrl is static, so the latest constructor's value wins for every instance and
		// for every reader of the field.
		mCallbackUrl = callbackUrl;
		mSession = new InstagramSession(context);
	}

	/**
	 * The service's authorize page for this client; it redirects to the callback with a code.
	 */
	public String getAuthUrl() {
		return ApplicationData.API_URL + "/oauth/authorize/?client_id=" + Uri.encode(mClientId)
				+ "&redirect_uri=" + Uri.encode(mCallbackUrl) + "&response_type=code";
	}

	/**
	 * Set this before getAccessToken: the posted callbacks read mListener when they run, not when
	 * the request starts.
	 */
	public void setListener(OAuthAuthenticationListener listener) {
		mListener = listener;
	}

	/**
	 * Trades the code from the callback for an access token and stores it with the user's id and
	 * names. Any failure, including an error status, ends in onFail with the reason (an error
	 * status gives the response body).
	 */
	public void getAccessToken(final String code) {
		new Thread() {
			@Override
			public void run() {
				try {
					HttpURLConnection connection = (HttpURLConnection) new URL(
							ApplicationData.API_URL + "/oauth/access_token").openConnection();
					connection.setRequestMethod("POST");
					connection.setDoOutput(true);
					connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
					OutputStreamWriter writer = new OutputStreamWriter(connection.getOutputStream(), "UTF-8");
					// OAuth requires the same redirect_uri as in the authorize request, which is
					// why both builders read it from the shared field.
					writer.write("client_id=" + Uri.encode(mClientId)
							+ "&client_secret=" + Uri.encode(mClientSecret)
							+ "&grant_type=authorization_code"
							+ "&redirect_uri=" + Uri.encode(mCallbackUrl)
							+ "&code=" + Uri.encode(code));
					// Closing flushes the whole form body before getResponseCode reads the reply.
					writer.close();
					if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
						fail(Utils.streamToString(connection.getErrorStream()));
						return;
					}
					JSONObject jsonObj = new JSONObject(Utils.streamToString(connection.getInputStream()));
					JSONObject user = jsonObj.getJSONObject("user");
					// All four values are read before storeAccessToken runs, so a reply missing
					// any of them throws into the catch and stores nothing.
					mSession.storeAccessToken(jsonObj.getString("access_token"), user.getString("id"),
							user.getString("username"), user.getString("full_name"));
				} catch (Exception e) {
					// The return keeps onSuccess from also being posted, so each call ends in
					// exactly one of onFail or onSuccess.
					fail(e.toString());
					return;
				}
				mMainHandler.post(new Runnable() {
					@Override
					public void run() {
						mListener.onSuccess();
					}
				});
			}
		}.start();
	}

	/**
	 * Posts to the main thread because every caller runs on a network thread.
	 */
	private void fail(final String error) {
		mMainHandler.post(new Runnable() {
			@Override
			public void run() {
				mListener.onFail(error);
			}
		});
	}

	public boolean hasAccessToken() {
		// Reads the preferences on each call, so a store or a reset shows at once.
		return mSession.getAccessToken() != null;
	}

	/**
	 * Reads the signed-in user into the map of getUserInfo, then sends WHAT_FINALIZE to the
	 * handler, or WHAT_ERROR on any failure.
	 */
	public void fetchUserName(final Handler handler) {
		new Thread() {
			@Override
			public void run() {
				try {
					// Call only once hasAccessToken is true; the token goes into the URL exactly
					// as stored.
					JSONObject jsonObj = new JSONParser().getJSONFromUrlByGet(ApplicationData.API_URL
							+ "/v1/users/self?access_token=" + mSession.getAccessToken());
					JSONObject data_obj = jsonObj.getJSONObject("data");
					JSONObject count_obj = data_obj.getJSONObject("counts");
					// The map is shared across calls and written from this thread, so read it
					// through getUserInfo only after WHAT_FINALIZE arrives. Keys put before a
					// failure stay in it.
					userInfo.put("id", data_obj.getString("id"));
					userInfo.put("username", data_obj.getString("username"));
					userInfo.put("full_name", data_obj.getString("full_name"));
					userInfo.put("profile_picture", data_obj.getString("profile_picture"));
					userInfo.put("bio", data_obj.getString("bio"));
					userInfo.put("website", data_obj.getString("website"));
					userInfo.put("media", count_obj.getString("media"));
					userInfo.put("follows", count_obj.getString("follows"));
					userInfo.put("followed_by", count_obj.getString("followed_by"));
				} catch (Exception e) {
					// A missing field, a parse error or an error status all land here, since both
					// getJSONFromUrlByGet and getString throw.
					handler.sendMessage(handler.obtainMessage(WHAT_ERROR, 2, 0));
					return;
				}
				handler.sendMessage(handler.obtainMessage(WHAT_FINALIZE, 1, 0));
			}
		}.start();
	}

	public HashMap<String, String> getUserInfo() {
		// The live map, not a copy; a later fetchUserName overwrites the same keys.
		return userInfo;
	}

	/**
	 * Signs out: clears the stored session.
	 */
	public void resetAccessToken() {
		// Clears every session key, so hasAccessToken turns false; userInfo is left as it was.
		mSession.resetAccessToken();
	}

	/**
	 * Both calls arrive on the main thread, one per getAccessToken call.
	 */
	public interface OAuthAuthenticationListener {
		void onSuccess();

		void onFail(String error);
	}
}

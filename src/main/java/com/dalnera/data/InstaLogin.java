/*
 * Runs an OAuth-style login inside a WebView supplied by the caller. setUpWebView clears all
 * cookies, installs the inner client and loads the stored URL; nothing happens until it is called.
 * The client intercepts any navigation that starts with InstagramApp.mCallbackUrl, passes the
 * second '='-separated piece of that URL to the listener's onComplete, and stops the WebView from
 * loading it. Load errors go to onError. A non-cancelable progress dialog covers each page load,
 * and every finished page shows an indefinite snackbar with an Exit action.
 */
package com.dalnera.data;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.support.design.widget.Snackbar;
import android.util.Log;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.video2ddl.video.download.R;

import photo.video.instasavedownloader.LoginActivity;

public class InstaLogin {

    private final String TAG = "InstaMain";
    private String mUrl;
    private OAuthDialogListener mListener;
    private ProgressDialog mSpinner;
    private WebView mWebView;

    /**
     * Only stores the references and builds the spinner; it is made non-cancelable so the user
     * cannot dismiss it while a page is loading.
     */
    public InstaLogin(WebView mWebview, Activity context, String url,
                      OAuthDialogListener listener) {
        mContext = context;
        mUrl = url;
        mWebView = mWebview;
        mSpinner = new ProgressDialog(context);

        mSpinner.setCancelable(false);
        mSpinner.setMessage("Connecting to instagram...");
        mListener = listener;
    }

    /**
     * The Activity passed to the constructor, needed by setUpWebView to create the
     * CookieSyncManager.
     */
    Context mContext;

    public void setUpWebView() {

        // The sync manager is created before the cookie manager is used; clearing every cookie
        // means no earlier session is reused, so the login page starts fresh.
        CookieSyncManager.createInstance(mContext);
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.removeAllCookie();


        mWebView.setVerticalScrollBarEnabled(false);
        mWebView.setHorizontalScrollBarEnabled(false);
        // The client is installed before loadUrl so the first load and every redirect pass through
        // it.
        mWebView.setWebViewClient(new OAuthWebViewClient());
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.loadUrl(mUrl);

    }


    private class OAuthWebViewClient extends WebViewClient {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (url.startsWith(InstagramApp.mCallbackUrl)) {
                // Example: "cb?code=abc" splits into "cb?code" and "abc", so "abc" is reported;
                // with a further '=' only the text up to it is passed.
                String urls[] = url.split("=");
                mListener.onComplete(urls[1]);
                // Returning true keeps the WebView from loading the callback URL; any other URL
                // returns false and loads normally.
                return true;
            }

            return false;
        }

        @Override
        public void onReceivedError(WebView view, int errorCode,
                                    String description, String failingUrl) {
            Log.d(TAG, "Page error: " + description);

            super.onReceivedError(view, errorCode, description, failingUrl);
            mListener.onError(description);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            Log.d(TAG, "Loading URL: " + url);
            super.onPageStarted(view, url, favicon);
            // Shown on every page start, redirects included, and dismissed again in
            // onPageFinished.
            mSpinner.show();
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            super.onPageFinished(view, url);
            Log.d(TAG, "onPageFinished URL: " + url);
            mSpinner.dismiss();

            // Raised after every finished page with no timeout, so it stays until Exit is tapped.
            final Snackbar snackBar = Snackbar.make(mWebView, "Sorry, Application is currently not working because of changes in Instagram Policies. we will get back soon with working updates", Snackbar.LENGTH_INDEFINITE);
            TextView textView = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
            // Raises the line limit so the long message wraps instead of being cut off.
            textView.setMaxLines(10);
            snackBar.setAction("Exit", new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snackBar.dismiss();
                    LoginActivity.act.onBackPressed();
                }
            });
            snackBar.setActionTextColor(Color.RED);
            snackBar.show();


        }
    }


    /**
     * onComplete receives the value taken from the callback URL; onError receives the WebView's
     * error description.
     */
    public interface OAuthDialogListener {
        void onComplete(String code);

        void onError(String error);
    }

}

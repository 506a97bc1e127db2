/*
 * Shared helpers for the Robolectric tests. Loading the class starts PhotoService once per JVM.
 * waitFor is how the tests wait: it drains the main looper, advances the looper's clock and sleeps
 * in real time, so both posted UI work and background threads move on. Both sign-in helpers post
 * the service's own form and take the redirect it answers with. launchAndSignIn hands that
 * redirect to LoginActivity's WebViewClient; storeSession passes its code straight to
 * InstagramApp.
 */
package photo.video.instasavedownloader;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.dalnera.data.InstagramApp;
import com.video2ddl.video.download.R;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import photoservice.PhotoService;

/**
 * The host's side of a run: the photo service's stand-in on 127.0.0.1, on the port of the api.url
 * setting that the build gives the app, the main looper, and the part of signing in that a device's
 * WebView would do.
 */
public class Host {
    /** The stand-in's address: the app's api.url setting, which the build gives the tests. */
    public static final String BASE_URL = System.getProperty("api.url");

    static {
        // Once a JVM: a test class of another Robolectric configuration loads Host again.
        if (System.getProperty("photoservice.started") == null) {
            try {
                // The service listens on the port of BASE_URL, so the app and the tests reach the
                // same server.
                PhotoService.start(new URL(BASE_URL).getPort());
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            // Set only after start returns, so a start that threw leaves the flag unset.
            System.setProperty("photoservice.started", "true");
        }
    }

    /** Runs the main looper until the condition holds, failing after 15 s. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // 15000 ms from now is the deadline.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs everything due now on the main looper, including results that background
            // threads have posted to it.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean())
                return;
            // Checked after the condition, so a condition met on the last pass still succeeds.
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what);
            // Moves the looper's clock 20 ms, so messages posted with a delay become due.
            SystemClock.sleep(20); // the host's clock, for delayed messages
            try {
                Thread.sleep(5); // real time, for the background work
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Launches MainActivity as the launcher does and signs in as the user: the Sign in button, the
     * sign-in page's form, and its redirect handed to the WebViewClient that the app set. Returns
     * the main screen with its tabs.
     */
    public static MainActivity launchAndSignIn(String userName) throws IOException {
        // setup runs the screen up to resumed. With no session it starts the login screen for a
        // result, which the next line reads.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.btnSignIn).performClick();
        WebView webView = (WebView) login.findViewById(R.id.webViewInstagramLogin);
        // The last URL loaded into the WebView is the sign-in page it was told to open.
        String redirect = signInPage(shadowOf(webView).getLastLoadedUrl(), userName);
        // Gives the redirect to the app's client as a device WebView would when the page
        // redirects.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, redirect);
        waitFor("sign-in", login::isFinishing);
        // The login screen's result is delivered to the main screen by hand, with the same intent
        // it was started with.
        shadowOf(main.get()).receiveResult(loginIntent, shadowOf(login).getResultCode(),
                shadowOf(login).getResultIntent());
        // "Loading..." disappears from the tab once the first page is in.
        waitFor("the feed", () -> !textsOf(main.get().findViewById(R.id.realtabcontent)).contains("Loading..."));
        return main.get();
    }

    /**
     * Signs the user in through the app's own InstagramApp, as the sign-in screen does, so that the
     * next start finds a stored session.
     */
    public static void storeSession(String userName) throws IOException {
        InstagramApp app = new InstagramApp(RuntimeEnvironment.getApplication(), "", "", "");
        app.setListener(new InstagramApp.OAuthAuthenticationListener() {
            public void onSuccess() {
            }

            public void onFail(String error) {
                // Throws on whichever thread reports the failure.
                throw new AssertionError(error);
            }
        });
        app.getAccessToken(signInPage(app.getAuthUrl(), userName).split("=")[1]);
        // hasAccessToken turns true once the token exchange has returned.
        waitFor("the session", app::hasAccessToken);
    }

    /** Starts MainActivity with a stored session for the user and waits for the feed. */
    public static MainActivity launchSignedIn(String userName) throws IOException {
        storeSession(userName);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the feed", () -> !textsOf(main.findViewById(R.id.realtabcontent)).contains("Loading..."));
        return main;
    }

    /** Posts the sign-in form of the page and returns where its redirect leads. */
    static String signInPage(String pageUrl, String userName) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(pageUrl).openConnection();
        // Redirects are not followed, so the Location header of the answer can be read here.
        c.setInstanceFollowRedirects(false);
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (OutputStream out = c.getOutputStream()) {
            // The form body is URL-encoded; any password is posted, and redirect_uri is left
            // empty.
            out.write(("username=" + userName + "&password=any&redirect_uri=&response_type=code")
                    .getBytes(StandardCharsets.UTF_8));
        }
        String location = c.getHeaderField("Location");
        c.disconnect();
        return new URL(new URL(pageUrl), location).toString();
    }

    /** The texts of the shown TextViews below a view, in layout order. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        // A null or hidden view yields nothing, and a hidden group's children are skipped too.
        if (view != null && view.getVisibility() == View.VISIBLE) {
            // Buttons are TextViews, so their labels are collected as well.
            if (view instanceof android.widget.TextView)
                texts.add(((android.widget.TextView) view).getText().toString());
            if (view instanceof ViewGroup)
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                    texts.addAll(textsOf(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    public static Intent nextStarted(Activity activity) {
        // Takes the next started intent off Robolectric's queue, so each started intent is
        // returned once; null if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }
}

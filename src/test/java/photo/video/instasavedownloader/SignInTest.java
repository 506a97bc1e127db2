/*
 * Checks signing in and out, the double-back exit, the Rate app menu and the rate prompt shown on
 * returns from My Downloads. Most tests start from Host helpers that open MainActivity for a user;
 * the others capture the intent MainActivity starts for result, build LoginActivity from it and
 * pass its result back with receiveResult. Whether a user is signed in is read through session,
 * which asks InstagramSession for the stored access token.
 */
package photo.video.instasavedownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;

import com.dalnera.data.InstagramSession;
import com.video2ddl.video.download.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Signing in and out, leaving, rating, and the main screen's rate prompt. */
@RunWith(RobolectricTestRunner.class)
public class SignInTest {

    /** The sign-in's result reaches MainActivity, which builds its four tabs for that user. */
    @Test
    public void signInBuildsTheTabsForTheUser() throws Exception {
        MainActivity main = Host.launchAndSignIn("mira.sol");

        assertEquals(4, MainActivity.mTabHost.getTabWidget().getTabCount());
        // The home fragment's arguments carry the user map under "userInfo".
        HashMap<?, ?> user = (HashMap<?, ?>) main.getSupportFragmentManager().findFragmentByTag("home")
                .getArguments().getSerializable("userInfo");
        // Joining the six fields into one string lets one assertion show them all: id 1, the
        // username and full name, 7 media, 3 follows, 4 followed_by.
        assertEquals("1 mira.sol Mira Solberg 7 3 4", user.get("id") + " " + user.get("username") + " "
                + user.get("full_name") + " " + user.get("media") + " " + user.get("follows") + " "
                + user.get("followed_by"));
        assertNotNull(session());
    }

    /** Sign-in's error paths: a bad code keeps the sign-in open with no session; back, then Done, closes the app. */
    @Test
    public void badCodeFailsAndBackThenDoneClosesTheApp() {
        // With no session, MainActivity starts LoginActivity for result as soon as it is set up.
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        Intent loginIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, loginIntent).setup().get();
        login.findViewById(R.id.btnSignIn).performClick();
        WebView webView = (WebView) login.findViewById(R.id.webViewInstagramLogin);
        assertEquals(View.VISIBLE, webView.getVisibility());
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith(Host.BASE_URL + "/oauth/authorize/?"));

        // Calls the web view client directly with the redirect URL carrying a code, as the page
        // would on navigation.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView,
                Host.BASE_URL + "/oauth/authorize/?code=nope");
        // The "fail" message under the "main" tag marks that the failure callback has run; the
        // checks below depend on it.
        Host.waitFor("onFail", () -> ShadowLog.getLogsForTag("main").stream().anyMatch(l -> l.msg.equals("fail")));
        assertNull(session());
        assertFalse(login.isFinishing());
        // The failure is told, and Sign in is offered again in place of the web view.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Login error: "));
        assertEquals(View.VISIBLE, login.findViewById(R.id.btnSignIn).getVisibility());
        assertEquals(View.GONE, webView.getVisibility());

        // Back on the login screen shows an exit dialog; its Done button finishes login with
        // RESULT_CANCELED.
        login.onBackPressed();
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        exit.findViewById(R.id.btnDone).performClick();
        assertTrue(login.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
        // Passing the cancelled result back to MainActivity makes it finish as well.
        shadowOf(main.get()).receiveResult(loginIntent, Activity.RESULT_CANCELED, shadowOf(login).getResultIntent());
        assertTrue(main.get().isFinishing());
    }

    /** Settings' Log out closes the main screen, and the next start asks to sign in again. */
    @Test
    public void logOutAsksToSignInAgain() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        shadowOf(main).clickMenuItem(R.id.action_settings);
        Intent settings = Host.nextStarted(main);
        assertEquals(SettingActivity.class.getName(), settings.getComponent().getClassName());
        SettingActivity setting = Robolectric.buildActivity(SettingActivity.class, settings).setup().get();

        // Log out finishes both screens and clears the token, so a new MainActivity asks for
        // sign-in again.
        setting.findViewById(R.id.btnLogout).performClick();
        assertTrue(main.isFinishing() && setting.isFinishing());
        assertNull(session());
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(LoginActivity.class.getName(),
                shadowOf(next).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }

    /** A second back within two seconds exits; after more than two seconds one back does not. */
    @Test
    public void backTwiceWithinTwoSecondsExits() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        // The first back only shows a toast.
        main.onBackPressed();
        assertEquals("back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // 2100 ms is past the two-second window, so this back counts as a first press again; 1900
        // ms later the next back falls inside the window and exits.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2100));
        main.onBackPressed();
        assertFalse(main.isFinishing());
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1900));
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    /** Rate app opens the store page, or the web page when no app handles market: links. */
    @Test
    public void rateAppOpensStoreElseWebPage() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        String id = "details?id=" + main.getPackageName();
        // Robolectric records unresolved starts by default, so the market intent is seen here.
        shadowOf(main).clickMenuItem(R.id.action_rateapp);
        Intent store = Host.nextStarted(main);
        assertEquals(Intent.ACTION_VIEW + " market://" + id, store.getAction() + " " + store.getDataString());

        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/" + id));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(web, new ResolveInfo());
        // With activity checking on, starting an intent nothing resolves fails, and only the web
        // URL is registered, so the second press must fall back to it.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        shadowOf(main).clickMenuItem(R.id.action_rateapp);
        assertEquals(web.getDataString(), Host.nextStarted(main).getDataString());
    }

    /** The 3rd and 7th return from My Downloads show the rate prompt. */
    @Test
    public void ratePromptOnThirdAndSeventhReturn() throws Exception {
        // With the neutral answer each time, prompts come on returns 3 and 7.
        assertEquals(List.of(3, 7), promptsOverSevenReturns(DialogInterface.BUTTON_NEUTRAL));
    }

    /** After "Never" the rate prompt does not come back. */
    @Test
    public void neverStopsTheRatePrompt() throws Exception {
        // The negative answer at return 3 stops every later prompt.
        assertEquals(List.of(3), promptsOverSevenReturns(DialogInterface.BUTTON_NEGATIVE));
    }

    /** Returns seven times from My Downloads, answering each rate prompt with the button; gives the prompted returns. */
    private static List<Integer> promptsOverSevenReturns(int answer) throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        List<Integer> prompted = new ArrayList<>();
        for (int i = 1; i <= 7; i++) {
            AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(main).clickMenuItem(R.id.action_downloads);
            Intent downloads = shadowOf(main).getNextStartedActivityForResult().intent;
            // Results alternate between OK and CANCELED, so prompt counting is shown not to depend
            // on the result code.
            shadowOf(main).receiveResult(downloads, i % 2 == 0 ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
            AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
            // A new prompt is detected by the latest dialog changing identity and being shown;
            // idling afterwards lets the answer's handlers run before the next return.
            if (prompt != before && prompt.isShowing()) {
                assertEquals("Rate this app", shadowOf(prompt).getTitle());
                prompted.add(i);
                prompt.getButton(answer).performClick();
                shadowOf(getMainLooper()).idle();
            }
        }
        return prompted;
    }

    private static String session() {
        // A fresh InstagramSession reads the stored token; null means no user is signed in.
        return new InstagramSession(RuntimeEnvironment.getApplication()).getAccessToken();
    }
}

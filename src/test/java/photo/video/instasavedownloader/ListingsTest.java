/*
 * Checks how the app's grids page, refresh, fail and answer taps and long presses, against the
 * posts PhotoService serves. waitForPosts waits for a post count with the spinner hidden. posts()
 * reduces each item's imgId to its post number, so a whole listing compares as one string. Several
 * tests reach into FetchDataAsync by reflection to point nextUrl at a chosen page or at a dead
 * address.
 */
package photo.video.instasavedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnera.data.FetchDataAsync;
import com.meldeto.ImageModel;
import com.video2ddl.video.download.R;
import com.zalnevan.FragmentHome;
import com.zalnevan.FragmentLiked;
import com.zalnevan.FragmentProfile;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** The listings (feed, liked, profile, a user's screen, a hashtag's screen). */
@RunWith(RobolectricTestRunner.class)
public class ListingsTest {

    @Before
    public void resetEndFlags() {
        // These flags are static and outlive a screen and a test. Left true, a listing would never
        // ask for a next page.
        FragmentHome.hasNoMoreFeeds = false;
        FragmentLiked.hasNoMoreLikes = false;
        FragmentProfile.hasNoMoreItems = false;
        HashTagImagesAvtivity.hasNoMoreImages = false;
        DetailedInformationAcitivity.hasNoMoreItems = false;
    }

    /** The feed pages to its end; Refresh reloads it and it pages again. */
    @Test
    public void feedPagesToItsEndAndRefreshReloads() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        View tab = main.findViewById(R.id.realtabcontent);
        // The 15 posts of mira.sol's feed, newest first, over all its pages.
        String feed = "123 122 121 118 117 116 114 113 111 109 108 107 104 103 102";
        assertEquals(feed, posts(waitForPosts(tab, 15)));
        // Set once a page reports there is none after it.
        assertTrue(FragmentHome.hasNoMoreFeeds);

        shadowOf(main).clickMenuItem(R.id.action_refresh);
        // Refresh empties the grid at once, before any reload arrives.
        assertEquals(0, ((GridView) tab.findViewById(R.id.gridView1)).getCount());
        assertEquals(feed, posts(waitForPosts(tab, 15)));
    }

    /** A feed refused for a token the service no longer knows offers "Try Again", which reloads it. */
    @Test
    public void feedFailureOffersTryAgain() throws Exception {
        Host.storeSession("mira.sol");
        SharedPreferences session = RuntimeEnvironment.getApplication()
                .getSharedPreferences("photo_service_session", Context.MODE_PRIVATE);
        // The real token is kept so it can be put back before the retry.
        String token = session.getString("access_token", null);
        // A token the service does not know makes the feed request fail.
        session.edit().putString("access_token", "expired").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.waitFor("the snackbar", () -> main.findViewById(R.id.snackbar_action) != null);
        TextView action = (TextView) main.findViewById(R.id.snackbar_action);
        assertEquals("Try Again", action.getText().toString());
        assertTrue(Host.textsOf(main.getWindow().getDecorView()).contains("Something went wrong, Please try again"));

        // Restored before Try Again, so the retry succeeds.
        session.edit().putString("access_token", token).commit();
        action.performClick();
        waitForPosts(main.findViewById(R.id.realtabcontent), 15);
    }

    /** Rule: a next page joins the list that the feed shows on the main thread, not while the grid reads it. */
    @Test
    public void nextPageJoinsTheShownListOnTheMainThread() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        GridView grid = waitForPosts(main.findViewById(R.id.realtabcontent), 15);
        FetchDataAsync fetch = (FetchDataAsync) field(FragmentHome.fragHome, "fetchTask");
        // A page after post 123 that the service answers with 6 more posts, taking the grid from
        // 15 to 21.
        setNextUrl(fetch, Host.BASE_URL + "/v1/users/self/feed?access_token=" + token() + "&max_id=123");
        // The page's background work runs inline inside fetchFeedFiles, but what it posts to the
        // main looper still waits.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // the page's background work runs here and now
        fetch.fetchFeedFiles(new ArrayList<>());
        // Still 15: the result waits on the main looper until waitFor idles it, so the shown list
        // changes only there.
        assertEquals(15, grid.getAdapter().getCount());
        Host.waitFor("the page", () -> grid.getAdapter().getCount() == 21);
    }

    /** Rule: after a next page fails (the network drops), the user's next scroll asks for it again. */
    @Test
    public void failedPageIsAskedForAgainOnTheNextScroll() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        // tab, fragment, listing, the post its last page follows, posts, posts once that page is in
        String[][] tabs = {{"2", "liked", "/v1/users/self/media/liked", "108", "10", "13"},
                {"3", "profile", "/v1/users/self/media/recent", "106", "7", "8"}};
        for (String[] t : tabs) {
            // Tab 2 is Liked and tab 3 is Profile.
            MainActivity.mTabHost.getTabWidget().getChildAt(Integer.parseInt(t[0])).performClick();
            View screen = main.findViewById(R.id.realtabcontent);
            int n = Integer.parseInt(t[4]);
            GridView grid = waitForPosts(screen, n);
            Fragment tab = main.getSupportFragmentManager().findFragmentByTag(t[1]);
            AbsListView.OnScrollListener paging = (AbsListView.OnScrollListener) tab;
            FetchDataAsync fetch = (FetchDataAsync) field(tab, "fetchTask");
            // The first pages may already have set the end flag; it is cleared so the scroll asks
            // for a page.
            FragmentLiked.hasNoMoreLikes = FragmentProfile.hasNoMoreItems = false;
            // Port 1 on loopback, so the request is refused at once.
            setNextUrl(fetch, "http://127.0.0.1:1/"); // nothing listens there
            // First visible 0 with all n visible out of n means the last tile is on screen, which
            // asks for the next page.
            paging.onScroll(grid, 0, n, n);
            // A hidden spinner marks the page as ended, here in failure.
            Host.waitFor("the failure", () -> screen.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);

            setNextUrl(fetch, Host.BASE_URL + t[2] + "?access_token=" + token() + "&max_id=" + t[3]);
            // A scroll-state change comes before the next onScroll, as a user's drag would
            // produce.
            paging.onScrollStateChanged(grid, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
            paging.onScroll(grid, 0, n, n);
            waitForPosts(screen, Integer.parseInt(t[5]));
        }
        waitForPicture(main.findViewById(R.id.realtabcontent));
    }

    /** Rule: the feed, liked and profile grids' own long press ticks the tile and is consumed. */
    @Test
    public void gridLongPressTicksTheTile() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        // Pairs of tab index and its first-page post count: feed 15, Liked 10, Profile 7.
        int[][] tabs = {{0, 15}, {2, 10}, {3, 7}};
        for (int[] t : tabs) {
            MainActivity.mTabHost.getTabWidget().getChildAt(t[0]).performClick();
            GridView grid = waitForPosts(main.findViewById(R.id.realtabcontent), t[1]);
            // Starts unticked, so the later tick comes from the long press.
            assertFalse(DownloadTest.tile(grid, 1).isChecked());
            // true means the press is consumed and no item click follows.
            assertTrue(grid.getOnItemLongClickListener().onItemLongClick(grid, grid.getChildAt(1), 1, 1));
            Host.waitFor("the tick", () -> DownloadTest.tile(grid, 1).isChecked());
        }
        waitForPicture(main.findViewById(R.id.realtabcontent));
    }

    /** The Liked grid's own tap opens the viewer with the tapped post. */
    @Test
    public void likedTapOpensTheViewerWithThePost() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        MainActivity.mTabHost.getTabWidget().getChildAt(2).performClick();
        GridView grid = waitForPosts(main.findViewById(R.id.realtabcontent), 10);
        // Waits for layout, so getChildAt(0) and getChildAt(1) exist.
        DownloadTest.tile(grid, 1);
        // Liked: p123 (video), p121 (picture by tomas_k, 35 likes), ...
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        // A video opens an activity whose "bundle" extra carries the file's address as "videourl".
        Bundle video = Host.nextStarted(main).getBundleExtra("bundle");
        assertEquals(Host.BASE_URL + "/media/p123.mp4", video.getString("videourl"));
        grid.performItemClick(grid.getChildAt(1), 1, 1);
        Intent picture = Host.nextStarted(main);
        assertEquals(ImageViewerActivity.class.getName(), picture.getComponent().getClassName());
        // Built from the started intent to read what the viewer shows for that post.
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, picture).setup().get();
        assertEquals("tomas_k", ViewerTest.text(viewer, R.id.tvUserName));
        assertEquals("35 Likes", ViewerTest.text(viewer, R.id.tvLikes));
    }

    /** The Liked tab lists the signed-in user's liked posts over two pages. */
    @Test
    public void likedTabPages() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        MainActivity.mTabHost.getTabWidget().getChildAt(2).performClick();
        View tab = main.findViewById(R.id.realtabcontent);
        assertEquals("123 121 117 114 111 109 108 104 103 102", posts(waitForPosts(tab, 10)));
        assertTrue(FragmentLiked.hasNoMoreLikes);
        assertEquals("Liked", main.getSupportActionBar().getTitle());
    }

    /** The Profile tab shows the signed-in user's counts, picture and posts, paged. */
    @Test
    public void profileTabShowsCountsPictureAndPosts() throws Exception {
        // Signs in through the login screen, so the Profile tab is checked after a real sign-in.
        MainActivity main = Host.launchAndSignIn("mira.sol");
        MainActivity.mTabHost.getTabWidget().getChildAt(3).performClick();
        View tab = main.findViewById(R.id.realtabcontent);
        assertEquals("125 124 120 115 110 106 101", posts(waitForPosts(tab, 7)));
        assertTrue(FragmentProfile.hasNoMoreItems);
        assertEquals("@mira.sol", main.getSupportActionBar().getTitle());
        // Posts, follows and followers, in that order.
        assertCounts(tab, "7", "3", "4");
        waitForPicture(tab);
    }

    /** Waits for the Profile tab's picture: a load left running would hold the next test's one. */
    private static void waitForPicture(View tab) {
        ImageView picture = (ImageView) tab.findViewById(R.id.ivProfile);
        // user_blank is the placeholder shown until the real picture arrives.
        Host.waitFor("the picture", () -> picture.getDrawable() != null
                && shadowOf(picture.getDrawable()).getCreatedFromResId() != R.drawable.user_blank);
    }

    /** A user's screen by "userId" and by "username": title, counts and posts. */
    @Test
    public void userScreenByIdAndByName() throws Exception {
        Host.storeSession("mira.sol");
        // Both extras name the same account, ana.lens with id 3, so both must show the same
        // screen.
        for (Intent intent : new Intent[]{screen(DetailedInformationAcitivity.class).putExtra("userId", "3"),
                screen(DetailedInformationAcitivity.class).putExtra("username", "ana.lens")}) {
            Activity user = Robolectric.buildActivity(DetailedInformationAcitivity.class, intent).setup().get();
            View root = user.getWindow().getDecorView();
            assertEquals("122 117 113 108 103", posts(waitForPosts(root, 5)));
            assertTrue(DetailedInformationAcitivity.hasNoMoreItems);
            assertEquals("@ana.lens", ((DetailedInformationAcitivity) user).getSupportActionBar().getTitle());
            assertCounts(root, "5", "3", "2");
        }
    }

    /** A hashtag's screen lists the tag's visible posts over two pages, on each visit. */
    @Test
    public void hashtagScreenPagesOnEachVisit() throws Exception {
        Host.storeSession("mira.sol");
        // hasNoMoreImages is static and left true by the first visit; the second visit must still
        // page to the end.
        for (int visit = 0; visit < 2; visit++) {
            HashTagImagesAvtivity tag = Robolectric.buildActivity(HashTagImagesAvtivity.class,
                    screen(HashTagImagesAvtivity.class).putExtra("tagName", "sunset")).setup().get();
            assertEquals("123 117 113 110 109 108 106", posts(waitForPosts(tag.getWindow().getDecorView(), 7)));
            assertTrue(HashTagImagesAvtivity.hasNoMoreImages);
            assertEquals("#sunset", tag.getSupportActionBar().getTitle());
            // Finished so the next visit builds a new screen.
            tag.finish();
        }
    }

    /**
     * Rules: a private account's refused media list (mediaLoadFailed) and a user name that matches
     * no one (onLoadingError) both leave a user's screen on "Private Profile".
     */
    @Test
    public void privateOrUnknownUserShowsPrivateProfile() throws Exception {
        Host.storeSession("mira.sol");
        // Each row: the extra, its value, and the snackbar text expected for that case.
        String[][] cases = {{"userId", "5", "Access Denied. Private Profile"}, {"username", "nobody", "Private Profile"}};
        for (String[] c : cases) {
            Activity user = Robolectric.buildActivity(DetailedInformationAcitivity.class,
                    screen(DetailedInformationAcitivity.class).putExtra(c[0], c[1])).setup().get();
            Host.waitFor("the snackbar", () -> user.findViewById(R.id.snackbar_text) != null);
            assertEquals(c[2], ((TextView) user.findViewById(R.id.snackbar_text)).getText().toString());
            assertEquals("Private Profile", ((TextView) user.findViewById(R.id.tvLoading)).getText().toString());
            assertEquals(0, ((GridView) user.findViewById(R.id.gridView1)).getCount());
        }
    }

    /**
     * Rule: the Profile tab pages to its end even after the signed-in user's own screen was paged
     * (both page through FetchDataAsync.fetchListFiles(ArrayList), which sets the Profile's end flag).
     */
    @Test
    public void ownUserScreenLeavesTheProfileTabPaging() throws Exception {
        MainActivity main = Host.launchAndSignIn("mira.sol");
        DetailedInformationAcitivity own = Robolectric.buildActivity(DetailedInformationAcitivity.class,
                screen(DetailedInformationAcitivity.class).putExtra("userId", "1")).setup().get();
        waitForPosts(own.getWindow().getDecorView(), 7);
        own.finish();
        MainActivity.mTabHost.getTabWidget().getChildAt(3).performClick();
        waitForPosts(main.findViewById(R.id.realtabcontent), 7);
        waitForPicture(main.findViewById(R.id.realtabcontent));
    }

    private static String token() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("photo_service_session", Context.MODE_PRIVATE)
                .getString("access_token", null);
    }

    private static Object field(Object o, String name) throws Exception {
        // Looks only at the runtime class's own fields, not inherited ones.
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    /** Points the listing's cursor, FetchDataAsync.nextUrl, at the URL. */
    private static void setNextUrl(FetchDataAsync fetch, String url) throws Exception {
        // Taken from FetchDataAsync itself, since nextUrl is declared there.
        Field f = FetchDataAsync.class.getDeclaredField("nextUrl");
        f.setAccessible(true);
        f.set(fetch, url);
    }

    private static Intent screen(Class<? extends Activity> c) {
        return new Intent(RuntimeEnvironment.getApplication(), c);
    }

    /** Waits until the screen's grid holds n posts and no page is loading; returns the grid. */
    private static GridView waitForPosts(View screen, int n) {
        // The count can reach n while another page is still loading, so the spinner must be hidden
        // too.
        Host.waitFor(n + " posts", () -> ((GridView) screen.findViewById(R.id.gridView1)).getCount() == n
                && screen.findViewById(R.id.pbLoading).getVisibility() != View.VISIBLE);
        return (GridView) screen.findViewById(R.id.gridView1);
    }

    /** The grid's posts as their ids, e.g. "123 122". */
    private static String posts(GridView grid) {
        StringBuilder ids = new StringBuilder();
        for (int i = 0; i < grid.getCount(); i++)
            ids.append(i == 0 ? "" : " ").append(((ImageModel) grid.getItemAtPosition(i)).imgId.replaceAll(".*/p/p(\\d+)/$", "$1"));
        return ids.toString();
    }

    private static void assertCounts(View screen, String posts, String follows, String followers) {
        assertEquals(posts, ((TextView) screen.findViewById(R.id.tvPostCount)).getText().toString());
        assertEquals(follows, ((TextView) screen.findViewById(R.id.tvFollowsCount)).getText().toString());
        assertEquals(followers, ((TextView) screen.findViewById(R.id.tvFollowersCount)).getText().toString());
    }
}

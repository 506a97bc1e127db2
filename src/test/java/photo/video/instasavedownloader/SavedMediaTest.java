/*
 * Exercises the saved-media screens under Robolectric: the My Downloads grids with their view,
 * share and rate-dialog behaviour, the home-screen widget that switches the quick-save
 * ForegroundService on and off, and the clipboard-driven InstasaveActivity. Files are seeded on
 * disk through place, which takes its paths from DownloadTest.saved so the screens look where the
 * app writes. Each test drives real activities and services through Robolectric controllers and
 * reads the intents they start back out of the shadows. Host.waitFor is used wherever lists or
 * status text fill in later.
 */
package photo.video.instasavedownloader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.video2ddl.video.download.R;
import com.widget.MyWidgetProvider;
import com.zalnevan.TabMyImages;
import com.zalnevan.TabMyVideos;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SavedMediaTest {

    private static final String START = "com.marothiatechs.foregroundservice.action.startforeground";
    /**
     * JUnit makes a new instance for each test, so every test gets this field freshly read from
     * Robolectric's application.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Writes a three-byte file at the path the app uses for this type and name, then sets its
     * modification time so each test controls the listing order; returns the file for later path
     * and Uri comparisons.
     */
    private static File place(String type, String name, long modified) throws Exception {
        File f = DownloadTest.saved(type, name);
        // Files.write throws when the parent directory is missing, so the save directory is
        // created first.
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), new byte[] { 1, 2, 3 });
        // The modification time is the value the grids are expected to sort on; the boolean result
        // is ignored.
        f.setLastModified(modified);
        return f;
    }

    /**
     * Finds the fragment of exactly this class among those the fragment manager holds and returns
     * its gvFiles grid; a tab whose fragment has not been added yet, such as the videos tab before
     * it is selected, fails with AssertionError.
     */
    private static GridView grid(MyDownloadsActivity downloads, Class<?> tab) {
        for (Fragment f : downloads.getSupportFragmentManager().getFragments())
            if (f.getClass() == tab)
                return (GridView) f.getView().findViewById(R.id.gvFiles);
        throw new AssertionError(tab + " not shown");
    }

    private void widget(String action) {
        // The broadcast names MyWidgetProvider explicitly, and idling the main looper runs its
        // onReceive and anything it posts before the caller asserts.
        app.sendBroadcast(new Intent(app, MyWidgetProvider.class).setAction(action));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** My Downloads lists the saved files newest first; tap views, long press shares; its rate dialog. */
    @Test
    public void myDownloadsListsViewsAndSharesSavedFiles() throws Exception {
        // Only the relative times matter: newer is 40,000,000 ms after older, and the video lies
        // between them but in the Movies directory.
        File older = place(Environment.DIRECTORY_PICTURES, "p101.jpg", 1717000000000L);
        File newer = place(Environment.DIRECTORY_PICTURES, "p106.jpg", 1717040000000L);
        File video = place(Environment.DIRECTORY_MOVIES, "p104.mp4", 1717020000000L);
        MainActivity main = Host.launchSignedIn("mira.sol");
        shadowOf(main).clickMenuItem(R.id.action_downloads);
        // Main starts My Downloads for result, so the test replays the captured intent into its
        // own controller; setup runs create, start and resume.
        ActivityController<MyDownloadsActivity> controller = Robolectric.buildActivity(MyDownloadsActivity.class,
                shadowOf(main).getNextStartedActivityForResult().intent).setup();
        MyDownloadsActivity downloads = controller.get();
        assertEquals(List.of("PICTURES", "VIDEOS"), Host.textsOf(downloads.findViewById(R.id.tabLayout)));

        GridView pictures = grid(downloads, TabMyImages.class);
        // Two children, not three, also shows the movie file is kept out of the pictures grid.
        Host.waitFor("the pictures", () -> pictures.getChildCount() == 2);
        // Items are absolute path strings, newest first: p106 before p101.
        assertEquals(newer.getAbsolutePath(), pictures.getItemAtPosition(0));
        assertEquals(older.getAbsolutePath(), pictures.getItemAtPosition(1));
        pictures.performItemClick(pictures.getChildAt(0), 0, 0);
        Intent view = Host.nextStarted(downloads);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(newer), view.getData());
        assertEquals("image/*", view.getType());
        // A long press must report itself handled; what it starts is a chooser, with the
        // ACTION_SEND intent nested in EXTRA_INTENT.
        assertTrue(pictures.getChildAt(1).performLongClick());
        Intent share = Host.nextStarted(downloads).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(older), share.getParcelableExtra(Intent.EXTRA_STREAM));

        ((ViewGroup) ((ViewGroup) downloads.findViewById(R.id.tabLayout)).getChildAt(0)).getChildAt(1).performClick();
        // Only looked up after the tab click, because the videos fragment is not attached before
        // it.
        GridView videos = grid(downloads, TabMyVideos.class);
        Host.waitFor("the videos", () -> videos.getChildCount() == 1);
        videos.performItemClick(videos.getChildAt(0), 0, 0);
        view = Host.nextStarted(downloads);
        assertEquals(Uri.fromFile(video), view.getData());
        assertEquals("video/*", view.getType());

        // No rate dialog appears on the first resume; the next pause and resume shows one, which
        // is cancelled.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        controller.pause().resume();
        ShadowDialog.getLatestDialog().findViewById(R.id.rlCancel).performClick();
        // After Cancel the dialog comes back on the following resume, making two shown in all.
        controller.pause().resume();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        // Rate opens the store page for this package, and the final resume then adds no third
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.rlRate).performClick();
        assertEquals("market://details?id=" + downloads.getPackageName(), Host.nextStarted(downloads).getDataString());
        controller.pause().resume();
        assertEquals(2, ShadowDialog.getShownDialogs().size());
    }

    /** The widget's icon toggles the quick-save service; its second button opens the photo app only while on. */
    @Test
    public void widgetTogglesTheServiceAndOpensThePhotoAppWhileOn() {
        // While the switch is off, the open button only shows a toast and starts no activity.
        widget("ACTION_OPEN_INSTAGRAM");
        assertEquals("Enable Switch First", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());

        widget("ACTION_WIDGET_UPDATE_FROM_WIDGET");
        // The default false means this passes only if the toggle really wrote true.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isEnabled", false));
        // The shadow records the start without running the service, so the test builds it itself
        // from the captured intent.
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(ForegroundService.class.getName(), start.getComponent().getClassName());
        ForegroundService service = Robolectric.buildService(ForegroundService.class, start).create()
                .startCommand(0, 1).get();
        // A foreground notification proves the start command moved the service to the foreground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        widget("ACTION_OPEN_INSTAGRAM");
        // With the switch on but no launcher activity for that package, the store page for it is
        // opened.
        assertEquals("market://details?id=com.dalnera.android", shadowOf(app).getNextStartedActivity().getDataString());
        ResolveInfo photoApp = new ResolveInfo();
        photoApp.activityInfo = new ActivityInfo();
        photoApp.activityInfo.packageName = "com.dalnera.android";
        photoApp.activityInfo.name = "com.dalnera.android.Main";
        // Registering a launcher activity for the package lets the next press start that package
        // directly.
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).setPackage("com.dalnera.android"), photoApp);
        widget("ACTION_OPEN_INSTAGRAM");
        assertEquals("com.dalnera.android", shadowOf(app).getNextStartedActivity().getComponent().getPackageName());

        widget("ACTION_WIDGET_UPDATE_FROM_WIDGET");
        // Default true here, so only a written false passes; the service built above must have
        // called stopSelf and left the foreground.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("isEnabled", true));
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    /**
     * Starts ForegroundService with the START action through create and startCommand, then returns
     * the shared clipboard manager, so later copies reach the running service.
     */
    private ClipboardManager startQuickSave() {
        Robolectric.buildService(ForegroundService.class, new Intent(app, ForegroundService.class).setAction(START))
                .create().startCommand(0, 1);
        return (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
    }

    /** A copied link opens the quick-save screen, which saves the post and shows the saved pictures. */
    @Test
    public void copiedLinkSavesThePostAndShowsTheStoryStrip() {
        ClipboardManager clipboard = startQuickSave();

        // Setting the clip is all it takes: the service starts InstasaveActivity with the copied
        // link in the "url" extra.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", Host.BASE_URL + "/p/p101/"));
        Intent open = shadowOf(app).getNextStartedActivity();
        assertEquals(Host.BASE_URL + "/p/p101/", open.getStringExtra("url"));
        InstasaveActivity saver = Robolectric.buildActivity(InstasaveActivity.class, open).setup().get();
        TextView status = (TextView) saver.findViewById(R.id.tvStatus);
        // The save completes later, so the status text is polled until it reads "Picture saved".
        Host.waitFor("the picture", () -> status.getText().toString().equals("Picture saved"));
        // The file is named after the post id, p101, in the Pictures directory.
        File picture = DownloadTest.saved(Environment.DIRECTORY_PICTURES, "p101.jpg");
        assertTrue(picture.length() > 0);

        RecyclerView stories = (RecyclerView) saver.findViewById(R.id.rvStories);
        // Waits for one story row whose image has a drawable, since the thumbnail loads after the
        // row appears.
        Host.waitFor("the story", () -> stories.getChildCount() == 1
                && ((ImageView) stories.getChildAt(0).findViewById(R.id.ivStoryImage)).getDrawable() != null);
        stories.getChildAt(0).findViewById(R.id.ivStoryImage).performClick();
        Intent view = Host.nextStarted(saver);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.fromFile(picture), view.getData());
        // As in the downloads grid, a long press starts a chooser wrapping ACTION_SEND for the
        // same file.
        stories.getChildAt(0).findViewById(R.id.ivStoryImage).performLongClick();
        Intent share = Host.nextStarted(saver).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals(Uri.fromFile(picture), share.getParcelableExtra(Intent.EXTRA_STREAM));

        clipboard.setPrimaryClip(ClipData.newPlainText("link", Host.BASE_URL + "/p/p104/"));
        // Each copied link starts a new InstasaveActivity, built here from the newest started
        // intent.
        saver = Robolectric.buildActivity(InstasaveActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        TextView videoStatus = (TextView) saver.findViewById(R.id.tvStatus);
        Host.waitFor("the video", () -> videoStatus.getText().toString().equals("Video saved"));
        assertTrue(DownloadTest.saved(Environment.DIRECTORY_MOVIES, "p104.mp4").length() > 0);
        // After a video save the strip still holds one item, the picture saved earlier.
        assertEquals(1, ((RecyclerView) saver.findViewById(R.id.rvStories)).getAdapter().getItemCount());
    }

    /** Quick save's error paths: copied text that is no link opens nothing; a link to no post saves nothing. */
    @Test
    public void copiedTextOrBrokenLinkSavesNothing() {
        ClipboardManager clipboard = startQuickSave();
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "Sunset walk"));
        // Plain text that is not a link makes the service start nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        // A link to a post that does not exist still opens the screen; only the save fails.
        clipboard.setPrimaryClip(ClipData.newPlainText("link", Host.BASE_URL + "/p/p999/"));
        InstasaveActivity saver = Robolectric.buildActivity(InstasaveActivity.class,
                shadowOf(app).getNextStartedActivity()).setup().get();
        TextView status = (TextView) saver.findViewById(R.id.tvStatus);
        Host.waitFor("the failure", () -> status.getText().toString().startsWith("Save failed"));
        assertFalse(DownloadTest.saved(Environment.DIRECTORY_PICTURES, "").exists());
    }
}

/*
 * Runs downloads through the screens and directly through DownloadFile and DownloadSingleFile
 * against the local PhotoService that Host starts. Saved files are compared byte for byte with
 * what the server serves. saved() gives the file's place on disk, served() fetches the same media
 * again, and assertSaved ties the two together. Result records which listener callback ended a
 * download, and download/downloadPage wait on the main looper until it is set. brokenOffServer
 * supplies a second server whose media stops midway, for the partial-file rules.
 */
package photo.video.instasavedownloader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.TextView;

import com.dalnera.data.DownloadFile;
import com.dalnera.data.DownloadSingleFile;
import com.meldeto.ImageModel;
import com.meldeto.MyInstaAdapters;
import com.video2ddl.video.download.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Select and download, and the saving rules of DownloadFile and DownloadSingleFile. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {

    static File saved(String dir, String name) {
        // Files go into "Photo Saver" below the public folder of their kind, so a picture and a
        // video land in different directories.
        return new File(Environment.getExternalStoragePublicDirectory(dir), "Photo Saver/" + name);
    }

    /** The bytes the stand-in serves at the path. */
    static byte[] served(String path) throws IOException {
        // Fetched again from the server rather than from a kept copy, so the comparison holds
        // whatever bytes the service produces.
        try (InputStream in = new URL(Host.BASE_URL + path).openStream()) {
            return in.readAllBytes();
        }
    }

    static void assertSaved(String dir, String name, String path) throws IOException {
        // name is the assertion message, so a mismatch reports which file differed.
        assertArrayEquals(name, served(path), Files.readAllBytes(saved(dir, name).toPath()));
    }

    /** The checkbox of the grid's i-th tile, once the grid has laid it out. */
    static CheckBox tile(GridView grid, int i) {
        // GridView creates child views only when it lays out, which happens as the looper runs;
        // before that getChildAt(i) is null.
        Host.waitFor("tile " + i, () -> grid.getChildCount() > i);
        return (CheckBox) grid.getChildAt(i).findViewById(R.id.checkBox1);
    }

    static boolean showing(int id) {
        // Looks through every dialog shown so far, because the progress dialog and the done dialog
        // are both among them.
        for (Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d.findViewById(id) != null)
                return true;
        return false;
    }

    /** On the feed: ticked tiles are saved with a progress dialog, then the done dialog. */
    @Test
    public void feedSavesTickedPictureAndVideo() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        View root = main.getWindow().getDecorView();
        // Download with nothing ticked only shows a snackbar; no dialog starts.
        main.findViewById(R.id.btn_download).performClick();
        Host.waitFor("the snackbar", () -> Host.textsOf(root).contains("Select some items first to Download"));

        GridView grid = (GridView) main.findViewById(R.id.gridView1);
        // Feed of mira.sol, newest first: p123 (video), p122 (picture), ...
        CheckBox video = tile(grid, 0), picture = tile(grid, 1);
        video.performClick();
        picture.performClick();
        main.findViewById(R.id.btn_download).performClick();
        // Read straight after the click, when the latest dialog is the progress one just opened.
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress.isShowing());
        Host.waitFor("the done dialog", () -> showing(R.id.btnDone));

        // The progress dialog is closed once the done dialog is up, and its counter rests on the
        // last item, 2 of 2.
        assertFalse(progress.isShowing());
        assertEquals("2/2 Downloading...", ((TextView) progress.findViewById(R.id.tvTotalItems)).getText().toString());
        assertSaved(Environment.DIRECTORY_PICTURES, "p122.jpg", "/media/p122.jpg");
        assertSaved(Environment.DIRECTORY_MOVIES, "p123.mp4", "/media/p123.mp4");
        // After saving, the selection is emptied and the tiles are redrawn unticked.
        assertTrue(((MyInstaAdapters) grid.getAdapter()).getSelected().isEmpty());
        assertFalse(tile(grid, 1).isChecked());
    }

    /** Select and download on a hashtag's screen, which saves through its own listener. */
    @Test
    public void hashtagScreenSavesTickedPicture() throws Exception {
        // A stored session is enough here, because the hashtag screen is built directly without
        // the main screen.
        Host.storeSession("mira.sol");
        HashTagImagesAvtivity tag = Robolectric.buildActivity(HashTagImagesAvtivity.class,
                new Intent().putExtra("tagName", "sunset")).setup().get();
        GridView grid = (GridView) tag.findViewById(R.id.gridView1);
        // #sunset as mira.sol sees it, newest first: p123 (video), p117 (picture), ...
        CheckBox picture = tile(grid, 1);
        tag.findViewById(R.id.btn_download).performClick();
        Host.waitFor("the snackbar", () -> Host.textsOf(tag.getWindow().getDecorView()).contains("Select some items first"));

        picture.performClick();
        tag.findViewById(R.id.btn_download).performClick();
        Host.waitFor("the done dialog", () -> showing(R.id.btnDone));
        assertSaved(Environment.DIRECTORY_PICTURES, "p117.jpg", "/media/p117.jpg");
        assertTrue(((MyInstaAdapters) grid.getAdapter()).getSelected().isEmpty());
    }

    /** Records which listener method a download ended in. */
    static class Result implements DownloadFile.FileDownloadListener, DownloadSingleFile.FileDownloadListener {
        /**
         * Null until a callback runs; the wait loops poll it.
         */
        String end;

        public void onFileDownloadComplete() {
            end = "complete";
        }

        /**
         * DownloadSingleFile passes 0 for a picture and 1 for a video, giving "complete 0" or
         * "complete 1"; DownloadFile's completion carries no type.
         */
        public void onFileDownloadComplete(int type) {
            end = "complete " + type;
        }

        public void onConnectionError() {
            end = "error";
        }
    }

    static String download(Activity act, ImageModel... items) {
        // Each call makes its own Result, so an ending from an earlier download cannot satisfy
        // this wait.
        Result r = new Result();
        new DownloadFile(act, r).doDownloadFile(new ArrayList<>(Arrays.asList(items)));
        Host.waitFor("the download", () -> r.end != null);
        return r.end;
    }

    static String downloadPage(Activity act, String url) {
        Result r = new Result();
        new DownloadSingleFile(act, r).doDownloadFile(url);
        Host.waitFor("the download", () -> r.end != null);
        return r.end;
    }

    /**
     * DownloadFile: a picture's name is cut after ".jpg", an existing file is kept and not fetched
     * again, and a missing file ends in onConnectionError.
     */
    @Test
    public void downloadFileNamesKeepsExistingAndFails() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        String base = Host.BASE_URL;
        File existing = saved(Environment.DIRECTORY_PICTURES, "p102.jpg");
        // mkdirs because the Photo Saver folder need not exist before the first save.
        existing.getParentFile().mkdirs();
        Files.write(existing.toPath(), "kept".getBytes(StandardCharsets.UTF_8));

        // The first item's name "p101.jpg?size=1" must come out as "p101.jpg". The second exists
        // already, and the call must still end in complete.
        assertEquals("complete", download(act,
                new ImageModel(base + "/media/p101.jpg?size=1", "", "p101.jpg?size=1", 0),
                new ImageModel(base + "/media/p102.jpg", "", "p102.jpg", 0)));
        assertSaved(Environment.DIRECTORY_PICTURES, "p101.jpg", "/media/p101.jpg");
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));

        // The service has no p999.mp4, so the call fails and nothing may remain in Movies.
        assertEquals("error", download(act, new ImageModel(base + "/media/p999.mp4", "", "p999.mp4", 1)));
        assertFalse(saved(Environment.DIRECTORY_MOVIES, "p999.mp4").exists());

        // A file whose connection drops partway is not left behind to be skipped as saved later.
        assertEquals("error", download(act, new ImageModel(brokenOffServer() + "/media/cut.jpg", "", "cut.jpg", 0)));
        assertFalse(saved(Environment.DIRECTORY_PICTURES, "cut.jpg").exists());
    }

    /**
     * DownloadSingleFile: a post page's picture or video is saved under the page's last segment,
     * an existing file is kept, and a page without jpg/png/gif/jpeg/mp4 media or a missing page
     * ends in onConnectionError.
     */
    @Test
    public void downloadSingleFileNamesKeepsExistingAndFails() throws Exception {
        Activity act = Robolectric.buildActivity(Activity.class).setup().get();
        String base = Host.BASE_URL;
        // The page /p/p105/ holds a picture: type 0, saved as "p105.jpg" from the page's last
        // segment.
        assertEquals("complete 0", downloadPage(act, base + "/p/p105/"));
        assertSaved(Environment.DIRECTORY_PICTURES, "p105.jpg", "/media/p105.jpg");
        assertEquals("complete 1", downloadPage(act, base + "/p/p104/"));
        assertSaved(Environment.DIRECTORY_MOVIES, "p104.mp4", "/media/p104.mp4");

        File existing = saved(Environment.DIRECTORY_PICTURES, "p106.jpg");
        // No mkdirs needed: saving p105.jpg above has already made the Pictures folder.
        Files.write(existing.toPath(), "kept".getBytes(StandardCharsets.UTF_8));
        // Still reported as a completed picture, though nothing was fetched.
        assertEquals("complete 0", downloadPage(act, base + "/p/p106/"));
        assertEquals("kept", new String(Files.readAllBytes(existing.toPath()), StandardCharsets.UTF_8));

        // The sign-in page has no og:type, so its own address ("authorize") is taken as the media.
        assertEquals("error", downloadPage(act, base + "/oauth/authorize/"));
        // A post the service does not have.
        assertEquals("error", downloadPage(act, base + "/p/p999/"));
        // A picture whose connection drops partway is not left behind to be skipped as saved later.
        assertEquals("error", downloadPage(act, brokenOffServer() + "/p/cut/"));
        assertFalse(saved(Environment.DIRECTORY_PICTURES, "cut.jpg").exists());
    }

    /**
     * A server on this machine whose post page /p/cut/ shows the picture /media/cut.jpg, which
     * breaks off after its first kilobyte, as when the connection drops. Returns its address.
     */
    static String brokenOffServer() throws IOException {
        // Port 0 lets the system pick a free port, and the socket listens on loopback only.
        ServerSocket server = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        String base = "http://127.0.0.1:" + server.getLocalPort();
        // Serves one connection at a time in order; the page and the picture each arrive on their
        // own accepted socket.
        Thread serving = new Thread(() -> {
            while (true) {
                // Closing the socket after the 1024 bytes, with no final zero-length chunk, is
                // what the client sees as the connection dropping.
                try (Socket s = server.accept()) {
                    BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), StandardCharsets.ISO_8859_1));
                    String request = in.readLine();
                    // Reads and drops the request headers up to the blank line before answering.
                    for (String line = request; line != null && !line.isEmpty(); line = in.readLine()) {
                    }
                    OutputStream out = s.getOutputStream();
                    // Any path other than the page is answered as the broken picture.
                    if (request.contains("/p/cut/")) {
                        String html = "<html><head><meta property=\"og:type\" content=\"post:photo\">"
                                + "<meta property=\"og:image\" content=\"" + base + "/media/cut.jpg\"></head></html>";
                        // Content-Length is html.length(), because the page is plain ASCII and
                        // ISO-8859-1 writes one byte per character.
                        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html\r\nConnection: close\r\nContent-Length: "
                                + html.length() + "\r\n\r\n" + html).getBytes(StandardCharsets.ISO_8859_1));
                    } else {
                        // The chunk header "400" is hexadecimal: a chunk of 0x400 = 1024 bytes is
                        // announced, and exactly that many follow.
                        out.write("HTTP/1.1 200 OK\r\nContent-Type: image/jpeg\r\nTransfer-Encoding: chunked\r\n\r\n400\r\n"
                                .getBytes(StandardCharsets.ISO_8859_1));
                        out.write(new byte[1024]); // and then no more chunks
                    }
                    out.flush();
                } catch (IOException e) {
                    // Any I/O error ends the serving thread.
                    return;
                }
            }
        });
        // A daemon thread, so the server that is never closed does not keep the JVM from exiting.
        serving.setDaemon(true);
        serving.start();
        return base;
    }

    /** Rule: with no promotion loaded, Install in the done and exit dialogs only closes them. */
    @Test
    public void installWithoutPromotionOnlyClosesTheDialog() throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        // Each screen is set up so that its static dialog field is filled; screens[i] and
        // dialogs[i] belong together.
        Activity user = Robolectric.buildActivity(DetailedInformationAcitivity.class,
                new Intent().putExtra("userId", "3")).setup().get();
        Activity tag = Robolectric.buildActivity(HashTagImagesAvtivity.class,
                new Intent().putExtra("tagName", "sunset")).setup().get();
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        Activity[] screens = {main, user, tag, login};
        Dialog[] dialogs = {MainActivity.d, DetailedInformationAcitivity.d, HashTagImagesAvtivity.d, LoginActivity.dialog};
        for (int i = 0; i < screens.length; i++) {
            // Shown by hand, since none of these dialogs is open after setup.
            dialogs[i].show();
            dialogs[i].findViewById(R.id.btnInstall).performClick();
            assertFalse(dialogs[i].isShowing());
            // No started activity means Install did nothing but dismiss the dialog.
            assertNull(shadowOf(screens[i]).getNextStartedActivity());
        }
    }
}

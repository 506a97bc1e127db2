package photo.video.instasavedownloader;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.video2ddl.video.download.R;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The image and video viewers opened from a tile, and their shortened counts. */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {

    /** Long-presses the i-th tile of mira.sol's feed as a finger does and returns the intent it started. */
    static Intent longPressFeedTile(int i) throws Exception {
        MainActivity main = Host.launchSignedIn("mira.sol");
        CheckBox tile = DownloadTest.tile((GridView) main.findViewById(R.id.gridView1), i);
        long down = SystemClock.uptimeMillis();
        tile.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 200));
        tile.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(getMainLooper()).idle();
        assertFalse("a long press only views, it does not tick", tile.isChecked());
        return Host.nextStarted(main);
    }

    static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    /** The image viewer shows the post, its caption links open tag and user screens, and it saves the picture. */
    @Test
    public void imageViewerShowsLinksAndSaves() throws Exception {
        // Feed tile 3 is p118 by urban.frames: 61 likes, 7 comments, "Behind the scenes with @ana.lens #bts".
        Intent it = longPressFeedTile(3);
        assertEquals(ImageViewerActivity.class.getName(), it.getComponent().getClassName());
        ImageViewerActivity viewer = Robolectric.buildActivity(ImageViewerActivity.class, it).setup().get();
        ImageView picture = (ImageView) viewer.findViewById(R.id.ivImage);
        Host.waitFor("the picture", () -> picture.getDrawable() != null
                && viewer.findViewById(R.id.progressWheel1).getVisibility() == View.GONE);
        assertEquals("urban.frames", text(viewer, R.id.tvUserName));
        assertEquals("61 Likes", text(viewer, R.id.tvLikes));
        assertEquals("7 Comments", text(viewer, R.id.tvComments));

        LinearLayout llScroll = (LinearLayout) viewer.findViewById(R.id.llScroll);
        TextView caption = (TextView) llScroll.getChildAt(llScroll.getChildCount() - 1);
        assertEquals("Behind the scenes with @ana.lens #bts", caption.getText().toString());
        Spanned s = (Spanned) caption.getText();
        List<String> links = new ArrayList<>();
        List<String> opened = new ArrayList<>();
        for (ClickableSpan span : s.getSpans(0, s.length(), ClickableSpan.class)) {
            links.add(s.subSequence(s.getSpanStart(span), s.getSpanEnd(span)).toString());
            span.onClick(caption);
            Intent next = Host.nextStarted(viewer);
            opened.add(next.getComponent().getClassName().replace("photo.video.instasavedownloader.", "")
                    + " " + next.getExtras());
        }
        assertEquals(List.of("@ana.lens", "#bts"), links);
        assertEquals(List.of("DetailedInformationAcitivity Bundle[{username=ana.lens}]",
                "HashTagImagesAvtivity Bundle[{tagName=bts}]"), opened);

        viewer.findViewById(R.id.btn_download).performClick();
        Host.waitFor("the saved message", () -> Host.textsOf(viewer.getWindow().getDecorView())
                .contains("Image is saved at InstaSave Folder inside Pictures Folder in memory"));
        DownloadTest.assertSaved(Environment.DIRECTORY_PICTURES, "p118.jpg", "/media/p118.jpg");
    }

    /** The video viewer shows the thumbnail, a tap plays and the next pauses, and it saves the video. */
    @Test
    public void videoViewerPlaysPausesAndSaves() throws Exception {
        // Feed tile 0 is p123, a video by urban.frames with 95 likes.
        Intent it = longPressFeedTile(0);
        assertEquals(VideoViewActivity.class.getName(), it.getComponent().getClassName());
        VideoViewActivity viewer = Robolectric.buildActivity(VideoViewActivity.class, it).setup().get();
        assertEquals("95 likes", text(viewer, R.id.tvLikes));
        ImageView thumb = (ImageView) viewer.findViewById(R.id.ivScreen);
        Host.waitFor("the thumbnail", () -> thumb.getDrawable() != null);
        VideoView video = (VideoView) viewer.findViewById(R.id.vvScreen);
        assertTrue(shadowOf(video).getVideoPath().endsWith("/media/p123.mp4"));

        View frame = viewer.findViewById(R.id.flVideView);
        frame.performClick();
        assertTrue(video.isPlaying());
        assertEquals(View.GONE, thumb.getVisibility());
        frame.performClick();
        assertFalse(video.isPlaying());
        assertEquals(View.VISIBLE, thumb.getVisibility());

        viewer.findViewById(R.id.btn_download).performClick();
        Host.waitFor("the saved message", () -> Host.textsOf(viewer.getWindow().getDecorView())
                .contains("Video is saved at InstaSave Folder inside Movies Folder in memory"));
        DownloadTest.assertSaved(Environment.DIRECTORY_MOVIES, "p123.mp4", "/media/p123.mp4");
    }

    /** A viewer started with a bundle built like MyInstaAdapters' one, with the given counts. */
    static String counts(Class<? extends Activity> viewer, String likes, String comments) {
        // p125 (mira.sol's video), not a feed post: Glide outlives each test's looper, and a load
        // left running here would hold the same thumbnail in the video viewer's test.
        String media = Host.BASE_URL + "/media/p125";
        Bundle b = new Bundle();
        b.putString("filePath", media + ".jpg");
        b.putString("videourl", media + ".mp4");
        b.putString("thumbPath", media + "_l.jpg");
        b.putString("likesCount", likes);
        b.putString("commentsCount", comments);
        b.putString("userName", "mira.sol");
        b.putString("userId", "1");
        b.putString("caption", "Developing tank spin #film #analog");
        b.putInt("width", 640);
        b.putInt("height", 360);
        Activity act = Robolectric.buildActivity(viewer, new Intent().putExtra("bundle", b)).setup().get();
        return text(act, R.id.tvLikes) + ", " + text(act, R.id.tvComments);
    }

    /** Both viewers shorten counts (999, 1.2k, 12k, 1.5m). */
    @Test
    public void viewersShortenCounts() {
        assertEquals("1.2k Likes, 999 Comments", counts(ImageViewerActivity.class, "1234", "999"));
        assertEquals("12k Likes, 1.5m Comments", counts(ImageViewerActivity.class, "12345", "1500000"));
        assertEquals("1.2k likes, 1.5m comments", counts(VideoViewActivity.class, "1234", "1500000"));
    }
}

/*
 * Saves the post behind the link in the "url" extra and shows the saved pictures as a sideways
 * strip. onCreate first fills the strip from what is already on disk and then starts
 * DownloadSingleFile. Its listener rewrites the status line and reloads the list. listStories is
 * shared by that listener, the tap handler and the long-press handler. Both handlers index
 * whichever list the adapter was last given.
 */
package photo.video.instasavedownloader;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.dalnera.data.DownloadSingleFile;
import com.dalnera.data.Utils;
import com.google.analytics.tracking.android.EasyTracker;
import com.meldeto.MySavedImagesAdapter;
import com.meldeto.StoryAdapter;
import com.meldeto.StoryModel;

import java.io.File;
import java.util.ArrayList;

/**
 * Quick-save screen, opened by ForegroundService with a copied link in the "url" extra. It saves
 * that post's picture or video and shows the saved pictures as a story strip; a tap opens one, a
 * long press offers it to other apps.
 */
public class InstasaveActivity extends AppCompatActivity implements MySavedImagesAdapter.onItemLongClickListener {
    /**
     * Set in onCreate; StoryAdapter reports taps through it.
     */
    public static InstasaveActivity act;
    RecyclerView rvStories;
    TextView tvStatus;
    ArrayList<StoryModel> listStories;
    StoryAdapter adapter;

    @Override
    protected void onStart() {
        // Opens this screen's analytics session; onStop closes it, so the two calls stay paired.
        EasyTracker.getInstance(this).activityStart(this);
        super.onStart();
    }

    @Override
    protected void onStop() {
        EasyTracker.getInstance(this).activityStop(this);
        super.onStop();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_instasave);
        // Overwritten by each new instance, so act always points at the most recently created
        // quick-save screen.
        act = this;
        // Null when the extra is missing; it is handed to doDownloadFile as it is.
        String url = getIntent().getStringExtra("url");

        tvStatus = (TextView) findViewById(R.id.tvStatus);
        rvStories = (RecyclerView) findViewById(R.id.rvStories);
        // Horizontal and not reversed, so the strip scrolls sideways in the list's own order.
        rvStories.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        // Built from the disk before the download starts, so the strip shows older saves even if
        // this download fails.
        listStories = getSavedPictures();
        adapter = new StoryAdapter(this, listStories);
        adapter.setOnItemLongClickListener(this);
        rvStories.setAdapter(adapter);

        // Stays until one of the two listener callbacks below replaces it.
        tvStatus.setText("Saving...");
        new DownloadSingleFile(this, new DownloadSingleFile.FileDownloadListener() {
            @Override
            public void onFileDownloadComplete(int type) {
                // type 0 is a picture, 1 a video; only a picture adds to the strip.
                tvStatus.setText(type == 0 ? "Picture saved" : "Video saved");
                // Re-reads the folder rather than appending the one file. The field is replaced
                // too, so startStoryActivity and onItemLongClick index the same list the adapter
                // now shows.
                listStories = getSavedPictures();
                adapter.setUpdatedList(listStories);
            }

            @Override
            public void onConnectionError() {
                // The strip keeps its earlier contents on failure.
                tvStatus.setText("Save failed. Check the link and the connection");
            }
        }).doDownloadFile(url);
    }

    /**
     * The saved pictures of Pictures/<app_name>, newest first. The folder is missing until the
     * first save, which gives an empty strip.
     */
    private ArrayList<StoryModel> getSavedPictures() {
        ArrayList<StoryModel> list = new ArrayList<>();
        for (String path : Utils.getSavedFiles(this, Environment.DIRECTORY_PICTURES))
            list.add(new StoryModel(path, false));
        return list;
    }

    /**
     * position indexes listStories, which matches the adapter's items because both are always
     * replaced together.
     */
    public void startStoryActivity(int position) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        // A file Uri with an image MIME type lets any app that views images handle it.
        it.setDataAndType(Uri.fromFile(new File(listStories.get(position).path)), "image/*");
        startActivity(it);
    }

    @Override
    public void onItemLongClick(int position) {
        // EXTRA_STREAM carries the file; the chooser is shown on every share instead of a
        // remembered default app.
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType("image/*");
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(listStories.get(position).path)));
        startActivity(Intent.createChooser(share, "Share via"));
    }
}

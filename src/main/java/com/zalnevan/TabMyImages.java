/*
 * Fragment showing a grid of the saved files for one folder and MIME type, given by getFolderType
 * and getMimeType; TabMyVideos overrides only those two. The path list is read once when the view
 * is made and is shared with ImagesAdapter, so grid positions index listFiles directly. A tap
 * sends an ACTION_VIEW intent and a long press an ACTION_SEND intent, both with a file Uri.
 */
package com.zalnevan;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.dalnera.data.Utils;
import com.meldeto.ImagesAdapter;
import com.video2ddl.video.download.R;

import java.io.File;
import java.util.ArrayList;

/**
 * PICTURES page of My Downloads: the files saved in Pictures/<app_name>, newest first. A tap views
 * one, a long press offers it to other apps. TabMyVideos changes only the folder and the type.
 */
public class TabMyImages extends Fragment implements AdapterView.OnItemClickListener, AdapterView.OnItemLongClickListener {
    GridView gvFiles;
    ArrayList<String> listFiles;
    ImagesAdapter adapter;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.tab_my_media, container, false);
        gvFiles = (GridView) v.findViewById(R.id.gvFiles);
        // tvEmpty shows in place of the grid when no files are saved.
        gvFiles.setEmptyView(v.findViewById(R.id.tvEmpty));
        // The list is read only here, so files saved later appear when the view is recreated.
        listFiles = Utils.getSavedFiles(getActivity(), getFolderType());
        adapter = new ImagesAdapter(getActivity(), listFiles);
        gvFiles.setAdapter(adapter);
        gvFiles.setOnItemClickListener(this);
        gvFiles.setOnItemLongClickListener(this);
        return v;
    }

    protected String getFolderType() {
        return Environment.DIRECTORY_PICTURES;
    }

    protected String getMimeType() {
        return "image/*";
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent it = new Intent(Intent.ACTION_VIEW);
        // The URI and the type are set together, because setType alone would clear the data.
        it.setDataAndType(Uri.fromFile(new File(listFiles.get(position))), getMimeType());
        startActivity(it);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        Intent share = new Intent(Intent.ACTION_SEND);
        share.setType(getMimeType());
        share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(listFiles.get(position))));
        startActivity(Intent.createChooser(share, "Share via"));
        // Returning true consumes the long press, so onItemClick does not also fire.
        return true;
    }
}

/*
 * Subclass that changes only the two hooks, so the grid, tap and share logic come unchanged from
 * TabMyImages.
 */
package com.zalnevan;

import android.os.Environment;

/**
 * VIDEOS page of My Downloads: the same grid over the files saved in Movies/<app_name>.
 */
public class TabMyVideos extends TabMyImages {

    @Override
    protected String getFolderType() {
        return Environment.DIRECTORY_MOVIES;
    }

    @Override
    protected String getMimeType() {
        return "video/*";
    }
}

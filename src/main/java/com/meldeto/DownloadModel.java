/*
 * Holds a file path plus a selection flag for one download entry.
 */
package com.meldeto;

public class DownloadModel {
    public String filePath;
    public boolean isChecked;

    public DownloadModel(String filepath) {
        this.filePath = filepath;
    }
}

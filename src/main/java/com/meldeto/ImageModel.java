/*
 * Mutable record of one post's media, built in two ways: the full constructor fills every field
 * from a post, and the four-argument one sets only the paths, the name and the type. toBundle
 * flattens it into the extras the viewers read.
 */
package com.meldeto;

import android.os.Bundle;

/**
 * One post's media: type 0 is a picture, 1 a video. isChecked starts false until the user ticks it.
 */
public class ImageModel {
    public String filePath, fileName, thumbPath, userName, userId, caption, date, likesCount, commentsCount, imgId;
    public int type, width, height;
    public boolean isChecked;

    public ImageModel(String filePath, String fileName, String thumbPath, String userName, String userId, int type,
                      String caption, String date, String likesCount, String commentsCount, String imgId, int width, int height) {
        this.filePath = filePath;
        this.fileName = fileName;
        this.thumbPath = thumbPath;
        this.userName = userName;
        this.userId = userId;
        this.type = type;
        this.caption = caption;
        this.date = date;
        this.likesCount = likesCount;
        this.commentsCount = commentsCount;
        this.imgId = imgId;
        this.width = width;
        this.height = height;
    }

    /**
     * Argument order differs from the other constructor: the thumb path comes before the file name,
     * which is the name the file is saved under.
     */
    public ImageModel(String filePath, String thumbPath, String fileName, int type) {
        // Every other field stays null, and width and height stay 0; toBundle passes those nulls
        // and zeros on.
        this.filePath = filePath;
        this.thumbPath = thumbPath;
        this.fileName = fileName;
        this.type = type;
    }

    /**
     * The post as the image and video viewers read it from their "bundle" extra.
     */
    public Bundle toBundle() {
        // type, fileName and isChecked are not carried in the bundle.
        Bundle b = new Bundle();
        b.putString("filePath", filePath);
        // The same path under a second key, so a reader that looks up "videourl" finds it too.
        b.putString("videourl", filePath);
        b.putString("thumbPath", thumbPath);
        b.putString("commentsCount", commentsCount);
        b.putString("likesCount", likesCount);
        b.putString("userName", userName);
        b.putString("userId", userId);
        b.putString("date", date);
        b.putString("caption", caption);
        b.putString("imgId", imgId);
        b.putInt("width", width);
        b.putInt("height", height);
        return b;
    }
}

/*
 * Pairs a hashtag name with its image count for list display.
 */
package com.meldeto;

public class HashTagModel {
    public String tagName;
    public int imgCount;

    public HashTagModel(String name, int count) {
        tagName = name;
        imgCount = count;
    }
}

/*
 * Plain mutable holder for one promotion entry; lists of it reach onListLoaded.gotList.
 */
package com.interfaces;

/**
 * One promoted app: its name, banner image URL, store link and description.
 */
public class AdModel {
    public String name, imageUrl, link, description;

    public AdModel(String name, String imageUrl, String link, String description) {
        this.name = name;
        this.imageUrl = imageUrl;
        this.link = link;
        this.description = description;
    }
}

/*
 * One story-row entry: a local image at path, or, when isAd is set, an ad whose AdModel is
 * attached through setAdModel.
 */
package com.meldeto;

import com.interfaces.AdModel;

public class StoryModel {

    public String path;
    public boolean isAd;
    private AdModel adModel;

    public StoryModel(String path,boolean isAd)
    {
        this.path=path;
        this.isAd=isAd;

    }

    public AdModel getAdModel() {
        return adModel;
    }

    public void setAdModel(AdModel adModel) {
        this.adModel = adModel;
    }
}

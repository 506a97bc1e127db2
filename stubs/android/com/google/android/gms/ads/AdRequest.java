/*
 * Stand-in for AdMob's AdRequest (com.google.android.gms.ads), a library that no package
 * registry serves. It carries nothing; no ad ever loads.
 */
package com.google.android.gms.ads;

public class AdRequest {

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

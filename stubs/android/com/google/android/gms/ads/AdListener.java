/*
 * Stand-in for AdMob's AdListener (com.google.android.gms.ads), a library that no package
 * registry serves. No ad ever loads, so onAdLoaded is never called.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }
}

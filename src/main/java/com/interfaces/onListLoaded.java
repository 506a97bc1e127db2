/*
 * Callback for the promotion list load, with either the entries or a failure.
 */
package com.interfaces;

import java.util.ArrayList;

/**
 * Receives the result of LoadAllProducts: exactly one of the two calls per request.
 */
public interface onListLoaded {
    void gotList(ArrayList<AdModel> apList);

    void loadFailed();
}

/*
 * Loads a JSON list of app promotions over Volley as soon as an instance is built and hands the
 * filtered result to a listener. The constructor creates a string request and queues it through
 * the MyApplication singleton under the tag "req_ad". When the response's "success" field is 1,
 * each entry of "apps" becomes an AdModel in the public list, unless its link names this app's
 * package or its target package is already installed; the list then goes to gotList. Other success
 * values, parse errors, exceptions and network errors call loadFailed. setLoadListener must be
 * called before the response arrives, because the callbacks use the listener field directly.
 */
package com.interfaces;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.util.Log;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.StringRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import photo.video.instasavedownloader.MyApplication;

public class LoadAllProducts {


    /**
     * JSON keys: "success" and "apps" at the top level, the others in each array entry.
     */
    private static final String TAG_APPS = "apps";

    private static final String TAG_IMAGEURL = "imageurl";

    private static final String TAG_NAME = "name";
    private static final String TAG_LINK = "link";
    private static final String TAG_DESCRIPTION = "desc";

    /**
     * Taken from the Activity in the constructor and used by isPackageInstalled.
     */
    PackageManager pManager;


    private static final String TAG_SUCCESS = "success";

    /**
     * Stays null until setLoadListener is called.
     */
    onListLoaded listener;
    Activity activity;
    //url to get all products list

    private String url = "";


    private String TAG = "main";

    public LoadAllProducts(final Activity activity) {

        this.activity = activity;

        pManager = activity.getPackageManager();

        StringRequest req = new StringRequest(url, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                try {


                    Log.d(TAG, "json responce: " + response);

                    // A null response calls neither gotList nor loadFailed.
                    if (response != null) {
                        //product found
                        // Getting Array of Products

                        JSONObject jsonObj = new JSONObject(response);

                        // A missing key throws JSONException, which the catch below turns into
                        // loadFailed.
                        if (jsonObj.getInt(TAG_SUCCESS) == 1) {
                            JSONArray products = jsonObj.getJSONArray(TAG_APPS);

                            // looping through All Products
                            for (int i = 0; i < products.length(); i++) {
                                JSONObject ad = products.getJSONObject(i);


                                // Storing each json item in variable
                                String pic = ad.getString(TAG_IMAGEURL);

                                String name = ad.getString(TAG_NAME);
                                String link = ad.getString(TAG_LINK);
                                String des = ad.getString(TAG_DESCRIPTION);

                                String newlink = link.substring(link.lastIndexOf("?id=") + 4, link.length());

                                // Skips entries that point to this app itself or to a package
                                // already on the device.
                                if (!link.contains(activity.getPackageName()) && !isPackageInstalled(newlink, pManager)) {
                                    AdModel adm = new AdModel(name, pic, link, des);

                                    Log.d("sure", "name" + name);

                                    // adding the ad to the list
                                    list.add(adm);
                                }


                            }

                            listener.gotList(list);
                        } else {
                            listener.loadFailed();
                        }


                    }
                } catch (JSONException e) {

                    listener.loadFailed();
                } catch (Exception e) {
                    // This also catches exceptions thrown inside gotList, which would then be
                    // followed by loadFailed.
                    listener.loadFailed();
                }


            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {


                // Called for network and HTTP failures.
                listener.loadFailed();
                VolleyLog.d(TAG, "Error: " + error.getMessage());

            }
        });

        MyApplication.getInstance().addToRequestQueue(req, "req_ad");


    }

    /**
     * Field initializers run before the constructor body, so the list already exists when the
     * callback adds to it.
     */
    public ArrayList<AdModel> list = new ArrayList<AdModel>();

    public void setLoadListener(onListLoaded mListener) {

        this.listener = mListener;

    }

    /**
     * Having package info means the package is installed; NameNotFoundException means it is not.
     */
    private boolean isPackageInstalled(String packagename, PackageManager packageManager) {
        try {
            packageManager.getPackageInfo(packagename, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}

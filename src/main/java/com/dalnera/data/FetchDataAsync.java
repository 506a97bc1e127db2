/*
 * Loads media listings, user and tag searches and one user's profile from the REST API at
 * ApplicationData.API_URL, each on an AsyncTask: doInBackground fetches and parses the JSON, and
 * onPostExecute hands the result to a listener on the main thread. Media listings have a
 * first-page call that builds the endpoint URL and a next-page overload, taking a list, that
 * requests whatever nextUrl holds. listImages, nextUrl and the failure field ex belong to the
 * instance, so a next-page call follows whichever listing last set the cursor. When the cursor
 * runs out, a static end flag on the matching screen is set to true, and this class never resets
 * it.
 */
package com.dalnera.data;

import android.content.Context;
import android.os.AsyncTask;

import com.meldeto.HashTagModel;
import com.meldeto.ImageModel;
import com.meldeto.UserModel;
import com.zalnevan.FragmentHome;
import com.zalnevan.FragmentLiked;
import com.zalnevan.FragmentProfile;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

import photo.video.instasavedownloader.DetailedInformationAcitivity;
import photo.video.instasavedownloader.HashTagImagesAvtivity;

public class FetchDataAsync {


    /**
     * Used only to build an InstagramSession in each request, which supplies the access token
     * appended to the authenticated URLs.
     */
    Context mContext;
    /**
     * Pagination cursor: the next_url of the most recent media response handled by this instance,
     * or null when that response had none or no first page has run yet. First-page and next-page
     * calls both overwrite it, and only the next-page overloads read it. A value shorter than five
     * characters is treated like null when deciding whether to set an end flag.
     */
    String nextUrl;
    /**
     * Every media fetch appends here, and nothing in this class clears it. Successive pages pile
     * up in one list, and a callback handed this list sees everything this instance has fetched so
     * far. First pages append inside doInBackground; a next page is collected there and appended
     * in onPostExecute, on the main thread, since by then the screen shows this list.
     */
    private ArrayList<ImageModel> listImages=new ArrayList<>();
    /**
     * The caller's map, kept by reference. fetchListFiles and fetchSelfListFiles read its id and
     * counts entries to build their URLs, and fetchUserInfoById writes profile fields into it from
     * its worker thread, so the caller sees those values in its own map object.
     */
    private HashMap<String,String> userInfo;
    /**
     * Holds the argument of the latest fetchUserInfoById call, replaced in the background by the
     * id found by search when that call was made without an id.
     */
    String userId;
    /**
     * Keys of a media item's JSON. An image item takes its thumbnail and standard_resolution
     * entries from images; any other item takes standard_resolution from videos and its preview
     * from images.low_resolution.
     */
    public static final String	TAG_IMAGES					= "images";
    public static final String	TAG_THUMBNAIL				= "thumbnail";
    public static final String	TAG_STANDARD_RESOLUTION		= "standard_resolution";
    public static final String	TAG_VIDEOS					= "videos";
    public static final String	TAG_THUMBNAIL_VIDEO			= "low_resolution";
    public static final String	TAG_URL						= "url";
    public static final String	TAG_DATA					= "data";
    public static final String IS_FOLLOWING = "outgoing_status";
    public static final String USER_PRIVATE= "target_user_is_private";
    /**
     * Read inside each media task's onPostExecute rather than captured at start, so whichever
     * listener is set when the task finishes receives the result.
     */
    DataReceivedListener mListener;

    /**
     * Both callbacks run on the main thread from onPostExecute, and each media task calls exactly
     * one of them per run.
     */
    public interface DataReceivedListener
    {
        public void mediaLoadFailed(Exception ex);
        public void onMediaFetched(ArrayList<ImageModel> listImages);
    }

    /**
     * Used by fetchUsersByName, whose task calls onListFetched on success or onQueryFailed on
     * failure, on the main thread.
     */
    public interface UserListFetchListener{
        void onListFetched(ArrayList<UserModel> listUsers);
        void onQueryFailed(Exception ex);
        void onFetchStart();
    }

    /**
     * Used by fetchHashtagsByName, which calls exactly one of these per query.
     */
    public interface HashtagListFetchListener{
        void onListFetched(ArrayList<HashTagModel> listTags);
        void onQueryFailed(Exception ex);
    }




    /**
     * Used by fetchUserInfoById: onLoadingStarted runs in onPreExecute before any network work,
     * then exactly one of onLoadingError or onLoadingCompleted runs after the background step.
     */
    public interface UserInfoReceiver
    {
        public void onLoadingStarted();
        public void onLoadingError(Exception ex);
        public void onLoadingCompleted(HashMap<String,String> userInfo);
    }





    /**
     * Stores references only; no request is made until a fetch method runs. The data listener can
     * be swapped later with setDataListener, and userInfo must already hold the keys the chosen
     * fetch reads.
     */
    public FetchDataAsync(Context mContext,HashMap<String,String> userInfo,DataReceivedListener mDataListener) {
        this.userInfo=userInfo;
        mListener=mDataListener;
        this.mContext=mContext;
    }

    /**
     * Last failure stored by any task of this instance except fetchUserInfoById, which keeps its
     * own. The failure callbacks read this field when onPostExecute runs, not when the exception
     * was caught.
     */
    Exception ex;
    /**
     * Chooses the endpoint: fromSelf uses the signed-in account's token and FragmentProfile's end
     * flag, otherwise the user id in userInfo and the detail screen's flag. Either parser runs
     * inside doInBackground and reports through its boolean result plus ex.
     */
    public void fetchMyUploadedData(final boolean fromSelf){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                // Both parsers catch every Exception and return false, so doInBackground hands
                // onPostExecute a plain true or false instead of passing an exception on.
                return fromSelf?fetchSelfListFiles():fetchListFiles();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result)
                    mListener.onMediaFetched(listImages);
                else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * First page of another user's recent media. Precondition: userInfo holds id and counts, which
     * go unchanged into the URL path and the count parameter. Runs on the task's worker thread and
     * appends each parsed item straight to listImages.
     */
    private boolean fetchListFiles() {
        try {
            JSONParser jsonParser=new JSONParser();

            // With id 42 and counts 20, the path is /v1/users/42/media/recent/ and the query ends
            // in count=20.
            JSONObject jsonObject = jsonParser
                    .getJSONFromUrlByGet(ApplicationData.API_URL + "/v1/users/" + userInfo.get("id") + "/media/recent/?client_id=YOUR_CLIENT_ID&count=" + userInfo.get("counts") );
            // data is read before the cursor here, so a response without a data array fails before
            // nextUrl or the end flag is touched.
            JSONArray data = jsonObject.getJSONArray(TAG_DATA);
            // A response lacking the pagination object also fails the call; no item has been
            // appended yet at this point.
            JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
            // A missing next_url clears the cursor, so a later next-page call sees null, sets its
            // flag and requests nothing.
            if(pagination_obj.has("next_url")){
                nextUrl=pagination_obj.getString("next_url");
            }else{
                nextUrl=null;
            }
            // Null or a value of fewer than five characters, for example three, counts as no
            // further page. The flag is set before the items are parsed, so it stays set even if
            // an item below fails.
            if(nextUrl==null || nextUrl.length()<5){
                DetailedInformationAcitivity.hasNoMoreItems=true;
            }
            // Items are appended in the server's order; an empty data array appends nothing and
            // the call still returns true.
            for (int data_i = 0; data_i < data.length(); data_i++) {

                JSONObject data_obj = data.getJSONObject(data_i);
                JSONObject user_obj = data_obj.getJSONObject("user");
                String userName = user_obj.getString("username");
                String userID = user_obj.getString("id");
                String captionText = "";
                // The caption is optional: a missing key, or a value that is not an object, is
                // swallowed here and leaves captionText as initialised, while every other key
                // below is required.
                try{
                    JSONObject caption_obj = data_obj.getJSONObject("caption");
                    captionText = caption_obj.getString("text");
                }catch(Exception ex){}
                // The item's link, not an id field, is what becomes image_id in the ImageModel.
                String image_id = data_obj.getString("link");
                String created_time=data_obj.getString("created_time");
                // created_time arrives as a decimal string of seconds; times 1000 it becomes
                // milliseconds for getDate, e.g. 1500000000 becomes 1500000000000 and prints as a
                // two-digit day and a short month name. A non-numeric value throws
                // NumberFormatException and fails the call.
                created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                //----------------get likes
                JSONObject likes_obj = data_obj.getJSONObject("likes");
                // getString also accepts a numeric count and returns its text, so likes and
                // comments counts are kept as strings and are never parsed here.
                String likes_count=likes_obj.getString("count");
                //----------------get comments
                JSONObject comments_obj = data_obj.getJSONObject("comments");
                String comments_count=comments_obj.getString("count");
                int type;
                JSONObject thumb_obj,full_obj;
                // Exact, case-sensitive match on image gives type 0; every other type gives 1 and
                // needs a videos object, whose absence throws and fails the whole call.
                if(data_obj.getString("type").equals("image")){
                    type=0;
                    JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                    thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                    full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                }else{
                    type=1;
                    // For non-image items the preview comes from images.low_resolution, while the
                    // full url and its size come from videos.standard_resolution.
                    JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                    JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                    thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                    full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                }
                String str_url = thumb_obj.getString(TAG_URL);
                String full_url = full_obj.getString(TAG_URL);
                // Width and height belong to the full-size media, not the thumbnail; getInt throws
                // if either is missing or not a number.
                int width=full_obj.getInt("width");
                int height=full_obj.getInt("height");
                // getName keeps the text after the last slash, e.g. a/b/c.jpg gives c.jpg; a query
                // string after the file name stays part of the name.
                String name = new File(full_url).getName();
                listImages.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

            }
            // Reached only if every item parsed. Any other missing key or bad value throws out of
            // the loop and fails the call, while items already appended stay in listImages.
            return true;
        } catch (Exception ex) {
            // Caught here rather than thrown, so the worker thread returns false and onPostExecute
            // passes the stored exception to mediaLoadFailed.
            this.ex=ex;
            return false;
        }
    }

    /**
     * Same parsing as fetchListFiles but for the signed-in account: the session token replaces the
     * user id in the URL, only counts is read from userInfo, and the end flag set is
     * FragmentProfile's.
     */
    private boolean fetchSelfListFiles() {
        try {
            JSONParser jsonParser=new JSONParser();
            // A new session object for each call; its token is read while the URL string is built
            // on the worker thread.
            InstagramSession instaSession=new InstagramSession(mContext);

            JSONObject jsonObject = jsonParser
                    .getJSONFromUrlByGet(ApplicationData.API_URL + "/v1/users/self/media/recent/?access_token="+ instaSession.getAccessToken() + "&count=" + userInfo.get("counts") );
            JSONArray data = jsonObject.getJSONArray(TAG_DATA);
            JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
            if(pagination_obj.has("next_url")){
                nextUrl=pagination_obj.getString("next_url");
            }else{
                nextUrl=null;
            }
            // Same cursor rule as fetchListFiles, but it marks the profile screen, which
            // fetchListFiles(list) also marks when it reaches the end.
            if(nextUrl==null || nextUrl.length()<5){
                FragmentProfile.hasNoMoreItems=true;
            }
            // Each item is parsed exactly as in fetchListFiles; a failure partway leaves the items
            // appended before it in listImages and returns false.
            for (int data_i = 0; data_i < data.length(); data_i++) {

                JSONObject data_obj = data.getJSONObject(data_i);
                JSONObject user_obj = data_obj.getJSONObject("user");
                String userName = user_obj.getString("username");
                String userID = user_obj.getString("id");
                String captionText = "";
                try{
                    JSONObject caption_obj = data_obj.getJSONObject("caption");
                    captionText = caption_obj.getString("text");
                }catch(Exception ex){}
                String image_id = data_obj.getString("link");
                String created_time=data_obj.getString("created_time");
                created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                //----------------get likes
                JSONObject likes_obj = data_obj.getJSONObject("likes");
                String likes_count=likes_obj.getString("count");
                //----------------get comments
                JSONObject comments_obj = data_obj.getJSONObject("comments");
                String comments_count=comments_obj.getString("count");
                int type;
                JSONObject thumb_obj,full_obj;
                if(data_obj.getString("type").equals("image")){
                    type=0;
                    JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                    thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                    full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                }else{
                    type=1;
                    JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                    JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                    thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                    full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                }
                String str_url = thumb_obj.getString(TAG_URL);
                String full_url = full_obj.getString(TAG_URL);
                int width=full_obj.getInt("width");
                int height=full_obj.getInt("height");
                String name = new File(full_url).getName();
                listImages.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

            }
            return true;
        } catch (Exception ex) {
            this.ex=ex;
            return false;
        }

    }
    /**
     * Formats epoch milliseconds with the given SimpleDateFormat pattern in the default locale;
     * Calendar.getInstance uses the device's default time zone, so the same item can show a
     * different day on devices in different zones. Both objects are created on every call, so
     * concurrently running tasks never share a formatter.
     */
    private String getDate(long milliSeconds, String dateFormat)
    {
        // Create a DateFormatter object for displaying date in specified format.
        SimpleDateFormat formatter = new SimpleDateFormat(dateFormat, Locale.getDefault());

        // Create a calendar object that will convert the date and time value in milliseconds to date.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(milliSeconds);
        return formatter.format(calendar.getTime());
    }

    /**
     * First page of the signed-in account's feed. Unlike most first-page fetches it sets no end
     * flag, so the end shows only through nextUrl, checked by the next-page overload.
     */
    public void fetchFeedFiles(){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    // The session is built inside doInBackground, on the worker thread, like in
                    // every other task here.
                    InstagramSession instaSession=new InstagramSession(mContext);
                    JSONParser jsonParser=new JSONParser();
                    JSONObject jsonObject = jsonParser
                            .getJSONFromUrlByGet(ApplicationData.API_URL + "/v1/users/self/feed?access_token="+ instaSession.getAccessToken() );

                    // The cursor is read before data here, so a response with pagination but no
                    // data array updates nextUrl and then fails.
                    JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                    if(pagination_obj.has("next_url")){
                        nextUrl=pagination_obj.getString("next_url");
                    }else{
                        nextUrl=null;
                    }
                    JSONArray data = jsonObject.getJSONArray(TAG_DATA);

                    // Same item layout as in fetchListFiles: only caption may be absent, and any
                    // other missing or mistyped key stops the loop and fails the call.
                    for (int data_i = 0; data_i < data.length(); data_i++) {

                        JSONObject data_obj = data.getJSONObject(data_i);
                        JSONObject user_obj = data_obj.getJSONObject("user");
                        String userName = user_obj.getString("username");
                        String userID = user_obj.getString("id");
                        String captionText = "";
                        try{
                            // A caption holding JSON null also fails getJSONObject and is treated
                            // like a missing one.
                            JSONObject caption_obj = data_obj.getJSONObject("caption");
                            captionText = caption_obj.getString("text");
                        }catch(Exception ex){}
                        String image_id = data_obj.getString("link");
                        String created_time=data_obj.getString("created_time");
                        created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                        //----------------get likes
                        JSONObject likes_obj = data_obj.getJSONObject("likes");
                        String likes_count=likes_obj.getString("count");
                        //----------------get comments
                        JSONObject comments_obj = data_obj.getJSONObject("comments");
                        String comments_count=comments_obj.getString("count");
                        int type;
                        JSONObject thumb_obj,full_obj;
                        // Because equals is case-sensitive, a type spelled Image or IMAGE would
                        // take the video branch.
                        if(data_obj.getString("type").equals("image")){
                            type=0;
                            JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }else{
                            type=1;
                            JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                            JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }
                        String str_url = thumb_obj.getString(TAG_URL);
                        String full_url = full_obj.getString(TAG_URL);
                        int width=full_obj.getInt("width");
                        int height=full_obj.getInt("height");
                        String name = new File(full_url).getName();
                        listImages.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                    }
                    return true;
                } catch (Exception ex) {
                    // The catch parameter is also named ex and shadows the field, so the outer
                    // instance must be named to store it; ex = ex would only assign the local to
                    // itself.
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result)
                    mListener.onMediaFetched(listImages);
                else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * First page of recent media under hashTag, which goes unencoded into the URL path, e.g.
     * sunset gives /v1/tags/sunset/media/recent. It sets no end flag;
     * HashTagImagesAvtivity.hasNoMoreImages is set only by the next-page overload.
     */
    public void fetchHashTagFiles(final String hashTag){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    InstagramSession instaSession=new InstagramSession(mContext);
                    JSONParser jsonParser=new JSONParser();
                    JSONObject jsonObject = jsonParser
                            .getJSONFromUrlByGet(ApplicationData.API_URL + "/v1/tags/"+hashTag+"/media/recent?access_token="+ instaSession.getAccessToken() );

                    // Cursor first, then data, as in fetchFeedFiles; a later
                    // fetchHashTagFiles(list) call continues from the cursor stored here.
                    JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                    if(pagination_obj.has("next_url")){
                        nextUrl=pagination_obj.getString("next_url");
                    }else{
                        nextUrl=null;
                    }
                    JSONArray data = jsonObject.getJSONArray(TAG_DATA);

                    for (int data_i = 0; data_i < data.length(); data_i++) {

                        JSONObject data_obj = data.getJSONObject(data_i);
                        JSONObject user_obj = data_obj.getJSONObject("user");
                        String userName = user_obj.getString("username");
                        String userID = user_obj.getString("id");
                        String captionText = "";
                        try{
                            JSONObject caption_obj = data_obj.getJSONObject("caption");
                            captionText = caption_obj.getString("text");
                        }catch(Exception ex){}
                        String image_id = data_obj.getString("link");
                        String created_time=data_obj.getString("created_time");
                        created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                        //----------------get likes
                        JSONObject likes_obj = data_obj.getJSONObject("likes");
                        String likes_count=likes_obj.getString("count");
                        //----------------get comments
                        JSONObject comments_obj = data_obj.getJSONObject("comments");
                        String comments_count=comments_obj.getString("count");
                        int type;
                        JSONObject thumb_obj,full_obj;
                        if(data_obj.getString("type").equals("image")){
                            type=0;
                            JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }else{
                            type=1;
                            JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                            JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }
                        String str_url = thumb_obj.getString(TAG_URL);
                        String full_url = full_obj.getString(TAG_URL);
                        int width=full_obj.getInt("width");
                        int height=full_obj.getInt("height");
                        String name = new File(full_url).getName();
                        listImages.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                    }
                    return true;
                } catch (Exception ex) {
                    // Stored in the field every task shares; onPostExecute reads it whenever it
                    // runs, so it reports the value present at that moment.
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result)
                    mListener.onMediaFetched(listImages);
                else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }



    /**
     * First page of media the signed-in account liked; fetchLikedFiles(list) continues from the
     * cursor stored here and sets the same flag.
     */
    public void fetchLikedFiles(){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    InstagramSession instaSession=new InstagramSession(mContext);
                    JSONParser jsonParser=new JSONParser();
                    JSONObject jsonObject = jsonParser
                            .getJSONFromUrlByGet(ApplicationData.API_URL + "/v1/users/self/media/liked?access_token="+ instaSession.getAccessToken() );

                    JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                    if(pagination_obj.has("next_url")){
                        nextUrl=pagination_obj.getString("next_url");
                    }else{
                        nextUrl=null;
                    }
                    // Set before data is parsed, so a one-page list is marked finished even if
                    // parsing then fails.
                    if(nextUrl==null || nextUrl.length()<5){
                        FragmentLiked.hasNoMoreLikes=true;
                    }
                    JSONArray data = jsonObject.getJSONArray(TAG_DATA);

                    for (int data_i = 0; data_i < data.length(); data_i++) {

                        JSONObject data_obj = data.getJSONObject(data_i);
                        JSONObject user_obj = data_obj.getJSONObject("user");
                        String userName = user_obj.getString("username");
                        String userID = user_obj.getString("id");
                        String captionText = "";
                        try{
                            JSONObject caption_obj = data_obj.getJSONObject("caption");
                            captionText = caption_obj.getString("text");
                        }catch(Exception ex){}
                        String image_id = data_obj.getString("link");
                        String created_time=data_obj.getString("created_time");
                        created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                        //----------------get likes
                        JSONObject likes_obj = data_obj.getJSONObject("likes");
                        String likes_count=likes_obj.getString("count");
                        //----------------get comments
                        JSONObject comments_obj = data_obj.getJSONObject("comments");
                        String comments_count=comments_obj.getString("count");
                        int type;
                        JSONObject thumb_obj,full_obj;
                        if(data_obj.getString("type").equals("image")){
                            type=0;
                            JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }else{
                            type=1;
                            JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                            JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }
                        String str_url = thumb_obj.getString(TAG_URL);
                        String full_url = full_obj.getString(TAG_URL);
                        int width=full_obj.getInt("width");
                        int height=full_obj.getInt("height");
                        String name = new File(full_url).getName();
                        listImages.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                    }
                    return true;
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result)
                    mListener.onMediaFetched(listImages);
                else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * First page of recent media for the fixed tag reposts, through the same tags endpoint as
     * fetchHashTagFiles.
     */
    public void fetchPopularFiles(){
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    InstagramSession instaSession=new InstagramSession(mContext);
                    JSONParser jsonParser=new JSONParser();
                    JSONObject jsonObject = jsonParser
                            .getJSONFromUrlByGet(ApplicationData.API_URL + "/v1/tags/reposts/media/recent?access_token="+ instaSession.getAccessToken() );

                    JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                    if(pagination_obj.has("next_url")){
                        nextUrl=pagination_obj.getString("next_url");
                    }else{
                        nextUrl=null;
                    }
                    // FragmentHome's flag is also set by the feed and popular next-page calls, so
                    // any of those listings can mark that screen finished.
                    if(nextUrl==null || nextUrl.length()<5){
                        FragmentHome.hasNoMoreFeeds=true;
                    }
                    JSONArray data = jsonObject.getJSONArray(TAG_DATA);

                    for (int data_i = 0; data_i < data.length(); data_i++) {

                        JSONObject data_obj = data.getJSONObject(data_i);
                        JSONObject user_obj = data_obj.getJSONObject("user");
                        String userName = user_obj.getString("username");
                        String userID = user_obj.getString("id");
                        String captionText = "";
                        try{
                            JSONObject caption_obj = data_obj.getJSONObject("caption");
                            captionText = caption_obj.getString("text");
                        }catch(Exception ex){}
                        String image_id = data_obj.getString("link");
                        String created_time=data_obj.getString("created_time");
                        created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                        //----------------get likes
                        JSONObject likes_obj = data_obj.getJSONObject("likes");
                        String likes_count=likes_obj.getString("count");
                        //----------------get comments
                        JSONObject comments_obj = data_obj.getJSONObject("comments");
                        String comments_count=comments_obj.getString("count");
                        int type;
                        JSONObject thumb_obj,full_obj;
                        if(data_obj.getString("type").equals("image")){
                            type=0;
                            JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }else{
                            type=1;
                            JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                            JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                            thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                            full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                        }
                        String str_url = thumb_obj.getString(TAG_URL);
                        String full_url = full_obj.getString(TAG_URL);
                        int width=full_obj.getInt("width");
                        int height=full_obj.getInt("height");
                        String name = new File(full_url).getName();
                        listImages.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                    }
                    return true;
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result)
                    mListener.onMediaFetched(listImages);
                else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * The parameter shadows the field. Results go to this listener, and the instance listener is
     * neither used nor changed. listUsers is a fresh list for each call, unlike listImages.
     */
    public void fetchUsersByName(final String userName,final UserListFetchListener mListener){
        final ArrayList<UserModel> listUsers=new ArrayList<>();
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    InstagramSession instaSession=new InstagramSession(mContext);
                    JSONParser jsonParser=new JSONParser();
                    JSONObject jsonObject = jsonParser
                            .getJSONFromUrlByGet((ApplicationData.API_URL + "/v1/users/search?access_token="+ instaSession.getAccessToken() + "&q="+userName).replace(" ","%20"));

                    // An empty data array gives an empty list and onListFetched; a missing one
                    // fails the query.
                    JSONArray data = jsonObject.getJSONArray(TAG_DATA);

                    for (int data_i = 0; data_i < data.length(); data_i++) {

                        JSONObject data_obj = data.getJSONObject(data_i);
                        // All four fields are required: one user missing any of them fails the
                        // whole query, and users parsed before it are dropped because the list is
                        // only passed on success.
                        String username = data_obj.getString("username");
                        String profilePic = data_obj.getString("profile_picture");
                        String fullName = data_obj.getString("full_name");
                        String id = data_obj.getString("id");
                        listUsers.add(new UserModel(username,profilePic,fullName,id));


                    }
                    return true;
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result)
                    mListener.onListFetched(listUsers);
                else
                    mListener.onQueryFailed(ex);
            }} .execute();
    }

    /**
     * Searches tags matching hashTag and returns each name with its media count, in a list made
     * for this call; spaces in the URL become %20 as in fetchUsersByName.
     */
    public void fetchHashtagsByName(final String hashTag,final HashtagListFetchListener mListener){
        final ArrayList<HashTagModel> listTags=new ArrayList<>();
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    InstagramSession instaSession=new InstagramSession(mContext);
                    JSONParser jsonParser=new JSONParser();
                    JSONObject jsonObject = jsonParser
                            .getJSONFromUrlByGet((ApplicationData.API_URL + "/v1/tags/search?access_token="+ instaSession.getAccessToken() + "&q="+hashTag).replace(" ","%20"));

                    JSONArray data = jsonObject.getJSONArray(TAG_DATA);

                    for (int data_i = 0; data_i < data.length(); data_i++) {

                        JSONObject data_obj = data.getJSONObject(data_i);
                        String tagName = data_obj.getString("name");
                        // getInt throws on a missing or non-numeric media_count, which fails the
                        // whole query and discards the tags collected so far.
                        int mediaCount = data_obj.getInt("media_count");
                        listTags.add(new HashTagModel(tagName,mediaCount));


                    }
                    return true;
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result)
                    mListener.onListFetched(listTags);
                else
                    mListener.onQueryFailed(ex);
            }} .execute();
    }

    /**
     * Next page of whatever listing last set nextUrl. Items are appended to listImages on the main
     * thread, and the end flag used is FragmentHome.hasNoMoreFeeds.
     */
    public void fetchFeedFiles(final ArrayList<ImageModel> listFiles){
        new AsyncTask<Void, Void, Boolean>() {
            // The page is joined to listImages in onPostExecute, on the main thread that reads it.
            ArrayList<ImageModel> page=new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONParser jsonParser=new JSONParser();

                    // Without a cursor no request is made: the end flag is set and the task
                    // returns false, so mediaLoadFailed runs with the ex field as it stands.
                    if(nextUrl!=null){
                        JSONObject jsonObject = jsonParser
                                .getJSONFromUrlByGet(nextUrl );
                        JSONArray data = jsonObject.getJSONArray(TAG_DATA);
                        JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                        // The cursor moves before the items are parsed, so if an item below fails,
                        // the next call asks for the page after this one rather than retrying it.
                        if(pagination_obj.has("next_url")){
                            nextUrl=pagination_obj.getString("next_url");
                        }else{
                            nextUrl=null;
                        }
                        if(nextUrl==null || nextUrl.length()<5){
                            FragmentHome.hasNoMoreFeeds=true;
                        }
                        for (int data_i = 0; data_i < data.length(); data_i++) {

                            JSONObject data_obj = data.getJSONObject(data_i);
                            JSONObject user_obj = data_obj.getJSONObject("user");
                            String userName = user_obj.getString("username");
                            String userID = user_obj.getString("id");
                            String captionText = "";
                            try{
                                JSONObject caption_obj = data_obj.getJSONObject("caption");
                                captionText = caption_obj.getString("text");
                            }catch(Exception ex){}
                            String image_id = data_obj.getString("link");
                            String created_time=data_obj.getString("created_time");
                            created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                            //----------------get likes
                            JSONObject likes_obj = data_obj.getJSONObject("likes");
                            String likes_count=likes_obj.getString("count");
                            //----------------get comments
                            JSONObject comments_obj = data_obj.getJSONObject("comments");
                            String comments_count=comments_obj.getString("count");
                            int type;
                            JSONObject thumb_obj,full_obj;
                            if(data_obj.getString("type").equals("image")){
                                type=0;
                                JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }else{
                                type=1;
                                JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                                JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }
                            String str_url = thumb_obj.getString(TAG_URL);
                            String full_url = full_obj.getString(TAG_URL);
                            int width=full_obj.getInt("width");
                            int height=full_obj.getInt("height");
                            String name = new File(full_url).getName();
                            page.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                        }
                        // Returning here skips the trailing return false, which only the no-cursor
                        // branch reaches.
                        return true;
                    }else{
                        FragmentHome.hasNoMoreFeeds=true;
                    }
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result) {
                    // listImages grows by this page, but the listener receives listFiles, the list
                    // the caller passed in; it shows the new items only if it is the same object
                    // as listImages.
                    listImages.addAll(page);
                    mListener.onMediaFetched(listFiles);
                } else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * Next page of a hashtag listing: follows nextUrl like fetchFeedFiles(list) and sets
     * HashTagImagesAvtivity.hasNoMoreImages when the new cursor is short or null, or when there
     * was no cursor to follow.
     */
    public void fetchHashTagFiles(final ArrayList<ImageModel> listFiles){
        new AsyncTask<Void, Void, Boolean>() {
            // The page is joined to listImages in onPostExecute, on the main thread that reads it.
            ArrayList<ImageModel> page=new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONParser jsonParser=new JSONParser();

                    if(nextUrl!=null){
                        JSONObject jsonObject = jsonParser
                                .getJSONFromUrlByGet(nextUrl );
                        JSONArray data = jsonObject.getJSONArray(TAG_DATA);
                        JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                        if(pagination_obj.has("next_url")){
                            nextUrl=pagination_obj.getString("next_url");
                        }else{
                            nextUrl=null;
                        }
                        // The only place that marks the hashtag screen finished after a request;
                        // the first-page hashtag fetch never does.
                        if(nextUrl==null || nextUrl.length()<5){
                            HashTagImagesAvtivity.hasNoMoreImages=true;
                        }
                        for (int data_i = 0; data_i < data.length(); data_i++) {

                            JSONObject data_obj = data.getJSONObject(data_i);
                            JSONObject user_obj = data_obj.getJSONObject("user");
                            String userName = user_obj.getString("username");
                            String userID = user_obj.getString("id");
                            String captionText = "";
                            try{
                                JSONObject caption_obj = data_obj.getJSONObject("caption");
                                captionText = caption_obj.getString("text");
                            }catch(Exception ex){}
                            String image_id = data_obj.getString("link");
                            String created_time=data_obj.getString("created_time");
                            created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                            //----------------get likes
                            JSONObject likes_obj = data_obj.getJSONObject("likes");
                            String likes_count=likes_obj.getString("count");
                            //----------------get comments
                            JSONObject comments_obj = data_obj.getJSONObject("comments");
                            String comments_count=comments_obj.getString("count");
                            int type;
                            JSONObject thumb_obj,full_obj;
                            if(data_obj.getString("type").equals("image")){
                                type=0;
                                JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }else{
                                type=1;
                                JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                                JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }
                            String str_url = thumb_obj.getString(TAG_URL);
                            String full_url = full_obj.getString(TAG_URL);
                            int width=full_obj.getInt("width");
                            int height=full_obj.getInt("height");
                            String name = new File(full_url).getName();
                            page.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                        }
                        return true;
                    }else{
                        // With no cursor the flag is set and the task fails without a request, so
                        // the listener's mediaLoadFailed runs.
                        HashTagImagesAvtivity.hasNoMoreImages=true;
                    }
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result) {
                    // Same handoff as fetchFeedFiles(list): listImages gains the page while the
                    // callback receives the caller's listFiles.
                    listImages.addAll(page);
                    mListener.onMediaFetched(listFiles);
                } else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * Next page that follows the shared cursor and appends to listImages. It sets
     * FragmentHome.hasNoMoreFeeds when the cursor runs out.
     */
    public void fetchPopularFiles(final ArrayList<ImageModel> listFiles){
        new AsyncTask<Void, Void, Boolean>() {
            // The page is joined to listImages in onPostExecute, on the main thread that reads it.
            ArrayList<ImageModel> page=new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONParser jsonParser=new JSONParser();

                    // A null cursor here can come from any listing that ran last on this instance,
                    // not only fetchPopularFiles; the home flag is set either way.
                    if(nextUrl!=null){
                        JSONObject jsonObject = jsonParser
                                .getJSONFromUrlByGet(nextUrl );
                        JSONArray data = jsonObject.getJSONArray(TAG_DATA);
                        JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                        if(pagination_obj.has("next_url")){
                            nextUrl=pagination_obj.getString("next_url");
                        }else{
                            nextUrl=null;
                        }
                        if(nextUrl==null || nextUrl.length()<5){
                            FragmentHome.hasNoMoreFeeds=true;
                        }
                        for (int data_i = 0; data_i < data.length(); data_i++) {

                            JSONObject data_obj = data.getJSONObject(data_i);
                            JSONObject user_obj = data_obj.getJSONObject("user");
                            String userName = user_obj.getString("username");
                            String userID = user_obj.getString("id");
                            String captionText = "";
                            try{
                                JSONObject caption_obj = data_obj.getJSONObject("caption");
                                captionText = caption_obj.getString("text");
                            }catch(Exception ex){}
                            String image_id = data_obj.getString("link");
                            String created_time=data_obj.getString("created_time");
                            created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                            //----------------get likes
                            JSONObject likes_obj = data_obj.getJSONObject("likes");
                            String likes_count=likes_obj.getString("count");
                            //----------------get comments
                            JSONObject comments_obj = data_obj.getJSONObject("comments");
                            String comments_count=comments_obj.getString("count");
                            int type;
                            JSONObject thumb_obj,full_obj;
                            if(data_obj.getString("type").equals("image")){
                                type=0;
                                JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }else{
                                type=1;
                                JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                                JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }
                            String str_url = thumb_obj.getString(TAG_URL);
                            String full_url = full_obj.getString(TAG_URL);
                            int width=full_obj.getInt("width");
                            int height=full_obj.getInt("height");
                            String name = new File(full_url).getName();
                            page.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                        }
                        return true;
                    }else{
                        FragmentHome.hasNoMoreFeeds=true;
                    }
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result) {
                    // The page joins listImages on the main thread, then the callback is given
                    // listFiles.
                    listImages.addAll(page);
                    mListener.onMediaFetched(listFiles);
                } else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * Next page of liked media. Unlike the feed, hashtag and popular overloads, it hands the
     * listener the shared listImages, which includes this page once onPostExecute has appended it.
     */
    public void fetchLikedFiles(final ArrayList<ImageModel> listFiles){
        new AsyncTask<Void, Void, Boolean>() {
            // The page is joined to listImages in onPostExecute, on the main thread that reads it.
            ArrayList<ImageModel> page=new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONParser jsonParser=new JSONParser();

                    if(nextUrl!=null){
                        JSONObject jsonObject = jsonParser
                                .getJSONFromUrlByGet(nextUrl );
                        JSONArray data = jsonObject.getJSONArray(TAG_DATA);
                        JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                        if(pagination_obj.has("next_url")){
                            nextUrl=pagination_obj.getString("next_url");
                        }else{
                            nextUrl=null;
                        }
                        // FragmentLiked's flag, the same one the liked first page sets, so either
                        // call can mark that screen finished.
                        if(nextUrl==null || nextUrl.length()<5){
                            FragmentLiked.hasNoMoreLikes=true;
                        }
                        for (int data_i = 0; data_i < data.length(); data_i++) {

                            JSONObject data_obj = data.getJSONObject(data_i);
                            JSONObject user_obj = data_obj.getJSONObject("user");
                            String userName = user_obj.getString("username");
                            String userID = user_obj.getString("id");
                            String captionText = "";
                            try{
                                JSONObject caption_obj = data_obj.getJSONObject("caption");
                                captionText = caption_obj.getString("text");
                            }catch(Exception ex){}
                            String image_id = data_obj.getString("link");
                            String created_time=data_obj.getString("created_time");
                            created_time=getDate(Long.parseLong(created_time) * 1000L,"dd MMM");
                            //----------------get likes
                            JSONObject likes_obj = data_obj.getJSONObject("likes");
                            String likes_count=likes_obj.getString("count");
                            //----------------get comments
                            JSONObject comments_obj = data_obj.getJSONObject("comments");
                            String comments_count=comments_obj.getString("count");
                            int type;
                            JSONObject thumb_obj,full_obj;
                            if(data_obj.getString("type").equals("image")){
                                type=0;
                                JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }else{
                                type=1;
                                JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                                JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }
                            String str_url = thumb_obj.getString(TAG_URL);
                            String full_url = full_obj.getString(TAG_URL);
                            int width=full_obj.getInt("width");
                            int height=full_obj.getInt("height");
                            String name = new File(full_url).getName();
                            page.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                        }
                        return true;
                    }else{
                        FragmentLiked.hasNoMoreLikes=true;
                    }
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result) {
                    listImages.addAll(page);
                    mListener.onMediaFetched(listImages);
                } else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * Next page of a user's media. It sets FragmentProfile.hasNoMoreItems, the flag
     * fetchSelfListFiles uses, not the detail screen's flag that fetchListFiles sets.
     */
    public void fetchListFiles(final ArrayList<ImageModel> listFiles){
        new AsyncTask<Void, Void, Boolean>() {
            // The page is joined to listImages in onPostExecute, on the main thread that reads it.
            ArrayList<ImageModel> page=new ArrayList<>();

            @Override
            protected Boolean doInBackground(Void... params) {
                try {
                    JSONParser jsonParser=new JSONParser();

                    if(nextUrl!=null){
                        JSONObject jsonObject = jsonParser
                                .getJSONFromUrlByGet(nextUrl );
                        JSONArray data = jsonObject.getJSONArray(TAG_DATA);
                        JSONObject pagination_obj=jsonObject.getJSONObject("pagination");
                        if(pagination_obj.has("next_url")){
                            nextUrl=pagination_obj.getString("next_url");
                        }else{
                            nextUrl=null;
                        }
                        if(nextUrl==null || nextUrl.length()<5){
                            FragmentProfile.hasNoMoreItems=true;
                        }
                        for (int data_i = 0; data_i < data.length(); data_i++) {

                            JSONObject data_obj = data.getJSONObject(data_i);
                            JSONObject user_obj = data_obj.getJSONObject("user");
                            String userName = user_obj.getString("username");
                            String userID = user_obj.getString("id");
                            String captionText = "";
                            try{
                                JSONObject caption_obj = data_obj.getJSONObject("caption");
                                captionText = caption_obj.getString("text");
                            }catch(Exception ex){}
                            String image_id = data_obj.getString("link");
                            String created_time=data_obj.getString("created_time");
                            // Same pattern as getDate, built for each item from the default locale
                            // and time zone, so the result matches getDate for the same seconds
                            // value.
                            SimpleDateFormat sdf=new SimpleDateFormat("dd MMM");
                            // created_time is in seconds
                            created_time=sdf.format(new Date(Long.parseLong(created_time) * 1000L));
                            //----------------get likes
                            JSONObject likes_obj = data_obj.getJSONObject("likes");
                            String likes_count=likes_obj.getString("count");
                            //----------------get comments
                            JSONObject comments_obj = data_obj.getJSONObject("comments");
                            String comments_count=comments_obj.getString("count");
                            int type;
                            JSONObject thumb_obj,full_obj;
                            if(data_obj.getString("type").equals("image")){
                                type=0;
                                JSONObject images_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = images_obj.getJSONObject(TAG_THUMBNAIL);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }else{
                                type=1;
                                JSONObject images_obj =  data_obj.getJSONObject(TAG_VIDEOS);
                                JSONObject thumb_img_obj = data_obj.getJSONObject(TAG_IMAGES);
                                thumb_obj = thumb_img_obj.getJSONObject(TAG_THUMBNAIL_VIDEO);
                                full_obj = images_obj.getJSONObject(TAG_STANDARD_RESOLUTION);
                            }
                            String str_url = thumb_obj.getString(TAG_URL);
                            String full_url = full_obj.getString(TAG_URL);
                            int width=full_obj.getInt("width");
                            int height=full_obj.getInt("height");
                            String name = new File(full_url).getName();
                            page.add(new ImageModel(full_url, name, str_url,userName,userID,type,captionText,created_time,likes_count,comments_count,image_id,width,height));

                        }
                        return true;
                    }else{
                        FragmentProfile.hasNoMoreItems=true;
                    }
                } catch (Exception ex) {
                    FetchDataAsync.this.ex=ex;
                    return false;
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                if(result) {
                    listImages.addAll(page);
                    mListener.onMediaFetched(listImages);
                } else
                    mListener.mediaLoadFailed(ex);
            }} .execute();
    }

    /**
     * Replaces the media listener, also for tasks already running, since their onPostExecute reads
     * the field when they finish. fetchUsersByName, fetchHashtagsByName and fetchUserInfoById take
     * their own listener and are not affected.
     */
    public void setDataListener(DataReceivedListener mDataListener)
    {
        mListener=mDataListener;
    }





    /**
     * Loads one profile into userInfo. With hasId true, userId is used as the id; otherwise it is
     * a search query and the first hit's id is used. The optional search, the profile request over
     * HttpURLConnection and the copy into userInfo run in that order on one worker thread.
     */
    public void fetchUserInfoById(final String userId,final UserInfoReceiver mListener,final boolean hasId){
        // Written on the calling thread before the task starts, so an earlier call's value is
        // replaced at once; the search step may overwrite it again with the resolved id.
        this.userId=userId;
        new AsyncTask<Void, Void, Boolean>() {
            // Held by this task alone, unlike the shared ex field, and handed to onLoadingError.
            Exception taskEx;
            @Override
            protected void onPreExecute() {
                // Runs on the thread that called execute, which AsyncTask expects to be the main
                // thread, before any network work begins.
                mListener.onLoadingStarted();
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // Resolving a name costs an extra request; if it fails, the profile request below
                // is never made.
                if(!hasId){
                    try{
                        InstagramSession instaSession=new InstagramSession(mContext);
                        JSONParser jsonParser=new JSONParser();
                        JSONObject jsonObject = jsonParser
                                .getJSONFromUrlByGet(ApplicationData.API_URL + "/v1/users/search?access_token="+ instaSession.getAccessToken() + "&q="+userId);
                        JSONArray data = jsonObject.getJSONArray(TAG_DATA);
                        // Takes the first hit whether or not its username equals the query; an
                        // empty data array throws here and the load fails.
                        JSONObject data_obj = data.getJSONObject(0);
                        FetchDataAsync.this.userId=data_obj.getString("id");
                    }catch(Exception ex){
                        taskEx=ex;
                        return false;
                    }
                }
                // Declared outside the try so the finally block can disconnect it.
                HttpURLConnection urlConnection = null;
                try {

                    InstagramSession mSession=new InstagramSession(mContext);
                    // Uses the field, not the parameter, so an id resolved by the search above
                    // takes effect.
                    URL url = new URL(ApplicationData.API_URL + "/v1/users/"+ FetchDataAsync.this.userId +"?access_token=" + mSession.getAccessToken());
                    urlConnection = (HttpURLConnection) url.openConnection();
                    urlConnection.setRequestMethod("GET");
                    urlConnection.setDoInput(true);
                    urlConnection.connect();

                    // getInputStream throws for HTTP error statuses, sending those responses to
                    // the catch along with network failures.
                    String response = Utils.streamToString(urlConnection.getInputStream());
                    System.out.println(response);
                    // From here you can convert String to JSON object
                    JSONObject jsonObj = (JSONObject) new JSONTokener(response).nextValue();
                    JSONObject data_obj=jsonObj.getJSONObject("data");
                    // Entries are put one at a time, so a missing key partway leaves the earlier
                    // ones in userInfo while onLoadingError is reported. Existing values for these
                    // keys are overwritten.
                    userInfo.put("id", data_obj.getString("id"));
                    userInfo.put("profile_picture", data_obj.getString("profile_picture"));
                    userInfo.put("username", data_obj.getString("username"));
                    userInfo.put("bio", data_obj.getString("bio"));
                    userInfo.put("website", data_obj.getString("website"));
                    // follows, followed_by and media come from the nested counts object and are
                    // stored as strings; the counts entry that fetchListFiles reads is not written
                    // here.
                    JSONObject count_obj=data_obj.getJSONObject("counts");
                    userInfo.put("follows", count_obj.getString("follows"));
                    userInfo.put("followed_by", count_obj.getString("followed_by"));
                    userInfo.put("media", count_obj.getString("media"));
                    userInfo.put("full_name", data_obj.getString("full_name"));
                    JSONObject meta_obj=jsonObj.getJSONObject("meta");
                    // meta.code is read last, so a response without data fails before it is
                    // reached and no code is stored.
                    userInfo.put("code", meta_obj.getString("code"));

                    return true;
                } catch (Exception ex) {
                    taskEx=ex;
                    return false;
                } finally {
                    // Runs on success and on failure; a failure before openConnection leaves
                    // urlConnection null, hence the check.
                    if (urlConnection != null)
                        urlConnection.disconnect();
                }
            }

            @Override
            protected void onPostExecute(Boolean result) {
                if(result){
                    // Passes the map held by this instance, the same object the constructor's
                    // caller supplied.
                    mListener.onLoadingCompleted(userInfo);
                }else{
                    mListener.onLoadingError(taskEx);
                }
                super.onPostExecute(result);
            }

        }.execute();
    }



}

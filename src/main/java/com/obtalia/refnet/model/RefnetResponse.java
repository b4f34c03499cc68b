/*
 * Parses a server JSON response and shifts every start and end time in the playlist and schedule
 * collections, nested songs included, by the gap between the New York and device zone offsets. It
 * writes the shifted values back with a trailing Z and re-serialises the whole tree. The
 * constructor runs initRefnetResponse first because initCurrentPlaylistPosition reads the shifted
 * playlist array that it sets. Callers then read entries with getPlaylistItem and
 * getPlaylistItemSeekOffset at an index such as getCurrentPosition, and both measure against the
 * same shifted clock from getGMTFromLocalTime.
 */
package com.obtalia.refnet.model;

import android.util.Log;

import com.crashlytics.android.Crashlytics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class RefnetResponse {

    private static final String TAG = "RefnetResponse";

    public static final String AMERICA_NEW_YORK = "America/New_York";

    private static final String TAG_SLOTS = "schedule";

    private static final String TAG_PLAYLIST = "playlist";

    private static final String TAG_COLLECTION = "collection";

    private static final String TAG_HI = "hi";

    private static final String TAG_LO = "lo";

    private static final String TAG_SONGS = "songs";

    private static final String TAG_M3U8 = "m3u8";

    private static final String TAG_MP4 = "mp4";

    private static final String TAG_WEBM = "webm";

    private static final String TAG_ID = "id";

    private static final String TAG_START = "starts";

    private static final String TAG_END = "ends";

    public static final String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Shared parser for the item getters. It uses the default zone, and parse stops after the
     * pattern, so the appended Z is skipped and the value is read as device-local time.
     */
    private static final DateFormat DATE_FORMAT = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);

    private static final String META = "meta";

    private static final String BASE_PATH = "base_path";

    private String mAllJson;

    /**
     * These public fields hold the same objects stored inside mAllJsonObject. Changes made through
     * them show up in getAllJsonObject but not in mAllJson.
     */
    public JSONObject mSlotsJsonObject;

    public JSONObject mPlaylistJsonObject;

    public JSONArray mPlaylistCollectionJsonArray;

    private JSONObject mAllJsonObject;

    /**
     * Index into the playlist collection set by initCurrentPlaylistPosition. It can equal the
     * array length when no entry covers now.
     */
    private int mCurrentPosition;

    public static RefnetResponse getInstanceSynchronously(String responseData) throws JSONException {
        return new RefnetResponse(responseData);
    }

    /**
     * Builds a PlaylistItem from the entry at index. A bad index or a missing mp4, webm, meta or
     * base_path key throws JSONException, while an unparseable date only leaves start or end null.
     */
    public PlaylistItem getPlaylistItem(int index) throws JSONException {
        JSONObject playlistItemJsonObject = mPlaylistCollectionJsonArray.getJSONObject(index);
        JSONObject mp4JsonObject = playlistItemJsonObject.getJSONObject(TAG_MP4);
        JSONObject webmJsonObject = playlistItemJsonObject.getJSONObject(TAG_WEBM);
        JSONObject metaJsonObject = mPlaylistJsonObject.getJSONObject(META);
        // The base path is forced to https before it is prefixed to each relative mp4 and webm
        // path.
        String basePath = metaJsonObject.getString(BASE_PATH).replace("http://", "https://");
        PlaylistItem playlistItem = new PlaylistItem();
        playlistItem.setId(playlistItemJsonObject.getLong(TAG_ID));
        playlistItem.setM3u8Url(playlistItemJsonObject.getString(TAG_M3U8));
        playlistItem.setMp4HighQualityAudioUrl(basePath + mp4JsonObject.getString(TAG_HI));
        playlistItem.setMp4LowQualityAudioUrl(basePath + mp4JsonObject.getString(TAG_LO));
        playlistItem.setWebmHighQualityAudioUrl(basePath + webmJsonObject.getString(TAG_HI));
        playlistItem.setWebmLowQualityAudioUrl(basePath + webmJsonObject.getString(TAG_LO));
        try {
            playlistItem.setStart(DATE_FORMAT.parse(playlistItemJsonObject.getString(TAG_START)));
            playlistItem.setEnd(DATE_FORMAT.parse(playlistItemJsonObject.getString(TAG_END)));
        } catch (ParseException parseException) {
            Timber.e(parseException);
        }
        return playlistItem;

    }

    /**
     * Returns the milliseconds from the entry's start to the shifted now; for example, a shifted
     * now of 12:00:30 and a start of 12:00:00 give 30000. It is negative for an entry that starts
     * later, and 0 when the start cannot be parsed.
     */
    public int getPlaylistItemSeekOffset(int index) throws JSONException {
        JSONObject playlistItemJsonObject = mPlaylistCollectionJsonArray.getJSONObject(index);
        int seekOffset = 0;
        try {
            Date itemStart = DATE_FORMAT.parse(playlistItemJsonObject.getString(TAG_START));
            seekOffset = (int) (getGMTFromLocalTime(new Date()).getTime() - itemStart.getTime());
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return seekOffset;
    }

    /**
     * Creates new RefnetResponse
     *
     * @param allJson
     * @throws JSONException
     */

    private RefnetResponse(String allJson) throws JSONException {
        mAllJson = allJson;
        initRefnetResponse();
        initCurrentPlaylistPosition();
    }

    private void initRefnetResponse() throws JSONException {
        mAllJsonObject = new JSONObject(mAllJson);
        long currentTime = System.currentTimeMillis();
        /*
         * Get default timezone delta
         */
        int defaultTimeZoneDelta = TimeZone.getDefault().getOffset(currentTime);
        /*
         * Get New York timezone delta
         */
        TimeZone newYorkTimeZone = TimeZone.getTimeZone(AMERICA_NEW_YORK);
        int newYorkTimeZoneDelta = newYorkTimeZone.getOffset(currentTime);
        /*
         * Compute correction delta
         */
        long correctionDelta = newYorkTimeZoneDelta - defaultTimeZoneDelta;
        /*
         * Get schedule & playlist objects
         */
        mPlaylistJsonObject = mAllJsonObject.getJSONObject(TAG_PLAYLIST);
        JSONArray playlistJsonArray = mPlaylistJsonObject.getJSONArray(TAG_COLLECTION);
        // timeshiftJsonArray edits the array in place and returns it, so the put calls store the
        // same instance again.
        playlistJsonArray = timeshiftJsonArray(playlistJsonArray, correctionDelta);
        mPlaylistJsonObject.put(TAG_COLLECTION, playlistJsonArray);

        mSlotsJsonObject = mAllJsonObject.getJSONObject(TAG_SLOTS);
        JSONArray slotJsonArray = mSlotsJsonObject.getJSONArray(TAG_COLLECTION);
        slotJsonArray = timeshiftJsonArray(slotJsonArray, correctionDelta);
        mSlotsJsonObject.put(TAG_COLLECTION, slotJsonArray);

        mAllJsonObject.put(TAG_PLAYLIST, mPlaylistJsonObject);
        mAllJsonObject.put(TAG_SLOTS, mSlotsJsonObject);
        // Read after the puts so it refers to the shifted collection that
        // initCurrentPlaylistPosition and getPlaylistItem use.
        mPlaylistCollectionJsonArray = mAllJsonObject.getJSONObject(TAG_PLAYLIST).getJSONArray(TAG_COLLECTION);
        // Re-serialised so that getAllJson returns the shifted times rather than the server's
        // originals.
        mAllJson = mAllJsonObject.toString();
    }

    /**
     * Both dates are parsed before anything is written, so an entry whose start or end fails to
     * parse is left wholly unchanged and logged. A missing start or end key throws JSONException
     * out of the constructor.
     */
    private JSONArray timeshiftJsonArray(JSONArray jsonArray, long correctionDelta) throws JSONException {
        DateFormat utcFormat = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject collectionJSONObject = jsonArray.getJSONObject(index);
            String endsDateString = collectionJSONObject.getString(TAG_END);
            String startsDateString = collectionJSONObject.getString(TAG_START);
            Date registeredEndsDate;
            Date registeredStartsDate;
            try {
                long endsLong = utcFormat.parse(endsDateString).getTime() + correctionDelta;
                registeredEndsDate = new Date(endsLong);
                long startsLong = utcFormat.parse(startsDateString).getTime() + correctionDelta;
                registeredStartsDate = new Date(startsLong);
                collectionJSONObject.put(TAG_END, utcFormat.format(registeredEndsDate) + "Z");
                collectionJSONObject.put(TAG_START, utcFormat.format(registeredStartsDate) + "Z");

                try {
                    // The songs array is optional. When it is absent, getJSONArray throws, the
                    // exception is caught and logged, and the entry keeps its shifted dates.
                    JSONArray subArray = collectionJSONObject.getJSONArray(TAG_SONGS);

                    if (subArray != null && subArray.length() > 0) {
                        subArray = shiftTimeSlotsForSub(subArray, correctionDelta);
                        collectionJSONObject.put(TAG_SONGS, subArray);
                    }
                } catch (JSONException e) {
                    Log.d("JSONException", "no songs in collection");
                }

                jsonArray.put(index, collectionJSONObject);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
            }

        }
        return jsonArray;
    }

    /**
     * Applies the same shift to nested songs, but optString lets a song lack a start or end. The
     * parse then fails and that song keeps its original values.
     */
    private JSONArray shiftTimeSlotsForSub(JSONArray jsonArray, long correctionDelta) throws JSONException {
        DateFormat utcFormat = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
        for (int index = 0; index < jsonArray.length(); index++) {
            JSONObject collectionJSONObject = jsonArray.getJSONObject(index);
            String endsDateString = collectionJSONObject.optString(TAG_END);
            String startsDateString = collectionJSONObject.optString(TAG_START);
            Date registeredEndsDate;
            Date registeredStartsDate;
            try {
                long endsLong = utcFormat.parse(endsDateString).getTime() + correctionDelta;
                registeredEndsDate = new Date(endsLong);
                long startsLong = utcFormat.parse(startsDateString).getTime() + correctionDelta;
                registeredStartsDate = new Date(startsLong);
                collectionJSONObject.put(TAG_END, utcFormat.format(registeredEndsDate) + "Z");
                collectionJSONObject.put(TAG_START, utcFormat.format(registeredStartsDate) + "Z");
                jsonArray.put(index, collectionJSONObject);
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
            }
        }
        return jsonArray;
    }

    /**
     * @return playlist collection json array count
     */

    public int getMaxInPlaylistCollectionJsonArray() {
        // Returns 0 when the public array field has been set to null.
        if (mPlaylistCollectionJsonArray == null) {
            return 0;
        }
        return mPlaylistCollectionJsonArray.length();
    }

    /**
     * Sets the position to the first item whose range holds the shifted now, with the start
     * inclusive and the end exclusive. If none matches, it ends equal to the array length.
     * Unparseable items never match but are still counted, so the position stays an index.
     */
    public void initCurrentPlaylistPosition() throws JSONException {
        // Reset first because this public method can run again after construction.
        mCurrentPosition = 0;
        // Uses the same shifted clock as getPlaylistItemSeekOffset so that the position and the
        // seek offset agree.
        Date currentTimeInGMT = getGMTFromLocalTime(new Date());
        DateFormat utcFormat = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);

        for (int index = 0; index < mPlaylistCollectionJsonArray.length(); index++) {
            JSONObject playlistItemJsonObj = mPlaylistCollectionJsonArray.getJSONObject(index);
            Date registeredStartsDate;
            Date registeredEndsDate;
            String dateStringStarts;
            String dateStringEnds;
            try {
                dateStringStarts = playlistItemJsonObj.getString(TAG_START);
                registeredStartsDate = utcFormat.parse(dateStringStarts);
                dateStringEnds = playlistItemJsonObj.getString(TAG_END);
                registeredEndsDate = utcFormat.parse(dateStringEnds);
                if (currentTimeInGMT.getTime() >= registeredStartsDate.getTime()
                        && currentTimeInGMT.getTime() < registeredEndsDate.getTime()) {

                    return;
                }
                mCurrentPosition++;
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
                mCurrentPosition++;
            }

        }
    }

    /**
     * Subtracts the device zone's offset at the given instant; with the device at UTC+2 the result
     * is two hours earlier.
     */
    private Date getGMTFromLocalTime(Date date) {

        long timezoneOffset = TimeZone.getDefault().getOffset(date.getTime());
        return new Date(date.getTime() - timezoneOffset);

    }

    public JSONObject getAllJsonObject() {
        return mAllJsonObject;
    }

    public String getAllJson() {
        return mAllJson;
    }

    /**
     * Replaces only the string; the parsed objects and the current position are not rebuilt from
     * it.
     */
    public void setAllJson(String allJson) {
        mAllJson = allJson;
    }

    public JSONObject getPlaylistJsonObject() {
        return mPlaylistJsonObject;
    }

    public JSONObject getSlotsJsonObject() {
        return mSlotsJsonObject;
    }

    public JSONArray getPlaylistCollectionJsonArray() {
        return mPlaylistCollectionJsonArray;
    }

    public int getCurrentPosition() {
        return mCurrentPosition;
    }

    /**
     * No range check is made, so an index outside the collection makes getPlaylistItem throw
     * JSONException.
     */
    public void setCurrentPosition(int currentPosition) {
        mCurrentPosition = currentPosition;
    }

}

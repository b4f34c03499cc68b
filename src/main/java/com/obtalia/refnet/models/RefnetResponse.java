/*
 * Parses a schedule JSON document and shifts every starts and ends value in the playlist and
 * schedule collections by the gap between the New York and device zone offsets, appending Z to
 * each. The constructor runs the shift and then the search for the item covering the current time,
 * in that order. Afterwards, getPlaylistUrl and getPlaylistItemSeekOffset read the shifted
 * playlist array by index.
 */
package com.obtalia.refnet.models;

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

public class RefnetResponse {
	
	private static final String TAG = "RefnetResponse";
	private static final String TAG_PLAYLIST	= "playlist";
	private static final String TAG_SONGS = "songs";
	private static final String BASE_PATH = "base_path";
	private static final String TAG_SLOTS = "schedule";
	private static final String TAG_COLLECTION = "collection";
	private static final String META = "meta";
	private static final String TAG_START 		= "starts";
	private static final String TAG_END 			= "ends";
	
	private static final String TAG_MP4 			= "mp4";
	private static final String TAG_LO 				= "lo";
	@SuppressWarnings("unused")
	private static final String TAG_HI 				= "hi";
	
	public static final String AMERICA_NEW_YORK = "America/New_York";
	
	public static final String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";
	
	
	private JSONObject mAllJsonObject;
	private String 		mAllJson;
	public JSONObject mPlaylistJsonObject;
	public JSONObject mSlotsJsonObject;
	public JSONArray 	mPlaylistCollectionJsonArray;
	/**
	 * Index of the first playlist item whose span contains the adjusted current time, or the item
	 * count when none does.
	 */
	private int mCurrentPosition;
	
	
	/**
	 * Get completed JSON response and generate RefnetResponse
	 * 
	 * @param pJson
	 * @return
	 */
	public static RefnetResponse getInstanceSynchronously(String pJson) throws JSONException{
		// Parsing and shifting run in the constructor, so malformed JSON or a missing required key
		// surfaces here as JSONException.
		return new RefnetResponse(pJson);
	}
	
	
			
	/**
	 * Concatenates the meta base_path with the item's mp4.lo path, adding no separator: "a/" and
	 * "b.mp4" give "a/b.mp4". A missing key or an index outside the array throws JSONException.
	 */
	public String getPlaylistUrl(int pPosition) throws JSONException {
		
		//get the item in the jsonArray
		String relativeUrl = mPlaylistCollectionJsonArray.getJSONObject(pPosition).getJSONObject(	TAG_MP4).getString(TAG_LO);
		
		//combine the base_path and relative path
		JSONObject metaInfo = mPlaylistJsonObject.getJSONObject(META);
		String basePath = metaInfo.getString(BASE_PATH);
		
		return basePath + relativeUrl;
	}
	
	/**
	 * Returns the milliseconds from the item's start to the adjusted current time. For example, a
	 * start of 10:00:00 and an adjusted now of 10:02:30 give 150000, a later start gives a
	 * negative value, and an unparsable start gives 0.
	 */
	public int getPlaylistItemSeekOffset(int pPosition) throws JSONException {
		int timeOffset = 0;
		
		// end and current time have to be GMT
		JSONObject currentPlaylistItem = mPlaylistCollectionJsonArray.getJSONObject(pPosition);
        SimpleDateFormat startDateFormat = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS); 
        
        try {
            // Parsing stops after the seconds field, so the Z suffix written during shifting is
            // ignored.
            Date startDate = startDateFormat.parse(currentPlaylistItem.getString(TAG_START));            
            Date now = getGMTFromLocalTime(new Date());
            timeOffset = (int)(now.getTime() - startDate.getTime() );
            
        } catch (ParseException e) {	
            e.printStackTrace();
        }
		
		
		return timeOffset;
	}
	
	
	
	/**
	 * The shift must finish and assign mPlaylistCollectionJsonArray before the position search
	 * reads it.
	 */
	private RefnetResponse(String pJson) throws JSONException{
		mAllJson = pJson;
		
		//New York
		 initRefnetResponse();
		 
		//Calculate current position in the playlist
        initCurrentPlaylistPosition();
	}



	private void initRefnetResponse() throws JSONException {
		mAllJsonObject = new JSONObject(this.mAllJson);
		
		// Both offsets are taken at the present instant, so daylight saving is applied as of now
		// rather than as of each item's own time.
		long currentTimeStamp = System.currentTimeMillis();
		// Device time zone offset in milliseconds
		int deviceTimeZoneOffset = TimeZone.getDefault().getOffset(currentTimeStamp);
		// Target time zone offset in milliseconds
		int targetTimeZoneOffset = TimeZone.getTimeZone(AMERICA_NEW_YORK).getOffset(currentTimeStamp);
		// Time difference between both time zones
		long timeIntervalDifference = targetTimeZoneOffset - deviceTimeZoneOffset;

		// assume always exists _Collection
		mPlaylistJsonObject = mAllJsonObject.getJSONObject(TAG_PLAYLIST);
		// The array is changed in place and returned, so this put stores the same array back.
		mPlaylistJsonObject.put(TAG_COLLECTION, timeshiftJsonArray(mPlaylistJsonObject.getJSONArray(TAG_COLLECTION), timeIntervalDifference));
		
		// assume always exists _Collection
		mSlotsJsonObject = mAllJsonObject.getJSONObject(TAG_SLOTS);
		mSlotsJsonObject.put(TAG_COLLECTION, timeshiftJsonArray(mSlotsJsonObject.getJSONArray(TAG_COLLECTION), timeIntervalDifference));
		
		// Replace old data 
		mAllJsonObject.put(TAG_PLAYLIST, mPlaylistJsonObject);
		mAllJsonObject.put(TAG_SLOTS, mSlotsJsonObject);
		
		// Overhand data
		mPlaylistCollectionJsonArray = mAllJsonObject.getJSONObject(TAG_PLAYLIST).getJSONArray(TAG_COLLECTION);
		// The string form is regenerated so that it carries the shifted times.
		mAllJson = mAllJsonObject.toString();
	}

	
	/**
	 * Adds myTimeInterval to each item's starts and ends, parsing and formatting in the device
	 * zone. For example, with the device at UTC+1 and New York at UTC-5 the interval is -6 hours,
	 * so 10:00:00 becomes 04:00:00Z.
	 */
	private JSONArray timeshiftJsonArray(JSONArray collectionData, long myTimeInterval)
			throws JSONException {
		JSONObject iLine;
		String iEnd;
		String iStart;
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		for (int i = 0; i < collectionData.length(); i++) {
			iLine = collectionData.getJSONObject(i);
			// An absent starts or ends key throws and ends the whole parse. An unparsable value is
			// only logged, and the item stays unchanged because both values are parsed before
			// either is written.
			iEnd = iLine.getString(TAG_END);
			iStart = iLine.getString(TAG_START);
			Date timeshiftEnd;
			Date timeshiftStart;
			try {
				Date endDate = df.parse(iEnd);
				long shiftEnd = endDate.getTime() + myTimeInterval;
				timeshiftEnd = new Date(shiftEnd);
				Date startDate = df.parse(iStart);
				long shiftStart = startDate.getTime() + myTimeInterval;
				timeshiftStart = new Date(shiftStart);
				iLine.put(TAG_END, df.format(timeshiftEnd) + "Z");
				iLine.put(TAG_START, df.format(timeshiftStart) + "Z");
				try {
					// A missing or non-array songs key falls into the catch, and the item keeps
					// its already shifted times.
					JSONArray iSongs = iLine.getJSONArray(TAG_SONGS);
					if (iSongs != null && iSongs.length() > 0) {
						iLine.put(TAG_SONGS,
								shiftTimeSlotsForSub(iSongs, myTimeInterval));
					}
				} catch (org.json.JSONException e) {
					Log.d("JSONException", "no songs in collection");
				}
				collectionData.put(i, iLine);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
			}

		}
		return collectionData;
	}

	/**
	 * Shifts nested song times in the same way, but a missing key yields an empty string whose
	 * parse failure is logged, leaving that song unchanged.
	 */
	private JSONArray shiftTimeSlotsForSub(JSONArray collectionData,
			long myTimeInterval) throws JSONException {
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		for (int i = 0; i < collectionData.length(); i++) {
			JSONObject iLine = collectionData.getJSONObject(i);
			String iEnd = iLine.optString(TAG_END);
			String iStart = iLine.optString(TAG_START);
			Date timeshiftEnd;
			Date timeshiftStart;
			try {
				Date endDate = df.parse(iEnd);
				long shiftEnd = endDate.getTime() + myTimeInterval;
				timeshiftEnd = new Date(shiftEnd);
				Date startDate = df.parse(iStart);
				long shiftStart = startDate.getTime() + myTimeInterval;
				timeshiftStart = new Date(shiftStart);
				iLine.put(TAG_END, df.format(timeshiftEnd) + "Z");
				iLine.put(TAG_START, df.format(timeshiftStart) + "Z");
				collectionData.put(i, iLine);
			} catch (ParseException e) {
				Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
			}
		}
		return collectionData;
	}
	
	
	/**
	 * Returns 0 when the array was never set.
	 */
	public int getMaxInPlaylistCollectionJsonArray(){
		return (mPlaylistCollectionJsonArray == null ? 0 : mPlaylistCollectionJsonArray.length());
	}
	
	
	/**
	 * Calculate the current position in the playlistCollection
	 * 
	 */
	public void initCurrentPlaylistPosition() throws JSONException {
        // Stops at the first item where start <= now < end. For example, items 09:00-10:00 and
        // 10:00-11:00 with an adjusted now of 10:30 give 1; when no item matches, the result is
        // the item count.
        mCurrentPosition = 0;
        Date now = getGMTFromLocalTime(new Date());
        SimpleDateFormat startDateFormat = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
        SimpleDateFormat endDateFormat = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
        for(int i=0; i<mPlaylistCollectionJsonArray.length(); i++){
            // end and current time have to be GMT
            JSONObject currentPlaylistItem = mPlaylistCollectionJsonArray.getJSONObject(i);
            try {
                Date startDate = startDateFormat.parse(currentPlaylistItem.getString(TAG_START));
                Date endDate = endDateFormat.parse(currentPlaylistItem.getString(TAG_END));
                if(now.getTime() >= startDate.getTime() && now.getTime() < endDate.getTime())
                    return;
                else
                	mCurrentPosition++;
            } catch (ParseException e) {
                Log.e(TAG, e.getMessage(), e);
                Crashlytics.logException(e);
                // An item whose times fail to parse is counted as not matching.
                mCurrentPosition++;
            }
        }
    }

    /**
     * Shift a local time to GMT by removing the device's time zone offset.
     * @param localTime Local date
     * @return Date shifted to GMT
     */

    private Date getGMTFromLocalTime(Date localTime) {
		// Subtracts the device zone's offset at that instant, so on a UTC+2 device the result is
		// two hours earlier than the input.
		TimeZone tz = TimeZone.getDefault();
		long utcOffset = tz.getOffset(localTime.getTime());
		long gmtTime = localTime.getTime() - utcOffset;
		return new Date(gmtTime);				
	}

	/***
	 * @return the mAllJsonObject
	 */
	public JSONObject getAllJsonObject() {
		return mAllJsonObject;
	}

	/***
	 * @return the mAllJson
	 */
	public String getAllJson() {
		return mAllJson;
	}

	
	// SETTER and GETTER
	/***
	 * @param mAllJson the mAllJson to set
	 */
	public void setAllJson(String mAllJson) {
		// Only the string changes; the parsed JSON objects and the array keep their contents.
		this.mAllJson = mAllJson;
	}
	

	/***
	 * @return the mPlaylistJsonObject
	 */
	public JSONObject getPlaylistJsonObject() {
		return mPlaylistJsonObject;
	}

	/***
	 * @return the mSlotsJsonObject
	 */
	public JSONObject getSlotsJsonObject() {
		return mSlotsJsonObject;
	}

	/***
	 * @return the mPlaylistCollectionJsonArray
	 */
	public JSONArray getPlaylistCollectionJsonArray() {
		return mPlaylistCollectionJsonArray;
	}

	/***
	 * @return the mCurrentPosition
	 */
	public int getCurrentPosition() {
		return mCurrentPosition;
	}

	/**
	 * @param pCurrentPosition the mCurrentPosition to set
	 */
	public void setCurrentPosition(int pCurrentPosition) {
		// The value is stored as given; a later getPlaylistUrl call with an index outside the
		// array throws JSONException.
		this.mCurrentPosition = pCurrentPosition;
	}
	
	
	
	
	

}

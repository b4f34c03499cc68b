/*
 * Holds a song's title, artist, and start and end timestamps as Gson-exposed strings, and converts
 * the timestamps to Date only when asked, using the shared pattern.
 */
package com.obtalia.refnet.model;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Song {
		
	@Expose
	private String title;
	@Expose
	private String artist;
	@Expose
	private String starts;
	@Expose
	private String ends;
	
	public static final String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";
	
	
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	public String getEnds() {
		return ends;
	}
	public void setEnds(String ends) {
		this.ends = ends;
	}
	public String getStarts() {
		return starts;
	}
	public void setStarts(String starts) {
		this.starts = starts;
	}
	public String getArtist() {
		return artist;
	}
	public void setArtist(String artist) {
		this.artist = artist;
	}
	public Date getStartsDate() {	
		return convertStringToDate(starts);		
	}
	public Date getEndsDate() {	
		return convertStringToDate(ends);
	}
	/**
	 * A new SimpleDateFormat is built on each call, so parsing uses the device's default time
	 * zone. When the text does not match the pattern, the exception is logged and null is
	 * returned.
	 */
	private Date convertStringToDate(String date) {
		Date parsed = null;
		DateFormat df = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
		try {
			parsed = df.parse(date);
		} catch (ParseException e) {
			Crashlytics.logException(e);
		}
		return parsed;
	}
	
}

/*
 * Holds one playlist entry's id, time range and audio locations as plain fields with getters and
 * setters. RefnetResponse.getPlaylistItem fills it from one entry of the playlist collection.
 */
package com.obtalia.refnet.model;

import java.util.Date;

public class PlaylistItem {

    /**
     * Id
     */
    private long mId;

    /**
     * Starts
     */
    private Date mStart;

    /**
     * Ends
     */
    private Date mEnd;

    /**
     * High quality audio file Url
     */
    private String mMp4HighQualityAudioUrl;

    /**
     * Low quality audio file Url
     */
    private String mMp4LowQualityAudioUrl;

    /**
     * Webm High quality audio File Url
     */
    private String mWebmHighQualityAudioUrl;

    /**
     * Webm low quality audio File Url
     */
    private String mWebmLowQualityAudioUrl;

    /**
     * M3U8 Url
     */
    private String mM3u8Url;

    public long getId() {
        return mId;
    }

    public void setId(long id) {
        mId = id;
    }

    /**
     * Null when getPlaylistItem could not parse the start; a failed start parse also leaves the
     * end unset.
     */
    public Date getStart() {
        return mStart;
    }

    public void setStart(Date start) {
        mStart = start;
    }

    /**
     * Can be null on its own when only the end failed to parse, in which case the start is still
     * set.
     */
    public Date getEnd() {
        return mEnd;
    }

    public void setEnd(Date end) {
        mEnd = end;
    }

    public String getMp4HighQualityAudioUrl() {
        return mMp4HighQualityAudioUrl;
    }

    public void setMp4HighQualityAudioUrl(String mp4HighQualityAudioUrl) {
        mMp4HighQualityAudioUrl = mp4HighQualityAudioUrl;
    }

    public String getMp4LowQualityAudioUrl() {
        return mMp4LowQualityAudioUrl;
    }

    public void setMp4LowQualityAudioUrl(String mp4LowQualityAudioUrl) {
        mMp4LowQualityAudioUrl = mp4LowQualityAudioUrl;
    }

    public String getWebmHighQualityAudioUrl() {
        return mWebmHighQualityAudioUrl;
    }

    public void setWebmHighQualityAudioUrl(String webmHighQualityAudioUrl) {
        mWebmHighQualityAudioUrl = webmHighQualityAudioUrl;
    }

    public String getWebmLowQualityAudioUrl() {
        return mWebmLowQualityAudioUrl;
    }

    public void setWebmLowQualityAudioUrl(String webmLowQualityAudioUrl) {
        mWebmLowQualityAudioUrl = webmLowQualityAudioUrl;
    }

    /**
     * Unlike the mp4 and webm values, this is stored exactly as the entry gives it, with no base
     * path added.
     */
    public String getM3u8Url() {
        return mM3u8Url;
    }

    public void setM3u8Url(String m3u8Url) {
        mM3u8Url = m3u8Url;
    }
}

/*
 * Slot is a Gson model of one broadcast schedule entry: the plain fields carry program, resource,
 * show and organization data, and the accessors read and replace them. The starts and ends times
 * stay as text and are parsed into Date objects only when getStartsDate or getEndsDate is called.
 * Parsing goes through one private helper that reports failures to Crashlytics and returns null
 * instead of throwing, so callers must check for null. toString lists every field for inspection.
 */
package com.obtalia.refnet.model;

import com.crashlytics.android.Crashlytics;
import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Gson fills instances through the implicit no-argument constructor, so field initializers such as
 * the empty songs list still apply when a key is absent from the JSON.
 */
public class Slot {

    /**
     * The quoted T is a literal separator and the pattern has no zone, so "2020-03-14T18:30:00" is
     * read as 18:30 in the device's default time zone.
     */
    public final static String YYYY_MM_DD_T_HH_MM_SS = "yyyy-MM-dd'T'HH:mm:ss";

    /**
     * Gson maps this nested JSON object onto Image's own fields; it stays null when the key is
     * missing.
     */
    @Expose
    private Image image;

    @Expose
    private String title;

    /**
     * Kept as raw text in the YYYY_MM_DD_T_HH_MM_SS form; getEndsDate converts it on demand.
     */
    @Expose
    private String ends;

    @Expose
    private String starts;

    @Expose
    private String station;

    /**
     * Starts as an empty list, so a response without a songs key yields an empty list rather than
     * null; a songs key holding JSON null still sets it to null.
     */
    @Expose
    private List<Song> songs = new ArrayList<>();

    @Expose
    private String artist;

    @Expose
    @SerializedName("resource_title")
    private String resourceTitle;

    @Expose
    @SerializedName("resource_titling")
    private String resourceTitling;

    @Expose
    @SerializedName("resource_id")
    private String resourceId;

    @Expose
    @SerializedName("resource_slot_id")
    private String resourceSlotId;

    @Expose
    @SerializedName("resource_speaker")
    private String resourceSpeaker;

    @Expose
    @SerializedName("resource_url")
    private String resourceUrl;

    /**
     * Boxed so a missing key stays null; unboxing it into an int would throw NullPointerException.
     */
    @Expose
    @SerializedName("resource_duration")
    private Integer resourceDuration;

    @Expose
    @SerializedName("resource_marquee")
    private String resourceMarquee;

    /**
     * Held as free text with no check against a fixed set of values.
     */
    @Expose
    @SerializedName("slot_type")
    private String slotType;

    @Expose
    @SerializedName("slot_show_id")
    private String slotShowId;

    @Expose
    @SerializedName("show_organization_id")
    private String showOrganizationId;

    @Expose
    @SerializedName("show_title")
    private String showTitle;

    @Expose
    @SerializedName("show_preposition")
    private String showPreposition;

    @Expose
    @SerializedName("show_host")
    private String showHost;

    @Expose
    @SerializedName("show_description")
    private String showDescription;

    @Expose
    @SerializedName("show_duration")
    private Integer showDuration;

    @Expose
    @SerializedName("show_image")
    private String showImage;

    @Expose
    @SerializedName("show_copyright")
    private String showCopyright;

    @Expose
    @SerializedName("organization_id")
    private String organizationId;

    @Expose
    @SerializedName("organization_name")
    private String organizationName;

    @Expose
    @SerializedName("organization_description")
    private String organizationDescription;

    public Image getImage() {
        return image;
    }

    public void setImage(Image image) {
        this.image = image;
    }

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

    public String getStation() {
        return station;
    }

    public void setStation(String station) {
        this.station = station;
    }

    /**
     * Returns the held list itself, so changes made through it show up in this slot.
     */
    public List<Song> getSongs() {
        return songs;
    }

    /**
     * Stores the given reference as is, which may be null.
     */
    public void setSongs(List<Song> songs) {
        this.songs = songs;
    }

    public String getArtist() {
        return artist;
    }

    public void setArtist(String artist) {
        this.artist = artist;
    }

    public String getResourceTitle() {
        return resourceTitle;
    }

    public void setResourceTitle(String resourceTitle) {
        this.resourceTitle = resourceTitle;
    }

    public String getResourceTitling() {
        return resourceTitling;
    }

    public void setResourceTitling(String resourceTitling) {
        this.resourceTitling = resourceTitling;
    }

    public String getResourceId() {
        return resourceId;
    }

    public void setResourceId(String resourceId) {
        this.resourceId = resourceId;
    }

    public String getResourceSlotId() {
        return resourceSlotId;
    }

    public void setResourceSlotId(String resourceSlotId) {
        this.resourceSlotId = resourceSlotId;
    }

    public String getResourceSpeaker() {
        return resourceSpeaker;
    }

    public void setResourceSpeaker(String resourceSpeaker) {
        this.resourceSpeaker = resourceSpeaker;
    }

    public String getResourceUrl() {
        return resourceUrl;
    }

    public void setResourceUrl(String resourceUrl) {
        this.resourceUrl = resourceUrl;
    }

    public Integer getResourceDuration() {
        return resourceDuration;
    }

    public void setResourceDuration(Integer resourceDuration) {
        this.resourceDuration = resourceDuration;
    }

    public String getResourceMarquee() {
        return resourceMarquee;
    }

    public void setResourceMarquee(String resourceMarquee) {
        this.resourceMarquee = resourceMarquee;
    }

    public String getSlotType() {
        return slotType;
    }

    public void setSlotType(String slotType) {
        this.slotType = slotType;
    }

    public String getSlotShowId() {
        return slotShowId;
    }

    public void setSlotShowId(String slotShowId) {
        this.slotShowId = slotShowId;
    }

    public String getShowOrganizationId() {
        return showOrganizationId;
    }

    public void setShowOrganizationId(String showOrganizationId) {
        this.showOrganizationId = showOrganizationId;
    }

    public String getShowTitle() {
        return showTitle;
    }

    public void setShowTitle(String showTitle) {
        this.showTitle = showTitle;
    }

    public String getShowPreposition() {
        return showPreposition;
    }

    public void setShowPreposition(String showPreposition) {
        this.showPreposition = showPreposition;
    }

    public String getShowHost() {
        return showHost;
    }

    public void setShowHost(String showHost) {
        this.showHost = showHost;
    }

    public String getShowDescription() {
        return showDescription;
    }

    public void setShowDescription(String showDescription) {
        this.showDescription = showDescription;
    }

    public Integer getShowDuration() {
        return showDuration;
    }

    public void setShowDuration(Integer showDuration) {
        this.showDuration = showDuration;
    }

    public String getShowImage() {
        return showImage;
    }

    public void setShowImage(String showImage) {
        this.showImage = showImage;
    }

    public String getShowCopyright() {
        return showCopyright;
    }

    public void setShowCopyright(String showCopyright) {
        this.showCopyright = showCopyright;
    }

    public String getOrganizationId() {
        return organizationId;
    }

    public void setOrganizationId(String organizationId) {
        this.organizationId = organizationId;
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public String getOrganizationDescription() {
        return organizationDescription;
    }

    public void setOrganizationDescription(String organizationDescription) {
        this.organizationDescription = organizationDescription;
    }

    /**
     * Parses on every call, so each call returns a new Date, or null when starts cannot be parsed.
     */
    public Date getStartsDate() {
        return convertStringToDate(this.starts);
    }

    public Date getEndsDate() {
        return convertStringToDate(this.ends);
    }

    /**
     * Turns a schedule string into a Date, logging and returning null on a ParseException instead
     * of propagating it.
     */
    private Date convertStringToDate(String dateString) {
        // A new formatter is built per call because SimpleDateFormat keeps mutable parse state and
        // must not be shared across threads.
        DateFormat dateFormat = new SimpleDateFormat(YYYY_MM_DD_T_HH_MM_SS);
        try {
            // DateFormat.parse(String) needs only a leading match, so text after the seconds, such
            // as a fraction or zone offset, is ignored.
            return dateFormat.parse(dateString);
        } catch (ParseException e) {
            // The exception is recorded for crash reporting and swallowed; the null return is the
            // only signal to the caller.
            Crashlytics.logException(e);
            return null;
        }
    }

    @Override
    public String toString() {
        // Null fields print as the text null, and songs and image use their own toString output.
        return "Slot{" +
                "image=" + image +
                ", title='" + title + '\'' +
                ", ends='" + ends + '\'' +
                ", starts='" + starts + '\'' +
                ", station='" + station + '\'' +
                ", songs=" + songs +
                ", artist='" + artist + '\'' +
                ", resourceTitle='" + resourceTitle + '\'' +
                ", resourceTitling='" + resourceTitling + '\'' +
                ", resourceId='" + resourceId + '\'' +
                ", resourceSlotId='" + resourceSlotId + '\'' +
                ", resourceSpeaker='" + resourceSpeaker + '\'' +
                ", resourceUrl='" + resourceUrl + '\'' +
                ", resourceDuration=" + resourceDuration +
                ", resourceMarquee='" + resourceMarquee + '\'' +
                ", slotType='" + slotType + '\'' +
                ", slotShowId='" + slotShowId + '\'' +
                ", showOrganizationId='" + showOrganizationId + '\'' +
                ", showTitle='" + showTitle + '\'' +
                ", showPreposition='" + showPreposition + '\'' +
                ", showHost='" + showHost + '\'' +
                ", showDescription='" + showDescription + '\'' +
                ", showDuration='" + showDuration + '\'' +
                ", showImage='" + showImage + '\'' +
                ", showCopyright='" + showCopyright + '\'' +
                ", organizationId='" + organizationId + '\'' +
                ", organizationName='" + organizationName + '\'' +
                ", organizationDescription='" + organizationDescription + '\'' +
                '}';
    }
}

/*
 * Listens on the default EventBus and turns playback events into AnalyticsUtil calls, adding the
 * slot details that the events themselves do not carry. ReceivedNowPlayingEvent replaces the
 * cached schedule. StartPlayingEvent restarts the play timer and picks the schedule slot whose
 * time range contains the shifted current time. Stop, buffering and next-position events then
 * report against that remembered slot and the elapsed timer. Nothing is delivered until
 * subscribe() is called. A play start before any schedule has arrived leaves the current slot
 * null, so the later reports return early.
 */
package com.obtalia.refnet.util;

import androidx.annotation.Nullable;

import com.obtalia.refnet.event.CurrentPlayingPositionNextEvent;
import com.obtalia.refnet.event.CurrentPlayingPositionSetEvent;
import com.obtalia.refnet.event.PlaylistIsBufferingEvent;
import com.obtalia.refnet.event.PlaylistIsNotBufferingEvent;
import com.obtalia.refnet.event.PlaylistReadyEvent;
import com.obtalia.refnet.event.ReceivedNowPlayingEvent;
import com.obtalia.refnet.event.RefnetResponseEvent;
import com.obtalia.refnet.event.StartPlayingEvent;
import com.obtalia.refnet.event.StopPlayingEvent;
import com.obtalia.refnet.event.StoppedPlayingEvent;
import com.obtalia.refnet.event.UiIsReadyEvent;
import com.obtalia.refnet.event.WeakConnectionDetectedEvent;
import com.obtalia.refnet.model.Slot;

import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import timber.log.Timber;

/**
 * Keeps track of app state so we can track events when there isn't necessarily all the
 * information we need to track in the event object.  Is registered with
 * {@link org.greenrobot.eventbus.EventBus}.
 */
public class AnalyticsTrackingEventHandler {

    /**
     * Copy of the slots from the latest ReceivedNowPlayingEvent, searched in list order by
     * getCurrentSlot; empty until the first such event.
     */
    private ArrayList<Slot> mSlots = new ArrayList<>();
    /**
     * Slot that was live at the last play start, or the slot moved to on a next-position event;
     * null when no slot matched, which turns off the stop, buffering and finished reports.
     */
    private Slot mCurrentPlayingSlot;
    /**
     * System.currentTimeMillis() at the last StartPlayingEvent; every play-time figure in seconds
     * is measured from this value.
     */
    private long mPlayStartTime;

    public AnalyticsTrackingEventHandler() {
    }

    public void subscribe() {
        EventBus.getDefault().register(this);
    }   

    @Subscribe
    public void onEvent(UiIsReadyEvent event) {
        Timber.d("UiIsReadyEvent");

    }

    @Subscribe
    public void onEvent(StartPlayingEvent event) {
        // The timer is reset before the slot lookup, so a start with no matching slot still
        // restarts the play time.
        setPlayStartTimeToNow();
        mCurrentPlayingSlot = getCurrentSlot();
        Timber.d("StartPlayingEvent:%s", mCurrentPlayingSlot);
        if (mCurrentPlayingSlot == null) {
            return;
        }
        AnalyticsUtil.trackPlay(mCurrentPlayingSlot.getResourceTitle(),
                mCurrentPlayingSlot.getShowTitle() == null
                        ? mCurrentPlayingSlot.getTitle()
                        : mCurrentPlayingSlot.getShowTitle(),
                mCurrentPlayingSlot.getOrganizationName(),
                mCurrentPlayingSlot.getShowHost(),
                mCurrentPlayingSlot.getSlotType(),
                mCurrentPlayingSlot.getStartsDate(),
                mCurrentPlayingSlot.getEndsDate());
    }

    @Subscribe
    public void onEvent(StopPlayingEvent event) {
        Slot slot = mCurrentPlayingSlot;
        Timber.d("StopPlayingEvent:%s", slot);
        if (slot == null) {
            return;
        }

        // duration = slot end time - slot start time
        int totalDurationSeconds = (int) ((mCurrentPlayingSlot.getEndsDate().getTime() - mCurrentPlayingSlot.getStartsDate().getTime()) / TimeUnit.SECONDS.toMillis(1));
        // play duration = min(duration, total play time, now - slot start time)
        int playDurationSeconds = Math.min(totalDurationSeconds, Math.min(getTotalPlayTimeSeconds(), (int) ((getLocalCurrentTimeInGMT().getTime() - mCurrentPlayingSlot.getStartsDate().getTime()) / TimeUnit.SECONDS.toMillis(1))));
        // Example: for a 10:00–11:00 slot the total is 3600 s; after 900 s of play, 1500 s into
        // the slot, the play duration is min(3600, min(900, 1500)) = 900, while the continuous
        // figure below is the raw 900 s timer. The slot is not cleared afterwards.
        AnalyticsUtil.trackStop(slot.getResourceTitle(),
                slot.getShowTitle() == null
                        ? slot.getTitle()
                        : slot.getShowTitle(),
                slot.getOrganizationName(),
                slot.getShowHost(),
                slot.getSlotType(),
                totalDurationSeconds,
                playDurationSeconds,
                getTotalPlayTimeSeconds(),
                mCurrentPlayingSlot.getStartsDate(),
                mCurrentPlayingSlot.getEndsDate());
    }

    @Subscribe
    public void onEvent(StoppedPlayingEvent event) {
        Timber.d("StoppedPlayingEvent:%s", mCurrentPlayingSlot);
    }

    @Subscribe
    public void onEvent(ReceivedNowPlayingEvent event) {
        Timber.d("ReceivedNowPlayingEvent");
        // Replaces the previous schedule outright, so slots missing from the new event can no
        // longer be found by getCurrentSlot.
        mSlots = new ArrayList<Slot>(event.getSlots());
    }

    @Subscribe
    public void onEvent(RefnetResponseEvent event) {
        // Logs the full JSON of a successful response, or null when RefnetRequestTask could not
        // fetch or parse it.
        Timber.d("RefnetResponseEvent %s", (event.getResponse() != null ? event.getResponse().getAllJson() : null));
    }

    @Subscribe
    public void onEvent(PlaylistIsBufferingEvent event) {
        Slot slot = mCurrentPlayingSlot;
        Timber.d("PlaylistIsBufferingEvent: %s", slot);
        if (slot == null) {
            return;
        }
        AnalyticsUtil.trackPlaylistBuffering(slot.getResourceTitle(),
                slot.getShowTitle() == null
                        ? slot.getTitle()
                        : slot.getShowTitle(),
                slot.getOrganizationName(),
                slot.getShowHost(),
                slot.getSlotType());
    }

    @Subscribe
    public void onEvent(PlaylistIsNotBufferingEvent event) {
    }

    @Subscribe
    public void onEvent(PlaylistReadyEvent event) {
        Timber.d("PlaylistReadyEvent");
    }

    @Subscribe
    public void onEvent(CurrentPlayingPositionNextEvent event) {
        // The lookup uses the current time, so this is whichever slot is live now, which may still
        // be the same slot as mCurrentPlayingSlot.
        Slot currentSlot = getCurrentSlot();
        Timber.d("CurrentPlayingPositionNextEvent %s", currentSlot);
        // only report when both the new current slot and the previously playing slot are known
        if (currentSlot != null && mCurrentPlayingSlot != null) {
            // play has finished so send Episode Finished event
            // duration = slot end time - slot start time
            int totalDurationSeconds = (int) ((mCurrentPlayingSlot.getEndsDate().getTime() - mCurrentPlayingSlot.getStartsDate().getTime()) / TimeUnit.SECONDS.toMillis(1));
            // play duration = min(duration, total play time)
            int playDurationSeconds = Math.min(totalDurationSeconds, getTotalPlayTimeSeconds());
            // Example: a 3600 s slot with a timer at 4000 s reports a play duration of min(3600,
            // 4000) = 3600; the play timer is not reset here, so the next report still measures
            // from the original start.
            AnalyticsUtil.trackEpisodeFinished(mCurrentPlayingSlot.getResourceTitle(),
                    mCurrentPlayingSlot.getShowTitle() == null
                        ? mCurrentPlayingSlot.getTitle()
                        : mCurrentPlayingSlot.getShowTitle(),
                    mCurrentPlayingSlot.getOrganizationName(),
                    mCurrentPlayingSlot.getShowHost(),
                    mCurrentPlayingSlot.getSlotType(),
                    totalDurationSeconds,
                    playDurationSeconds,
                    mCurrentPlayingSlot.getStartsDate(),
                    mCurrentPlayingSlot.getEndsDate());

            // Only advanced when both slots are known; if nothing is live now, the old slot stays
            // current.
            mCurrentPlayingSlot = currentSlot;
        }

    }

    @Subscribe
    public void onEvent(CurrentPlayingPositionSetEvent event) {
        Timber.d("CurrentPlayingPositionSetEvent");
    }

    @Subscribe
    public void onEvent(WeakConnectionDetectedEvent event) {
        Timber.d("WeakConnectionDetectedEvent");
    }

    private void setPlayStartTimeToNow() {
        mPlayStartTime = System.currentTimeMillis();
    }

    private int getTotalPlayTimeSeconds() {
        // Integer division truncates, so 1999 ms becomes 1 s.
        return (int) (getTotalPlayTimeMilliseconds() / TimeUnit.SECONDS.toMillis(1));
    }

    private int getTotalPlayTimeMilliseconds() {
        // Clamped at zero, so a wall clock that moved back before mPlayStartTime yields 0 rather
        // than a negative time.
        return (int) Math.max(0, System.currentTimeMillis() - mPlayStartTime);
    }

    @Nullable
    private Slot getCurrentSlot() {
        if (mSlots == null) {
            return null;
        }

        Date now = getLocalCurrentTimeInGMT();

        for (Slot slot : mSlots) {
            Date slotStartTime = slot.getStartsDate();
            Date slotEndTime = slot.getEndsDate();
            // Slots missing a start or end date are skipped. The range is half-open: a 10:00–11:00
            // slot matches at exactly 10:00 but not at 11:00. With overlapping slots, the first
            // one in list order wins.
            if (slotStartTime != null
                    && slotEndTime != null
                    && (now.after(slotStartTime) || now.equals(slotStartTime))
                    && now.before(slotEndTime)) {
                return slot;
            }
        }

        return null;
    }

    private Date getLocalCurrentTimeInGMT() {
        Date now = new Date();

        // Subtracts the default zone's offset for the current instant, the reverse of
        // AnalyticsUtil.getLocalTimeFromGmt; at an offset of +7,200,000 ms (UTC+2) the returned
        // Date is two hours earlier than the real instant.
        long offset = TimeZone.getDefault().getOffset(now.getTime());
        return new Date(now.getTime() - offset);
    }

}

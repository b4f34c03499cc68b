/*
 * Plays a timed playlist of audio items as a foreground service, either locally through a current
 * and a pre-prepared next MediaPlayer or on a Cast receiver as a queue. play() reads the current
 * position from the shared RefnetResponse, then either loads a Cast queue from that position or
 * prepares the current local player and, in parallel, the player for the following item. A
 * once-a-second timer, player completion and onPrepared all meet in
 * setCurrentPlayingPositionToNextIfNeeded, which advances the position and swaps the next player
 * in. Buffering updates, Cast progress and audio focus changes are turned into EventBus events for
 * the UI. mUserSetIsPlaying, mIsStopRequested and mIsStartedInForeground decide whether playback
 * resumes and when stopSelf may run.
 */
package com.obtalia.refnet;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.text.TextUtils;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationCompat;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.cast.MediaInfo;
import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.CastContext;
import com.google.android.gms.cast.framework.CastSession;
import com.google.android.gms.cast.framework.SessionManager;
import com.google.android.gms.cast.framework.SessionManagerListener;
import com.google.android.gms.cast.framework.media.RemoteMediaClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.images.WebImage;
import com.obtalia.refnet.event.CurrentPlayingPositionNextEvent;
import com.obtalia.refnet.event.CurrentPlayingPositionSetEvent;
import com.obtalia.refnet.event.PlaylistIsBufferingEvent;
import com.obtalia.refnet.event.PlaylistIsNotBufferingEvent;
import com.obtalia.refnet.event.StartPlayingEvent;
import com.obtalia.refnet.event.StopPlayingEvent;
import com.obtalia.refnet.event.StoppedPlayingEvent;
import com.obtalia.refnet.event.WeakConnectionDetectedEvent;
import com.obtalia.refnet.model.PlaylistItem;
import com.obtalia.refnet.model.RefnetResponse;
import com.obtalia.refnet.model.Slot;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;

import timber.log.Timber;

/**
 * The service is the listener for every MediaPlayer built by initAMediaPlayerToRefnetService, so
 * each player callback must check which of the two players raised it.
 */
public class AudioService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnBufferingUpdateListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, AudioManager.OnAudioFocusChangeListener {

    /**
     * Artwork attached to the metadata of every queued Cast item, whatever slot the item belongs
     * to.
     */
    public static final String CAST_ARTWORK_URL = "https://media.example/images/249/original.png";

    /**
     * On Android O and later, the channel with this id is created again on each notification
     * rebuild, named after the current slot's title.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "refnet_now_playing";

    @Nullable
    private CastContext mCastContext;
    @Nullable
    private CastSession mCastSession;
    @Nullable
    private SessionManager mSessionManager;
    @NonNull
    private SessionManagerListener<CastSession> mSessionManagerListener = new SessionManagerListener<CastSession>() {
        @Override
        public void onSessionStarting(CastSession castSession) {

        }

        @Override
        public void onSessionStarted(CastSession castSession, String s) {
            onApplicationConnected(castSession);
        }

        @Override
        public void onSessionStartFailed(CastSession castSession, int i) {
            onApplicationDisconnected();
        }

        @Override
        public void onSessionEnding(CastSession castSession) {

        }

        @Override
        public void onSessionEnded(CastSession castSession, int i) {
            onApplicationDisconnected();
        }

        @Override
        public void onSessionResuming(CastSession castSession, String s) {

        }

        @Override
        public void onSessionResumed(CastSession castSession, boolean b) {
            // If nothing was meant to be playing, the session is still stored so that stop()
            // reaches its RemoteMediaClient and halts the receiver and clears its queue.
            if (!mUserSetIsPlaying) {
                mCastSession = castSession;
                stop();
            } else {
                onApplicationConnected(castSession);
            }
        }

        @Override
        public void onSessionResumeFailed(CastSession castSession, int i) {
            onApplicationDisconnected();
        }

        @Override
        public void onSessionSuspended(CastSession castSession, int i) {

        }

        // Local playback is paused first so the audio is not heard from both the device and the
        // receiver. With mCastSession now set, play() takes its Cast branch and loads a queue
        // instead of preparing the local player.
        private void onApplicationConnected(CastSession castSession) {
            Timber.d("onApplicationConnected()");
            mCastSession = castSession;
            if (null != mCurMediaPlayer) {
                if (mCurMediaPlayer.isPlaying()) {
                    mCurMediaPlayer.pause();
                }
            }

            attachCastListeners();

            // Start playing if we aren't already
            if (!mUserSetIsPlaying) {
                sendEventOnUI(new StartPlayingEvent());
            } else {
                play();
            }
        }

        // Listeners are detached before mCastSession is cleared, because detachCastListeners
        // reaches the RemoteMediaClient through that session. mUserSetIsPlaying is cleared before
        // stop(), so the intent to play does not survive losing the receiver. The service then
        // stops, or waits to stop until it reaches the foreground.
        private void onApplicationDisconnected() {
            Timber.d("onApplicationDisconnected()");
            detachCastListeners();
            mCastSession = null;
            if (mUserSetIsPlaying) {
                mUserSetIsPlaying = false;
                stop();
            }
            stopSelfSafely();
        }
    };

    @Nullable
    private RemoteMediaClient.Callback mCastListener;
    @NonNull
    private RemoteMediaClient.ProgressListener mProgressListener = new RemoteMediaClient.ProgressListener() {
        @Override
        public void onProgressUpdated(long progressMs, long durationMs) {
            Timber.d("onProgressUpdated(%d, %d)", progressMs, durationMs);
            MediaStatus mediaStatus = mCastSession.getRemoteMediaClient().getMediaStatus();
            if (mediaStatus != null && mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING) {
                // -1 means the receiver's item is not yet known; play() resets it before each
                // queue load. Both branches leave the field equal to the receiver's current item
                // id.
                if (mCurrentMediaItemId < 0) {
                    mCurrentMediaItemId = mediaStatus.getCurrentItemId();
                } else if (mCurrentMediaItemId != mediaStatus.getCurrentItemId()) {
                    mCurrentMediaItemId = mediaStatus.getCurrentItemId();
                }

                CurrentPlayingPositionSetEvent event = new CurrentPlayingPositionSetEvent();
                // The playlist position, as for local playback; progressMs is time, not an index.
                final RefnetResponse response = RefnetResponseManager.getInstance().getRefnetResponse();
                event.setCurrentPlayingPosition(response != null ? response.getCurrentPosition() : 0);
                EventBus.getDefault().post(event);

                EventBus.getDefault().post(new PlaylistIsNotBufferingEvent());
            } else if (mediaStatus == null || mediaStatus.getPlayerState() == MediaStatus.PLAYER_STATE_IDLE) {
                EventBus.getDefault().post(new StoppedPlayingEvent());
            }
        }
    };

    /**
     * Upper bound on how many playlist items queueAllAndCastWithPlayOffsetPosition hands to the
     * receiver in one queue.
     */
    public static final int MAX_ITEMS_TO_QUEUE_FOR_CASTING = 100;

    /**
     * A fixed id, so each startForeground call replaces the same notification instead of adding
     * another.
     */
    private static final int NOTIFICATION_ID = 737737;

    /**
     * Restored on AUDIOFOCUS_GAIN, which also undoes ducking.
     */
    public static final float FULL_VOLUME = 1.0f;

    /**
     * Applied while another app holds transient focus that allows ducking; 20 % of full volume.
     */
    public static final float DUCK_VOLUME = 0.2f;

    /**
     * Converted in isBuffering into a percentage of each item's duration.
     */
    public static final float MINIMUM_BUFFER_TIME_IN_MILLIS = 30000f;

    /**
     * Cap, in percentage points, on the buffer margin isBuffering derives from
     * MINIMUM_BUFFER_TIME_IN_MILLIS.
     */
    public static final int MINIMUM_BUFFER = 15;

    public static final String REFNETWIFILOCK = "refnetwifilock";

    /**
     * performBufferingTask stops playback once mBufferingCount exceeds this value, that is on the
     * ninth buffering check in a row.
     */
    public static final int MAX_BUFFERING_COUNT_BEFORE_STOPPING = 8;

    /**
     * Boolean start-intent extra. When true, onStartCommand records the intent to play, clears any
     * pending stop request and calls play().
     */
    public static final String EXTRA_PLAY = "play";

    /**
     * The player being prepared or played for the current position. When playback advances it is
     * released and replaced by mNextMediaPlayer.
     */
    private MediaPlayer mCurMediaPlayer;
    private WifiManager.WifiLock mWifiLock;
    private AudioManager mAudioManager;
    /**
     * The listener's wish to play, separate from any player's state. The timer advances the
     * playlist only while it is true, and focus gain resumes playback only while it is true.
     */
    private boolean mUserSetIsPlaying;
    /**
     * Number of consecutive throttled checks that found buffering. Any check that does not find
     * buffering resets it to 0.
     */
    private int mBufferingCount;
    /**
     * Updated only from buffering updates of the current player. The timer reports not buffering
     * only while this is true.
     */
    private boolean mCurMediaPlayer100PercentBuffered;
    @Nullable
    private Slot mCurrentSlot;
    /**
     * Set by stopSelfSafely and cleared when play is requested through onStartCommand. While set,
     * focus changes are ignored, and UpdateNotificationTask stops the service once it is in the
     * foreground.
     */
    private boolean mIsStopRequested;

    /**
     * Bound to the main looper. The timer and sendEventOnUI post through it, so onCreate creates
     * it before either can run.
     */
    private Handler mRunOnUiHandler;

    /**
     * Runs the slot comparison on an AsyncTask thread rather than in the MediaPlayer callback.
     */
    private class SlotNotifyUpdateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            determineIfSlotUpdatesNotification();
            return null;
        }
    }

    /**
     * Builds and posts the foreground notification off the main thread. Every updateNotification
     * call starts a new task, so several may be in flight at once.
     */
    private class UpdateNotificationTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            Slot curSlot = SlotManager.getInstance().getCurrentSlot();
            // Placeholder slot, so the notification always has a title and text even before any
            // slot is known.
            if (curSlot == null) {
                curSlot = new Slot();
                curSlot.setTitle("RefNet.fm");
                curSlot.setArtist("RefNet.fm");
            }

            // Slots are compared by their string form. An unchanged slot returns before
            // startForeground, so mIsStartedInForeground is left as it was.
            if (mCurrentSlot != null && mCurrentSlot.toString().equals(curSlot.toString())) { // One equal to the other.
                return null;
            }
            mCurrentSlot = curSlot;

            Intent notificationIntent = new Intent(getApplicationContext(), MainActivty.class);
            PendingIntent contentIntent = PendingIntent.getActivity(getApplicationContext(),
                    0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Bitmap bitmap = null;
            try {
                String imagePath = null;
                // Only images with a local asset name are loaded, from under web/ in the assets.
                // An IOException or NullPointerException is logged, the bitmap stays null and the
                // default icon is used.
                if (mCurrentSlot.getImage() != null && mCurrentSlot.getImage().getLocal() != null) {
                    imagePath = "web/" + mCurrentSlot.getImage().getLocal();
                    InputStream imageStream = getAssets().open(imagePath);
                    bitmap = BitmapFactory.decodeStream(imageStream);
                    imageStream.close();
                }
            } catch (IOException e) {
                Crashlytics.logException(e);
            } catch (NullPointerException e) {
                Crashlytics.logException(e);
            }
            Bitmap scaled;
            if (bitmap != null) {
                // Scales to fit a 250 by 250 box while keeping the aspect ratio. A 500 by 1000
                // image gives rwidth 0.5 and rheight 0.25, so the factor is 0.25 and the result is
                // 125 by 250.
                float rheight = 250f / bitmap.getHeight();
                float rwidth = 250f / bitmap.getWidth();
                float factor = Math.min(rwidth, rheight);
                scaled = Bitmap.createScaledBitmap(bitmap, (int) (factor * bitmap.getWidth()),
                        (int) (factor * bitmap.getHeight()), true);
            } else {
                scaled = BitmapFactory.decodeResource(getResources(),
                        R.drawable.notification_icon);
            }

            NotificationCompat.Builder notificationBuilder;
            // Notification channels exist only from Android O on. Older releases use the builder
            // without a channel id.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = mCurrentSlot.getTitle();
                String description = mCurrentSlot.getArtist();
                int importance = NotificationManager.IMPORTANCE_LOW;
                NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, name, importance);
                channel.setDescription(description);
                // Register the channel with the system; you can't change the importance
                // or other notification behaviors after this
                notificationManager.createNotificationChannel(channel);

                notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), NOTIFICATION_CHANNEL_ID);
            } else {
                notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
            }
            notificationBuilder.setContentTitle(mCurrentSlot.getTitle())
                    .setContentText(mCurrentSlot.getArtist())
                    .setSmallIcon(R.drawable.notification_icon)
                    .setLargeIcon(scaled)
                    .setContentIntent(contentIntent);
            notificationBuilder.setAutoCancel(false);

            // Once the service is in the foreground, a stop that stopSelfSafely deferred because
            // the service was not yet there is carried out.
            startForeground(NOTIFICATION_ID, notificationBuilder.build());
            mIsStartedInForeground = true;
            if (mIsStopRequested) {
                stopSelfSafely();
            }
            return null;
        }
    }

    /**
     * Becomes true after the first startForeground. stopSelfSafely calls stopSelf only when this
     * is true.
     */
    private boolean mIsStartedInForeground;

    /**
     * Set by onPrepared for the next player and cleared each time setupNextMediaPlayer starts a
     * new preparation.
     */
    private boolean mIsNextPrepared;
    /**
     * Set by playNext when the current item ends before the next player is prepared. onPrepared
     * then starts the next player as soon as it is ready.
     */
    private boolean mIsWaitingToPlayNext;
    private MediaPlayer mNextMediaPlayer;

    private Timer mTimer;
    private int mCurrentMediaItemId = -1;

    /**
     * The main-thread handler is created before EventBus registration and the timer, since both
     * post through it. Cast is set up only when Play services report success. Otherwise the Cast
     * fields stay null and every path plays locally. The Wi-Fi lock and audio focus are taken at
     * creation, not at play time.
     */
    @Override
    public void onCreate() {
        mIsStartedInForeground = false;

        mRunOnUiHandler = new Handler(Looper.getMainLooper());

        EventBus.getDefault().register(this);

        if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this) ==
                ConnectionResult.SUCCESS) {
            mCastContext = CastContext.getSharedInstance(this);
            mSessionManager = mCastContext.getSessionManager();
            mSessionManager.addSessionManagerListener(mSessionManagerListener, CastSession.class);

            // Picks up a session that already exists, so a service created during casting keeps
            // tracking the receiver.
            mCastSession = mSessionManager.getCurrentCastSession();
            if (null != mCastSession) {
                attachCastListeners();
            }
        }

        mCurMediaPlayer = initAMediaPlayerToRefnetService();

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // A full Wi-Fi lock held for the whole life of the service and released in onDestroy.
        mWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, REFNETWIFILOCK);
        mWifiLock.acquire();

        mAudioManager = (AudioManager) getApplicationContext().getSystemService(Context.AUDIO_SERVICE);
        // Focus is requested once, and the result is not checked. Later changes arrive in
        // onAudioFocusChange.
        mAudioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);


        mTimer = new Timer();
        // Every second after a one-second delay, the timer thread posts work to the main thread. A
        // playing, fully buffered player is reported as not buffering; otherwise the notification
        // is refreshed. The playlist then advances if the next item's start time has passed.
        mTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                synchronized (AudioService.this) {
                    mRunOnUiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (mCurMediaPlayer != null) {
                                if (mCurMediaPlayer.isPlaying() &&
                                        mCurMediaPlayer100PercentBuffered) {
                                    performBufferingTask(mCurMediaPlayer, 100); // Let user know not buffering
                                } else {
                                    updateNotification(); // We were trying to play, but not actually playing.
                                }
                            } else {
                                updateNotification(); // We were trying to play, but not actually playing.
                            }
                            // false: advance only on time, and not while the receiver is still
                            // casting the current item.
                            setCurrentPlayingPositionToNextIfNeeded(false);
                        }
                    });
                }
            }
        }, 1000, 1000);


        // The first notification, which moves the service into the foreground and so allows
        // stopSelfSafely to stop it later.
        updateNotification();
    }

    @Override
    public void onDestroy() {
        if (mWifiLock != null) {
            if (mWifiLock.isHeld()) {
                mWifiLock.release();
            }
        }

        if (null != mTimer) {
            mTimer.cancel();
        }

        if (null != mAudioManager) {
            mAudioManager.abandonAudioFocus(this);
        }

        this.stop();

        EventBus.getDefault().unregister(this);

        detachCastListeners();

        if (mSessionManager != null && mSessionManagerListener != null) {
            mSessionManager.removeSessionManagerListener(mSessionManagerListener, CastSession.class);
        }

        if (mCurMediaPlayer != null) {
            mCurMediaPlayer.release();
        }
        if (mNextMediaPlayer != null) {
            mNextMediaPlayer.release();
            mNextMediaPlayer = null;
        }
        mCurMediaPlayer = null;

        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getBooleanExtra(EXTRA_PLAY, false)) {
            mUserSetIsPlaying = true;
            mIsStopRequested = false;
            play();
        }
        return Service.START_NOT_STICKY;
    }

    /**
     * Returned to every binding client, giving in-process callers direct access through
     * getService.
     */
    private final IBinder mBinder = new AudioBinder();

    /**
     * Each call runs a separate background task. Repeated calls are cheap when the slot has not
     * changed, because the task returns early.
     */
    private void updateNotification() {
        new UpdateNotificationTask().execute();
    }

    /**
     * Valid only for clients in the same process, since getService returns the service object
     * itself.
     */
    public class AudioBinder extends Binder {
        AudioService getService() {
            return AudioService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        playNext();
    }

    @Override
    public void onBufferingUpdate(MediaPlayer mp, int percent) {
        if (mp.equals(mCurMediaPlayer)) {
            if (percent < 100) {
                mCurMediaPlayer100PercentBuffered = false;
            } else {
                mCurMediaPlayer100PercentBuffered = true;
            }
            if (mp != null && mp.isPlaying()) {
                if (mCurrentSlot == null) { // Lets make sure notification gets updated.
                    updateNotification();
                }

                new SlotNotifyUpdateTask().execute();

                performBufferingTask(mp, percent);
            }
        }
    }

    /**
     * Rebuilds the notification when SlotManager's current slot no longer equals the one shown.
     * equals is used here, while UpdateNotificationTask compares string forms.
     */
    private void determineIfSlotUpdatesNotification() {
        Slot curSlot = SlotManager.getInstance().getCurrentSlot();

        if (SlotManager.getInstance().getSlots() != null && curSlot != null && !curSlot.equals(mCurrentSlot)) {
            // One not equal to the other.
            // Moving onto next slot.
            updateNotification();
        }
    }

    /**
     * Counts skipped updates between throttled buffering checks.
     */
    private int mSinceLastBufferCount;
    private boolean onFirstBuffer = true;

    /**
     * Below 100 %, only the first update and then every sixth update are evaluated. The counter
     * runs 1 to 5 on skipped calls, and the call that finds it at 5 evaluates and resets it. A 100
     * % update is always evaluated and never counts as buffering.
     */
    private synchronized void performBufferingTask(MediaPlayer mp, int percent) {
        boolean buffering;
        if (mSinceLastBufferCount < 5 && !onFirstBuffer && percent < 100) { // Only check every few updates while not fully buffered
            mSinceLastBufferCount++;
            return;
        } else {
            onFirstBuffer = false;
            mSinceLastBufferCount = 0;
        }

        if (percent < 100) {
            buffering = isBuffering(mp, percent);
        } else {
            buffering = false;
        }

        if (buffering) {
            sendEventOnUI(new PlaylistIsBufferingEvent());
            mBufferingCount++;
        } else {
            sendEventOnUI(new PlaylistIsNotBufferingEvent());
            mBufferingCount = 0;
        }

        if (mBufferingCount > MAX_BUFFERING_COUNT_BEFORE_STOPPING) {
            this.stop();
            // The toast is posted to the main looper, so it is shown on the main thread whichever
            // thread reached this method.
            Handler handler = new Handler(Looper.getMainLooper());

            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(getApplicationContext(), R.string.audio_stopped_too_much_buffering, Toast.LENGTH_LONG).show();
                }
            });
            sendEventOnUI(new WeakConnectionDetectedEvent());
        }
    }

    /**
     * A player that is not playing counts as buffering. Otherwise the buffered percentage must
     * stay a minimum margin ahead of the played percentage.
     */
    private synchronized boolean isBuffering(MediaPlayer mp, int percent) {
        Timber.d("isBuffering()");

        if (mp == null) {
            return false;
        }

        if (!mp.isPlaying()) {
            return true;
        }

        // Playback position as a percentage of duration; 150000 ms into a 600000 ms item gives 25.
        float percentComplete = mp.getCurrentPosition() * 1f / mp.getDuration() * 100f;

        // Each buffered item gets at least MINIMUM_BUFFER_TIME_IN_MILLIS as a percent of its
        // duration, capped at MINIMUM_BUFFER points; a 600000 ms item gives round(30000 / 600000 *
        // 100) = 5, and the cap of 15 takes over when the duration is under 200000 ms.
        int minimumBuffer = Math.min(Math.round(MINIMUM_BUFFER_TIME_IN_MILLIS / mp.getDuration() * 100f), MINIMUM_BUFFER);

        // Buffering when the buffered percent is not ahead of the played percent plus the minimum
        // margin; played 25, margin 5 and buffered 30 counts as buffering, buffered 31 does not.
        if (Math.round(percentComplete) + minimumBuffer >= percent) {
            return true;
        }
        return false;
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        Timber.d("onError()");
        Crashlytics.log("MediaPlayer had an error: " + " What: " + what + " extra: " + extra);
        Toast.makeText(getApplicationContext(), R.string.unknown_mediaplayer_error, Toast.LENGTH_LONG).show();

        this.stop();
        return true;
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        if (mp.equals(mCurMediaPlayer)) {
            Timber.d("onPrepared(current)");

            startCurrentMediaPlayer();

        } else if (mp.equals(mNextMediaPlayer)) {
            Timber.d("onPrepared(next)");

            mIsNextPrepared = true;

            if (mIsWaitingToPlayNext) { // If one was waiting and this one was called before next prepared was called...
                mIsWaitingToPlayNext = false;
                startNextMediaPlayer();
            }
        }
    }

    /**
     * Seeks to the offset the response gives for the current position before starting. If the
     * lookup throws, the failure is logged and playback starts from the player's current position.
     * The position event lets the UI select the playing item.
     */
    private void startCurrentMediaPlayer() {
        try {
            int seekOffset = RefnetResponseManager.getInstance().getRefnetResponse().getPlaylistItemSeekOffset(
                    RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition());
            mCurMediaPlayer.seekTo(seekOffset);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        } catch (NullPointerException ex) {
            Crashlytics.logException(ex);
        }

        mCurMediaPlayer.start();

        updateNotification();

        CurrentPlayingPositionSetEvent event = new CurrentPlayingPositionSetEvent();
        final RefnetResponse response = RefnetResponseManager.getInstance().getRefnetResponse();
        event.setCurrentPlayingPosition(response != null ? response.getCurrentPosition() : 0);
        EventBus.getDefault().post(event);

        EventBus.getDefault().post(new PlaylistIsNotBufferingEvent());
        updateNotification();
    }

    /**
     * Advances at once, bypassing the time check, because the current item has ended and the next
     * player is ready.
     */
    private synchronized void startNextMediaPlayer() {
        Timber.d("startNextMediaPlayer()");
        setCurrentPlayingPositionToNextIfNeeded(true);
    }

    /**
     * Advances only while the user wants to play and a response exists. The condition reads as
     * forced, or else casting-check and time-check together. Without force, the position moves to
     * the next index only once the clock is past the next item's start and the receiver is not
     * still casting the current item's URL. The last playlist item never advances.
     */
    private synchronized void setCurrentPlayingPositionToNextIfNeeded(boolean playNextRegardlessOfTime) {
        if (mUserSetIsPlaying && RefnetResponseManager.getInstance().getRefnetResponse() != null) {
            Date now = SlotManager.getInstance().getLocalCurrentTimeInGMT();
            try {
                int playlistIndex = RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition() + 1;

                // We have reached end of playlist.
                if (RefnetResponseManager.getInstance().getRefnetResponse().getMaxInPlaylistCollectionJsonArray() <= playlistIndex) {
                    return;
                }

                PlaylistItem curItem = RefnetResponseManager.getInstance().getRefnetResponse().getPlaylistItem(
                        RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition());
                PlaylistItem nextItem = RefnetResponseManager.getInstance().getRefnetResponse().getPlaylistItem(playlistIndex);

                String currentlyCastingUrl = getCurrentlyCastingResourceUrl();
                if (playNextRegardlessOfTime ||
                        (currentlyCastingUrl == null ||
                                !currentlyCastingUrl.equals(curItem.getMp4HighQualityAudioUrl()))
                                &&
                                now.after(nextItem.getStart())
                        ) {
                    // The shared position is moved before the players are swapped, so the
                    // notification and event show the new item.
                    RefnetResponseManager.getInstance().getRefnetResponse().setCurrentPosition(playlistIndex);
                    updateNotification();
                    CurrentPlayingPositionNextEvent event = new CurrentPlayingPositionNextEvent();
                    event.setCurrentPosition(playlistIndex);
                    event.setSubIndex(0);
                    final Slot slot = SlotManager.getInstance().getCurrentSlot();
                    if (slot != null) {
                        // Sub-slot index defaults to 0 and is taken from SlotManager when a
                        // current slot exists.
                        event.setSubIndex(SlotManager.getInstance().getCurrentSubSlotIndex(slot.getSongs()));
                    }
                    Timber.d("CurrentPlayingPositionNextEvent: %d", playlistIndex);
                    EventBus.getDefault().post(event);

                    EventBus.getDefault().post(new PlaylistIsNotBufferingEvent());
                    // Locally, the old player is stopped and released, and the prepared next
                    // player becomes current. When casting, only the position moves, because the
                    // receiver plays its queue itself.
                    if (mCastSession == null && mNextMediaPlayer != null) {
                        Timber.d("Playing Next");
                        if (mCurMediaPlayer != null) {
                            mCurMediaPlayer.stop();
                            mCurMediaPlayer.release();
                            mCurMediaPlayer = null;
                        }
                        mCurMediaPlayer = mNextMediaPlayer;
                        // A player still preparing is started by onPrepared, as the current one.
                        if (mIsNextPrepared) {
                            mCurMediaPlayer.start();
                        }

                        mNextMediaPlayer = null;
                        // Position already points to the new item, so this prepares the item after
                        // it.
                        setupNextMediaPlayer();
                        updateNotification();
                    } else if (mCastSession == null) {
                        Timber.d("Skipping Next. mNextMediaPlayer was null");
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    @Nullable
    private String getCurrentlyCastingResourceUrl() {
        if (mCastSession == null) {
            return null;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient == null) {
            return null;
        }
        MediaStatus mediaStatus = remoteMediaClient.getMediaStatus();
        if (mediaStatus == null) {
            return null;
        }
        MediaInfo mediaInfo = mediaStatus.getMediaInfo();
        if (mediaInfo == null) {
            return null;
        }
        return mediaInfo.getContentId();
    }

    @Override
    public void onAudioFocusChange(int focusChange) {
        // Focus changes after a stop request, or before any player exists, are ignored.
        if (mIsStopRequested) {
            return;
        }

        if (mCurMediaPlayer == null) {
            return;
        }

        switch (focusChange) {
            case AudioManager.AUDIOFOCUS_GAIN:
                if (mUserSetIsPlaying) {
                    if (!mCurMediaPlayer.isPlaying()) {
                        play();
                    }
                    mCurMediaPlayer.setVolume(FULL_VOLUME, FULL_VOLUME);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS:
                if (mCurMediaPlayer.isPlaying()) {
                    // stop(true) leaves mUserSetIsPlaying set and marks the stop as temporary, so
                    // the service stays alive and a later AUDIOFOCUS_GAIN calls play() again.
                    this.stop(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                if (mCurMediaPlayer.isPlaying()) {
                    this.stop(true);
                }
                break;
            case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                if (mCurMediaPlayer.isPlaying()) {
                    mCurMediaPlayer.setVolume(DUCK_VOLUME, DUCK_VOLUME);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Order matters: the position is initialised, bounds are checked, and the URL is read before
     * either branch runs. A NullPointerException from a missing response triggers a reload and
     * returns without stopping.
     */
    public synchronized void play() {
        updateNotification();
        try {
            RefnetResponseManager.getInstance().getRefnetResponse().initCurrentPlaylistPosition();
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Toast.makeText(getApplicationContext(), R.string.could_not_set_current_position, Toast.LENGTH_LONG).show();
            stop();
            return;
        } catch (NullPointerException npe) {
            Crashlytics.logException(npe);
            RefnetResponseManager.getInstance().reloadRefnetResponse();
            return;
        }

        // A position at or past the end of the playlist stops playback and asks for a fresh
        // response.
        if (RefnetResponseManager.getInstance().getRefnetResponse() == null ||
                RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition() >=
        RefnetResponseManager.getInstance().getRefnetResponse().getMaxInPlaylistCollectionJsonArray()) {
            stop();
            RefnetResponseManager.getInstance().reloadRefnetResponse();
            return;
        }

        String selectedUrl;
        try {

            selectedUrl = RefnetResponseManager.getInstance().getRefnetResponse().getPlaylistItem(
                    RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition()
            ).getMp4HighQualityAudioUrl();
        } catch (JSONException e) {
            Crashlytics.logException(e);
            Toast.makeText(getApplicationContext(), R.string.cannot_obtain_url_for_audio, Toast.LENGTH_LONG).show();
            stop();
            return;
        }

        // When casting, the receiver gets a queue starting at the current position and seek
        // offset, falling back to offset 0. The local player is not prepared.
        if (null != mCastSession) {
            mCurrentMediaItemId = -1;
            int seekOffset = 0;
            try {
                seekOffset = RefnetResponseManager.getInstance().getRefnetResponse().getPlaylistItemSeekOffset(
                        RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition());
            } catch (JSONException e) {
                Timber.e(e);
            }
            attachCastListeners();
            queueAllAndCastWithPlayOffsetPosition(seekOffset);

            sendEventOnUI(new PlaylistIsNotBufferingEvent());
            return;
        }

        // reset returns the current player to the idle state, so a new data source can be set even
        // after earlier playback. prepareAsync ends in onPrepared, which calls
        // startCurrentMediaPlayer.
        mCurMediaPlayer.reset();
        mCurMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mCurMediaPlayer.setDataSource(getApplicationContext(),
                    Uri.parse(selectedUrl));
        } catch (IOException e) {
            Crashlytics.logException(e);
            Toast.makeText(getApplicationContext(), R.string.media_player_could_not_download_audio, Toast.LENGTH_LONG).show();
            stop();
            return;
        }

        mCurMediaPlayer.prepareAsync();

        // The next item is prepared alongside the current one, so the switch at completion needs
        // no wait.
        setupNextMediaPlayer();
    }

    /**
     * Needs mCastSession to reach the client, so callers detach before clearing the session.
     */
    private void detachCastListeners() {
        if (mCastSession == null) {
            return;
        }
        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.removeProgressListener(mProgressListener);
            remoteMediaClient.unregisterCallback(mCastListener);
        }
    }

    /**
     * Detaching first keeps a repeated attach from registering the progress listener twice. A new
     * callback is created each time, so its playing memory starts empty.
     */
    private void attachCastListeners() {
        if (mCastSession == null) {
            return;
        }

        detachCastListeners(); // To prevent duplicates.

        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (null != remoteMediaClient) {
            remoteMediaClient.addProgressListener(mProgressListener, 1000);
            mCastListener = new RemoteMediaClientListener();
            remoteMediaClient.registerCallback(mCastListener);
        }
    }

    /**
     * A missing response or a position past the end only triggers a reload. Otherwise the ready
     * next player starts. If it is not ready, the wait flag is set and setupNextMediaPlayer
     * releases the pending next player and prepares a fresh one, which onPrepared starts.
     */
    private synchronized void playNext() {
        Timber.d("playNext()");
        if (RefnetResponseManager.getInstance().getRefnetResponse() == null ||
                RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition() >=
                        RefnetResponseManager.getInstance().getRefnetResponse().getMaxInPlaylistCollectionJsonArray()) {
            RefnetResponseManager.getInstance().reloadRefnetResponse();
            return;
        }

        if (mIsNextPrepared) {
            startNextMediaPlayer();
        } else {
            mIsWaitingToPlayNext = true;
            setupNextMediaPlayer();
        }
    }

    /**
     * Subtitle is the show host, or the organization name when the host is empty. The URL serves
     * as the content id that getCurrentlyCastingResourceUrl later reads back.
     */
    private MediaInfo getMediaInfoForSlot(Slot slot, String url) {
        MediaMetadata metadata = new MediaMetadata(MediaMetadata.MEDIA_TYPE_GENERIC);

        metadata.putString(MediaMetadata.KEY_ARTIST, slot.getArtist());
        metadata.putString(MediaMetadata.KEY_TITLE, slot.getTitle());

        if (TextUtils.isEmpty(slot.getShowHost())) {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, slot.getOrganizationName());
        } else {
            metadata.putString(MediaMetadata.KEY_SUBTITLE, slot.getShowHost());
        }


        metadata.addImage(new WebImage(Uri.parse(CAST_ARTWORK_URL)));

        return new MediaInfo.Builder(url)
                .setStreamType(MediaInfo.STREAM_TYPE_LIVE)
                .setContentType("audio/mp4")
                .setMetadata(metadata)
                .build();
    }

    /**
     * Queues items from the current position until the playlist end or 100 items. With position 3
     * of 150, items 3 to 102 are queued. Queueing stops early at the first item with no slot for
     * its start time, or at a JSON error. Nothing is loaded if the first item fails. Every item
     * autoplays with a 30-second preload, and playback starts at the first queued item at the
     * given offset.
     */
    private void queueAllAndCastWithPlayOffsetPosition(int currentPlayerOffset) {
        List<MediaQueueItem> queue = new ArrayList<>();

        int i = RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition();
        int numberQueued = 0;

        while (i < RefnetResponseManager.getInstance().getRefnetResponse().getMaxInPlaylistCollectionJsonArray()) {
            if (numberQueued >= MAX_ITEMS_TO_QUEUE_FOR_CASTING) {
                break;
            }
            try {
                PlaylistItem item = RefnetResponseManager.getInstance().getRefnetResponse().getPlaylistItem(i);
                String url = item.getMp4HighQualityAudioUrl();
                Slot slot = SlotManager.getInstance().getSlotForTime(item.getStart());
                if (slot != null) {
                    Timber.d("Queued slot: %s", slot.getTitle());
                    queue.add(new MediaQueueItem.Builder(getMediaInfoForSlot(slot, url)).setAutoplay(true).setPreloadTime(30).build());
                } else {
                    Timber.d("Queued slot: none");
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
                break;
            }
            numberQueued++;
            i++;
        }

        if (queue.isEmpty()) {
            return;
        }

        RemoteMediaClient remoteMediaClient = mCastSession.getRemoteMediaClient();
        if (remoteMediaClient != null) {
            remoteMediaClient.queueLoad(queue.toArray(new MediaQueueItem[queue.size()]), 0, 0, currentPlayerOffset, null);
        }
    }

    /**
     * Does nothing while casting. Otherwise it prepares a fresh player for position + 1, releasing
     * any earlier next player. mIsNextPrepared is cleared before prepareAsync, so only this
     * player's onPrepared can set it.
     */
    private void setupNextMediaPlayer() {
        Timber.d("setupNextMediaPlayer()");
        if (mCastSession != null) {
            return;
        }

        String selectedUrl;
        try {
            selectedUrl = RefnetResponseManager.getInstance().getRefnetResponse().getPlaylistItem(
                    RefnetResponseManager.getInstance().getRefnetResponse().getCurrentPosition() + 1
            ).getMp4HighQualityAudioUrl();

        } catch (JSONException e) {
            Crashlytics.logException(e);
            Toast.makeText(getApplicationContext(), R.string.cannot_obtain_url_for_audio, Toast.LENGTH_LONG).show();
            stop();
            return;
        }

        if (mNextMediaPlayer != null) {
            mNextMediaPlayer.release();
        }
        mNextMediaPlayer = initAMediaPlayerToRefnetService();
        mNextMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        try {
            mNextMediaPlayer.setDataSource(getApplicationContext(),
                    Uri.parse(selectedUrl));
        } catch (IOException e) {
            Crashlytics.logException(e);
            Toast.makeText(getApplicationContext(), R.string.media_player_could_not_download_audio, Toast.LENGTH_LONG).show();
            stop();
            return;
        }

        mIsNextPrepared = false;
        mNextMediaPlayer.prepareAsync();
    }

    /**
     * Records the stop request. If the service is not yet in the foreground,
     * UpdateNotificationTask stops it after startForeground.
     */
    private void stopSelfSafely() {
        mIsStopRequested = true;
        if (mIsStartedInForeground) {
            stopSelf();
        }
    }

    @Subscribe
    public void stop(StopPlayingEvent event) {
        mUserSetIsPlaying = false;
        stop();

        stopSelfSafely();
    }

    @Subscribe
    public void onEvent(StoppedPlayingEvent event) {
        if (!event.isTemporary()) {
            stopSelfSafely();
        }
    }

    public void stop() {
        stop(false);
    }

    /**
     * The local player is paused rather than stopped, and play() resets it later. On a receiver,
     * playback is stopped and every queued item is removed by id; both results are only logged. A
     * StoppedPlayingEvent carrying the temporary flag is posted in every case.
     */
    public void stop(boolean temporary) {
        Timber.d("stop()");
        if (null != mCurMediaPlayer) {
            if (mCurMediaPlayer.isPlaying()) {
                mCurMediaPlayer.pause();
            }
        }

        updateNotification();

        if (null != mCastSession && null != mCastSession.getRemoteMediaClient()) {
            Timber.d("stop() CastSession not null. isConnected: %s", mCastSession.isConnected());
            mCastSession
                    .getRemoteMediaClient()
                    .stop()
                    .setResultCallback(
                            new ResultCallback<RemoteMediaClient.MediaChannelResult>() {

                                @Override
                                public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                    Timber.d("stop() stop%s", mediaChannelResult.getStatus().toString());
                                }
                            });

            MediaStatus mediaStatus = mCastSession.getRemoteMediaClient().getMediaStatus();
            if (mediaStatus != null && mediaStatus.getQueueItems() != null) {
                int[] itemIds = new int[mediaStatus.getQueueItems().size()];
                for (int i = 0; i < mediaStatus.getQueueItems().size(); i++) {
                    itemIds[i] = mediaStatus.getQueueItems().get(i).getItemId();
                }
                if (itemIds.length > 0) {
                    mCastSession
                            .getRemoteMediaClient()
                            .queueRemoveItems(itemIds, null
                            )
                            .setResultCallback(
                                    new ResultCallback<RemoteMediaClient.MediaChannelResult>() {

                                        @Override
                                        public void onResult(@NonNull RemoteMediaClient.MediaChannelResult mediaChannelResult) {
                                            Timber.d("stop() queueRemoveItems%s", mediaChannelResult.getStatus().toString());
                                        }
                                    });
                }
                Timber.d("stop() CastSession queueRemoveItems");
            }
        } else {
            Timber.d("stop() CastSession is null");
        }

        StoppedPlayingEvent event = new StoppedPlayingEvent();
        event.setTemporary(temporary);
        sendEventOnUI(event);
    }

    /**
     * Every player routes all four callbacks to this service. The partial wake lock keeps the CPU
     * running during playback with the screen off.
     */
    private MediaPlayer initAMediaPlayerToRefnetService() {
        MediaPlayer mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnBufferingUpdateListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        mediaPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        return mediaPlayer;
    }

    /**
     * Posting through the main-thread handler makes EventBus deliver from the main thread, in the
     * order the events were sent.
     */
    private void sendEventOnUI(final Object event) {
        mRunOnUiHandler.post(new Runnable() {
            @Override
            public void run() {
                EventBus.getDefault().post(event);
            }
        });
    }

    /**
     * Ends the Cast session when the receiver, having played at least once, is paused and not
     * buffering while the user still wants to play. Ending the session leads to onSessionEnded and
     * local clean-up. mWasPlaying is never cleared, but each attach creates a new instance.
     */
    private class RemoteMediaClientListener extends RemoteMediaClient.Callback {
        private boolean mWasPlaying;

        @Override
        public void onStatusUpdated() {
            if (null == mCastSession) {
                return;
            }
            if (mWasPlaying && mCastSession.getRemoteMediaClient().isPaused()
                    && !mCastSession.getRemoteMediaClient().isBuffering()) {
                if (mUserSetIsPlaying) { // User wanted to play, and the cast device has stopped playing now.
                    mSessionManager.endCurrentSession(true);
                }
            } else if (mCastSession.getRemoteMediaClient().isPlaying()) {
                mWasPlaying = true;
            }
        }
    }
}

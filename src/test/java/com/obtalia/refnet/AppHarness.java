package com.obtalia.refnet;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Looper;
import android.webkit.WebView;

import androidx.core.app.JobIntentService;

import com.facebook.internal.FacebookInitProvider;
import com.github.kevinsawicki.http.HttpRequest;
import com.google.android.gms.common.GoogleApiAvailability;
import com.obtalia.refnet.standin.ScheduleApiServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import timber.log.Timber;

/**
 * Does the device's and the host's part around the app, for the tests and the start example:
 * the schedule stand-in, media info for ShadowMediaPlayer, the Play Services warm-up, the Facebook
 * provider, the page finishing its load, services started as Android would start them, and a
 * fresh process (app singletons) for each test.
 */
public class AppHarness {
    public static final String PAGE = "file:///android_asset/web/app.html";

    public final Application app = RuntimeEnvironment.getApplication();
    public final ScheduleApiServer server;
    public ActivityController<MainActivty> activity;
    public ServiceController<AudioService> audio;
    private final AtomicInteger mPendingTasks = new AtomicInteger();
    private final ExecutorService mTaskThread = Executors.newSingleThreadExecutor();
    private int mStartId;

    public AppHarness(int itemSeconds) throws IOException {
        // LOADED is static: cleared so page() shows only this test's calls.
        RecordingWebView.LOADED.clear();
        server = new ScheduleApiServer(itemSeconds);
        // Every HttpRequest connection goes to the schedule server, never the network.
        HttpRequest.setConnectionFactory(server.connectionFactory());
        // Every source lasts itemSeconds, e.g. 1800 s gives 1,800,000 ms, and prepares with 0 ms
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(itemSeconds * 1000, 0));
        // AsyncTasks run off the main thread, as on a device; counted so that settle() can wait.
        ShadowPausedAsyncTask.overrideExecutor(task -> {
            // Counted before execute, so settle() never sees zero while a task waits in the queue.
            mPendingTasks.incrementAndGet();
            mTaskThread.execute(() -> {
                try {
                    task.run();
                } finally {
                    mPendingTasks.decrementAndGet();
                }
            });
        });
        GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(app);
        Robolectric.setupContentProvider(FacebookInitProvider.class);
    }

    /** Creates, starts and resumes MainActivty, then lets its page finish loading. */
    public MainActivty launch() {
        activity = Robolectric.buildActivity(MainActivty.class).setup();
        WebView webView = webView();
        // Robolectric's WebView never finishes a load by itself, so the finish is reported here.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, PAGE);
        settle();
        return activity.get();
    }

    public WebView webView() {
        return activity.get().findViewById(R.id.web_view);
    }

    /** A call from the page, through the object it knows as meshAndroid. */
    public void mesh(String url) throws Exception {
        Object meshAndroid = shadowOf(webView()).getJavascriptInterface("meshAndroid");
        Method emit = meshAndroid.getClass().getMethod("emit", String.class);
        // The object's class need not be public, so invoke needs access granted.
        emit.setAccessible(true);
        emit.invoke(meshAndroid, url);
        settle();
    }

    /** As the page does: the schedule fetched, its slots sent back as now-playing data. */
    public void ready() throws Exception {
        // Ready first, so the response exists before its slots are read.
        mesh("mesh://Playlist|ready|1|[]");
        JSONArray slots = RefnetResponseManager.getInstance().getRefnetResponse().getSlotsJsonObject()
                .getJSONArray("collection");
        // The arguments are a JSON array whose first element is the slot array, giving [[...]].
        mesh("mesh://Playlist|nowPlayingData|2|[" + slots + "]");
    }

    /** Launch, schedule and slots, then Play pressed on the page. */
    public void play() throws Exception {
        launch();
        ready();
        mesh("mesh://Playlist|play|3|[]");
    }

    /** Every call into the page so far, with JavaScript's \\u escapes read. */
    public String page() {
        return RecordingWebView.LOADED.stream().map(AppHarness::read).collect(Collectors.joining("\n"));
    }

    /** One call into the page, with JavaScript's \\u escapes read. */
    public static String read(String call) {
        // Matches a backslash, u and four hex digits; 0027, for example, becomes an apostrophe.
        Matcher m = Pattern.compile("\\\\u([0-9a-fA-F]{4})").matcher(call);
        StringBuffer sb = new StringBuffer();
        while (m.find()) {
            // quoteReplacement keeps a decoded $ or backslash from being read as a group
            // reference.
            m.appendReplacement(sb, Matcher.quoteReplacement(String.valueOf((char) Integer.parseInt(m.group(1), 16))));
        }
        return m.appendTail(sb).toString();
    }

    /**
     * Runs the main looper and the finished background tasks until both are quiet; meanwhile starts
     * and stops services and runs enqueued jobs as Android would.
     */
    public void settle() {
        // At least 5 ms per round, so a test fails after about 5 s without quiet.
        for (int round = 0; round < 1000; round++) {
            // Looper first: its messages may start or stop services.
            shadowOf(Looper.getMainLooper()).idle();
            boolean busy = serviceWork();
            // Checked after serviceWork, which may post more looper messages.
            if (!busy && mPendingTasks.get() == 0 && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
        throw new IllegalStateException("the app did not settle");
    }

    /** Lets the given seconds pass on the clock and on the device's (the looper's) clock. */
    public void waitSeconds(int seconds) throws InterruptedException {
        // Real time and the looper's clock both move one second per step, so both clock reads and
        // delayed messages see it.
        for (int i = 0; i < seconds; i++) {
            Thread.sleep(1000);
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
            settle();
        }
    }

    private boolean serviceWork() {
        boolean busy = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            // Play Services' own services (the libraries ask for them) are not on this device.
            if (started.getComponent() == null) {
                continue;
            }
            busy = true;
            // One AudioService is reused for later starts, as Android sends them to the running
            // one; start ids count up from 1.
            if (audio == null) {
                audio = Robolectric.buildService(AudioService.class, started).create();
            }
            audio.withIntent(started).startCommand(0, ++mStartId);
        }
        // Destroyed and cleared once it stops itself, so a null audio means the service has ended
        // and the next start builds anew.
        if (audio != null && shadowOf(audio.get()).isStoppedBySelf()) {
            audio.destroy();
            audio = null;
            busy = true;
        }
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        for (JobInfo job : jobs.getAllPendingJobs()) {
            busy = true;
            // Cancelled before running, so each pending job runs once.
            jobs.cancel(job.getId());
            try {
                Class<?> service = Class.forName(job.getService().getClassName());
                Object instance = Robolectric.buildService(service.asSubclass(android.app.Service.class)).create().get();
                // Found only when the job's own class declares onHandleWork; it gets an empty
                // Intent, so extras are never passed.
                Method work = service.getDeclaredMethod("onHandleWork", Intent.class);
                work.setAccessible(true);
                work.invoke(instance, new Intent());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        return busy;
    }

    /** The MediaPlayer AudioService plays through now. */
    public MediaPlayer player() throws ReflectiveOperationException {
        // Read by field name; call only while a service exists, since audio is null otherwise.
        Field field = AudioService.class.getDeclaredField("mCurMediaPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(audio.get());
    }

    /** Ends the run: services and activity destroyed, and the process's singletons dropped. */
    public void close() throws ReflectiveOperationException {
        // Services and activity go first, so their teardown still sees the singletons.
        if (audio != null) {
            audio.destroy();
        }
        if (activity != null) {
            activity.pause().stop().destroy();
        }
        shadowOf(Looper.getMainLooper()).idle();
        // Interrupts any task still running.
        mTaskThread.shutdownNow();
        server.stop();
        Timber.uprootAll();
        // Nulled so the next test's getInstance builds new ones, as in a new process.
        for (Class<?> owner : new Class<?>[] {RefnetResponseManager.class, SlotManager.class}) {
            Field instance = owner.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        // Dropped so subscribers registered here do not get the next test's events.
        Field bus = EventBus.class.getDeclaredField("defaultInstance");
        bus.setAccessible(true);
        bus.set(null, null);
        // JobIntentService keeps the first JobScheduler it was given for the life of the process
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }
}

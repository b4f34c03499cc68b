/*
 * Singleton that fetches the remote app data and keeps an index of bundled slot images. After
 * registerReceivers, a UiIsReadyEvent clears the stored response, posts buffering and starts
 * RefnetRequestTask. The resulting RefnetResponseEvent stores the response and posts
 * StoppedPlayingEvent. It then either shows a toast for a null response or posts a sticky
 * PlaylistReadyEvent carrying the asset index and the response JSON. The asset index comes from
 * buildLocalAssetsResources, so it is null until that has run.
 */
package com.obtalia.refnet;

import android.content.res.AssetManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obtalia.refnet.event.PlaylistIsBufferingEvent;
import com.obtalia.refnet.event.PlaylistReadyEvent;
import com.obtalia.refnet.event.RefnetResponseEvent;
import com.obtalia.refnet.event.StoppedPlayingEvent;
import com.obtalia.refnet.event.UiIsReadyEvent;
import com.obtalia.refnet.model.RefnetResponse;
import com.obtalia.refnet.task.RefnetRequestTask;

import java.io.IOException;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONException;
import org.json.JSONObject;

public class RefnetResponseManager {
    private static RefnetResponseManager sInstance;

    private RefnetResponse mRefnetResponse;
    private JSONObject mLocalImageAssets = new JSONObject();
    private String mLocalImageAssetsData;

    private RefnetResponseManager() {
    }

    /**
     * synchronized so concurrent first calls create a single instance.
     */
    public static synchronized RefnetResponseManager getInstance() {
        if (sInstance == null) {
            sInstance = new RefnetResponseManager();
        }

        return sInstance;
    }

    /**
     * Must be called for the onEvent handlers to fire. EventBus throws if the same object is
     * registered twice.
     */
    public void registerReceivers() {
        EventBus.getDefault().register(this);
    }

    public RefnetResponse getRefnetResponse() {
        return mRefnetResponse;
    }

    public String getLocalImageAssetsData() {
        return mLocalImageAssetsData;
    }

    public synchronized void reloadRefnetResponse() {
        mRefnetResponse = null;
        EventBus.getDefault().post(new PlaylistIsBufferingEvent());
        new RefnetRequestTask(Constants.MOBILE_API_ENDPOINT).execute();
    }

    @Subscribe
    public synchronized void onEvent(UiIsReadyEvent event) {
        reloadRefnetResponse();
    }

    @Subscribe
    public synchronized void onEvent(RefnetResponseEvent event) {
        // Stored even when null, so getRefnetResponse returns null after a failed request.
        mRefnetResponse = event.getResponse();

        EventBus.getDefault().post(new StoppedPlayingEvent());

        if(mRefnetResponse == null) {
            Toast.makeText(RefnetApplication.getInstance(), R.string.could_not_obtain_refnet_data, Toast.LENGTH_LONG).show();
            return;
        }

        PlaylistReadyEvent playlistReadyEvent = new PlaylistReadyEvent();
        playlistReadyEvent.setIsPlayingAlready(false);
        playlistReadyEvent.setLocalAssetData(mLocalImageAssetsData);
        playlistReadyEvent.setMobileData(mRefnetResponse.getAllJson());

        // Sticky, so a Playlist that registers later still receives the latest data.
        EventBus.getDefault().postSticky(playlistReadyEvent);
    }

    /**
     * Each folder under web/images/slots adds one key, mapped to true: the path returned by
     * returnFolderContents with "web/" removed. For example, folder a holding x.png and y.png
     * listed in that order gives images/slots/a/y.png. Keys build up across calls because the
     * JSONObject is reused, and repeated paths overwrite each other.
     */
    public void buildLocalAssetsResources() {
        AssetManager assetManager = RefnetApplication.getInstance().getAssets();

        try {
            String[] subDirs = assetManager.list("web/images/slots");
            if (subDirs != null) {
                for (int i = 0; i < subDirs.length; i++) {
                    try {
                        String folder = "web/images/slots/" + subDirs[i];
                        String foldersContent = returnFolderContents(assetManager, folder);
                        foldersContent = foldersContent.replace("web/", "");
                        mLocalImageAssets.put(foldersContent, true);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            Crashlytics.logException(e);
        }

        // Serialized on every call, even after an IOException, so a first failed listing still
        // yields "{}" rather than null.
        mLocalImageAssetsData = mLocalImageAssets.toString();
    }

    /**
     * Each loop pass overwrites allFiles, so only the last listed entry's full path is returned.
     * If the folder lists nothing or listing fails, the initial empty string is returned.
     */
    private String returnFolderContents(AssetManager assetManager, String path){
        String allFiles = "";
        String[] subDirs;
        try {
            subDirs = assetManager.list(path);
            if(subDirs!=null) {
                for (int j = 0; j < subDirs.length; j++) {
                    allFiles = path +"/" + subDirs[j];
                }
            }
        }catch (IOException e) {
            e.printStackTrace();
        }

        return allFiles;
    }
}

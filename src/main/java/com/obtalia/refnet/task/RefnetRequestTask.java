/*
 * Fetches the URL given to the constructor on a background thread and parses the response body
 * into a RefnetResponse. onPostExecute then wraps the result in a RefnetResponseEvent and posts it
 * on the default EventBus from the main thread.
 */
package com.obtalia.refnet.task;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.github.kevinsawicki.http.HttpRequest;
import com.obtalia.refnet.event.RefnetResponseEvent;
import com.obtalia.refnet.model.RefnetResponse;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONException;

/**
 * {@link AsyncTask} to perform a blocking fetch of the Refnet API,
 * parse the response, and send that data to {@link org.greenrobot.eventbus.EventBus} for
 * processing.
 */
public class RefnetRequestTask extends AsyncTask<Void, RefnetResponse, RefnetResponse> {

    /**
     * Set once by the constructor and read only inside doInBackground, which runs on the AsyncTask
     * worker thread.
     */
    private String mUrl;

    public RefnetRequestTask(String url) {
        mUrl = url;
    }

    @Override
    public RefnetResponse doInBackground(Void... params) {
        try {
            return RefnetResponse.getInstanceSynchronously(HttpRequest.get(mUrl).body());
        } catch (HttpRequest.HttpRequestException e) {
            Crashlytics.logException(e);
        } catch (JSONException e) {
            Crashlytics.logException(e);
        }
        // Reached only when the HTTP request or the JSON parsing threw; Crashlytics records the
        // exception and null goes on to onPostExecute.
        return null;
    }

    @Override
    public void onPostExecute(RefnetResponse refnetResponse) {
        RefnetResponseEvent event = new RefnetResponseEvent();
        event.setResponse(refnetResponse);
        // An event is posted even when the fetch failed, so subscribers see a null getResponse()
        // rather than getting no event.
        EventBus.getDefault().post(event);
    }
}

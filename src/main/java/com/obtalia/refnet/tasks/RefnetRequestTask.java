/*
 * Fetches a URL over HTTP on a background thread, parses the body into a RefnetResponse, and posts
 * it on the UI thread to the given Bus, wrapped in a RefnetResponseEvent.
 */
package com.obtalia.refnet.tasks;

import android.os.AsyncTask;

import com.crashlytics.android.Crashlytics;
import com.github.kevinsawicki.http.HttpRequest;
import com.obtalia.refnet.EventBus.RefnetResponseEvent;
import com.obtalia.refnet.models.RefnetResponse;
import com.squareup.otto.Bus;

import org.json.JSONException;

public class RefnetRequestTask extends AsyncTask<Void, RefnetResponse, RefnetResponse>
{
	private Bus mBus;
	private String mUrl;

	public RefnetRequestTask(Bus bus, String url) {
		mBus = bus;
		mUrl = url;
	}

	@Override
	public RefnetResponse doInBackground(Void ... params)
	{
		// Stays null if the request or JSON parse fails, and onPostExecute still posts an event
		// carrying null, so subscribers must handle a missing response.
		RefnetResponse refnetResponse = null;

		try {
			String json = HttpRequest.get(mUrl).body();
			refnetResponse = RefnetResponse.getInstanceSynchronously(json);
		} catch (HttpRequest.HttpRequestException e) {
			Crashlytics.logException(e);
		} catch (JSONException e) {
			Crashlytics.logException(e);
		}

		return refnetResponse;
	}

	@Override
	public void onPostExecute(RefnetResponse result) {
		RefnetResponseEvent event = new RefnetResponseEvent();
		event.setResponse(result);
		mBus.post(event);
	}

}

/*
 * Dispatches a named action with JSON arguments. Only "openBrowser" is recognised: its first
 * argument is parsed as a URI and opened with a view intent started from the activity held by the
 * web view client given to the constructor. Any other action name returns false.
 */
package com.obtalia.refnet;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.obtalia.refnet.webviewcommunication.RefnetWebViewClient;

import org.json.JSONArray;
import org.json.JSONException;

public class Utils
{	
	private RefnetWebViewClient webViewClient;
	
	public Utils(RefnetWebViewClient wvClient){
		this.webViewClient = wvClient; 
	}
	
	//----------------------------------------------------------------------
	// Handles the given action; returns false if it is not known
	//----------------------------------------------------------------------
	public boolean executeAction(String action, JSONArray args)
	{
		// Stays true unless the action falls through to the else branch.
		boolean handled = true;
		
		if ("openBrowser".equals(action)){
			Uri uri = null;
			try {
				// If the first argument is missing or is not a string, the JSONException is logged
				// and the intent is still built, with a null URI.
				uri = Uri.parse(args.getString(0));
			} catch (JSONException e) {
				Crashlytics.logException(e);
			}
            Intent browserIntent = new Intent(Intent.ACTION_VIEW, uri);
            try{
            	webViewClient.activity.startActivity(browserIntent);
            }
            catch (ActivityNotFoundException e){
            	// When no activity can handle the intent, a long toast is shown and the exception
            	// is logged rather than thrown.
            	Toast.makeText(webViewClient.activity, R.string.unable_to_launch_link, Toast.LENGTH_LONG).show();
            	Crashlytics.logException(e);
            }
		}
		else{
			handled = false;
		}
		
		return handled;
	}
	
	private void LogThis( String szMessage , Object object )
	{
		String TAG = "__MeshPlaylist";
		String message = TAG + " | " + szMessage;
        
        Log.d( "MeshLogger", message ); 
		
	}
}

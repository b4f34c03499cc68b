package com.obtalia.refnet.webviewcommunication;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.MailTo;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.gson.Gson;
import com.obtalia.refnet.Playlist;
import com.obtalia.refnet.R;
import com.obtalia.refnet.event.RadioFocusGainedEvent;
import com.obtalia.refnet.event.RadioFocusLostEvent;
import com.obtalia.refnet.util.AnalyticsUtil;

import java.util.HashMap;
import java.util.StringTokenizer;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("deprecation")
public class RefnetWebViewClient extends WebViewClient  {

	/**
	 * Target of every fire and callback; fireInitialize replaces it with the WebView whose page
	 * just finished.
	 */
	private WebView webView;
    private Playlist playlist;
    public Context myContext;
    public Activity activity;
    public static final String MESH = "mesh://";
    /**
     * URLs with this prefix are matched but nothing is done with them.
     */
    public static final String MESH_CONSOLE = "console://";
	/**
	 * Rate prompt threshold: checkRatePrompt answers true once the stored count goes above this
	 * value.
	 */
	public static final Integer MAX_RATE_COUNT = 2;
	
	public RefnetWebViewClient(WebView wv, Activity act) {
        super();
        webView = wv;
        activity = act;
        myContext = activity.getApplicationContext();
        // Page script reaches MeshInterface.emit as meshAndroid.emit, which ends in
        // processMeshRequest.
        wv.addJavascriptInterface(new MeshInterface(this), "meshAndroid");
        // Playlist gets this client, which lets it use fire or callback to reach the page; release
        // forwards to it.
        playlist = new Playlist(this, activity);
    }

    public void release() {
        playlist.release();
    }
    
    public void fireInitialize(WebView view) {
    	//
    	// Send available app info to JS
    	//
    	webView = view;
        // Gson turns this map into one JSON object, which becomes the single argument of the
        // "ready" event.
        HashMap<String, Object> initInfo = new HashMap<>();
        initInfo.put("mesh", "0.0.1");
        initInfo.put("model", "unknown");
        initInfo.put("platform", "android");
        initInfo.put("version", Build.VERSION.SDK_INT);
    	fire("mesh._emit","ready",convertHashMapToJSON(initInfo));
    	// Runs on every finished page load, so the rate count tracks page loads rather than app
    	// starts.
    	updateRateCount();
    }

    public void callMesh(String command, String... jsonArgs) {
        // Joins the JSON fragments with commas, so callMesh("x", "1", "{}") emits
        // mesh._emit('x',[1,{}]); with no fragments the array is empty.
        fire("mesh._emit",command,TextUtils.join(",", jsonArgs));
    }

	/**
	 * Handles the same four-part URLs as onLoadResource, plus Share and ScreenView. The URL must
	 * hold at least four "|"-separated tokens, or getUrlComponents throws.
	 */
	public void processMeshRequest(String url) {
		LogThis("INCOMING: " + url, null);
		if (url.contains(MESH)) {
		    LogThis("Incoming MESH call: " + url, null);
            String[] meshUrlComponents = getUrlComponents(url);
            if("Playlist".equals(meshUrlComponents[0])) {
                JSONArray args = new JSONArray();
                try {
                    // If the fourth part is not a JSON array, the stack trace is printed and an
                    // empty array is passed on instead.
                    args = new JSONArray(meshUrlComponents[3]);
                } catch(JSONException e){e.printStackTrace();}
                LogThis("Call Playlist execute for " + meshUrlComponents[1], null);
                playlist.executeAction(meshUrlComponents[1], args);
            } else if ("Utils".equals(meshUrlComponents[0])) {
              JSONArray args = new JSONArray();
              try {
                args = new JSONArray(meshUrlComponents[3]);
              } catch (JSONException e) {
                e.printStackTrace();
              }
              LogThis("Call Utils execute for " + meshUrlComponents[1], null);
              executeAction(meshUrlComponents[1], args);
            } else if("Guide".equals(meshUrlComponents[0])) {
                if ("isDismissed".equals(meshUrlComponents[1])) {
                    // Answers the page with callback arguments [null, true] or [null, false],
                    // keyed by the request's callback id.
                    if (isGuideDismissed()) callback(meshUrlComponents[2], "null, true");
                    else callback(meshUrlComponents[2], "null, false");
                } else if ("dismiss".equals(meshUrlComponents[1])) {
                    setGuideIsDismissed();
                }
            } else if ("RateApp".equals(meshUrlComponents[0])) {
                if ("reset".equals(meshUrlComponents[1])) {
                    setRateCounterReset();
                }
            } else if ("Share".equals(meshUrlComponents[0])) {
              if ("onIntents".equals(meshUrlComponents[1])) {
                JSONArray args = new JSONArray();
                try {
                  args = new JSONArray(meshUrlComponents[3]);
                } catch(JSONException e){e.printStackTrace();}
                JSONObject intent = null;
                try {
                  // Needs a JSON object as the first argument; otherwise the request is dropped. A
                  // missing "text" key gives an empty share text through optString.
                  intent = args.getJSONObject(0);
                } catch (JSONException e) {
                  e.printStackTrace();
                  return;
                }
                String shareText = intent.optString("text");

                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                shareIntent.setType("text/plain");

                activity.startActivity(shareIntent);
              }
            } else if ("ScreenView".equals(meshUrlComponents[0])) {
                // Records the screen name. Only the name "radio" posts a focus-gained event; any
                // other name posts focus-lost.
                AnalyticsUtil.trackScreenView(activity, meshUrlComponents[1], null);

                if ("radio".equals(meshUrlComponents[1])) {
                    EventBus.getDefault().post(new RadioFocusGainedEvent());
                } else {
                    EventBus.getDefault().post(new RadioFocusLostEvent());
                }
            }
		} else if (url.contains(MESH_CONSOLE)) {
			// do nothing
		}
	}
	
	@Override
	public void onLoadResource(WebView view, String url) {
		super.onLoadResource(view,url);
		LogThis("INCOMING: " + url, null);
		if (url.contains(MESH)) {
		    LogThis("Incoming MESH call: " + url, null);
            String[] meshUrlComponents = getUrlComponents(url);
            if("Playlist".equals(meshUrlComponents[0])) {
                JSONArray args = new JSONArray();
                try {
                    args = new JSONArray(meshUrlComponents[3]);
                } catch(JSONException e){e.printStackTrace();}
                LogThis("Call Playlist execute for " + meshUrlComponents[1], null);
                playlist.executeAction(meshUrlComponents[1], args);
            } else if ("Utils".equals(meshUrlComponents[0])) {
              JSONArray args = new JSONArray();
              try {
                args = new JSONArray(meshUrlComponents[3]);
              } catch (JSONException e) {
                e.printStackTrace();
              }
              LogThis("Call Utils execute for " + meshUrlComponents[1], null);
              executeAction(meshUrlComponents[1], args);
            } else if("Guide".equals(meshUrlComponents[0])) {
                if ("isDismissed".equals(meshUrlComponents[1])) {
                	if (isGuideDismissed()) callback(meshUrlComponents[2], "null, true");
                	else callback(meshUrlComponents[2], "null, false");
                } else if ("dismiss".equals(meshUrlComponents[1])) {
					setGuideIsDismissed();
                }
            } else if ("RateApp".equals(meshUrlComponents[0])) {
                if ("reset".equals(meshUrlComponents[1])) {
                    setRateCounterReset();
                }
            }
		} else if (url.contains(MESH_CONSOLE)) {
			
		}	
	}

	@Override
    public void onPageFinished(WebView view, String url) {		
        super.onPageFinished(view, url);

        // NO # or mailto in URLs
        if (!url.contains("#") && !url.contains("mailto:")) {
            LogThis(" PAGE FINISHED!!! ", null);
            LogThis(url, null);
            // Pages with "#" or "mailto:" in the URL are skipped, so they send no ready event and
            // leave the rate count unchanged.
            fireInitialize(view);
        } else {
            LogThis("!! Throw away URL: "+url, null);
        }
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
      // mailto links open an email composer instead of loading. The URL is consumed even when
      // there is no activity to launch from.
      if(url.startsWith("mailto:")) {
        if(activity != null) {
          MailTo mt = MailTo.parse(url);
          Intent emailIntent = newEmailIntent(mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
          try {
            activity.startActivity(emailIntent);
          } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.unable_to_launch_link, Toast.LENGTH_LONG).show();
            Crashlytics.logException(e);
          }
        }
        return true;
      }
      // Only the app's own pages load here, where the page has the native bridge; others go to the browser.
      if (!url.startsWith("file:///android_asset/")) {
        // Returns true, so the WebView never loads the URL itself, even if no browser can be
        // started.
        return executeAction("openBrowser", new JSONArray().put(url));
      }
      return false;
    }

    private Intent newEmailIntent(String address, String subject, String body, String cc) {
      Intent intent = new Intent(Intent.ACTION_SEND);
      intent.putExtra(Intent.EXTRA_EMAIL, new String[]{address});
      intent.putExtra(Intent.EXTRA_TEXT, body);
      intent.putExtra(Intent.EXTRA_SUBJECT, subject);
      // Without a cc address the extra is set to null rather than an empty array.
      intent.putExtra(Intent.EXTRA_CC, cc == null ? null : new String[]{cc});
      intent.setType("message/rfc822");
      return intent;
    }
	
	//
	// UTILS
	//
	
	public String convertHashMapToJSON(HashMap<String, Object> jobj) {
        // A null map gives an empty string, which fire turns into an empty argument array "[]".
        if (jobj != null) {
            return new Gson().toJson(jobj);
        }
        return "";
    }

	public void callback(String id, String jsonArgs) {
        // The id is escaped and quoted; jsonArgs is inserted raw, so it must already be valid
        // JavaScript, such as "null, true".
        String urlString = "javascript:mesh._callback('" + escapeJsString(id) + "',[" + jsonArgs + "])";
        if (!urlString.contains("notBuffering")) LogThis("Executing callback: " + urlString, null);
        webView.loadUrl(urlString);
    }
	
	public void fire(String path, String event, String jsonArgs) {
        // fire("mesh._emit", "ready", "{...}") loads javascript:mesh._emit('ready',[{...}]).
        // jsonArgs is not escaped, but the event name is.
        jsonArgs = "[" + jsonArgs + "]";

        String urlString = "javascript:" + path + "('" + escapeJsString(event) + "'," + jsonArgs + ")";
        if (!urlString.contains("notBuffering")) LogThis("Executing call: " + urlString, null);

        webView.loadUrl(urlString);
    }
		
	private static String escapeJsString(String value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')) {
                sb.append(c);
            } else {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int k = hex.length(); k < 4; k++) sb.append('0');
                sb.append(hex);
            }
        }
        return sb.toString();
    }

	private String[] getUrlComponents(String url) {
        String[] urlComponents = new String[4];

        StringTokenizer st = new StringTokenizer(url,"|");
        String className = st.nextToken();
        String method = st.nextToken();
        String callbackId = st.nextToken();
        String args = st.nextToken();

        // Rejoins any further tokens with "|", so the JSON args may contain that character; a run
        // such as "||" comes back as a single "|".
        while(st.hasMoreTokens()) { args += "|" + st.nextToken(); }

        // Strips the scheme wherever it occurs in the first token, so it leaves only the class
        // name.
        className = className.replace(MESH, "");
            
        urlComponents[0] = className;
        urlComponents[1] = method;
        urlComponents[2] = callbackId;
        urlComponents[3] = args;            
        return urlComponents;
    }
	
	private void setGuideIsDismissed() {
		SharedPreferences sharedPrefs = myContext.getSharedPreferences("RefnetPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("guideDismissed", 1);
		editor.apply();
	}
	
	private boolean isGuideDismissed() {
		SharedPreferences sharedPrefs = myContext.getSharedPreferences("RefnetPreferences", Context.MODE_PRIVATE);
		// The flag counts as set only when the stored value is exactly 1; the default 0 means the
		// guide is still shown.
		int guideDismissed = sharedPrefs.getInt("guideDismissed", 0);

        return guideDismissed == 1;
    }
	
	private void updateRateCount() {
		SharedPreferences sharedPrefs = myContext.getSharedPreferences("RefnetPreferences", Context.MODE_PRIVATE);
		int currentCount = sharedPrefs.getInt("rateCount", 0);
		currentCount++;
		
		// only update count if less than MAX_RATE_COUNT + 2
		if (currentCount < MAX_RATE_COUNT + 2) {
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("rateCount", currentCount);
			editor.apply();
		}
	}
	
	public Boolean checkRatePrompt() {
		SharedPreferences sharedPrefs = myContext.getSharedPreferences("RefnetPreferences", Context.MODE_PRIVATE);		
		
		LogThis("Checking rate prompt...", null);
		int currentCount = sharedPrefs.getInt("rateCount", 0);
		int hasBeenShown = sharedPrefs.getInt("rateHasBeenShown", 0);
		LogThis("Rate count is: " + currentCount, null);
		// Becomes true from the third counted page load on. The shown flag is written at once, so
		// it is true only once until setRateCounterReset clears both keys.
		if (currentCount > MAX_RATE_COUNT && hasBeenShown == 0) {
			// show the prompt -------- AND SET hasBeenShown TO 1!!
			SharedPreferences.Editor editor = sharedPrefs.edit();
			editor.putInt("rateHasBeenShown", 1);
			editor.apply();
			return true;
		} else {
			return false;
		}		
	}
	
	private void setRateCounterReset() {
		SharedPreferences sharedPrefs = myContext.getSharedPreferences("RefnetPreferences", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putInt("rateCount", 0);
		editor.putInt("rateHasBeenShown", 0);
		editor.apply();
	}
	
	/* * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * *
	// 
	//																	*
	// 	LOGGER - log messages with this method							*
	//																	* 
	// * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * * */
	
	private void LogThis(String string, Object object) {
		// Writes at debug level under the tag MeshLogger with a "__MeshCore | " prefix.
		Log.d("MeshLogger", "__MeshCore | " + string);
	}

  public boolean executeAction(String action, JSONArray data) {
    // openBrowser is the only known action. It returns true whether or not a browser starts; any
    // other name returns false.
    if("openBrowser".equals(action)) {
      Uri uri = null;
      try {
        // If the first element cannot be read, the error goes to Crashlytics and the view intent
        // is built with a null URI.
        uri = Uri.parse(data.getString(0));
      } catch (JSONException e) {
        Crashlytics.logException(e);
      }
      Intent i = new Intent(Intent.ACTION_VIEW, uri);

      try {
        this.activity.startActivity(i);
      } catch (ActivityNotFoundException e) {
        Toast.makeText(this.activity, R.string.unable_to_launch_link, Toast.LENGTH_LONG).show();
        Crashlytics.logException(e);
      }
      return true;
    }
    return false;
  }
}

/*
 * Exposes a showToast method to page JavaScript that shows a short fixed toast using the context
 * passed in.
 */
package com.obtalia.refnet.webviewcommunication;

import android.content.Context;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

public class RefnetJsInterface {

  public static final String REFNET_JS_INTERFACE = "RefnetJsInterface";
  /**
   * Holds the method name with its parentheses, as page script would write the call.
   */
  public static final String SHOW_TOAST_METHOD_NAME = "showToast()";

  private Context context;

  public RefnetJsInterface(Context context) {
    this.context = context;
  }

  @JavascriptInterface
  public void showToast() {
    Toast.makeText(this.context, "Made it!", Toast.LENGTH_SHORT).show();
  }

}

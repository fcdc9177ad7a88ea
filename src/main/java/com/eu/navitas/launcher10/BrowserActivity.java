/*
 * Opens a WebView as the whole screen and loads the launching intent's data string into it.
 * createUrlIntent puts the URL in that data slot, so onCreate expects an intent built that way.
 */
package com.eu.navitas.launcher10;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Shows the URL that its intent carries.
 */
public class BrowserActivity extends Activity {

    public static Intent createUrlIntent(Context context, String url) {
        return new Intent(context, BrowserActivity.class).setData(Uri.parse(url));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WebView webView = new WebView(this);
        setContentView(webView);
        // The data string is read only once, at creation, and the WebView is not restored from
        // savedInstanceState.
        webView.loadUrl(getIntent().getDataString());
    }
}

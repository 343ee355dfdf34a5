package com.zalbemex;

import android.net.Uri;

/**
 * Winners of one Tambola draw; the "ClassId" extra is the draw date. Shown from the web service
 * in a WebView.
 */
public class WinnersTambolaActivity extends NotificationWebview {

    @Override
    protected String pageUrl() {
        String date = getIntent().getStringExtra("ClassId");
        return Constants.WEBVIEW_URL + "winners?date=" + Uri.encode(date == null ? "" : date);
    }
}

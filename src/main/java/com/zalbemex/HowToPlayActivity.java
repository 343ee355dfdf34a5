package com.zalbemex;

/**
 * How to play Tambola and earn, shown from the web service in a WebView.
 */
public class HowToPlayActivity extends NotificationWebview {

    @Override
    protected String pageUrl() {
        return Constants.WEBVIEW_URL + "howtoplay";
    }
}

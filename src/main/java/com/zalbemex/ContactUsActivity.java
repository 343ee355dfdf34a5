package com.zalbemex;

/**
 * Customer care page, shown from the web service in a WebView.
 */
public class ContactUsActivity extends NotificationWebview {

    @Override
    protected String pageUrl() {
        return Constants.WEBVIEW_URL + "contactus";
    }
}

/*
 * Loads one web page in a WebView under the app's action bar, with a loading dialog shown until
 * the page finishes or fails. The address comes from pageUrl, which subclasses override; the base
 * version reads it from the intent. Links followed in the page load in the same WebView. Up and
 * back close the screen with a fade.
 */
package com.zalbemex;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the page of a "web" notification; the "url" extra is the address. The other screens that
 * show a page of the web service extend it and name their page.
 */
public class NotificationWebview extends ZalbeMexActivity {

    private ProgressDialog progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notification_webview);

        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            actionBar.setIcon(R.drawable.ic_refer_logo);
            actionBar.setLogo(R.drawable.ic_refer_logo);
            actionBar.setDisplayUseLogoEnabled(true);
            actionBar.setHomeAsUpIndicator(R.drawable.ic_refer_logo);
            actionBar.setHomeButtonEnabled(true);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        WebView webview = (WebView) findViewById(R.id.webview_notification);
        // JavaScript is enabled for every page loaded here, followed links included.
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Shown before loading starts and titled with the activity's title. Only onPageFinished or
        // onReceivedError dismisses it.
        progressBar = ProgressDialog.show(this, getTitle(), "Loading...");
        webview.setWebViewClient(new WebViewClient() {
            // Loading the url and returning true keeps every followed link inside this WebView
            // instead of passing it to a browser.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }

            public void onPageFinished(WebView view, String url) {
                // The check lets later pages, such as followed links, finish without dismissing
                // the dialog again.
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("com.zalbemex", "Error: " + description);
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
                // The WebView's error text is shown in a dialog that only its button closes; the
                // screen itself stays open.
                new AlertDialog.Builder(NotificationWebview.this)
                        .setTitle("Error Message")
                        .setCancelable(false)
                        .setMessage(description)
                        .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }).show();
            }
        });
        // pageUrl is called from onCreate, so a subclass can read its intent extras there.
        webview.loadUrl(pageUrl());
    }

    /**
     * Returns the "url" extra, or null when the intent has none; subclasses replace it with an
     * address of their own.
     */
    protected String pageUrl() {
        return getIntent().getStringExtra("url");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }
}

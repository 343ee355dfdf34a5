/*
 * Runs a wallet recharge on a payment web page inside a WebView. The intent extras and the session
 * user id are joined into one slash-separated string, Base64-encoded, URL-encoded and appended to
 * the payment URL. The page reports back through a JavaScript object named "Android". Its
 * paymentInfo call is accepted only while the current page is https on PAYMENT_HOST, and is
 * returned to the caller as a RESULT_OK result. Pressing back asks for confirmation before
 * leaving.
 */
package com.zalbemex;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public class WalletActivity extends ZalbeMexActivity {

    private String email;
    private String rechargetoken;
    private String rechargeamount;
    private String walletcash;
    private String redeempoints;
    private String redeemcash;
    private ProgressDialog progressBar;
    private WebView webview;
    private String value;
    private String passvalue;
    private String passvaluecode;
    /**
     * Written by the WebViewClient callbacks and read by bridge methods, which WebView calls on
     * its own background thread, hence volatile.
     */
    private volatile String currentPageUrl;

    private static final String PAYMENT_HOST = "www.wallet.example";

    private static boolean isPaymentPage(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        return "https".equalsIgnoreCase(uri.getScheme()) && PAYMENT_HOST.equalsIgnoreCase(uri.getHost());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wallet);
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.transparent)));
            ab.setIcon(R.drawable.app_launcher);
            ab.setLogo(R.drawable.app_launcher);
            ab.setDisplayUseLogoEnabled(true);
            ab.setHomeAsUpIndicator(R.drawable.app_launcher);
            ab.setHomeButtonEnabled(true);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        Bundle b = getIntent().getExtras();
        if(b != null)
        {
            email = b.getString("email") ; //retrieve the data using keyName
            rechargeamount = b.getString("rechargeamount") ;
            walletcash = b.getString("walletcash") ;
            redeempoints = b.getString("redeempoints") ;
            redeemcash = b.getString("redeemcash") ;
            rechargetoken = b.getString("rechargetoken") ;
            value = Session.current().getCurrentUserId()+"/"+email+"/"+rechargeamount+"/"+walletcash+"/"+redeempoints+"/"+redeemcash+"/"+rechargetoken;
            try {
                // Base64.DEFAULT adds line breaks and may use '+', '/' and '=', so the result is
                // URL-encoded to fit in one path segment.
                passvalue = Base64.encodeToString(value.getBytes("UTF-8"), Base64.DEFAULT);
                passvaluecode = URLEncoder.encode(passvalue, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                Log.i("com.zalbemex","error encode ",e);

            }
        }
        webview = (WebView)findViewById(R.id.webview_wallet);
        // Exposes WebAppInterface to page scripts as "Android". Only its @JavascriptInterface
        // methods can be called.
        webview.addJavascriptInterface(new  WebAppInterface(this), "Android");
        webview.getSettings().setJavaScriptEnabled(true);
        webview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
        // Stays up until the first onPageFinished dismisses it.
        progressBar = ProgressDialog.show(WalletActivity.this, "Payment page", "Loading...");
        progressBar.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        webview.setWebViewClient(new WebViewClient() {
            // Loads every link in this WebView instead of an external browser, and returns true
            // because loadUrl has already been called.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
            // Tracks the page now loading so that paymentInfo can check its origin.
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                currentPageUrl = url;
            }
            public void onPageFinished(WebView view, String url) {
                currentPageUrl = url;
                if (progressBar.isShowing()) {
                    progressBar.dismiss();
                }
            }
            // Each load error shows a non-cancelable alert with the description and an Ok button
            // to close it.
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                Log.e("com.zalbemex", "Error: " + description);
                AlertDialog.Builder alertDialog = new AlertDialog.Builder(WalletActivity.this);
                alertDialog.setTitle("Error Message");
                alertDialog.setCancelable(false);
                alertDialog.setMessage(description);
                alertDialog.setPositiveButton("Ok",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                AlertDialog alert = alertDialog.create();
                alert.show();
            }
        });
        webview.loadUrl("https://www.wallet.example/app/payment/pay/"+passvaluecode);

    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void onBackPressed() {
        Log.i("com.zalbemex","back pressed");
        // "No" just closes the dialog. "Yes" leaves with a fade and sets no result.
        new AlertDialog.Builder(this).setTitle("Cancel this transaction?").setCancelable(false)  .setMessage("Are you sure you want to cancel this transaction?").setNegativeButton("No", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        }).setPositiveButton("Yes", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                finish();
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
        }).show();
    }

    /**
     * An inner class, so its methods can read currentPageUrl and call setResult and finish on the
     * activity.
     */
    public class WebAppInterface {
        Context mContext;
        /** Instantiate the interface and set the context */
        WebAppInterface(Context c) {
            mContext = c;
        }
        /** Show a toast from the web page */
        @JavascriptInterface
        public void showToast(String toast) {
            Toast.makeText(mContext, toast, Toast.LENGTH_LONG).show();
        }

        @JavascriptInterface
        public void paymentInfo(String status, String message, String amount, String transaction) {
            // Calls made while the current page is not the https payment host are logged and
            // dropped, leaving the activity open.
            if (!isPaymentPage(currentPageUrl)) {
                Log.w("com.zalbemex", "payment info ignored from page " + currentPageUrl);
                return;
            }

            Intent result=new Intent();
            result.putExtra("status",status);
            result.putExtra("message",message);
            result.putExtra("amount",amount);
            result.putExtra("transaction",transaction);
            // Passes the page's four strings back unchanged.
            setResult(RESULT_OK,result);
            finish();
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
    }

}

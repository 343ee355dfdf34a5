/*
 * Binds coupon rows showing a logo, header, company, validity and an HTML description in a
 * WebView, together with a claim button and an email form. Each bind resets the claim widgets and
 * then shows one of three states: expired, claimed or unclaimed. Sending a valid email gathers the
 * app version and device identifiers, shows a blocking progress dialog, calls
 * UserAdapter.get().redeemCoupon and marks the row claimed. The outcome comes back as an EventBus
 * post, a String or a TimeOutException, which closes the dialog. Coupons with a positive type that
 * are still unclaimed start their claim from getView, through the hosting CouponListActivity.
 */
package com.zalbemex.adapters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalbemex.ConnectionDetector;
import com.zalbemex.CouponListActivity;
import com.zalbemex.R;
import com.zalbemex.Session;
import com.zalbemex.Utilities;
import com.zalbemex.events.TimeOutException;
import com.zalbemex.models.CouponListModel;

import java.net.URLDecoder;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Coupon rows with a claim flow. The adapter registers on the default EventBus when a claim is
 * sent, and only onEvent(String) unregisters it.
 */
public class CouponListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    /**
     * There is one dialog per adapter. Each send replaces the reference, so the event handlers
     * dismiss only the most recently shown dialog.
     */
    ProgressDialog progress;
    /**
     * Stays "" until a package lookup succeeds; after that, a failed lookup leaves the previous
     * value in place.
     */
    String appVersion = "";
    private ConnectionDetector connectionDetector;
    private List<CouponListModel> couponListModels;

    public CouponListAdapter(Activity activity, List<CouponListModel> couponListModels) {
        this.activity = activity;
        this.couponListModels = couponListModels;
    }

    @Override
    public int getCount() {
        return couponListModels.size();
    }

    @Override
    public Object getItem(int location) {
        return couponListModels.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        final CouponListModel coupon = couponListModels.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_coupon_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The click listeners below use this alias together with coupon. Both are set again on
        // every bind, so a recycled row acts on the coupon it shows now.
        final ViewHolder clickHolder = holder;

        // A coupon with a positive type that is not yet claimed starts its claim while being
        // bound: the adapter subscribes, the host activity's initiateCodemojo is called, and the
        // coupon is marked claimed. Because the mark comes before the state switch below, the row
        // already renders as claimed and later binds do not start the claim again. The cast
        // requires the activity to be a CouponListActivity.
        if(coupon.getCouponType() > 0 && coupon.getIsClaimed() == 0){
            if (!EventBus.getDefault().isRegistered(this))
                EventBus.getDefault().register(this);
            ((CouponListActivity) activity).initiateCodemojo(coupon.getCouponId());
            coupon.setIsClaimed(1);
        }

        Glide.with(activity)
                .load(Uri.decode(coupon.getCompanyLogo()))
                .dontAnimate()
                .into(holder.mNetworkImageView);

        holder.tvHeader.setText(coupon.getCouponHeader());
        holder.title.setText(coupon.getTitle());
        holder.detail.setText(coupon.getCompanyName());
        holder.tvValidity.setText("Valid till : " + coupon.getExpiryDate());

        // The description is loaded as an HTML string with JavaScript on. The settings are applied
        // again on every bind because the WebView may be recycled.
        WebSettings ws = holder.description.getSettings();
        ws.setDefaultFontSize(12);
        ws.setJavaScriptEnabled(true);
        ws.setDefaultTextEncodingName("utf-8");
        holder.description.loadData(coupon.getFullDescription(), "text/html; charset=utf-8", "utf-8");

        // All three claim widgets are hidden first and then exactly one branch shows what it
        // needs, so state from the coupon a recycled row showed before cannot leak through.
        holder.relativeClaimSend.setVisibility(View.GONE);
        holder.tvClaim.setVisibility(View.GONE);
        holder.bClaim.setVisibility(View.GONE);

        // Expiry is checked first, so an expired coupon shows as expired even if it is also marked
        // claimed.
        if(coupon.getIsExpired() > 0){
            holder.tvValidity.setText("Coupon expired");
            holder.bClaim.setText("Coupon expired");
            holder.bClaim.setBackgroundResource(R.color.grey_background);
            holder.bClaim.setVisibility(View.VISIBLE);
        } else  if(coupon.getIsClaimed() > 0){
            holder.tvClaim.setVisibility(View.VISIBLE);
            holder.bClaim.setText(coupon.getTitle());
            holder.bClaim.setBackgroundResource(R.color.green);
            holder.bClaim.setVisibility(View.VISIBLE);
        } else {
            holder.bClaim.setText("Claim your offer");
            holder.bClaim.setVisibility(View.VISIBLE);
            // The send button is enabled again here because a recycled row may have had it
            // disabled by an earlier send.
            holder.bSend.setEnabled(true);

            // The email is filled in from the model or cleared, so a recycled row never keeps the
            // address typed for another coupon.
            if(coupon.getEmail() != null && !coupon.getEmail().isEmpty()){
                holder.etEmail.setText(coupon.getEmail());
            } else {
                holder.etEmail.setText("");
            }
        }


        holder.bSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                if (clickHolder.etEmail.getText().toString() != null && !clickHolder.etEmail.getText().toString().isEmpty() && isValidEmail(clickHolder.etEmail.getText())) {

                    Log.i("com.zalbemex", "redeem coupon click >> " + clickHolder.etEmail.getText().toString());
                    // The send button stays disabled after a request is issued; the offline branch
                    // and the bind of an unclaimed coupon enable it again.
                    v.setEnabled(false);

                    // Looks up the app's own version name to send with the claim; if the lookup
                    // fails, the stack trace is printed and the claim goes ahead.
                    try {
                        PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
                        appVersion = info.versionName;
                    } catch (PackageManager.NameNotFoundException e) {
                        e.printStackTrace();
                    }

                    connectionDetector = new ConnectionDetector(activity);
                    TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
                    // Prefixing with "" turns a null id into the text "null", so both identifiers
                    // are always non-null strings.
                    String androidId = "" + Settings.Secure.getString(activity.getContentResolver(),
                            Settings.Secure.ANDROID_ID);
                    String telephonyDeviceId = "" + tm.getDeviceId();

                    // The dialog cannot be cancelled and keeps the screen on. It closes only in
                    // one of the event handlers or in the offline branch below.
                    progress = new ProgressDialog(v.getContext());
                    progress.setCancelable(false);
                    progress.setMessage("Claim in progress");
                    progress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                    progress.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    progress.show();

                    if (connectionDetector.isConnectingToInternet()) {
                        // The row switches to claimed as soon as the request is issued. The
                        // server's reply arrives later through onEvent, registered here unless
                        // another claim already awaits its answer.
                        if (!EventBus.getDefault().isRegistered(CouponListAdapter.this))
                            EventBus.getDefault().register(CouponListAdapter.this);
                        // Subscribing comes before this call so that a reply posted quickly still
                        // finds a registered subscriber; EventBus delivers a post only to
                        // subscribers registered at that moment.
                        UserAdapter.get().redeemCoupon(Session.current().getCurrentUserId(), coupon.getCouponId(), clickHolder.etEmail.getText().toString(),
                                Session.current().getCrashlyticsKey(), appVersion, androidId, telephonyDeviceId);

                        // The row switches to the claimed look right away and the model is marked
                        // claimed, so a later bind keeps that state without waiting for the reply.
                        clickHolder.relativeClaimSend.setVisibility(View.GONE);
                        clickHolder.tvClaim.setVisibility(View.VISIBLE);
                        clickHolder.bClaim.setText(coupon.getTitle());

                        clickHolder.bClaim.setBackgroundResource(R.color.green);
                        clickHolder.bClaim.setVisibility(View.VISIBLE);
                        coupon.setIsClaimed(1);

                    } else {
                        // Offline: nothing is sent and no subscription is made. The dialog closes
                        // at once, the email form is shown again, the model is reset to unclaimed
                        // and the send button is re-enabled so the user can retry.
                        if (progress != null) {
                            progress.dismiss();
                        }
                        Toast.makeText(activity, "Not connected to internet, try again", Toast.LENGTH_SHORT).show();
                        clickHolder.relativeClaimSend.setVisibility(View.VISIBLE);
                        clickHolder.tvClaim.setVisibility(View.GONE);
                        clickHolder.bClaim.setVisibility(View.GONE);
                        coupon.setIsClaimed(0);
                        v.setEnabled(true);
                    }

                } else {
                    // Nothing is sent and the send button stays enabled.
                    Utilities.showMessage(activity, "Enter email to receive coupon", "Error");
                }
            }
        });


        // The claim button follows the same three states as the bind: expired shows a message,
        // claimed opens the coupon URL, and unclaimed opens the email form.
        holder.bClaim.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(coupon.getIsExpired() > 0){
                    Utilities.showMessage(activity, "This coupon has been expired", "Coupon Message");

                } else if(coupon.getIsClaimed() > 0 ) {
                    // The one-argument URLDecoder.decode uses the platform default charset; it
                    // turns %XX sequences into characters and '+' into a space.
                    String couponUrl = URLDecoder.decode(coupon.getUrl());

                    if(!couponUrl.isEmpty()){
                        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(couponUrl));
                        activity.startActivity(browserIntent);
                        // The activity is finished after the browser is started, so going back
                        // does not return to this list.
                        activity.finish();
                    } else {
                        Toast.makeText(activity, "Please follow above instructions!" , Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // The button hides itself and the email form appears in its place; the offline
                    // branch of the send handler reverses this.
                    v.setVisibility(View.GONE);
                    clickHolder.relativeClaimSend.setVisibility(View.VISIBLE);
                }
            }
        });

        return convertView;
    }


    /**
     * Any String posted on the default bus reaches this method. After showing it, the adapter
     * unregisters until the next claim is sent.
     */
    @Subscribe
    public void onEvent(String message) {
        // progress can be null when the claim was started from getView, because that path
        // subscribes without creating a dialog.
        if (progress != null) {
            progress.dismiss();
        }
        Utilities.showMessage(activity, message, "Claimed");
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(TimeOutException event) {
        if (progress != null) {
            progress.dismiss();
        }
        // Unlike the String handler, this one does not unregister, so the adapter stays subscribed
        // and a later String post still reaches onEvent(String).
        Toast.makeText(activity, "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
    }


    /**
     * Caches the child views of one coupon row so that binding does not look them up again.
     */
    static class ViewHolder {

        private ImageView mNetworkImageView;
        private TextView title;
        private TextView tvHeader;
        private TextView detail;
        private TextView tvValidity;
        private TextView tvClaim;
        private WebView description;
        private EditText etEmail;
        private Button bSend;
        private Button bClaim;
        private RelativeLayout relativeClaimSend;

        private ViewHolder(View convertView) {
            this.mNetworkImageView = convertView
                    .findViewById(R.id.coupon_thumbnail);
            this.title = convertView.findViewById(R.id.coupon_title);
            this.detail = convertView.findViewById(R.id.coupon_detail);
            this.tvValidity = convertView.findViewById(R.id.coupon_validity);
            this.etEmail = convertView.findViewById(R.id.et_coupon_email);
            this.tvClaim = convertView.findViewById(R.id.tv_coupon_claim);
            this.tvHeader = convertView.findViewById(R.id.tv_coupon_header);
            this.bClaim = convertView.findViewById(R.id.button_coupon_claim);
            this.bSend = convertView.findViewById(R.id.button_coupon_send);
            this.description = convertView.findViewById(R.id.tv_coupon_description);
            this.relativeClaimSend = convertView.findViewById(R.id.relative_claim_prize);

        }
    }

    /**
     * Returns false for null or empty input; otherwise the whole text must match Android's
     * Patterns.EMAIL_ADDRESS.
     */
    public static final boolean isValidEmail(CharSequence target) {
        return !TextUtils.isEmpty(target) && Patterns.EMAIL_ADDRESS.matcher(target).matches();
    }


}

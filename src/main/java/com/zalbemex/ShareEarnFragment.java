/*
 * Renders the refer-and-earn page and sends the user's referral link to a chosen sharing app. Each
 * time the page becomes visible, setUserVisibleHint does four things: it reports device
 * identifiers to the server through UserAdapter when a connection exists, fills the title, image
 * and text from Session values, wires the four share buttons to onClick and reads the referral
 * code from the stored User. onClick builds its message from that saved code. While the fragment
 * is started it is registered on the default EventBus. A RetrofitError posted there while
 * MainActivity reports page 3 hides the loading area and shows a retry hint.
 */
package com.zalbemex;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.telephony.TelephonyManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalbemex.adapters.UserAdapter;
import com.zalbemex.models.User;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import retrofit.RetrofitError;

public class ShareEarnFragment extends Fragment implements View.OnClickListener {
    /**
     * Created again on each visible call to setUserVisibleHint, using the fragment's current
     * context.
     */
    private ConnectionDetector connectionDetector;
    /**
     * Written in setUserVisibleHint and read in onClick. It remains null when there is no stored
     * User or the User has no shareable code.
     */
    private String refferal_code;
    /**
     * Kept from onCreateView so setUserVisibleHint and onEvent can look up child views outside the
     * view-creation callback.
     */
    View localView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the parent container adds the returned view itself.
        localView = inflater.inflate(R.layout.activity_share_earn, container, false);
        return localView;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration in onStart is paired with unregistration in onStop, so events arrive only
        // while the fragment is started and the subscription never stays registered twice.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(RetrofitError error) {
        // The cast requires the host activity to be MainActivity.
        if (((MainActivity) getActivity()).getPage() == 3) {
            localView.findViewById(R.id.sharecode_loading_layout).setVisibility(View.GONE);
            ((TextView) localView.findViewById(R.id.tv_coupon)).setText("Try again");
            Toast.makeText(getContext(), "Error in connection, check internet connectivity", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        PackageManager pm = getContext().getPackageManager();
        // The default message is the share_zalbemex string formatted with the code, followed by a
        // download link ending in the same code.
        String share_message = getString(R.string.share_zalbemex, refferal_code) + "Click here to download - https://www.sharelink.example/" + refferal_code;

        // A non-empty refer text from the Session replaces the whole message. The code then
        // appears only if that text already contains it.
        if (Session.current().getReferText() != null && !Session.current().getReferText().isEmpty())
            share_message = Session.current().getReferText();

        switch (viewId) {
            case R.id.iv_whatsapp:
                try {
                    Intent waIntent = new Intent(Intent.ACTION_SEND);
                    waIntent.setType("text/plain");
                    // getPackageInfo throws NameNotFoundException when the package is absent.
                    // Control then jumps to the catch, so setPackage and the chooser are skipped
                    // and a toast is shown instead.
                    pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                    //Check if package exists or not. If not then code
                    // in catch block will be called
                    waIntent.setPackage("com.whatsapp");

                    waIntent.putExtra(Intent.EXTRA_TEXT, share_message);
                    waIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    // Because the intent is limited to one package by setPackage, the chooser
                    // lists only that app's share targets.
                    startActivity(Intent.createChooser(waIntent, "Share with"));
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(getContext(), "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_twitter:
                try {
                    Intent twitterIntent = new Intent(Intent.ACTION_SEND);
                    // Twitter always gets this shorter fixed text. It ignores both the
                    // share_zalbemex string and the Session refer-text override.
                    String share_message_twitter = "Check out ZalbeMex on Playstore - https://www.sharelink.example/" + refferal_code;
                    twitterIntent.setType("text/plain");

                    pm.getPackageInfo("com.twitter.android", PackageManager.GET_META_DATA);
                    //Check if package exists or not. If not then code
                    // in catch block will be called
                    twitterIntent.setPackage("com.twitter.android");

                    twitterIntent.putExtra(Intent.EXTRA_TEXT, share_message_twitter);
                    twitterIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(twitterIntent, "Share with"));
                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(getContext(), "Twitter not Installed", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_facebook:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    pm.getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                    //Check if package exists or not. If not then code
                    // in catch block will be called
                    intent.setType("text/plain");
                    intent.setPackage("com.facebook.katana");
                    intent.putExtra(Intent.EXTRA_TEXT, share_message);
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    startActivity(Intent.createChooser(intent, "Share with"));

                } catch (PackageManager.NameNotFoundException e) {
                    Toast.makeText(getContext(), "Facebook not Installed", Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.iv_more:
                try {
                    // No package is set, so the chooser offers every app that accepts plain-text
                    // ACTION_SEND. Any exception here is caught and ignored, so the tap then does
                    // nothing visible.
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    intent.putExtra(android.content.Intent.EXTRA_TEXT, share_message);
                    startActivity(Intent.createChooser(intent, "Share with"));
                } catch (Exception e) {
                }
                break;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        // Runs each time the page becomes visible, not only the first time, so the server report
        // and the view refresh repeat on every visit.
        if (isVisibleToUser) {
            User user = User.findById(User.class, Session.current().getDbUserId());
            connectionDetector = new ConnectionDetector(getContext());
            // get Internet status
            boolean isInternetPresent = connectionDetector.isConnectingToInternet();
            // check for Internet status
            if (isInternetPresent) {
                TelephonyManager manager = (TelephonyManager) getActivity().getBaseContext().getSystemService(Context.TELEPHONY_SERVICE);
                // Concatenation with an empty string always gives a non-null value; a null
                // ANDROID_ID or device id becomes the text null.
                String androidId = "" + Settings.Secure.getString(getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
                // getDeviceId needs READ_PHONE_STATE, which SplashScreen requests before the main
                // screens open.
                String deviceId = "" + manager.getDeviceId();
                // Stays empty if the package lookup fails, and is then sent as an empty string.
                String appVersion = "";
                try {
                    PackageInfo pInfo = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 0);
                    appVersion = pInfo.versionName;

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Sends the Session's user id and crashlytics key together with the two device ids
                // and the version. This happens only when connectionDetector reports a connection.
                UserAdapter.get().referralInfo(Session.current().getCurrentUserId(), Session.current().getCrashlyticsKey(), androidId, deviceId, appVersion);
            }
            // Each Session override (title, image, text) is applied only when non-null and
            // non-empty; otherwise the layout's own content stays.
            if (Session.current().getShareTitle() != null && !Session.current().getShareTitle().isEmpty()) {
                ((TextView) localView.findViewById(R.id.tv_share_title)).setText(Session.current().getShareTitle());
            }
            if (Session.current().getShareImage() != null && !Session.current().getShareImage().isEmpty()) {
                ImageView image_kids = (ImageView) localView.findViewById(R.id.iv_share_image);
                // Clears the layout background so the loaded image is not drawn over the built-in
                // artwork.
                image_kids.setBackgroundResource(0);
                // Uri.decode turns percent escapes in the stored address back into characters
                // before Glide loads it. ic_refer_kids shows until the load finishes, and
                // dontAnimate skips the fade-in.
                Glide.with(this).load(Uri.decode(Session.current().getShareImage())).placeholder(R.drawable.ic_refer_kids).dontAnimate().into(image_kids);
            }
            if (Session.current().getShareText() != null && !Session.current().getShareText().isEmpty()) {
                ((TextView) localView.findViewById(R.id.tv_share_text)).setText(Session.current().getShareText());
            }
            // Listeners are set again on every visit. This is harmless because each call replaces
            // the previous listener with the same fragment.
            localView.findViewById(R.id.iv_facebook).setOnClickListener(this);
            localView.findViewById(R.id.iv_whatsapp).setOnClickListener(this);
            localView.findViewById(R.id.iv_twitter).setOnClickListener(this);
            localView.findViewById(R.id.iv_more).setOnClickListener(this);
            if (user != null) {
                refferal_code = user.getShareableReferralCode();
                if (refferal_code != null) {
                    TextView textView = ((TextView) localView.findViewById(R.id.tv_coupon));
                    // The coupon line is built in two parts: the plain link prefix, then the code
                    // appended in black. For example, the code AB12 shows as
                    // sharelink.example/AB12 with only AB12 in black.
                    Spannable prefix = new SpannableString("sharelink.example/");
                    textView.setText(prefix);
                    Spannable spannable = new SpannableString(refferal_code);
                    // SPAN_EXCLUSIVE_EXCLUSIVE covers exactly the code's characters, from 0 to its
                    // length, so the color does not spread to text inserted at either end.
                    spannable.setSpan(new ForegroundColorSpan(Color.BLACK), 0, spannable.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    textView.append(spannable);
                } else {
                    Log.i("com.zalbemex", "refer code null");
                }
            } else {
                Log.i("com.zalbemex", "user null");
            }
        }
    }
}

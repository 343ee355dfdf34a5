/*
 * Reads the install referrer string from the broadcast, URL-decodes it and splits it into query
 * parameters. The utm_content value is stored in the session as the referral code. Any error
 * inside the try block is logged and the referral is dropped.
 */
package com.zalbemex.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.zalbemex.Session;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {

	private final static String UTM_CONTENT_KEY = "utm_content";

	@Override
	public void onReceive(Context context, Intent intent) {
		String referrer = intent.getExtras().getString("referrer");

		if (referrer != null) {
			try {
			if(!referrer.isEmpty()) {
				// Decoding comes before splitting, so an encoded '&' or '=' inside a value becomes
				// a separator.
				referrer = URLDecoder.decode(referrer,"UTF-8");
				Map<String, String> params = getReferralParams(referrer);
				if (params.containsKey(UTM_CONTENT_KEY)) {
					String referralCode = params.get(UTM_CONTENT_KEY);
					Session.get(context).setReferralCode(referralCode);
					}
				}
			} catch (Exception ex) {
				Log.e("com.zalbemex","referral_handling_exception" +ex.getMessage());
			}
		}
	}

	private Map<String, String> getReferralParams(String referrer) {
		Map<String, String> map = new HashMap<String, String>();
		// Example: "utm_source=a&utm_content=XY" gives {utm_source=a, utm_content=XY}. A pair
		// without '=' maps to an empty string, a repeated key keeps its last value, and "k=a=b"
		// keeps only "a".
		String[] pairs = referrer.split("&");
		for (String pair : pairs) {
			String[] keyValue = pair.split("=");
			map.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
		}
		return map;
	}
}

/*
 * Shows the help menu, with one button per help topic plus a customer care button, all handled by
 * this activity's onClick. Each topic button opens HelpDetailActivity with a "ClassId" string
 * extra from "0" to "7" that names the section to show, while customer care opens
 * ContactUsActivity with no extra. Every screen change here, whether forward, up or back, is
 * followed by the same fade in and fade out transition.
 */
package com.zalbemex;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

public class HelpActivity extends ZalbeMexActivity implements View.OnClickListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        // The action bar is made transparent and shows the logo in place of the up arrow;
        // getSupportActionBar can return null, for example under a theme with no action bar, and
        // then the styling is skipped.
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

        // Every button registers this activity as its listener, so onClick needs a case for each
        // id added here; an id with no case is ignored on click.
        findViewById(R.id.button_what_is_zalbemex).setOnClickListener(this);
        findViewById(R.id.button_login_and_registration).setOnClickListener(this);
        findViewById(R.id.button_help_points).setOnClickListener(this);
        findViewById(R.id.button_help_zalbemex_cash).setOnClickListener(this);
        findViewById(R.id.button_help_recharge).setOnClickListener(this);
        findViewById(R.id.button_help_referral).setOnClickListener(this);
        findViewById(R.id.button_help_ringtones).setOnClickListener(this);
        findViewById(R.id.button_help_tambola).setOnClickListener(this);

        findViewById(R.id.button_help_customer_care).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The ClassId strings match the cases of the switch in HelpDetailActivity.prepareListData:
        // "0" what is zalbemex, "1" login, "2" points, "3" cash, "4" recharge, "5" referral, "6"
        // ringtones, "7" tambola. Changing a value here without changing that switch opens the
        // wrong section, and a number above 7 shows an empty list.
        switch (view.getId()) {
            case R.id.button_what_is_zalbemex: {
                Log.i("com.zalbemex", "what is zalbemex");
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "0");
                startActivity(intent);
                // Called right after startActivity so that the fade replaces the default
                // transition for this launch.
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            case R.id.button_login_and_registration: {
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "1");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            case R.id.button_help_points: {
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "2");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            case R.id.button_help_zalbemex_cash: {
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "3");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            case R.id.button_help_recharge: {
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "4");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            case R.id.button_help_referral: {
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "5");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            case R.id.button_help_ringtones: {
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "6");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            case R.id.button_help_tambola: {
                Intent intent = new Intent(this, HelpDetailActivity.class);
                intent.putExtra("ClassId", "7");
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
            // Customer care is the only button that leaves the help screens, and it sends no
            // ClassId.
            case R.id.button_help_customer_care: {
                Intent intent = new Intent(this, ContactUsActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
            }
            break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // The home item is the logo set as the up indicator in onCreate; navigating up returns to
        // the parent activity with the fade, and super still receives the item afterwards.
        if (itemId == android.R.id.home) {
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super so that leaving by the back key uses the same fade as the forward
        // transitions.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

}

/*
 * Shows one help section as an expandable list of questions, each expanding to a single answer.
 * onCreate reads the "ClassId" string extra into helpIndex. prepareListData then builds a list of
 * question strings and a map from each question string to its answer list. Only after that is the
 * adapter created from those two collections and attached to the list view. The up button and the
 * back key both leave with the same fade that was used on the way in.
 */
package com.zalbemex;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.view.MenuItem;
import android.widget.ExpandableListView;

import com.zalbemex.adapters.HelpExpandableListAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class HelpDetailActivity extends ZalbeMexActivity {

    /**
     * Looked up in onCreate and given the adapter once the data has been prepared.
     */
    ExpandableListView expListView;
    /**
     * Question strings in display order; prepareListData assigns a new list on each call, so the
     * adapter has to be built after that call to receive the filled list.
     */
    List<String> listDataHeader;
    /**
     * Maps each question string in listDataHeader to its answer list. Lookup is by string, so two
     * questions with identical text would share one entry, and the later put would give both the
     * same answer.
     */
    HashMap<String, List<String>> listDataChild;
    /**
     * Built from listDataHeader and listDataChild in onCreate.
     */
    HelpExpandableListAdapter listAdapter;
    /**
     * Stays 0, the "what is zalbemex" section, when the extra is absent or empty.
     */
    int helpIndex = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_detail);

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

        // The extra arrives as a string, such as "2" from the points button in HelpActivity, which
        // parses to 2 and selects the points section. A non-numeric value makes Integer.parseInt
        // throw NumberFormatException, so onCreate fails. A number outside 0 to 7 matches no case,
        // which leaves both collections empty and the list blank.
        String idName = getIntent().getStringExtra("ClassId");
        if (idName != null && !idName.isEmpty()) {
            helpIndex = Integer.parseInt(idName);
        }

        expListView = (ExpandableListView) findViewById(R.id.lvExp);
        // Must run before the adapter is constructed, because it assigns the new listDataHeader
        // and listDataChild objects that the adapter receives below.
        prepareListData(1);

        // The adapter receives the two collections as they stand after prepareListData, with one
        // group per header string and that string's answer list as its children.
        listAdapter = new HelpExpandableListAdapter(this, listDataHeader, listDataChild);
        expListView.setAdapter(listAdapter);
    }

    /**
     * Fills both collections for the section in helpIndex. In every case each question is appended
     * to listDataHeader, its answer is wrapped in a one-element list, and that list is put into
     * listDataChild under listDataHeader.get(i), so the answer for position i must be paired with
     * the question added i-th. For example, when helpIndex is 4, four headers are added at indices
     * 0 to 3, and four puts key the map by those same four strings.
     */
    private void prepareListData(int deptid) {
        listDataHeader = new ArrayList<>();
        listDataChild = new HashMap<>();

        // There is no default branch, so any other index leaves both collections empty.
        switch (helpIndex) {
            // A single header at index 0 with one answer.
            case 0: { //what is zalbemex
                listDataHeader.add(getString(R.string.what_is_zalbemex));
                List<String> answer_what_zalbemex = new ArrayList<>();
                answer_what_zalbemex.add(getString(R.string.answer_what_zalbemex));
                listDataChild.put(listDataHeader.get(0), answer_what_zalbemex);
            }
            break;
            // Six questions at indices 0 to 5; the put calls below must follow the same order as
            // the add calls above.
            case 1: { //login and signup
                listDataHeader.add(getString(R.string.question_no_otp));
                listDataHeader.add(getString(R.string.question_change_phone));
                listDataHeader.add(getString(R.string.question_change_phone_number));
                listDataHeader.add(getString(R.string.question_change_name_age_gender));
                listDataHeader.add(getString(R.string.question_accounts_phone));
                listDataHeader.add(getString(R.string.question_delete_account));

                List<String> answer_no_otp = new ArrayList<>();
                answer_no_otp.add(getString(R.string.answer_no_otp));
                List<String> answer_change_phone = new ArrayList<>();
                answer_change_phone.add(getString(R.string.answer_change_phone));
                List<String> answer_change_phone_number = new ArrayList<>();
                answer_change_phone_number.add(getString(R.string.answer_change_phone_number));
                List<String> answer_change_name_age_gender = new ArrayList<>();
                answer_change_name_age_gender.add(getString(R.string.answer_change_name_age_gender));
                List<String> answer_accounts_phone = new ArrayList<>();
                answer_accounts_phone.add(getString(R.string.answer_accounts_phone));
                List<String> answer_delete_account = new ArrayList<>();
                answer_delete_account.add(getString(R.string.answer_delete_account));

                // Each get(i) key is the string added i-th above, so reordering the adds without
                // also reordering the puts would attach answers to the wrong questions.
                listDataChild.put(listDataHeader.get(0), answer_no_otp);
                listDataChild.put(listDataHeader.get(1), answer_change_phone);
                listDataChild.put(listDataHeader.get(2), answer_change_phone_number);
                listDataChild.put(listDataHeader.get(3), answer_change_name_age_gender);
                listDataChild.put(listDataHeader.get(4), answer_accounts_phone);
                listDataChild.put(listDataHeader.get(5), answer_delete_account);

            }
            break;
            // Five questions at indices 0 to 4, each given one answer in the same order.
            case 2: { //points
                listDataHeader.add(getString(R.string.question_earn_points));
                listDataHeader.add(getString(R.string.question_use_of_points));
                listDataHeader.add(getString(R.string.question_star_call));
                listDataHeader.add(getString(R.string.question_no_points_call));
                listDataHeader.add(getString(R.string.question_no_points_downloading));

                List<String> answer_earn_points = new ArrayList<>();
                answer_earn_points.add(getString(R.string.answer_earn_points));
                List<String> answer_use_of_points = new ArrayList<>();
                answer_use_of_points.add(getString(R.string.answer_use_of_points));
                List<String> answer_star_call = new ArrayList<>();
                answer_star_call.add(getString(R.string.answer_star_call));
                List<String> answer_no_points_call = new ArrayList<>();
                answer_no_points_call.add(getString(R.string.answer_no_points_call));
                List<String> answer_no_points_downloading = new ArrayList<>();
                answer_no_points_downloading.add(getString(R.string.answer_no_points_downloading));

                // Keys are taken by index from the headers just added, so the answer order must
                // match the question order.
                listDataChild.put(listDataHeader.get(0), answer_earn_points);
                listDataChild.put(listDataHeader.get(1), answer_use_of_points);
                listDataChild.put(listDataHeader.get(2), answer_star_call);
                listDataChild.put(listDataHeader.get(3), answer_no_points_call);
                listDataChild.put(listDataHeader.get(4), answer_no_points_downloading);
            }
            break;
            // Six questions at indices 0 to 5, each with a one-element answer list.
            case 3: { //zalbemex cash
                listDataHeader.add(getString(R.string.question_zalbemex_cash));
                listDataHeader.add(getString(R.string.question_earn_zalbemex_cash));
                listDataHeader.add(getString(R.string.question_use_zalbemex_cash));
                listDataHeader.add(getString(R.string.question_amount_not_received));
                listDataHeader.add(getString(R.string.question_recharge_transactions));
                listDataHeader.add(getString(R.string.question_cashback_on_cash));

                List<String> answer_zalbemex_cash = new ArrayList<>();
                answer_zalbemex_cash.add(getString(R.string.answer_zalbemex_cash));
                List<String> answer_earn_zalbemex_cash = new ArrayList<>();
                answer_earn_zalbemex_cash.add(getString(R.string.answer_earn_zalbemex_cash));
                List<String> answer_use_zalbemex_cash = new ArrayList<>();
                answer_use_zalbemex_cash.add(getString(R.string.answer_use_zalbemex_cash));
                List<String> answer_amount_not_received = new ArrayList<>();
                answer_amount_not_received.add(getString(R.string.answer_amount_not_received));
                List<String> answer_recharge_transactions = new ArrayList<>();
                answer_recharge_transactions.add(getString(R.string.answer_recharge_transactions));
                List<String> answer_cashback_on_cash = new ArrayList<>();
                answer_cashback_on_cash.add(getString(R.string.answer_cashback_on_cash));

                // The index used in each put must match the position of its question in the adds
                // above.
                listDataChild.put(listDataHeader.get(0), answer_zalbemex_cash);
                listDataChild.put(listDataHeader.get(1), answer_earn_zalbemex_cash);
                listDataChild.put(listDataHeader.get(2), answer_use_zalbemex_cash);
                listDataChild.put(listDataHeader.get(3), answer_amount_not_received);
                listDataChild.put(listDataHeader.get(4), answer_recharge_transactions);
                listDataChild.put(listDataHeader.get(5), answer_cashback_on_cash);
            }
            break;
            // Four questions at indices 0 to 3, the smallest multi-question section.
            case 4: { //recharge
                listDataHeader.add(getString(R.string.question_benefits_zalbemex));
                listDataHeader.add(getString(R.string.question_money_deducted));
                listDataHeader.add(getString(R.string.question_recharge_failed));
                listDataHeader.add(getString(R.string.question_recharge_no_cashback));

                List<String> answer_benefits_zalbemex = new ArrayList<>();
                answer_benefits_zalbemex.add(getString(R.string.answer_benefits_zalbemex));
                List<String> answer_money_deducted = new ArrayList<>();
                answer_money_deducted.add(getString(R.string.answer_money_deducted));
                List<String> answer_recharge_failed = new ArrayList<>();
                answer_recharge_failed.add(getString(R.string.answer_recharge_failed));
                List<String> answer_recharge_no_cashback = new ArrayList<>();
                answer_recharge_no_cashback.add(getString(R.string.answer_recharge_no_cashback));

                // Pairs each of the four answers with the header at the same position.
                listDataChild.put(listDataHeader.get(0), answer_benefits_zalbemex);
                listDataChild.put(listDataHeader.get(1), answer_money_deducted);
                listDataChild.put(listDataHeader.get(2), answer_recharge_failed);
                listDataChild.put(listDataHeader.get(3), answer_recharge_no_cashback);
            }
            break;
            // Five questions at indices 0 to 4; the answer lists below follow the same order.
            case 5: { //referral
                listDataHeader.add(getString(R.string.question_referral_policy));
                listDataHeader.add(getString(R.string.question_referral_code));
                listDataHeader.add(getString(R.string.question_use_refferral_code));
                listDataHeader.add(getString(R.string.question_no_reward_refer));
                listDataHeader.add(getString(R.string.question_how_many_referrer));

                List<String> answer_referral_policy = new ArrayList<>();
                answer_referral_policy.add(getString(R.string.answer_referral_policy));
                List<String> answer_referral_code = new ArrayList<>();
                answer_referral_code.add(getString(R.string.answer_referral_code));
                List<String> answer_use_refferral_code = new ArrayList<>();
                answer_use_refferral_code.add(getString(R.string.answer_use_refferral_code));
                List<String> answer_no_reward_refer = new ArrayList<>();
                answer_no_reward_refer.add(getString(R.string.answer_no_reward_refer));
                List<String> answer_how_many_referrer = new ArrayList<>();
                answer_how_many_referrer.add(getString(R.string.answer_how_many_referrer));

                // Keys come from the headers by position, so the fifth put uses get(4), the last
                // index.
                listDataChild.put(listDataHeader.get(0), answer_referral_policy);
                listDataChild.put(listDataHeader.get(1), answer_referral_code);
                listDataChild.put(listDataHeader.get(2), answer_use_refferral_code);
                listDataChild.put(listDataHeader.get(3), answer_no_reward_refer);
                listDataChild.put(listDataHeader.get(4), answer_how_many_referrer);
            }
            break;
            // Five questions at indices 0 to 4, each with one answer.
            case 6: { //ringtones
                listDataHeader.add(getString(R.string.question_ringtone_changing));
                listDataHeader.add(getString(R.string.question_ringtone_no_rotate));
                listDataHeader.add(getString(R.string.question_ringtone_no_points));
                listDataHeader.add(getString(R.string.question_ringtone_delete));
                listDataHeader.add(getString(R.string.question_ringtone_disable));

                List<String> answer_ringtone_changing = new ArrayList<>();
                answer_ringtone_changing.add(getString(R.string.answer_ringtone_changing));
                List<String> answer_ringtone_no_rotate = new ArrayList<>();
                answer_ringtone_no_rotate.add(getString(R.string.answer_ringtone_no_rotate));
                List<String> answer_ringtone_no_points = new ArrayList<>();
                answer_ringtone_no_points.add(getString(R.string.answer_ringtone_no_points));
                List<String> answer_ringtone_delete = new ArrayList<>();
                answer_ringtone_delete.add(getString(R.string.answer_ringtone_delete));
                List<String> answer_ringtone_disable = new ArrayList<>();
                answer_ringtone_disable.add(getString(R.string.answer_ringtone_disable));

                // Pairs each answer with the header added at the same position above.
                listDataChild.put(listDataHeader.get(0), answer_ringtone_changing);
                listDataChild.put(listDataHeader.get(1), answer_ringtone_no_rotate);
                listDataChild.put(listDataHeader.get(2), answer_ringtone_no_points);
                listDataChild.put(listDataHeader.get(3), answer_ringtone_delete);
                listDataChild.put(listDataHeader.get(4), answer_ringtone_disable);
            }
            break;
            // Ten questions, the largest section, at indices 0 to 9; adding another question means
            // adding a header, building an answer list and putting it under get(10).
            case 7: { //tambola
                listDataHeader.add(getString(R.string.question_tambola_contest));
                listDataHeader.add(getString(R.string.question_tambola_buy_tickets));
                listDataHeader.add(getString(R.string.question_tambola_why_buy));
                listDataHeader.add(getString(R.string.question_tambola_winner));
                listDataHeader.add(getString(R.string.question_tambola_notify_win));
                listDataHeader.add(getString(R.string.question_tambola_draw_date));
                listDataHeader.add(getString(R.string.question_tambola_prize));
                listDataHeader.add(getString(R.string.question_tambola_ticket));
                listDataHeader.add(getString(R.string.question_tambola_coupon));
                listDataHeader.add(getString(R.string.question_tambola_use_coupon));

                List<String> answer_tambola_contest = new ArrayList<>();
                answer_tambola_contest.add(getString(R.string.answer_tambola_contest));
                List<String> answer_tambola_buy_tickets = new ArrayList<>();
                answer_tambola_buy_tickets.add(getString(R.string.answer_tambola_buy_tickets));
                List<String> answer_tambola_why_buy = new ArrayList<>();
                answer_tambola_why_buy.add(getString(R.string.answer_tambola_why_buy));
                List<String> answer_tambola_winner = new ArrayList<>();
                answer_tambola_winner.add(getString(R.string.answer_tambola_winner));
                List<String> answer_tambola_notify_win = new ArrayList<>();
                answer_tambola_notify_win.add(getString(R.string.answer_tambola_notify_win));

                // The second group of answers covers indices 5 to 9 and keeps the order of the
                // headers added above.
                List<String> answer_tambola_draw_date = new ArrayList<>();
                answer_tambola_draw_date.add(getString(R.string.answer_tambola_draw_date));
                List<String> answer_tambola_prize = new ArrayList<>();
                answer_tambola_prize.add(getString(R.string.answer_tambola_prize));
                List<String> answer_tambola_ticket = new ArrayList<>();
                answer_tambola_ticket.add(getString(R.string.answer_tambola_ticket));
                List<String> answer_tambola_coupon = new ArrayList<>();
                answer_tambola_coupon.add(getString(R.string.answer_tambola_coupon));
                List<String> answer_tambola_use_coupon = new ArrayList<>();
                answer_tambola_use_coupon.add(getString(R.string.answer_tambola_use_coupon));

                // Ten puts, one for each header, each keyed by the string at the same index.
                listDataChild.put(listDataHeader.get(0), answer_tambola_contest);
                listDataChild.put(listDataHeader.get(1), answer_tambola_buy_tickets);
                listDataChild.put(listDataHeader.get(2), answer_tambola_why_buy);
                listDataChild.put(listDataHeader.get(3), answer_tambola_winner);
                listDataChild.put(listDataHeader.get(4), answer_tambola_notify_win);
                listDataChild.put(listDataHeader.get(5), answer_tambola_draw_date);
                listDataChild.put(listDataHeader.get(6), answer_tambola_prize);
                listDataChild.put(listDataHeader.get(7), answer_tambola_ticket);
                listDataChild.put(listDataHeader.get(8), answer_tambola_coupon);
                listDataChild.put(listDataHeader.get(9), answer_tambola_use_coupon);
            }
            break;
        }
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            // Navigates to the parent activity and applies the fade; super still runs afterwards
            // for every item, including home.
            NavUtils.navigateUpFromSameTask(this);
            overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The fade is set right after the back handling, so leaving this screen uses the same
        // transition as opening it.
        overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
    }

}

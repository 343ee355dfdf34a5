/*
 * List adapter for lottery contests, with each row showing an image, the date as its title, the
 * prize, the prize count, the MRP and a quantity spinner from 1 to 5. Choosing a quantity rewrites
 * the row's points label to the ticket cost. Started contests show the sold count and a buy
 * button. The buy button checks the stored user's reward points against that cost and then hands
 * over to RedeemActivity, either to verify the mobile number or to redeem. Contests not yet
 * started show a message in place of the buy controls.
 */
package com.zalbemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalbemex.R;
import com.zalbemex.RedeemActivity;
import com.zalbemex.Session;
import com.zalbemex.models.LotteryListModel;
import com.zalbemex.models.User;

import java.util.List;

public class LotteryListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<LotteryListModel> lotteryModel;
    /**
     * One field for the whole adapter, written by every row's spinner listener; the buy handler
     * computes its own local value and does not read it.
     */
    private int burnPoints = 0;
    /**
     * Set from the stored user on a buy click and passed on to mobile verification.
     */
    private String userMobile;

    public LotteryListAdapter(Activity activity, List<LotteryListModel> lotteryModel) {
        this.activity = activity;
        this.lotteryModel = lotteryModel;
    }

    @Override
    public int getCount() {
        return lotteryModel.size();
    }

    @Override
    public Object getItem(int location) {
        return lotteryModel.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LotteryListModel lottery = lotteryModel.get(position);

        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_lottery_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The spinner and buy listeners use this alias; both are set again on every bind, so a
        // recycled row acts on its current lottery.
        final ViewHolder  viewHolder = holder;


        Glide.with(activity)
                .load(Uri.decode(lottery.getImage()))
                .dontAnimate()
                .into(holder.mNetworkImageView);

        holder.title.setText(lottery.getDate());
        holder.prize.setText(lottery.getPrize());
        // Concatenation gives, for example, "3 Prizes" when the count is 3.
        holder.count.setText(lottery.getPrizeCount() + " Prizes");
        holder.mrp.setText(lottery.getMrp());

        // A new adapter is set on every bind, so a recycled row starts again from the first
        // quantity. The points label is filled only by the selection listener below.
        String[] dropItems = {"1", "2", "3", "4", "5"};
        ArrayAdapter<String> dropDownAdapter = new ArrayAdapter<>(activity, R.layout.my_spinner_style, dropItems);
        holder.dropdown.setAdapter(dropDownAdapter);
        holder.dropdown.setOnItemSelectedListener(
                new AdapterView.OnItemSelectedListener() {
                    @Override
                    public void onItemSelected(AdapterView<?> adapter, View v, int position, long id) {
                        // On selecting a spinner item
                        burnPoints = Integer.parseInt(lottery.getPoints()) * (position + 1);
                        // Items are "1" to "5", so position + 1 equals the chosen quantity. With
                        // points "50" and position 2, the cost is 50 × 3 = 150. parseInt throws if
                        // the lottery's points are not an integer string.
                        String pointsToBurn = "" + burnPoints;

                        SpannableString ss =  new SpannableString("tickets for " + pointsToBurn +" Points");
                        // "tickets for " is 12 characters long, so for "150" the 1.2× size span
                        // covers characters 12 to 15, only the number.
                        ss.setSpan(new RelativeSizeSpan(1.2f), "tickets for ".length(), "tickets for ".length() + pointsToBurn.length(), 0);

                        viewHolder.points.setText(ss);
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });

        // Only the exact type "bumper" shows the type label; getType must not be null, or
        // contentEquals throws.
        if(lottery.getType().contentEquals("bumper")){
            holder.type.setVisibility(View.VISIBLE);
        } else {
            holder.type.setVisibility(View.GONE);
        }

        if(lottery.getIsContestStarted() > 0){
            holder.message.setVisibility(View.GONE);
            holder.sold.setVisibility(View.VISIBLE);
            holder.sold.setText(lottery.getTotalSoldTickets());
            holder.buyTicket.setVisibility(View.VISIBLE);
            // The buy listener is set only for started contests; in the other case the button is
            // hidden, so a listener left from a recycled row cannot be tapped.
            holder.buyTicket.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("com.zalbemex", "lottery ticket");
                    long currentUser = Session.current().getDbUserId();
                    // The user is read from local storage by the session's id; if no user is
                    // found, the tap does nothing.
                    User user = User.findById(User.class, currentUser);
                    if(user != null){
                        userMobile = user.getMobile();
                        // A null reward point value counts as "0".
                        String pointsString = user.getRewardPoint() != null ? user.getRewardPoint() : "0";
                        int totalPoints = Integer.parseInt(pointsString);
                        // The cost is recomputed from the spinner's current text; for example,
                        // points "50" with "3" selected gives 150.
                        int burnPoints = Integer.parseInt(lottery.getPoints()) * Integer.parseInt(viewHolder.dropdown.getSelectedItem().toString());
                        Log.i("com.zalbemex", "total points " + totalPoints + ", redeem points " + burnPoints);

                        // An equal balance is enough, so 150 points can buy a cost of 150.
                        // Unverified users are sent to mobile verification before redeeming. Both
                        // paths require the activity to be a RedeemActivity.
                        if (totalPoints >= burnPoints) {
                            if(!Session.current().getVerifiedUser()){
                                ((RedeemActivity) activity).verifyMobileNumberScreen(userMobile);
                            } else {
                                ((RedeemActivity) activity).redeemPoints(viewHolder, burnPoints, lottery.getId(),viewHolder.dropdown.getSelectedItem().toString());
                            }
                        } else {
                            // Shows the current balance, for example "currently you have 40
                            // points".
                            Toast.makeText(activity.getApplicationContext(), "You do not have enough points, currently you have " + String.valueOf(totalPoints) + " points", Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });
        } else {
            holder.sold.setVisibility(View.GONE);
            holder.buyTicket.setVisibility(View.GONE);
            holder.message.setVisibility(View.VISIBLE);
            // Resource id 0 clears any background the message view had.
            holder.message.setBackgroundResource(0);
            holder.message.setText(lottery.getContestStartedMessage());
        }

        // The other-prizes row is shown only for a non-null, non-empty text; otherwise it is
        // hidden, so a recycled row does not keep old prizes.
        if(lottery.getOtherPrizes()!= null && !lottery.getOtherPrizes().isEmpty()){
            holder.otherPrizesLayout.setVisibility(View.VISIBLE);
            holder.otherPrizes.setText(lottery.getOtherPrizes());
        } else {
            holder.otherPrizesLayout.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Caches the child views of one lottery row. It is public and is passed to
     * RedeemActivity.redeemPoints; code outside this file can reach only its public fields.
     */
    public static class ViewHolder {

        private ImageView mNetworkImageView;
        public  TextView title;
        private TextView prize;
        private TextView otherPrizes;
        private RelativeLayout otherPrizesLayout;
        private TextView count;
        private TextView mrp;
        private TextView type;
        private final TextView points;
        public Button buyTicket;
        public TextView sold;
        public TextView message;
        public final Spinner dropdown;

        private ViewHolder(View convertView) {
            this.mNetworkImageView = convertView
                    .findViewById(R.id.tv_lottery_image);
            this.title = convertView.findViewById(R.id.tv_lottery_title);
            this.prize = convertView.findViewById(R.id.tv_lottery_prize);
            this.otherPrizes = convertView.findViewById(R.id.tv_other_prizes);
            this.otherPrizesLayout = convertView.findViewById(R.id.other_prizes_row);
            this.count = convertView.findViewById(R.id.tv_lottery_prize_count);
            this.mrp = convertView.findViewById(R.id.tv_lottery_mrp);
            this.points = convertView.findViewById(R.id.tv_lottery_points);
            this.type = convertView.findViewById(R.id.tv_lottery_prize_type);
            this.buyTicket = convertView.findViewById(R.id.button_lottery_redeem);
            this.sold = convertView.findViewById(R.id.tv_lottery_sold);
            this.message = convertView.findViewById(R.id.tv_lottery_message);
            this.dropdown = convertView.findViewById(R.id.spinner_quantity);

        }
    }

}

package com.zalbemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalbemex.R;
import com.zalbemex.WinnersTambolaActivity;
import com.zalbemex.models.LotteryTicketModel;

import java.util.List;

/**
 * Lists lottery coupons. Each row shows one draw and adds one sub-row per ticket code in that
 * coupon.
 */
public class MyCouponListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<LotteryTicketModel> myCouponListModels;

    public MyCouponListAdapter(Activity activity, List<LotteryTicketModel> myCouponListModels) {
        this.activity = activity;
        this.myCouponListModels = myCouponListModels;
    }

    @Override
    public int getCount() {
        return myCouponListModels.size();
    }

    @Override
    public Object getItem(int location) {
        return myCouponListModels.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final LotteryTicketModel ticket = myCouponListModels.get(position);
        ViewHolder holder;
        // The inflater is fetched once on first use and reused for every later row.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_mycoupon_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
            // A recycled row still holds the ticket sub-rows added for its previous coupon.
            // addTextView only appends, so without this clear the codes of both coupons would
            // show.
            holder.inScrollView.removeAllViews();
        }

        Glide.with(activity).load(Uri.decode(ticket.getImage())).dontAnimate().into(holder.mNetworkImageView);
        holder.date.setText("Draw date : " + ticket.getTambolaTicketDate());
        holder.prize.setText(ticket.getPrize());

        // Visibility is set in both branches because a recycled row may still show the button from
        // an earlier coupon.
        if (ticket.getWinnerAnnounced() > 0) {
            holder.winner.setVisibility(View.VISIBLE);
            holder.winner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent myCouponWinnerList = new Intent(activity, WinnersTambolaActivity.class);
                    // The winners screen receives the draw date under "ClassId".
                    myCouponWinnerList.putExtra("ClassId", ticket.getTambolaTicketDate());
                    activity.startActivity(myCouponWinnerList);
                    activity.overridePendingTransition(R.anim.abc_fade_in, R.anim.abc_fade_out);
                }
            });
        } else {
            holder.winner.setVisibility(View.GONE);
        }
        String[] ticketCodeId = ticket.getTicketCode();
        String[] winnerStatus = ticket.getWinnerStatus();

        // Ticket codes and winner statuses are parallel arrays, so status i belongs to code i.
        // winnerStatus needs at least as many entries as ticketCodeId, and each entry must parse
        // as an int or parseInt throws.
        for (int i = 0; i < ticketCodeId.length; i++) {
            addTextView(holder.inScrollView, ticketCodeId[i], Integer.parseInt(winnerStatus[i]), ticket.getPoints());
        }
        return convertView;
    }

    static class ViewHolder {
        private ImageView mNetworkImageView;
        private TextView date;
        private TextView prize;
        private Button winner;
        private LinearLayout inScrollView;

        private ViewHolder(View v) {
            mNetworkImageView = v.findViewById(R.id.mycoupon_thumbnail);
            date = v.findViewById(R.id.mycoupon_date);
            prize = v.findViewById(R.id.mycoupon_prize);
            winner = v.findViewById(R.id.mycoupon_lottery_button);
            inScrollView = v.findViewById(R.id.linear_mycoupon_layout);
        }
    }


    /**
     * Builds one ticket sub-row: the code is centred across the full width, with the points label
     * pinned to the top right corner over it.
     */
    private void addTextView(LinearLayout layout, String text, int ticketStatus,
                             String points) {
        RelativeLayout mainRelativeLayout = new RelativeLayout(activity);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        // setMargins takes pixels, so the 10 and 5 gaps do not scale with screen density.
        layoutParams.setMargins(0, 10, 0, 5);
        mainRelativeLayout.setLayoutParams(layoutParams);

        // Create TextView
        TextView ticketCodeText = new TextView(activity);
        TextView ticketPoints = new TextView(activity);
        // Status 0 uses the live ticket drawable, 1 the winning one, and any other value the lost
        // one. Winning tickets get smaller code text (25 against 30) and white points text.
        if (ticketStatus == 0) {
            ticketCodeText.setBackgroundResource(R.drawable.ic_live_ticket);
            ticketCodeText.setTextSize(30);
            ticketCodeText.setTextColor(Color.WHITE);
            ticketPoints.setTextColor(Color.BLACK);
        } else if (ticketStatus == 1) {
            ticketCodeText.setBackgroundResource(R.drawable.ic_winning_ticket);
            ticketCodeText.setTextSize(25);
            ticketCodeText.setTextColor(Color.WHITE);
            ticketPoints.setTextColor(Color.WHITE);
        } else {
            ticketCodeText.setBackgroundResource(R.drawable.ic_lost_ticket);
            ticketCodeText.setTextSize(30);
            ticketCodeText.setTextColor(Color.BLACK);
            ticketPoints.setTextColor(Color.BLACK);
        }

        // Add some text
        ticketCodeText.setText(text);
        ticketCodeText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        RelativeLayout.LayoutParams relParamsHorizontal = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ticketCodeText.setLayoutParams(relParamsHorizontal);
        mainRelativeLayout.addView(ticketCodeText);

        ticketPoints.setText(points + " POINTS");
        RelativeLayout.LayoutParams relParamsVertical = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        relParamsVertical.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        relParamsVertical.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        // ALIGN_PARENT_END exists only from API 17, so older devices rely on ALIGN_PARENT_RIGHT
        // alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1)
            relParamsVertical.addRule(RelativeLayout.ALIGN_PARENT_END);

        ticketPoints.setLayoutParams(relParamsVertical);
        mainRelativeLayout.addView(ticketPoints);

        // Add the ticket row to the layout
        layout.addView(mainRelativeLayout);
    }


}

package com.zalbemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.models.Referral;

import java.util.List;

/**
 * Lists referred users, one plain text row each with name, date and registration reward.
 */
public class ReferralAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<Referral> referralModel;

    public ReferralAdapter(Activity activity, List<Referral> referralModel) {
        this.activity = activity;
        this.referralModel = referralModel;
    }

    @Override
    public int getCount() {
        return referralModel.size();
    }

    @Override
    public Object getItem(int location) {
        return referralModel.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final Referral referral = referralModel.get(position);
        ViewHolder holder;
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_referral_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // All three fields are written on every bind, so recycled rows need no extra clearing.
        holder.name.setText(referral.getName());
        holder.date.setText(referral.getDate());
        holder.points.setText(referral.getRegistrationReward());
        return convertView;
    }

    static class ViewHolder {
        private TextView name;
        private TextView date;
        private TextView points;

        private ViewHolder(View v) {
            // firstLine, secondLine and thirdLine hold name, date and points in that order.
            name = v.findViewById(R.id.firstLine);
            date = v.findViewById(R.id.secondLine);
            points = v.findViewById(R.id.thirdLine);
        }
    }

}

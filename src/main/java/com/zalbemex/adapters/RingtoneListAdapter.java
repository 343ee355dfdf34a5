package com.zalbemex.adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zalbemex.R;
import com.zalbemex.models.Ringtone;
import com.zalbemex.models.RingtoneListModel;

import java.util.List;

/**
 * Lists ringtone ads with logo, title, ringtone name and the daily ring limit of the matching
 * stored ringtone.
 */
public class RingtoneListAdapter extends BaseAdapter {

    private Context activity;
    private LayoutInflater inflater;
    private List<RingtoneListModel> ringtoneListModels;

    public RingtoneListAdapter(Context activity, List<RingtoneListModel> ringtoneListModels) {
        this.activity = activity;
        this.ringtoneListModels = ringtoneListModels;
    }

    @Override
    public int getCount() {
        return ringtoneListModels.size();
    }

    @Override
    public Object getItem(int location) {
        return ringtoneListModels.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final RingtoneListModel listModel = ringtoneListModels.get(position);
        ViewHolder holder;
        // The inflater is created lazily from the context on the first bind.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_ads_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Glide.with(activity).load(Uri.decode(listModel.getLogo())).dontAnimate().into(holder.mNetworkImageView);
        holder.title.setText(listModel.getTitle());
        holder.ringtone.setText(listModel.getRingtoneName());
        // Matches on campaign id, and only the first result is used. Without a stored ringtone the
        // daily limit is left empty.
        List<Ringtone> ringtones = Ringtone.find(Ringtone.class, "campaign_id = ?", listModel.getCampaign_id());
        if (!ringtones.isEmpty()) {
            // The first match's maximum daily ring count fills the placeholder in the
            // ringtone_daily_text resource.
            String details = activity.getString(R.string.ringtone_daily_text, ringtones.get(0).getMaxDailyRingCount());
            holder.details.setText(details);
        } else {
            holder.details.setText("");
        }
        return convertView;
    }

    static class ViewHolder {
        private ImageView mNetworkImageView;
        private TextView title;
        private TextView ringtone;
        private TextView details;

        private ViewHolder(View v) {
            mNetworkImageView = v.findViewById(R.id.ad_thumbnail);
            title = v.findViewById(R.id.ad_title);
            ringtone = v.findViewById(R.id.ad_ringtone);
            details = v.findViewById(R.id.ad_details);
        }
    }

}

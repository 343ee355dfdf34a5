/*
 * List adapter that turns each AppListModel into a row showing its logo, name, short description
 * and points. Each row is inflated once and gets a ViewHolder, which is stored as the view's tag.
 * Later binds of a recycled row take the holder back from the tag, so findViewById runs only once
 * per inflated row. Logos are loaded into the holder's image view through Glide.
 */
package com.zalbemex.adapters;

import android.app.Activity;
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
import com.zalbemex.models.AppListModel;

import java.util.List;

public class AppListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<AppListModel> appListModels;

    public AppListAdapter(Activity activity, List<AppListModel> appListModels) {
        this.activity = activity;
        this.appListModels = appListModels;
    }

    @Override
    public int getCount() {
        return appListModels.size();
    }

    @Override
    public Object getItem(int location) {
        return appListModels.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        AppListModel app = appListModels.get(position);

        // The inflater is fetched lazily on the first getView and kept for later calls.
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;
        // A null convertView means a new row: inflate it and attach its holder. Any other
        // convertView was produced here earlier, so its tag is already a ViewHolder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_app_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The logo string is percent-decoded with Uri.decode before loading. dontAnimate turns off
        // Glide's transition on each load, including into recycled rows.
        Glide.with(activity)
                .load(Uri.decode(app.getLogo()))
                .dontAnimate()
                .into(holder.mNetworkImageView);

        holder.title.setText(app.getName());
        holder.ringtone.setText(app.getShortDescription());
        holder.buttonPoints.setText(app.getPoints());

        return convertView;
    }

    /**
     * Caches the four child views of one row so that binding does not look them up again.
     */
    static class ViewHolder {

        private ImageView mNetworkImageView;
        private TextView title;
        private TextView ringtone;
        private TextView buttonPoints;

        private ViewHolder(View convertView) {
            this.mNetworkImageView = convertView
                    .findViewById(R.id.app_thumbnail);
            this.title = convertView.findViewById(R.id.app_title);
            this.ringtone = convertView.findViewById(R.id.app_ringtone);
            this.buttonPoints = convertView.findViewById(R.id.app_list_button);

        }
    }


}

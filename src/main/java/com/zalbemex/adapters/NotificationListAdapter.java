package com.zalbemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.zalbemex.R;
import com.zalbemex.models.NotificationListModel;

import java.util.List;

/**
 * Shows notifications with an optional icon, body text, image and share buttons.
 */
public class NotificationListAdapter extends BaseAdapter {

    private Activity activity;
    private LayoutInflater inflater;
    private List<NotificationListModel> notificationListModels;

    public NotificationListAdapter(Activity activity, List<NotificationListModel> notificationListModels) {
        this.activity = activity;
        this.notificationListModels = notificationListModels;
    }

    @Override
    public int getCount() {
        return notificationListModels.size();
    }

    @Override
    public Object getItem(int location) {
        return notificationListModels.get(location);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        final NotificationListModel notification = notificationListModels.get(position);
        ViewHolder holder;
        if (inflater == null)
            inflater = (LayoutInflater) activity
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.row_notification_list, null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only null hides the icon; an empty string is still passed to Glide.
        if (notification.getIcon() != null) {
            holder.icon.setVisibility(View.VISIBLE);
            Glide.with(activity).load(Uri.decode(notification.getIcon())).dontAnimate().into(holder.icon);
        } else {
            holder.icon.setVisibility(View.GONE);
        }

        holder.title.setText(notification.getTitle());
        holder.date.setText(notification.getDate());
        // The text is cleared explicitly so a recycled row does not keep the previous
        // notification's body.
        if (notification.getNotificationText() != null && !notification.getNotificationText().isEmpty()) {
            holder.text.setText(notification.getNotificationText());
        } else {
            holder.text.setText("");
        }
        // The image is shown only for a non-empty value; null and "" both hide it.
        if (notification.getNotificationImage() != null && !notification.getNotificationImage().isEmpty()) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(activity).load(Uri.decode(notification.getNotificationImage())).dontAnimate().into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // Only the value "1", in any case, shows both share buttons. Any other value hides both,
        // which also resets recycled rows.
        if (notification.getSocialShare().equalsIgnoreCase("1")) {
            holder.fshare.setVisibility(View.VISIBLE);
            holder.fshare.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Log.i("com.zalbemex", "fshare");
                    try {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        String text = notification.getNotificationText();
                        // getPackageInfo serves only as an install check. When Facebook is absent
                        // it throws NameNotFoundException, which skips the launch and shows the
                        // toast instead.
                        activity.getPackageManager().getPackageInfo("com.facebook.katana", PackageManager.GET_META_DATA);
                        intent.setType("text/plain");
                        // Limiting the send intent to one package means the chooser offers only
                        // that app.
                        intent.setPackage("com.facebook.katana");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, "Share with"));
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(activity, "Facebook not Installed", Toast.LENGTH_SHORT).show();
                    }
                }
            });

            holder.wshare.setVisibility(View.VISIBLE);
            holder.wshare.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("com.zalbemex", "wshare");
                    try {
                        final Intent intent = new Intent(Intent.ACTION_SEND);
                        String text = notification.getNotificationText();
                        PackageManager pm = activity.getPackageManager();
                        intent.setType("text/plain");
                        // This is the same install check as the Facebook button: if WhatsApp is
                        // missing it throws before setPackage and startActivity run.
                        pm.getPackageInfo("com.whatsapp", PackageManager.GET_META_DATA);
                        intent.setPackage("com.whatsapp");
                        intent.putExtra(Intent.EXTRA_TEXT, text);
                        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        activity.startActivity(Intent.createChooser(intent, "Share with"));
                    } catch (PackageManager.NameNotFoundException e) {
                        Toast.makeText(activity, "WhatsApp not Installed", Toast.LENGTH_SHORT).show();
                    }
                }
            });

        } else {
            holder.fshare.setVisibility(View.GONE);
            holder.wshare.setVisibility(View.GONE);
        }
        return convertView;
    }

    static class ViewHolder {
        private ImageView icon;
        private TextView date;
        private TextView title;
        private TextView text;
        private ImageView image;
        private ImageButton fshare;
        private ImageButton wshare;

        private ViewHolder(View v) {
            icon = v.findViewById(R.id.notification_thumbnail);
            date = v.findViewById(R.id.notification_date);
            title = v.findViewById(R.id.notification_title);
            text = v.findViewById(R.id.notification_text);
            image = v.findViewById(R.id.notification_image);
            fshare = v.findViewById(R.id.notification_fb_share);
            wshare = v.findViewById(R.id.notification_whatsapp_share);
        }
    }

}

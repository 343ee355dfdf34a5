/*
 * RecyclerView adapter that shows a small card with the logo of each AppListModel in a list.
 * onCreateViewHolder inflates a card and caches its image and layout in a MyViewHolder.
 * onBindViewHolder loads the decoded logo with Glide and sets a click listener that opens the
 * item's decoded URL in a browser.
 */
package com.zalbemex.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.zalbemex.R;
import com.zalbemex.models.AppListModel;

import java.util.List;

public class InstallCardAdapter extends RecyclerView.Adapter<InstallCardAdapter.MyViewHolder> {

    private Context mContext;
    private List<AppListModel> installList;

    /**
     * Holds the logo image and the clickable card layout of one item.
     */
    public class MyViewHolder extends RecyclerView.ViewHolder {
        public ImageView imageSmall;
        public RelativeLayout installCardSmall;

        public MyViewHolder(View view) {
            super(view);

            imageSmall = view.findViewById(R.id.card_install_image_small);
            installCardSmall = view.findViewById(R.id.relative_install_card_small);
        }
    }


    public InstallCardAdapter(Context mContext, List<AppListModel> installList) {
        this.mContext = mContext;
        this.installList = installList;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The card is inflated against the parent with attachToRoot false, so it gets the parent's
        // layout params while RecyclerView attaches it itself.
        View itemView = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.card_install_view, parent, false);

        return new MyViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, int position) {

        final AppListModel install = installList.get(position);

        Glide.with(mContext)
                .load(Uri.decode(install.getLogo()))
                .into(holder.imageSmall);

        // A new listener replaces the old one on every bind, so a recycled card opens the URL of
        // the item it shows now.
        holder.installCardSmall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String urlString = Uri.decode(install.getUrl());
                // If the decoded URL is empty, the tap does nothing. No new-task flag is set, so
                // mContext must be an Activity context for startActivity to work.
                if (!urlString.isEmpty()) {
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
                    mContext.startActivity(browserIntent);
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return installList.size();
    }


}

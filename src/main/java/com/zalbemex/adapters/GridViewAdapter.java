/*
 * Grid adapter that shows one drawable per entry of an id array and passes taps on to a subclass.
 * getView inflates an item or reuses one, sets its image, tags it with its position and attaches
 * one shared click listener. That listener reads the tag back and calls onItemClick, which each
 * concrete subclass supplies.
 */
package com.zalbemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.zalbemex.R;

/**
 * Show grid images in row-wise order
 */

public abstract class GridViewAdapter extends BaseAdapter {
    /**
     * Each instance inflates its items with one from its own context.
     */
    private LayoutInflater inflater = null;
    private Context activity;
    /**
     * These are drawable resource ids, passed to setImageResource.
     */
    private int[] imageIds;
    private View.OnClickListener detailPageListener;


    public GridViewAdapter(Context activity, int[] src) {
        this.activity = activity;
        imageIds = src;
        detailPageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the Integer that getView set, so String.valueOf followed by
                // parseInt gives back the same position; for example, tag 2 becomes 2.
                onItemClick(v, Integer.parseInt(String.valueOf(v.getTag())));
            }
        };

        // The inflater is fetched once from the constructor's context and used for every item.
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return imageIds.length;
    }

    public Object getItem(int position) {
        // Returns the position itself rather than the resource id.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A recycled view is reused as it is; a new item is inflated only when none is passed in.
        if (convertView == null) {
            view = inflater.inflate(R.layout.griditem, null);
        }

        ImageView itemImage = view
                .findViewById(R.id.griditemimage);

        itemImage.setImageResource(imageIds[position]);
        // The tag is reset on every bind, so a recycled view reports its current position and not
        // the one it first showed.
        view.setTag(position);
        view.setOnClickListener(detailPageListener);

        return view;
    }

    protected abstract void onItemClick(View view, int position);


}

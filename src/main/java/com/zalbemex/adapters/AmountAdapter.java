/*
 * Grid adapter that shows each string of an array as a rupee amount and passes taps on to a
 * subclass. getView inflates an item or reuses one, puts the rupee sign before the amount, tags
 * the view with its position and attaches one shared click listener. That listener reads the tag
 * back and calls onItemClick, which each concrete subclass supplies.
 */
package com.zalbemex.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbemex.R;

/**
 * Show rupee amounts as grid items
 */

public abstract class AmountAdapter extends BaseAdapter {
    /**
     * Each instance inflates its items with one from its own context.
     */
    private LayoutInflater inflater = null;
    private Context activity;
    private String[] amounts;
    private View.OnClickListener detailPageListener;


    public AmountAdapter(Context activity, String[] src) {
        this.activity = activity;
        amounts = src;
        detailPageListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tag holds the Integer that getView set, so String.valueOf followed by
                // parseInt gives back the same position; for example, tag 3 becomes 3.
                onItemClick(v, Integer.parseInt(String.valueOf(v.getTag())));
            }
        };

        // The inflater is fetched once from the constructor's context and used for every item.
        inflater = (LayoutInflater) this.activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return amounts.length;
    }

    /**
     * Returns the position itself rather than the amount string.
     */
    public Object getItem(int position) {
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {

        View view = convertView;

        // A recycled view is reused as it is; a new item is inflated only when none is passed in.
        if (convertView == null) {
            view = inflater.inflate(R.layout.amount_grid_item, null);
        }

        TextView tvRupee = view.findViewById(R.id.rupee);
        TextView tvPoints = view.findViewById(R.id.points);

        // Adding a char to a String concatenates them, so the amount "500" is shown as the rupee
        // sign followed by 500.
        tvRupee.setText('\u20B9' + amounts[position]);
        // The tag is reset on every bind, so a recycled view reports its current position and not
        // the one it first showed.
        view.setTag(position);
        view.setOnClickListener(detailPageListener);

        return view;
    }

    protected abstract void onItemClick(View view, int position);


}

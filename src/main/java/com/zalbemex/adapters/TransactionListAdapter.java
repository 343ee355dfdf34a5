/*
 * Shows a list of transaction models as list-view rows, one row per entry, in list order. getView
 * gets the inflater from the activity on first use, inflates a row only when no recycled row is
 * offered, and keeps the row's five text views in a ViewHolder stored as the row's tag. Recycled
 * rows reuse that holder, so each call only rewrites the labelled text.
 */
package com.zalbemex.adapters;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalbemex.R;
import com.zalbemex.models.TransactionListModel;

import java.util.List;

public class TransactionListAdapter extends BaseAdapter {
	private Activity activity;
	private LayoutInflater inflater;
	/**
	 * Assigned by reference in the constructor, so this is the caller's own list, not a copy.
	 */
	private List<TransactionListModel> transcListModels;

	public TransactionListAdapter(Activity activity,
			List<TransactionListModel> models) {
		this.activity = activity;
		this.transcListModels = models;
	}

	@Override
	public int getCount() {
		return transcListModels.size();
	}

	@Override
	public Object getItem(int position) {
		return transcListModels.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so an item's id changes when entries move.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TransactionListModel transaction = transcListModels.get(position);
		ViewHolder holder = null;
		// The inflater is looked up once here and then reused for every row.
		if (inflater == null) {
			inflater = (LayoutInflater) activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		// A null convertView means the list has no row to recycle, so a new one is built and
		// tagged. Otherwise the tag set here is read back.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.row_transaction_list, null);
			holder = new ViewHolder(convertView);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tId.setText("Transaction id : " + transaction.getTransactionId());
		holder.mobile.setText("Mobile : " + transaction.getMobile());
		holder.point.setText("Points : " + transaction.getPoints());
		holder.date.setText("Date : " + transaction.getRequestdate());
		// The match ignores case, so "COMPLETED" and "completed" both show the success text. Any
		// other status, including an empty one, shows the unsuccessful text.
		if (transaction.getStatus().equalsIgnoreCase("Completed")) {
			holder.status.setText("Successful - Recharge done");
		} else {
			holder.status.setText("Unsuccessful - Points returned");
		}
		return convertView;
	}

	static class ViewHolder {
		private TextView tId, mobile, point, date, status;

		private ViewHolder(View row) {
			tId = row.findViewById(R.id.transc_id);
			mobile = row.findViewById(R.id.transc_mobile);
			point = row.findViewById(R.id.transc_amount);
			date = row.findViewById(R.id.transc_date);
			status = row.findViewById(R.id.transc_status);
		}
	}
}

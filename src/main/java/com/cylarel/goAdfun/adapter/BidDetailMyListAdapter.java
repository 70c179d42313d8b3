/*
 * Lists the user's own bids as alternating-colour rows of registration date and bid token count,
 * fed only through add into the adapter's own list. getCount, getItem and getView all read that
 * list, and getItemId returns the position.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemBidPost;

import java.util.ArrayList;
import java.util.List;

public class BidDetailMyListAdapter extends ArrayAdapter<ListItemBidPost> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemBidPost> mList = new ArrayList<ListItemBidPost>();

	public BidDetailMyListAdapter(Context context, int textViewResId, List<ListItemBidPost> objects) {
		super(context, textViewResId, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(ListItemBidPost item) {
		mList.add(item);
	}

	public int getCount() {
		return mList.size();
	}

	public void clear() {
		mList.clear();
	}

	public ListItemBidPost getItem(int position) {
		return mList.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	class ViewHolder {
		TextView bidDate;
		TextView bidPoint;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout hv = (LinearLayout) convertView;
		ViewHolder holder;

		// Views are inflated and cached only when no recycled LinearLayout row is supplied.
		// Otherwise the holder comes back from the row's tag.
		if (hv == null) {
			hv = (LinearLayout) mInflater.inflate(R.layout.list_item_bid_my, null);

			holder = new ViewHolder();
			holder.bidDate = (TextView) hv.findViewById(R.id.item_bid_my_date);
			holder.bidPoint = (TextView) hv.findViewById(R.id.item_bid_my_point);

			hv.setTag(holder);
		} else {
			holder = (ViewHolder) hv.getTag();
		}
		
		// Background is set on every bind because recycled rows keep their old colour. Even
		// positions get #f3f3f3 and odd ones get white, so rows 0, 1, 2 alternate grey-tone,
		// white, grey-tone.
		if (position % 2 == 0) {
			hv.setBackgroundColor(Color.parseColor("#f3f3f3"));
		} else {
			hv.setBackgroundColor(Color.WHITE);
		}
		
		holder.bidDate.setText(mList.get(position).regDate);
		
		holder.bidPoint.setText(String.valueOf(mList.get(position).postToken));
		
		return hv;
	}
}

/*
 * Shows every bid on an item as alternating-colour rows of nickname and bid token count. Rows come
 * only from add into the adapter's own list. getCount, getItem and getView read that list, and
 * getItemId returns the position itself.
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

public class BidDetailAllListAdapter extends ArrayAdapter<ListItemBidPost> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemBidPost> mList = new ArrayList<ListItemBidPost>();
	private int mUsePoint = 0;
	
	public BidDetailAllListAdapter(Context context, int textViewResId, List<ListItemBidPost> objects) {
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

	public long getItemId(int position) {
		return position;
	}

	public ListItemBidPost getItem(int position) {
		return mList.get(position);
	}

	class ViewHolder {
		TextView nickname;
		TextView bidPoint;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout hv = (LinearLayout) convertView;
		ViewHolder holder;

		// A null convertView means there is no row to recycle. The inflated layout is cast to
		// LinearLayout, so the layout root must be one.
		if (hv == null) {
			hv = (LinearLayout) mInflater.inflate(R.layout.list_item_bid_all, null);

			holder = new ViewHolder();
			holder.nickname = (TextView) hv.findViewById(R.id.item_bid_all_nick);
			holder.bidPoint = (TextView) hv.findViewById(R.id.item_bid_all_point);

			hv.setTag(holder);
		} else {
			holder = (ViewHolder) hv.getTag();
		}

		// Colour is reset on every bind so a recycled row takes the shade of its new position.
		// Position 0 gets #f3f3f3, 1 gets white, 2 gets #f3f3f3 again.
		if (position % 2 == 0) {
			hv.setBackgroundColor(Color.parseColor("#f3f3f3"));
		} else {
			hv.setBackgroundColor(Color.WHITE);
		}
		
		holder.nickname.setText(mList.get(position).nickname);
		
		holder.bidPoint.setText(String.valueOf(mList.get(position).postToken));
		
		return hv;
	}

	
}

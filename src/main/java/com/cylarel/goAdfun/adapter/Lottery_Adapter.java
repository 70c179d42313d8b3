/*
 * Lists lottery product names, one text row per item added through add. getCount, getItem and
 * getView read only the adapter's own list, not the one given to the constructor, and getItemId
 * returns the position.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.LotteryItem;

import java.util.ArrayList;
import java.util.List;

public class Lottery_Adapter extends ArrayAdapter<LotteryItem> {

	private LayoutInflater mInflater;
	private ArrayList<LotteryItem> mList = new ArrayList<LotteryItem>();

	public Lottery_Adapter(Context context, int textViewResId, List<LotteryItem> objects) {
		super(context, textViewResId, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(LotteryItem item) {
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

	public LotteryItem getItem(int position) {
		return mList.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout hv = (LinearLayout) convertView;
		ViewHolder holder;
		// Views are inflated and looked up only for a new row. A recycled LinearLayout row yields
		// its cached holder from the tag.
		if (hv == null) {
			hv = (LinearLayout) mInflater.inflate(R.layout.list_item_lottery, null);

			holder = new ViewHolder();
			holder.Lottery_text = (TextView) hv.findViewById(R.id.lottery_product_item);

			hv.setTag(holder);
		} else {
			holder = (ViewHolder) hv.getTag();
		}
		// Visibility is set on every bind so the text always shows, whatever state a recycled row
		// was left in.
		holder.Lottery_text.setVisibility(View.VISIBLE);
		holder.Lottery_text.setText(mList.get(position).product_name);
		
		
		return hv;
	}

	class ViewHolder {
		TextView Lottery_text;
	}

}

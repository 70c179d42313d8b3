/*
 * Binds ad list rows, each of which inflates one layout holding both a house-ad block and an
 * SDK-ad block, and shows one block per item. Items come only through add and live in this
 * adapter's own list, which getCount, getItem and getView all read. The list handed to the
 * constructor goes to the superclass and is not read here. Clicks on a row's house layout or
 * either image go to one listener set by setOnClickListener, with the row position stored as the
 * view's tag so the listener can map it back through getItem.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemAds;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class AdChListAdapter extends ArrayAdapter<ListItemAds> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemAds> mList = new ArrayList<ListItemAds>();
	/**
	 * Shared by every row. It should be set before rows are bound, because getView attaches
	 * whatever value it holds at that moment, possibly null.
	 */
	private View.OnClickListener mOnClickListener;
	private Context mContext;

	/**
	 * This is compared against the lower-cased img_type, so FULL or Full also select the
	 * single-image layout.
	 */
	private static final String AD_TYPE_FULL = "full";
	
	public AdChListAdapter(Context context, int textViewResId, List<ListItemAds> objects) {
		super(context, textViewResId, objects);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void setOnClickListener(View.OnClickListener clickListener) {
		mOnClickListener = clickListener;
	}

	public void add(ListItemAds item) {
		mList.add(item);
	}

	public int getCount() {
		return mList.size();
	}

	public void clear() {
		mList.clear();
	}
	
	public ListItemAds getItem(int position) {
		return mList.get(position);
	}
	
	/**
	 * Caches a row's child views in the row's tag so that recycled rows skip findViewById.
	 */
	class ViewHolder {
		LinearLayout sdkLayout;
		ImageView firstItemImg;
		ImageView secondItemImg;
		
		RelativeLayout houseLayout;
		ImageView houseAdImg;
		ImageView houseLogoImg;
		TextView houseTitleText;
		TextView houseNameText;
		TextView houseCoinText;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			convertView = mInflater.inflate(R.layout.list_item_sdk, null);

			holder = new ViewHolder();
			
			holder.sdkLayout = (LinearLayout) convertView.findViewById(R.id.item_sdk_layout);
			holder.firstItemImg = (ImageView) convertView.findViewById(R.id.item_first_image);
			holder.secondItemImg = (ImageView) convertView.findViewById(R.id.item_second_image);

			holder.houseLayout = (RelativeLayout) convertView.findViewById(R.id.item_house_layout);
			holder.houseAdImg = (ImageView) convertView.findViewById(R.id.item_house_ad_image);
			holder.houseLogoImg = (ImageView) convertView.findViewById(R.id.item_house_logo_image);
			holder.houseTitleText = (TextView) convertView.findViewById(R.id.item_house_title_text);
			holder.houseNameText = (TextView) convertView.findViewById(R.id.item_house_name_text);
			holder.houseCoinText = (TextView) convertView.findViewById(R.id.item_house_token_text);
			
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		
		// Both blocks' visibility is set on each branch because a recycled row may last have shown
		// the other ad type. type must be non-null, or equals throws a NullPointerException.
		if (mList.get(position).type.equals("HOUSE_AD")) {
			holder.houseLayout.setVisibility(View.VISIBLE);
			holder.sdkLayout.setVisibility(View.GONE);
			
			String img_url = mList.get(position).thum_url;
			String log_img_url = mList.get(position).adr_thum_url;
			
			Picasso.with(mContext).load(img_url).into(holder.houseAdImg);
			Picasso.with(mContext).load(log_img_url).into(holder.houseLogoImg);
			
			holder.houseTitleText.setText(mList.get(position).title);
			holder.houseNameText.setText(mList.get(position).adr_name);
			holder.houseCoinText.setText(mList.get(position).token);		
		} else {
			holder.houseLayout.setVisibility(View.GONE);
			holder.sdkLayout.setVisibility(View.VISIBLE);
			// img_type must be non-null. Any value other than full, such as an empty string, takes
			// the two-image branch and loads both thum_url1 and thum_url2.
			if (mList.get(position).img_type.toLowerCase().equals(AD_TYPE_FULL)) {
				holder.firstItemImg.setVisibility(View.VISIBLE);
				holder.secondItemImg.setVisibility(View.GONE);
				
				String 	full_url = mList.get(position).thum_url1;
				Picasso.with(mContext).load(full_url).into(holder.firstItemImg);
			} else {
				holder.firstItemImg.setVisibility(View.VISIBLE);
				holder.secondItemImg.setVisibility(View.VISIBLE);
				
				String first_url = mList.get(position).thum_url1;
				Picasso.with(mContext).load(first_url).into(holder.firstItemImg);

				String second_url = mList.get(position).thum_url2;
				Picasso.with(mContext).load(second_url).into(holder.secondItemImg);
			}
		}
		
		// The position tag is set on all three views whatever the ad type. A listener reading the
		// tag therefore gets this row's position, even from a view that is currently hidden.
		holder.houseLayout.setTag(Integer.valueOf(position));
		holder.firstItemImg.setTag(Integer.valueOf(position));
		holder.secondItemImg.setTag(Integer.valueOf(position));
		
		holder.houseLayout.setOnClickListener(mOnClickListener);
		holder.firstItemImg.setOnClickListener(mOnClickListener);
		holder.secondItemImg.setOnClickListener(mOnClickListener);
		
		
		return convertView;
	}
}

/*
 * Binds bid list rows that show a thumbnail, an upcoming marker, and a progress bar with a percent
 * label. Items come only through add into the adapter's own list, which getCount, getItem and
 * getView read.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemBid;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class BidListAdapter extends ArrayAdapter<ListItemBid> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemBid> mList = new ArrayList<ListItemBid>();
	private Context mContext;
	
	private static final String TARGET_TYPE_TIME = "1";
	private static final String TARGET_TYPE_POPULATION = "2";
	private static final String TARGET_TYPE_SEED = "3";

	public BidListAdapter(Context context, int textViewResId, List<ListItemBid> objects) {
		super(context, textViewResId, objects);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(ListItemBid item) {
		mList.add(item);
	}

	public ListItemBid getItem(int position) {
		return mList.get(position);
	}

	public int getCount() {
		return mList.size();
	}

	public void clear() {
		mList.clear();
	}
	
	/**
	 * Only bidItemImg, progressBar, progressPercent and comingImageView are looked up and filled
	 * in getView.
	 */
	class ViewHolder {
		ImageView bidItemImg;
		ImageView terminationCondition;
		TextView maxText;
		TextView pointText;
		ProgressBar progressBar;
		TextView progressPercent;
		ImageView comingImageView;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FrameLayout hv = (FrameLayout) convertView;
		ViewHolder holder;
		// The row root must be a FrameLayout, since both the recycled view and the newly inflated
		// layout are cast to one.
		if (hv == null) {
			hv = (FrameLayout) mInflater.inflate(R.layout.list_item_bid, null);

			holder = new ViewHolder();
			
			holder.bidItemImg = (ImageView) hv.findViewById(R.id.item_image);
			holder.progressBar = (ProgressBar) hv.findViewById(R.id.blue_progressbar_prog);
			holder.progressPercent = (TextView) hv.findViewById(R.id.blue_progressbar_percent);
			holder.comingImageView = (ImageView) hv.findViewById(R.id.coming_imageview);

			hv.setTag(holder);
		} else {
			holder = (ViewHolder) hv.getTag();
		}
		
		// Any status containing the letter C shows the marker. Visibility is set in both cases so
		// a recycled row does not keep a previous item's marker. status must be non-null.
		if (mList.get(position).status.contains("C")) {
			holder.comingImageView.setVisibility(View.VISIBLE);
		} else {
			holder.comingImageView.setVisibility(View.GONE);
		}

		 String thum_url = mList.get(position).thumUrl;
		 
		 // Picasso loads asynchronously into the ImageView, and a new load into the same view
		 // replaces any earlier pending one for it.
		 Picasso.with(mContext).load(thum_url).into(holder.bidItemImg);
		 
		 float progress = mList.get(position).progress;
		 
		 // The cast truncates toward zero. For example, 67.9 becomes 67, which is set as the bar
		 // progress and shown as 67%.
		 int pro = (int)progress;
		 		 
		 
		 holder.progressBar.setProgress(pro);
		 holder.progressPercent.setText(pro + "%");
		 
		 
		return hv;
	}
}

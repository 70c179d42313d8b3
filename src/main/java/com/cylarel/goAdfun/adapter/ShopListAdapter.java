/*
 * Supplies shop rows to an AdapterView, choosing per item between two layouts inside one inflated
 * row: a single full image, or a smaller image with title, info and end date. Items come only from
 * the adapter's own list filled by add. The list passed to the constructor goes to ArrayAdapter
 * but is not read by getCount, getItem or getView. Rows are recycled through a ViewHolder kept in
 * each row's tag.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemShop;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class ShopListAdapter extends ArrayAdapter<ListItemShop> {

	private LayoutInflater mInflater;
	/**
	 * Holds the rows shown; add does not notify, so callers call notifyDataSetChanged after
	 * filling it.
	 */
	private ArrayList<ListItemShop> mList = new ArrayList<ListItemShop>();
	private ServerTask mServerTask;
	private Context mContext;
	private AdfunPreference mPreference;

	public ShopListAdapter(Context context, int resource,
			List<ListItemShop> objects) {
		super(context, resource, objects);
		mContext = context;

		mInflater = (LayoutInflater) mContext.getSystemService
					(Context.LAYOUT_INFLATER_SERVICE);
        
        mPreference = new AdfunPreference( getContext() );
	}
	
	@Override
	public void add( ListItemShop item )
	{
		mList.add( item );
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public void clear(){
		mList.clear();
	}
    @Override
    public ListItemShop getItem( int position )
    {
        return mList.get( position );
    }
    
	class ViewHolder
	   	{
		   	private LinearLayout	shopItemLayout;
		   	private ImageView		shopImg;
		   	private ImageView		shopItemImg;
		   	private TextView		shopTitle;
		   	private TextView		shopItemInfo;
		   	private TextView		shopEndDate;
		}

	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		
		ViewHolder holder;
	   	LinearLayout layoutItem = (LinearLayout)convertView;
	   	// Inflating only when convertView is null keeps child lookups to one per row view; a
	   	// recycled row hands back the same holder through its tag.
	   	if( layoutItem == null )
	   	{
	   		layoutItem = (LinearLayout)mInflater.inflate( R.layout.list_item_shop, null );
	   		holder = new ViewHolder();
	   		holder.shopItemLayout		 = (LinearLayout)layoutItem.findViewById(R.id.shop_item_layout);
	   		holder.shopImg 				 = (ImageView)layoutItem.findViewById( R.id.shop_image );
	   		holder.shopItemImg 			 = (ImageView)layoutItem.findViewById( R.id.shop_item_image );
	   		holder.shopTitle			 = (TextView)layoutItem.findViewById(R.id.shop_title);
	   		holder.shopItemInfo			 = (TextView)layoutItem.findViewById(R.id.shop_item_info);
	   		holder.shopEndDate			 = (TextView)layoutItem.findViewById(R.id.shop_end_date);
	   		layoutItem.setTag(holder);
	   	}
	   	else
	   	{
	   		holder = (ViewHolder)layoutItem.getTag();
	   	}
	   	
	   	final String thumb_url = mList.get(position).thumUrl;
	   	
	   	// type "F" shows only the full image, others show the item details
	   	if (mList.get(position).imageType.equals("F")) {
	   		// Both visibilities are set in each branch because a recycled row may still be showing
	   		// the other layout from its previous item.
	   		holder.shopItemLayout.setVisibility(View.GONE);
	   		holder.shopImg.setVisibility(View.VISIBLE);
	   		Picasso.with( mContext ).load( thumb_url ).into( holder.shopImg );
	   		
	   	} else {
	   		holder.shopItemLayout.setVisibility(View.VISIBLE);
	   		holder.shopImg.setVisibility(View.GONE);
	   		
	   		// The detail texts are set only in this branch; in the "F" branch the hidden detail
	   		// views may keep text from an earlier item, which stays out of sight while they are
	   		// GONE.
	   		Picasso.with( mContext ).load( thumb_url ).into( holder.shopItemImg );
	   		holder.shopTitle.setText( mList.get(position).title  );
	   		holder.shopItemInfo.setText(mList.get(position).shoppingInfo);
	   		holder.shopEndDate.setText(mList.get(position).endDate);
	   	}
		return layoutItem;
	}

}

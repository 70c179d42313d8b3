/*
 * Supplies notification rows to an AdapterView, each showing a thumbnail loaded by Picasso, a
 * title and content text. Items live in the adapter's own list, filled through add and emptied
 * through clear. getCount, getItem and getView read only that list, not the list handed to the
 * constructor. getView reuses recycled rows by keeping their child views in a ViewHolder stored as
 * the row's tag.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemNoti;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class NotiListAdapter extends ArrayAdapter<ListItemNoti> {
	
	private LayoutInflater mInflater;
	private Context mContext;
	/**
	 * Backing store for every row; add here does not call notifyDataSetChanged, so callers must do
	 * so after adding for the list to refresh.
	 */
	private ArrayList<ListItemNoti> mList = new ArrayList<ListItemNoti>();

	public NotiListAdapter(Context context, int resource, List<ListItemNoti> objects) {
		super(context, resource, objects);
        mContext = context;
        mInflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void add( ListItemNoti item ){
		mList.add(item);
	}
	@Override
	public void clear(){
		mList.clear();
	}
	@Override
	public int getCount() {
		return mList.size();
	}
	@Override
	public ListItemNoti getItem(int position) {
		return mList.get(position);
	}
	@Override
	public long getItemId(int position) {
		// The id is just the position, so ids are not stable across clear and re-add.
		return position;
	}
	
	class ViewHolder
	{
		private ImageView	imageNoti;
		private TextView	textTitle;
		private TextView	textContent;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
		LinearLayout layoutItem = (LinearLayout)convertView;
		// A null convertView means no row is free for reuse, so a new one is inflated and its
		// children are looked up once; otherwise the holder saved in the tag avoids repeated
		// findViewById calls.
		if( layoutItem == null )
		{
			layoutItem = (LinearLayout)mInflater.inflate(R.layout.list_item_noti, null );
			holder = new ViewHolder();
			holder.imageNoti 	= (ImageView)layoutItem.findViewById( R.id.noti_image_thumb );
			holder.textTitle 	= (TextView)layoutItem.findViewById( R.id.noti_text_title );
			holder.textContent 	= (TextView)layoutItem.findViewById( R.id.noti_text_content );
			
			layoutItem.setTag( holder );
		} else {
			holder = (ViewHolder)layoutItem.getTag();
		}

		// relative thumbnail paths are served from the site host
		String strThumbUrl = mList.get(position).senderThum;
		// Any value containing "http" anywhere is left as is, while a value such as "/img/a.png"
		// gets the host prefix; a null senderThum throws here.
		if (!strThumbUrl.contains("http")) {
			strThumbUrl = "http://www.adserver.example" + strThumbUrl;
		}
		
		Picasso.with( mContext )
			.load( strThumbUrl )
			.into( holder.imageNoti );
		
		holder.textTitle.setText( mList.get( position ).title );
		// HTML line breaks become newlines because the TextView shows the raw string; only the
		// exact lowercase "<br>" is replaced.
		String strContent = mList.get( position ).content.replace("<br>", "\n");
		holder.textContent.setText(strContent);
		
		return layoutItem;
	}
	
	class NotiWebClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			view.loadUrl(url);
			return true;
		}
	}
}

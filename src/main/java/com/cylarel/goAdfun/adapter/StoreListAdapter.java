/*
 * Supplies store rows with an image, a title, item info and a button showing the token amount.
 * Items live in the adapter's own list filled by add. Clicks on every row's button go to the
 * single listener set through setOnClickListener, which can find the row from the button's tag.
 * Rows are recycled through a ViewHolder stored in each row's tag.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemStore;
import com.cylarel.goAdfun.util.Utils;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class StoreListAdapter extends ArrayAdapter<ListItemStore> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemStore> mList = new ArrayList<ListItemStore>();
	private Context mContext;
	private View.OnClickListener mOnClickListener;
	
	public StoreListAdapter(Context context, int resource, List<ListItemStore> objects) {
		super(context, resource, objects);
		
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mContext = context;
        
	}

	/**
	 * getView attaches whatever listener is held at bind time, so rows drawn before this call keep
	 * their old listener until they are bound again, and a null leaves new buttons without a
	 * handler.
	 */
	public void setOnClickListener( View.OnClickListener listener )
	{
		mOnClickListener = listener;
	}
	
	@Override
	public void add( ListItemStore item )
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
    public ListItemStore getItem( int position )
    {
        return mList.get( position );
    }
	
	class ViewHolder
   	{
   		private ImageView	storeImg;
   		private TextView	storeTitle;
   		private TextView	storeItemInfo;
   		private Button	storeBtn;
   	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
   		LinearLayout layoutItem = (LinearLayout)convertView;
		// A null convertView means no row is free for reuse, so a new one is inflated and its
		// children looked up once; a recycled row returns its holder from the tag.
		if( layoutItem == null )
		{
			layoutItem = (LinearLayout)mInflater.inflate( R.layout.list_item_store, null );
			holder = new ViewHolder();
			
	   		holder.storeImg 	  = (ImageView)layoutItem.findViewById( R.id.store_image );
	   		holder.storeTitle     = (TextView)layoutItem.findViewById( R.id.store_title );
	   		holder.storeItemInfo  = (TextView)layoutItem.findViewById( R.id.store_item_info );
	   		holder.storeBtn		  = (Button)layoutItem.findViewById( R.id.store_btn );
	   		
	   		layoutItem.setTag( holder );
		} else {
			holder = (ViewHolder)layoutItem.getTag();
		}
		
		final String thumb_url = mList.get(position).thumUrl;
		
		Picasso.with( mContext ).load(thumb_url).into( holder.storeImg );
   		holder.storeTitle.setText( mList.get( position ).title );
   		holder.storeItemInfo.setText( mList.get( position ).itemInfo );
   		// the button carries its row position for the click listener
   		holder.storeBtn.setTag( position );
   		// tokenAmount is turned into its decimal text before Utils.formatString, which receives a
   		// string rather than a number.
   		holder.storeBtn.setText( Utils.formatString( String.valueOf( mList.get( position ).tokenAmount )  ));
   		holder.storeBtn.setOnClickListener( mOnClickListener );
   		
   		return layoutItem;
	}
}

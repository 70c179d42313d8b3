/*
 * Supplies token history rows, each showing a date, a description and a signed, colored amount.
 * Items come only from the adapter's own list filled by add, and rows are recycled through a
 * ViewHolder in the row's tag. The sign of the amount picks both the text prefix and the color.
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
import com.cylarel.goAdfun.model.ListItemHistoryToken;
import com.cylarel.goAdfun.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class TokenHistoryListAdapter extends ArrayAdapter<ListItemHistoryToken> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemHistoryToken> mList = new ArrayList<ListItemHistoryToken>();

	public TokenHistoryListAdapter(Context context, int resource, List<ListItemHistoryToken> objects) {
		super(context, resource, objects);
		
        mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public void add( ListItemHistoryToken item )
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
    public ListItemHistoryToken getItem( int position )
    {
        return mList.get( position );
    }
	
	class ViewHolder
   	{
		private TextView regDate;
		private TextView desc;
		private TextView token;
   	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		ViewHolder holder;
   		LinearLayout layoutItem = (LinearLayout)convertView;
		if( layoutItem == null )
		{
			layoutItem = (LinearLayout)mInflater.inflate( R.layout.list_item_token_history, null );
			holder = new ViewHolder();
			
	   		holder.regDate 	  	= (TextView)layoutItem.findViewById( R.id.point_date );
	   		holder.desc     	= (TextView)layoutItem.findViewById( R.id.point_memo );
	   		holder.token 		= (TextView)layoutItem.findViewById( R.id.point_amount );
	   		
	   		layoutItem.setTag( holder );
		} else {
			holder = (ViewHolder)layoutItem.getTag();
		}
		
		// Forces all three views visible on each bind so a recycled row shows in full whatever its
		// earlier state.
		holder.regDate.setVisibility( View.VISIBLE );
		holder.desc.setVisibility( View.VISIBLE );
		holder.token.setVisibility( View.VISIBLE );
		
		holder.regDate.setText( mList.get( position ).regDate );
		holder.desc.setText( mList.get( position ).desc );
		
		// The sign is read from the text form: for -300 the first character is "-", so the
		// formatted text keeps its minus and turns red; for 300 it becomes "+" plus the formatted
		// amount in black, and zero also takes the "+" branch.
		final String amount = String.valueOf( mList.get( position ).token );
		
		// negative amounts in red, positive ones prefixed with "+" in black
		if ( (amount.substring(0, 1)).equals("-") ) {
	  		holder.token.setText( Utils.formatString( amount ) );
	  		holder.token.setTextColor(Color.parseColor("#ff001f"));
		} else {
			holder.token.setText("+" + Utils.formatString( amount ));
	  		holder.token.setTextColor(Color.parseColor("#000000"));
		}
		 
   		return layoutItem;
	}

	@Override
	public long getItemId(int position)
	{
		// The id is just the position, so ids change when items are cleared and re-added.
		return position;
	}
}

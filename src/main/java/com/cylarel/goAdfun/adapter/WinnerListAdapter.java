/*
 * Supplies winner rows, each with an item image, title, the tail of the bid id, a due date and an
 * expandable list of winning users above a toggle button. Expansion state is kept on each
 * ListWinnerItem as the string isUserLayoutOpened, not on the row view, so it survives recycling.
 * The toggle flips that string and calls notifyDataSetChanged, which makes getView rebuild the row
 * through addCheckButton and makeUserList. Items come only from the adapter's own list filled by
 * add.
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

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemWinUser;
import com.cylarel.goAdfun.model.ListWinnerItem;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class WinnerListAdapter extends ArrayAdapter<ListWinnerItem> {
	
	private LayoutInflater mInflater;
    private Context mContext;
	private ArrayList<ListWinnerItem> mList = new ArrayList<ListWinnerItem>();

	public WinnerListAdapter(Context context, int resource, List<ListWinnerItem> objects) {
		super(context, resource, objects);
		mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		mContext = context;
	}

	@Override
	public void add( ListWinnerItem item )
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
    public ListWinnerItem getItem( int position )
    {
        return mList.get( position );
    }
    
    class ViewHolder
	{
		private ImageView		imgItem;
		private TextView		textItem;
		private TextView		textBidNum;
		private TextView		textRegDate;
		private LinearLayout	layoutUserList;
	}
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
    	
    	ViewHolder holder;
    	
    	LinearLayout layoutItem = (LinearLayout)convertView;
        // Inflation and child lookup happen only for a new row; a recycled row gets its holder
        // back from the tag.
        if( layoutItem == null )
        {
        	layoutItem = (LinearLayout)mInflater.inflate( R.layout.list_item_winner, null );
            holder = new ViewHolder();
            holder.imgItem		  	= (ImageView)layoutItem.findViewById( R.id.win_item_image );
            holder.textItem			= (TextView)layoutItem.findViewById( R.id.win_text_item );
    		holder.textBidNum		= (TextView)layoutItem.findViewById( R.id.win_text_bid_num );
    		holder.textRegDate		= (TextView)layoutItem.findViewById( R.id.win_text_reg_date );
    		holder.layoutUserList	= (LinearLayout)layoutItem.findViewById( R.id.win_layout_user_list );
    		
            layoutItem.setTag( holder );
        }
        else
        {
        	holder = (ViewHolder)layoutItem.getTag();
        }

        String strThumbImg = mList.get(position).thumUrl;
        Picasso.with( mContext ).load(strThumbImg).into( holder.imgItem );
        
        holder.textItem.setText( mList.get(position).title );
        // show only the last four characters of the bid id
        String bidNum = mList.get(position).bidId;
        // For a bid id of "B0012345" this shows "2345"; an id shorter than four characters makes
        // substring throw.
        bidNum = bidNum.substring(bidNum.length() - 4);
        
        holder.textBidNum.setText(bidNum);
        holder.textRegDate.setText( mList.get(position).dueDate );
        
        // The user container is rebuilt on every bind, so a recycled row never keeps the users of
        // its previous item.
        addCheckButton(holder.layoutUserList, mList.get(position).userList, mList.get(position));
        
    	return layoutItem;
    }
    
    @Override
    public long getItemId(int position) {
    	return position;
    }
    
    /**
     * Clears the container, then adds the user rows when open followed by the toggle, so the
     * toggle sits below the users when expanded and alone when collapsed.
     */
    private void addCheckButton(LinearLayout layoutView, ArrayList<ListItemWinUser> listUser, final ListWinnerItem winnerItem) {
    	layoutView.removeAllViews();
    	
    	View layoutItem = mInflater.inflate( R.layout.layout_winner_list_btn_check, null );
    	ImageView imageArrow = (ImageView)layoutItem.findViewById(R.id.iv_icon_arrow);
        
        // Only the exact string "YES" counts as open; null or any other value shows the collapsed
        // state.
        if (winnerItem.isUserLayoutOpened != null && winnerItem.isUserLayoutOpened.equals("YES")) {
        	makeUserList(layoutView, listUser);
        	// The tag records the state at build time; the click handler reads it rather than the
        	// item, so a tap always flips what is on screen.
        	layoutItem.setTag("Up");
        	imageArrow.setBackgroundResource(R.drawable.check_gray_up);
        	layoutView.addView(layoutItem);
        	
        } else {
        	layoutItem.setTag("Down");
        	imageArrow.setBackgroundResource(R.drawable.check_gray_down);
        	layoutView.addView(layoutItem);
        }
        
        // toggles the expanded state and redraws the list
        layoutItem.setOnClickListener(new View.OnClickListener() {
        	
			@Override
			public void onClick(View v) {
				
				// The tag is always "Up" or "Down" as set above, so equals is never called on null
				// here.
				if (v.getTag().equals("Up")) {
					winnerItem.isUserLayoutOpened = "NO";
					notifyDataSetChanged();
				} else {
					winnerItem.isUserLayoutOpened = "YES";
					notifyDataSetChanged();
				}
			}
		});
    }
    
    /**
     * Inflates one row per user and appends them in list order; an empty list adds nothing. Each
     * row is freshly inflated, so no image or text carries over from earlier binds.
     */
    public void makeUserList(LinearLayout layoutView, ArrayList<ListItemWinUser> listUser) {
    	
    	for (int i = 0; i < listUser.size(); i++) {
    		
    		ListItemWinUser user = listUser.get(i);
    		
    		View layoutItem = mInflater.inflate( R.layout.list_item_winner_user, null );
    		
    		TextView textRank = (TextView)layoutItem.findViewById(R.id.win_text_user_rank);
    		TextView textNick = (TextView)layoutItem.findViewById(R.id.win_text_user_nick);
            ImageView imgThumb = (ImageView)layoutItem.findViewById(R.id.win_image_user_thumb);
            TextView textPrice = (TextView)layoutItem.findViewById(R.id.win_text_winner_price);
    		
    		// The suffix follows the list index, not the rank value: the first user gets "st", so
    		// rank 1 shows "1st", and from the fourth entry on every user gets "th".
    		String postfix = "th";
            
            if (i == 0 ) {
            	postfix = "st";
            } else if(i == 1) {
            	postfix = "nd";
            } else if(i == 2) {
            	postfix = "rd";
            }
            
            textRank.setText(user.rank + postfix);
            textNick.setText(user.nickName);
            
            // A null thumbnail falls back to the bundled default image; non-null values follow the
            // same host-prefix rule used for notification thumbnails.
            if (user.userThum != null) {
            	String strThum = user.userThum;
        		// Values without "http" are treated as paths on the site host.
        		if (!strThum.contains("http")) {
        			strThum = "http://www.adserver.example" + strThum;
        		}
        		Picasso.with(mContext).load(strThum).into(imgThumb);
			} else {
				imgThumb.setBackgroundResource(R.drawable.defult_thum);
			}
            
            // winPrice is shown as given, with no formatting.
            textPrice.setText(user.winPrice);
    		layoutView.addView(layoutItem);
    	}
    	
    }
}

/*
 * Pages bid item images, creating one BidImageFragment per stored item from its imgUrl. Items come
 * only through add, and getCount tells the pager how many pages to show.
 */
package com.cylarel.goAdfun.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.view.ViewGroup;

import com.cylarel.goAdfun.fragment.BidImageFragment;
import com.cylarel.goAdfun.model.ListItemBidDetail;
import com.cylarel.goAdfun.util.LogUtil;

import java.util.ArrayList;

public class BidImageAdapter extends FragmentStatePagerAdapter {

	private ArrayList<ListItemBidDetail> mList= new ArrayList<ListItemBidDetail>();
	
	public BidImageAdapter(FragmentManager fm) {
		super(fm);
	}

	public void add(ListItemBidDetail item) {
		mList.add(item);
	}

	public int getCount() {
		return mList.size();
	}

	public void clear() {
	}
	
	/**
	 * The pager calls this when it needs a page, so a new fragment is built from the item's URL
	 * each time rather than being cached here.
	 */
	@Override
	public Fragment getItem(int position) {
		
		String img_url = mList.get(position).imgUrl;
		
		LogUtil.d("_url : " + img_url);
		
		return BidImageFragment.newInstance(img_url);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		super.finishUpdate(container);
	}

	/**
	 * After the superclass has handled the page, the fragment is also removed through its own
	 * fragment manager in a separate, committed transaction.
	 */
	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		super.destroyItem(container, position, object);
		
		if (position <= getCount()) { 
	        FragmentManager manager = ((Fragment)object).getFragmentManager(); 
	        FragmentTransaction trans = manager.beginTransaction(); 
	        trans.remove((Fragment)object); 
	        trans.commit(); 
	    }

		
	}

	@Override
	public void destroyItem(View container, int position, Object object) {
		super.destroyItem(container, position, object);
		
	}
	
	
}

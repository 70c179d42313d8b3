/*
 * Shows a paged guide whose length depends on the guide_type extra. "guide_type_how" gives three
 * pages and a winning-guide button; any other value, or a missing extra, gives two pages and hides
 * that button. Three buttons jump the ViewPager to fixed page indices. GuidePagerAdapter builds
 * each page by passing its position and the type to GuideFragment.create.
 */
package com.cylarel.goAdfun.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.fragment.GuideFragment;

public class GuideActivity extends FragmentActivity implements OnClickListener{
	
	public static final int GUIDE_FIRST_PAGE = 0;
	public static final int GUIDE_SECOND_PAGE = 1;
	public static final int GUIDE_THIRD_PAGE = 2;
	
	/**
	 * The largest page count; getCount subtracts one outside the how-type guide.
	 */
	public static final int GUIDE_PAGE_NUMBER = 3;
	
	private GuidePagerAdapter mPagerAdapter;
	
	private Button mBtnBidding;
	private Button mBtnWinning;
	private Button mBtnBidStyle;
	
	private AdfunPreference mPreference;
	private String mType;
	private ViewPager mPager;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_guide);
		mPreference = new AdfunPreference(getApplicationContext());
		
		mType = getIntent().getStringExtra("guide_type");
		
		mBtnBidding = (Button) findViewById(R.id.guide_btn_bidding);
		mBtnWinning = (Button) findViewById(R.id.guide_btn_winning);
		mBtnBidStyle = (Button) findViewById(R.id.guide_btn_bid_style);
		
		mPager = (ViewPager) findViewById(R.id.guide_pager);
		mPagerAdapter = new GuidePagerAdapter(getSupportFragmentManager());
		mPager.setAdapter(mPagerAdapter);
		// A limit of three keeps every page alive once created, so jumping between pages with the
		// buttons does not rebuild fragments.
		mPager.setOffscreenPageLimit(GUIDE_PAGE_NUMBER);
		mPager.setCurrentItem(GUIDE_FIRST_PAGE); //0번 페이지 출력
		
		mBtnBidding.setOnClickListener(this);
		mBtnWinning.setOnClickListener(this);
		mBtnBidStyle.setOnClickListener(this);
		
		// A missing extra also takes this branch, because equals is called on the literal and
		// returns false for null.
		if(!"guide_type_how".equals(mType)){//start화면인 경우에는 당첨법안내는 빼고 처리한다.
			mBtnWinning.setVisibility(View.GONE); //당첨 가이드 기능 제거
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		finish();
	}
	
	/**
	 * 버튼 클릭 이벤트를 처리한다.
	 * @param v 클릭한 버튼 뷰
	 */
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.guide_btn_bid_style: //입찰스타일
			// The two-page guide has no index 2, so ViewPager clamps the jump to the last page, 1.
			mPager.setCurrentItem(GuideActivity.GUIDE_THIRD_PAGE);
			break;
		case R.id.guide_btn_bidding: //분할입찰
			mPager.setCurrentItem(GuideActivity.GUIDE_FIRST_PAGE);
			break;
		case R.id.guide_btn_winning: //당첨 안내
			mPager.setCurrentItem(GuideActivity.GUIDE_SECOND_PAGE);
			break;
		default:
			break;
		}
	}
	
	//PagerAdapter
	private class GuidePagerAdapter extends FragmentStatePagerAdapter{

		public GuidePagerAdapter(FragmentManager fm) {
			super(fm);
		}

		/**
		 * 페이지 수를 구한다.
		 */
		@Override
		public int getCount() {
			if("guide_type_how".equals(mType)){
				return GUIDE_PAGE_NUMBER;
			}
			// Two pages, indices 0 and 1, when mType is not "guide_type_how".
			return GUIDE_PAGE_NUMBER-1;
		}

		/**
		 * 각각의 페이지(Fragment)를 리턴한다. position값으로 동적 생성된다.
		 */
		@Override
		public Fragment getItem(int position) {
			// FragmentStatePagerAdapter calls this when a page needs a fragment; the same position
			// is passed with mType, so each guide type gets its own fragment arguments.
			return GuideFragment.create(position, mType);
		}
	}
}

/*
 * Runs a side drawer that shows the user's profile photo, nickname, email, level stars and news
 * badge, and keeps them in step with the server. Four kinds of request (user info, event check-in,
 * check-in reward, profile upload) report to one shared callback, which picks its branch by
 * request code, caches user fields in preferences and updates the views. setSlideMenu redraws the
 * menu from those preferences, and the auto-login flag decides between the logged-in and
 * logged-out layout. A new profile photo goes from camera or gallery to the system crop screen,
 * then to a multipart upload and a fresh user-info request, chained through onActivityResult by
 * request code and the shared mImageCaptureUri. The host activity must implement
 * NavigationDrawerCallbacks and must call setUp before the drawer can be toggled.
 */
package com.cylarel.goAdfun.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.login.LoginManager;
import com.facebook.share.model.AppInviteContent;
import com.facebook.share.widget.AppInviteDialog;
import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.activity.AccountSettingActivity;
import com.cylarel.goAdfun.activity.AdfunActivity;
import com.cylarel.goAdfun.activity.LoginAdfunActivity;
import com.cylarel.goAdfun.activity.NewsListActivity;
import com.cylarel.goAdfun.activity.TokenGiftActivity;
import com.cylarel.goAdfun.activity.TokenHistoryListActivity;
import com.cylarel.goAdfun.activity.WinnerListActivity;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.MultipartServerTask;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CheckInResponse;
import com.cylarel.goAdfun.network.vo.response.CheckedResponse;
import com.cylarel.goAdfun.network.vo.response.UserInfoResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.AdMobAdInterstitial;
import com.cylarel.goAdfun.view.CommonPopup;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Fragment used for managing interactions for and presentation of a navigation
 * drawer.
 */
public class NavigationDrawerFragment extends BaseFragment implements OnClickListener {

	/**
	 * Request codes for startActivityForResult, matched in onActivityResult; the camera path and
	 * the album path both end with CROP_FROM_CAMERA.
	 */
	private static final int PICK_FROM_CAMERA = 0;
	private static final int PICK_FROM_ALBUM = 1;
	private static final int CROP_FROM_CAMERA = 2;
	/**
	 * Number of star icons setUserLevel draws each time; any level at or above this shows every
	 * star on.
	 */
	private static final int USER_MAX_LEVEL = 5;
	private AdfunPreference mPreference;

    private NavigationDrawerCallbacks mCallbacks;

    private DrawerLayout mDrawerLayout;
    private DrawerLayout.DrawerListener mDrawerListener;
    /**
     * The drawer's own view, found in setUp; its width sets how far the content slides, and the
     * open check and openDrawer both use it.
     */
    private View mFragmentContainerView;
    /**
     * Content view that onDrawerSlide moves sideways while the drawer slides.
     */
    private FrameLayout mParentView;
    
    private ImageView mProfileImage;
    private ImageView mProfileBtn;
    private LinearLayout mLevelLayout;
	private TextView mNicknameText;
	private TextView mEmailText;
	private Button mLoginBtn;
	private ImageView mLogoutBtn;
	private RelativeLayout mBtnNews;
	private ImageView mImageNewsNew;
	private RelativeLayout mBtnHistory;
	private RelativeLayout mBtnWinner;
	private RelativeLayout mBtnInvite;
	private RelativeLayout mBtnGift;
	private RelativeLayout mBtnAccount;
	private Button mBtnCheckIn;
	private ImageButton mBtnFacebook;
	private ImageButton mBtnGoogle;
	private ImageButton mBtnTwitter;
	
	/**
	 * Uri of the shared profile.png file, set before the camera or crop screen starts and read
	 * back in onActivityResult, so it must hold its value between those calls.
	 */
	private Uri mImageCaptureUri;
	private AlertDialog mDialog;
	/**
	 * True from reqUserInfo until that request's reply or error arrives; onResume skips a new
	 * user-info request while it is set, and the other requests leave it alone.
	 */
	private boolean mIsLoading;
	/**
	 * Holds the most recently started plain request, the one onDestroy cancels; profile uploads
	 * run on a separate local task.
	 */
	private ServerTask mServerTask;
	private Toast mToast;
	/**
	 * Ids taken from the last check-in reply that had event flag "1" and sent back unchanged by
	 * reqEventCheckinChecked; they stay null until such a reply arrives.
	 */
	private String mEventId;
	private String mStepIdx;
	private String mStepPlayIdx;
	private String mItemIdx;
	private CommonPopup mLogoutPopup;
	
	/**
	 * One callback serves every request this fragment starts, and the request code picks the
	 * branch; a result of "00" means success for each response type.
	 */
	ServerTaskCallback    mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onError(int requestCode, String errorMsg) {
			LogUtil.d("onError");
			
			// 207: user info request
			if(requestCode == RequestCommand.USER_INFO_REQ) {
				// Server error
				mIsLoading = false;
			}
		}

		@Override
		public void onComplete(int requestCode, int position, BasicResponse basicResponse) {

			switch(requestCode) {
			case RequestCommand.PROFILE_UPLOAD_REQ: // profile photo upload: the user info brings the new photo
				reqUserInfo();
				break;
			case RequestCommand.EVENT_CHECKIN_REQ: // event check-in
				CheckInResponse checkInResponse = (CheckInResponse)basicResponse;
				// On success the check-in button is shown only when the server reports an open
				// event (flag "1"), and the ids needed to claim its reward are kept.
				if(checkInResponse.getResult().equals("00")) {
					if(checkInResponse.getEventFlag().equals("1")) {
						mBtnCheckIn.setVisibility(View.VISIBLE);
						mEventId = checkInResponse.getEventId();
						mStepIdx = checkInResponse.getStepIdx();
						mStepPlayIdx = checkInResponse.getStepPlayIdx();
						mItemIdx = checkInResponse.getItemIdx();
					} else {
						mBtnCheckIn.setVisibility(View.GONE);
					}
				} else {
					showErrorPopup(checkInResponse.getMessage());
				}
				
				break;
			case RequestCommand.EVENT_CHECKIN_CHECKED_REQ: // event check-in reward
				CheckedResponse checkedResponse = (CheckedResponse)basicResponse;
				// A claimed reward hides the button until a later check-in reply shows it again,
				// shows the token count, and broadcasts so other screens can reload the balance.
				if(checkedResponse.getResult().equals("00")) {
					mBtnCheckIn.setVisibility(View.GONE);
					showTokenPopup(checkedResponse.getRewardToken());
					sendEventBroadcastForUpdateUserToken();
				} else {
					showErrorPopup(checkedResponse.getMessage());
				}
				
				break;
			case RequestCommand.USER_INFO_REQ: // user info
				// Cleared before the result check, so a failed reply also lets the next onResume
				// start another request.
				mIsLoading = false;
				UserInfoResponse response = (UserInfoResponse)basicResponse;
				
				if(response.getResult().equals("00")) {
					
					// Rebuilt when null, because onDestroy drops the preference object.
					if(mPreference == null) {
						mPreference = new AdfunPreference(mActivity);
					}
					
					// Every user field is cached under its own key; setSlideMenu and the drawer's
					// click handling read these keys, not the response.
					mPreference.setPrefValue("PREF_KEY_USER_EMAIL", response.getUserEmail());
					mPreference.setPrefValue("PREF_KEY_USER_NICKNAME", response.getUserNickname());
					mPreference.setPrefValue("PREF_KEY_USER_IMAGE_PATH", response.getUserThumb());
					mPreference.setPrefValue("PREF_KEY_USER_FIRST_NAME", response.getUserFname());
					mPreference.setPrefValue("PREF_KEY_USER_LAST_NAME", response.getUserLname());
					mPreference.setPrefValue("PREF_KEY_USER_SEX", response.getUserSex());
					mPreference.setPrefValue("PREF_KEY_USER_BIRTH_DATE", response.getBirthDate());
					mPreference.setPrefValue("PREF_KEY_USER_ADDRESS", response.getAddress());
					mPreference.setPrefValue("PREF_KEY_USER_CITY", response.getCity());
					mPreference.setPrefValue("PREF_KEY_USER_STATE", response.getState());
					mPreference.setPrefValue("PREF_KEY_USER_ZIPCODE", response.getZipcode());
					mPreference.setPrefValue("PREF_KEY_USER_LEVEL", response.getUserLevel());
					mPreference.setPrefValue("PREF_KEY_USER_TOKEN", response.getUserToken());
					mPreference.setPrefValue("PREF_KEY_USER_NEWS_READ", response.getNewsRead());
					
					// A news-read value of "y", in any letter case, shows the new-news badge; any
					// other value hides it.
					if(response.getNewsRead().toLowerCase().equals("y")) {
						mImageNewsNew.setVisibility(View.VISIBLE);
					} else {
						mImageNewsNew.setVisibility(View.GONE);
					}
					
					mNicknameText.setText(response.getUserNickname());
					mEmailText.setText(response.getUserEmail());
					setUserLevel(response.getUserLevel());				
					// setSlideMenu reads back the values just stored, so it also loads the profile
					// photo from the new image path.
					setSlideMenu();
				} else {
					// Error
					showErrorPopup(response.getMessage());
					// On failure only these three views switch to the logged-out look; the cached
					// preferences and the auto-login flag keep their values.
					mNicknameText.setVisibility(View.GONE);
					mLoginBtn.setVisibility(View.VISIBLE);
					mLogoutBtn.setVisibility(View.GONE);
				}
			}
		}

		@Override
		public void onProgress(Integer progress) {
		}
	};

    
	public NavigationDrawerFragment() {
	}	
	
    public static NavigationDrawerFragment newInstance() {
        return new NavigationDrawerFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // The cast makes a host that lacks NavigationDrawerCallbacks fail at attach time, not
            // at the first drawer event.
            mCallbacks = (NavigationDrawerCallbacks) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("Activity must implement NavigationDrawerCallbacks.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mCallbacks = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // mActivity comes from BaseFragment; the preferences are created here because initLayout,
        // called from onCreateView, reads them.
        mPreference = new AdfunPreference(mActivity);
        mToast = new Toast(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	LogUtil.d("onCreateView");   	
    	
        View view = inflater.inflate(R.layout.fragment_slide_menu_box,
                container, false);        
        
        // Binds the views and fills them before the fragment returns its view.
        initLayout(view);
        
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);		
	}
    
	@Override
	public void onResume() {
		super.onResume();		
		
		// Refreshes user info each time the fragment resumes, unless an earlier user-info request
		// is still waiting.
		if(!mIsLoading) reqUserInfo();
		
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// Cancels only the request held in mServerTask and clears the shared references; an upload
		// task started by reqMyProfileUpdate is not held here.
		mLevelLayout.removeAllViews();
		
		if(mPreference != null) {
			mPreference = null;
		}
		
		if(mServerTaskCallback != null) {
			mServerTaskCallback = null;
		}
		
		if(mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}
		
		if(mActivity != null) {
			mActivity = null;
		}
		
		if(mCallbacks != null) {
			mCallbacks = null;
		}
		
		if(mLogoutPopup != null) {
			mLogoutPopup = null;
		}
	}
    
    /**
     * Binds every view and wires clicks to this fragment. When logged in, it then asks the server
     * whether a check-in event is open. Last, it fills the menu from cached preferences, so data
     * shows before any user-info reply.
     */
    public void initLayout(View v) {
    	
    	mProfileImage = (ImageView)v.findViewById(R.id.slide_menu_profile_image);    	
    	mProfileBtn = (ImageView)v.findViewById(R.id.slide_menu_profile_btn);
    	    	
    	mNicknameText = (TextView)v.findViewById(R.id.slide_menu_user_nick);
    	mEmailText = (TextView)v.findViewById(R.id.slide_menu_user_email);
    	mLevelLayout = (LinearLayout)v.findViewById(R.id.slide_menu_user_level);
    	mLoginBtn = (Button)v.findViewById(R.id.slide_menu_login_btn);
    	mLogoutBtn = (ImageView)v.findViewById(R.id.slide_menu_logout_btn);
    	mBtnNews = (RelativeLayout)v.findViewById(R.id.slide_menu_news_layout);
    	mImageNewsNew = (ImageView)v.findViewById(R.id.slide_menu_image_news_new);
    	mBtnHistory = (RelativeLayout)v.findViewById(R.id.slide_menu_token_history);
    	mBtnWinner = (RelativeLayout)v.findViewById(R.id.slide_menu_winner_list);
    	mBtnInvite = (RelativeLayout)v.findViewById(R.id.slide_menu_friends_invite);
    	mBtnGift = (RelativeLayout)v.findViewById(R.id.slide_menu_token_gift);
    	mBtnAccount = (RelativeLayout)v.findViewById(R.id.slide_menu_account_setting);
    	mBtnCheckIn = (Button)v.findViewById(R.id.slide_menu_btn_check_in);
    	mBtnFacebook = (ImageButton)v.findViewById(R.id.slide_menu_btn_facebook);
    	mBtnGoogle = (ImageButton)v.findViewById(R.id.slide_menu_btn_google);
    	mBtnTwitter = (ImageButton)v.findViewById(R.id.slide_menu_btn_twitter);
    	
    	// Reset here so the first onResume after the view is built can start a user-info request.
    	mIsLoading = false;
    	
    	registerListener();
		
		boolean autoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN" , false);

		if(autoLogin) {
        	reqEventCheckin();
        }
		
		setSlideMenu();
		
    }
    

    public boolean isDrawerOpen() {
        // False until setUp has supplied a DrawerLayout.
        return mDrawerLayout != null && mDrawerLayout.isDrawerOpen(mFragmentContainerView);
    }

    public void drawerToggle() {
    	// Needs setUp first, because mDrawerLayout is null before it runs.
    	if (isDrawerOpen()) {
    		AdMobAdInterstitial.nullify();
    		mDrawerLayout.closeDrawers();
    	} else {
    		mDrawerLayout.openDrawer(mFragmentContainerView);
    	}
    }    
    
    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     * @param parentView   The content view that is shifted while the drawer slides.
     */
    public void setUp(int fragmentId,DrawerLayout drawerLayout, FrameLayout parentView) {
    	
        // fragmentId must name a view in the activity's current layout; that view becomes the
        // drawer whose width and open state the other methods use.
        mFragmentContainerView = mActivity.findViewById(fragmentId);
        mDrawerLayout = drawerLayout;
        mParentView = parentView;

        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.LEFT | Gravity.START);
        
        mDrawerListener = new DrawerLayout.DrawerListener() {
       
    		@Override
    		public void onDrawerSlide(View drawerView, float slideOffset) {
    			if(mParentView == null) {
    				LogUtil.d("mParentView is null");
    			}
    			if(mFragmentContainerView == null) {
    				LogUtil.d("mFragmentContainerView is null");
    			}
    			// Shifts the content right by the visible part of the drawer; for example, a
    			// drawer 300 px wide at slideOffset 0.5 puts the content at x = 150.
    			mParentView.setX( (mFragmentContainerView.getWidth() * slideOffset));
    		}

    		@Override
    		public void onDrawerOpened(View drawerView) {			
				// Opening the drawer refreshes user info when logged in and then tells the host
				// the drawer is open.
				boolean autoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN" , false);
				if(autoLogin) {
					reqUserInfo();
				}
    			mCallbacks.onNavigationDrawerChange(true);
    		}

    		@Override
    		public void onDrawerClosed(View drawerView) {
    			mCallbacks.onNavigationDrawerChange(false);
    		}

    		@Override
    		public void onDrawerStateChanged(int newState) {
    			
    		}
    	};
    	
    	mDrawerLayout.setDrawerListener(mDrawerListener);
        
    }

	@Override
	public void onClick(View v) {
		// One handler for every menu view, chosen by view id. Token history, friend invite, gift
		// and account entries need the auto-login flag and show a login toast otherwise; news,
		// winners, login and the social links don't check it.
		switch(v.getId()) {
		case R.id.slide_menu_profile_btn :
			mDialog = createDialog();
	        mDialog.show();
			break;
		case R.id.slide_menu_login_btn:
			Intent loginIntent = new Intent(mActivity, LoginAdfunActivity.class);
			mActivity.startActivity(loginIntent);
			break;
		case R.id.slide_menu_logout_btn:
			makeLogoutPopup();
			break;
		case R.id.slide_menu_news_layout:
			mCallbacks.onNewsOpened();
			// Marks news as read in preferences before the list opens; the badge changes only on
			// the next user-info reply.
			mPreference.setPrefValue("PREF_KEY_USER_NEWS_READ", "N");
			Intent newsIntent = new Intent(mActivity, NewsListActivity.class);
			mActivity.startActivity(newsIntent);
			mActivity.overridePendingTransition(R.anim.bottom_up, R.anim.hold);
			break;
		case R.id.slide_menu_token_history:
			boolean autoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN" , false);
	    	if(autoLogin) {
	    		Intent historyIntent = new Intent(mActivity, TokenHistoryListActivity.class);
				mActivity.startActivity(historyIntent);
				mActivity.overridePendingTransition(R.anim.bottom_up, R.anim.hold);
	    	} else {
	    		mToast.makeText(mActivity.getApplicationContext(), R.string.common_info_login, Toast.LENGTH_SHORT).show();
	    	}
			
			break;
		case R.id.slide_menu_winner_list:
			Intent winnerIntent = new Intent(mActivity, WinnerListActivity.class);
			mActivity.startActivity(winnerIntent);
			mActivity.overridePendingTransition(R.anim.bottom_up, R.anim.hold);
			break;
		case R.id.slide_menu_friends_invite:
			autoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN" , false);
	    	if(autoLogin) {
	    		facebookAppInvite();
	    	} else {
	    		mToast.makeText(mActivity.getApplicationContext(), R.string.common_info_login, Toast.LENGTH_SHORT).show();
	    	}
			
			break;
		case R.id.slide_menu_token_gift:	
			autoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN" , false);
	    	if(autoLogin) {
	    		Intent giftIntent = new Intent(mActivity, TokenGiftActivity.class);
				mActivity.startActivity(giftIntent);
				mActivity.overridePendingTransition(R.anim.bottom_up, R.anim.hold);
	    	} else {
	    		mToast.makeText(mActivity.getApplicationContext(), R.string.common_info_login, Toast.LENGTH_SHORT).show();
	    	}
			
			break;			
		case R.id.slide_menu_account_setting:
			
			autoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN" , false);
	    	if(autoLogin) {
	    		Intent accountIntent = new Intent(mActivity, AccountSettingActivity.class);
				mActivity.startActivity(accountIntent);
				mActivity.overridePendingTransition(R.anim.bottom_up, R.anim.hold);
	    	} else {
	    		mToast.makeText(mActivity.getApplicationContext(), R.string.common_info_login, Toast.LENGTH_SHORT).show();
	    	}
			
			break;
		case R.id.slide_menu_btn_check_in:
			// Claims the reward with the event ids kept from the last check-in reply.
			reqEventCheckinChecked();
			break;
		case R.id.slide_menu_btn_facebook:
			startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://www.facebook.com/example-page"))); 
			break;
		case R.id.slide_menu_btn_google:
			startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://plus.google.com/+ExamplePage")));
			break;
		case R.id.slide_menu_btn_twitter:
			startActivity(new Intent(Intent.ACTION_VIEW , Uri.parse("https://twitter.com/example_page")));
			break;
		}
		
	}
	
	/*
	 * AlertDialog setting.
	 */
	private AlertDialog createDialog() {

		// Builds a two-choice chooser. Each choice starts its flow and then dismisses mDialog, so
		// the dialog onClick shows has to be stored in that field first.
		LayoutInflater inflater = mActivity.getLayoutInflater();
		View layout = inflater.inflate(R.layout.popup_pro_img_list, null);

		LinearLayout cameraChoice = (LinearLayout) layout.findViewById(R.id.tv_pro_choice1);
		LinearLayout albumChoice = (LinearLayout) layout.findViewById(R.id.tv_pro_choice2);

		cameraChoice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Camera
				doTakePhotoAction();
				setDismiss(mDialog);
			}
		});

		albumChoice.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Folder
				doTakeAlbumAction();
				setDismiss(mDialog);
			}
		});

		AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
		builder.setView(layout);

		return builder.create();
	}
	
	/**
	 * Register EventListener.
	 */
	public void registerListener() {
		// Each clickable menu view sends its clicks to onClick; a new menu view needs a listener
		// here and a case there.
		mProfileBtn.setOnClickListener(this);
		mLoginBtn.setOnClickListener(this);
		mLogoutBtn.setOnClickListener(this);
		mBtnNews.setOnClickListener(this);
		mBtnHistory.setOnClickListener(this);
		mBtnWinner.setOnClickListener(this);
		mBtnInvite.setOnClickListener(this);
		mBtnGift.setOnClickListener(this);
		mBtnAccount.setOnClickListener(this);
		mBtnCheckIn.setOnClickListener(this);
		mBtnFacebook.setOnClickListener(this);
		mBtnGoogle.setOnClickListener(this);
		mBtnTwitter.setOnClickListener(this);
	}
	
	public void setSlideMenu() {
		// The menu is redrawn from preferences alone, and the auto-login flag picks the logged-in
		// or logged-out branch.
		boolean autoLogin = mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN" , false);
		// Login
		if(autoLogin) {
			
			mNicknameText.setVisibility(View.VISIBLE);
			mEmailText.setVisibility(View.VISIBLE);
			mLevelLayout.setVisibility(View.VISIBLE);
			mLoginBtn.setVisibility(View.GONE);
			mLogoutBtn.setVisibility(View.VISIBLE);
			mProfileBtn.setEnabled(true);
			mEmailText.setText(mPreference.getPrefValue("PREF_KEY_USER_EMAIL", ""));
			mNicknameText.setText(mPreference.getPrefValue("PREF_KEY_USER_NICKNAME", ""));
			
			String level = mPreference.getPrefValue("PREF_KEY_USER_LEVEL", "");		
			setUserLevel(level);
		
			String url = mPreference.getPrefValue("PREF_KEY_USER_IMAGE_PATH", "");
			
			if(url != null && !url.isEmpty()) {
				// A stored path without "http" counts as relative to the server and gets the
				// server address put in front; for example, "/Upload/a.png" becomes that address
				// followed by "/Upload/a.png".
				if(url.contains("http")) {
					Picasso.with(mActivity).load(url).transform(new CircleTransform()).into(mProfileImage);
				} else {
					url = "http://www.app-server.example" + url;
					Picasso.with(mActivity).load(url).transform(new CircleTransform()).into(mProfileImage);
				}
			}
			
		}
		// logout
		else {
			LogUtil.d("PREF_KEY_AUTO_LOGIN is false");
			// When logged out, the profile button is disabled so no photo can be chosen. A cached
			// image path is still loaded as stored, with no server prefix, unless it is empty or
			// the text "null".
			mProfileBtn.setEnabled(false);
			mNicknameText.setVisibility(View.GONE);
			mEmailText.setVisibility(View.GONE);
			mLevelLayout.setVisibility(View.GONE);
			mLoginBtn.setVisibility(View.VISIBLE);
			mLogoutBtn.setVisibility(View.GONE);
			String imagePath = mPreference.getPrefValue("PREF_KEY_USER_IMAGE_PATH", "");
			if(!imagePath.isEmpty() && !imagePath.equals("null")) {
				Picasso.with(mActivity).load(imagePath).transform(new CircleTransform()).into(mProfileImage);
			}
		}
		
	}
	
	public void facebookAppInvite() {
		 // The invite dialog opens only when the Facebook SDK reports it can show; otherwise the
		 // tap does nothing.
		 if (AppInviteDialog.canShow()) {
		     AppInviteContent content = new AppInviteContent.Builder()
		         .setApplinkUrl("https://applink.example/invite")
		         .setPreviewImageUrl("http://www.app-server.example/Upload/AdrImages/banner.png")
		         .build();
		     AppInviteDialog.show(this, content);
		   }
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// A cancelled or failed result at any step ends the photo flow here, so no upload takes
		// place.
		if(resultCode != Activity.RESULT_OK) {		
			return;
		}

		switch(requestCode){
		  
		case PICK_FROM_CAMERA:

			LogUtil.e("PICK_FROM_CAMERA");			
			// Camera and album results both go through the same square crop, 1:1 aspect at
			// 300x300, which writes its result back over the image it opens. Both return with
			// CROP_FROM_CAMERA.
			Intent cameraIntent = new Intent("com.android.camera.action.CROP");			
			cameraIntent.setDataAndType(mImageCaptureUri, "image/*");			 
			cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			// The grant flags let the crop activity read and overwrite the file behind the Uri,
			// which on API 23 and above is a FileProvider Uri.
			cameraIntent.addFlags(	Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );			 
			cameraIntent.putExtra("noFaceDetection", true);
			cameraIntent.putExtra("aspectX", 1);
			cameraIntent.putExtra("aspectY", 1);
			cameraIntent.putExtra("outputX", 300);
			cameraIntent.putExtra("outputY", 300);
			startActivityForResult(cameraIntent, CROP_FROM_CAMERA);	
			break;
			
		case PICK_FROM_ALBUM:	

			LogUtil.e("PICK_FROM_ALBUM");

			// The gallery returns a content Uri in the result data; it is resolved to a real file
			// through the media store before cropping.
			mImageCaptureUri = data.getData();			
			File originalFile = getImageFile(mImageCaptureUri);			
			// A picked image whose file the gallery cannot name is neither cropped nor uploaded.
			if (originalFile == null) {
				break;
			}
			// The chosen image is copied over profile.png and the crop works on that copy, so the
			// gallery's file is left as it was and both flows end with the same file.
			mImageCaptureUri = createSaveCropFile();			
			File copyFile = new File(Environment.getExternalStorageDirectory(), "profile.png");
			copyFile(originalFile, copyFile);			
			Intent albumIntent = new Intent("com.android.camera.action.CROP");			
			albumIntent.setDataAndType(mImageCaptureUri, "image/*");			
			albumIntent.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
			albumIntent.addFlags(	Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION );			
			albumIntent.putExtra("noFaceDetection", true);
			albumIntent.putExtra("aspectX", 1);
			albumIntent.putExtra("aspectY", 1);
			albumIntent.putExtra("outputX", 300);
			albumIntent.putExtra("outputY", 300);
			startActivityForResult(albumIntent, CROP_FROM_CAMERA);
			break;
			 
		case CROP_FROM_CAMERA:

			LogUtil.e("CROP_FROM_CAMERA");			
			// The path comes from mImageCaptureUri, with any "/root/" segment cut to "/" before
			// upload. For example, "/root/storage/x/profile.png" becomes "/storage/x/profile.png".
			String full_path = mImageCaptureUri.getPath();			
			full_path = full_path.replace("/root/", "/");
			
			LogUtil.d( "full_path = " + full_path);
			
			// The upload task reads the file at this path, and its reply reaches the shared
			// callback under PROFILE_UPLOAD_REQ.
			reqMyProfileUpdate(full_path);
			
			break;
			
		}		
		 
	}
	
	/*
	 * Camara.
	 */
	private void doTakePhotoAction(){
		// The camera writes its photo straight into profile.png at mImageCaptureUri, and the
		// PICK_FROM_CAMERA result then crops that file in place.
		Intent in = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		mImageCaptureUri = createSaveCropFile();
		in.putExtra(MediaStore.EXTRA_OUTPUT, mImageCaptureUri);
		startActivityForResult(in, PICK_FROM_CAMERA);			
		
	}

	/*
	 * Albium.
	 */
	private void doTakeAlbumAction(){
		// The picker returns a content Uri, not a file path, which onActivityResult then resolves.
		Intent in = new Intent(Intent.ACTION_PICK);
		in.setType(MediaStore.Images.Media.CONTENT_TYPE);
		startActivityForResult(in, PICK_FROM_ALBUM);
	}
	
	/*****
	 * Creates the Uri of the file the profile image is saved to.
	 * @return
	 * ****/
	private Uri createSaveCropFile() {
		// Each call names the same profile.png at the root of external storage, so each new photo
		// or pick writes over the last one.
		Uri uri;      
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {    // API 23 and above pass the Uri through a FileProvider.
            File newfile = new File(Environment.getExternalStorageDirectory(), "profile.png");
            // The authority is the package name plus ".provider", and it must match a FileProvider
            // declared for the app.
            uri = FileProvider.getUriForFile(
                    getContext(),
                    getContext().getPackageName() + ".provider",
                    newfile);
        } else {
            uri = Uri.fromFile(new File(Environment.getExternalStorageDirectory(), "profile.png"));
			}
			return uri;
	}
	
	@SuppressWarnings("deprecation")
	private File getImageFile(Uri uri) {
		
		// Only the DATA column is read; it holds the file path the media store keeps for the
		// image.
		String[] projection = { MediaStore.Images.Media.DATA };
		
		if (uri == null) {
			// With no Uri, the whole external image table is queried, newest first, so the file of
			// the most recently modified image is returned.
			uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
		}
		
		Cursor cursor = mActivity.getContentResolver().query(uri, projection, null, null, MediaStore.Images.Media.DATE_MODIFIED + " desc");
		
		// Returns null when there is no cursor, no row or (below) no path.
		if (cursor == null || cursor.getCount() < 1) {
			return null;
		}
		
		int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
		cursor.moveToFirst();
		
		String path = cursor.getString(column_index);
		
		// Closed once the path is read, because only the first row is used.
		if (cursor != null ) {
			cursor.close();
			cursor = null;
		}
		// A null path gives null instead of a File.
		return path == null ? null : new File(path);
	}
	
	/**
	 * Returns true only when the source opens and every byte is written; an I/O failure gives
	 * false instead of an exception, and the input stream is closed in every case.
	 */
	public static boolean copyFile(File srcFile, File destFile) {
		
		boolean result = false;
		
		try {
			InputStream in = new FileInputStream(srcFile);
			try {
				result = copyToFile(in, destFile);
			} finally {
				in.close();
			}
		} catch (IOException e) {
			result = false;
		}
		return result;
	}
	
	/**
	 * Copies 4096 bytes at a time until read returns -1 at end of stream; the destination is
	 * created or truncated first and is closed even when a write fails.
	 */
	private static boolean copyToFile(InputStream inputStream, File destFile) {

		try {
			OutputStream out = new FileOutputStream(destFile.getPath());
			try {
				// Transfer bytes from in to out
				byte[] buf = new byte[4096];
				int len;
				while ((len = inputStream.read(buf)) >= 0) {
					out.write(buf, 0, len);
				}
			} finally {
				out.close();
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
	
	
	
	/**
	 * Does nothing for a null dialog or one that is already hidden.
	 */
	private void setDismiss(AlertDialog dialog) {

		if (dialog != null && dialog.isShowing()) {
			dialog.dismiss();
		}
		return;
	}
	
	/**
	 * Picasso transformation that cuts the centre square from the image and draws it as a filled
	 * circle.
	 */
	public class CircleTransform implements Transformation {
	    @Override 
	    public Bitmap transform(Bitmap source) {
	        // Centre square: a 400x300 source gives size 300, x = 50 and y = 0.
	        int size = Math.min(source.getWidth(), source.getHeight());

	        int x = (source.getWidth() - size) / 2;
	        int y = (source.getHeight() - size) / 2;

	        
	        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
	        // createBitmap can hand back the source itself when no crop is needed, so the source
	        // is recycled only when a new bitmap was made, as Picasso expects of a transformation
	        // that replaces its input.
	        if (squaredBitmap != source) {
	            source.recycle();
	        }

	        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

	        Canvas canvas = new Canvas(bitmap);
	        Paint paint = new Paint();
	        BitmapShader shader = new BitmapShader(squaredBitmap,
	                Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	        paint.setShader(shader);
	        paint.setAntiAlias(true);

	        // The radius is half the side, so the circle touches all four edges, and the corners
	        // outside it are left undrawn.
	        float r = size / 2f;
	        canvas.drawCircle(r, r, r, paint);

	        squaredBitmap.recycle();
	        return bitmap;
	    }

	    @Override 
	    public String key() { 
	        // Picasso puts this key in its cache key, so every circle crop of the same image
	        // shares one cache entry.
	        return "circle"; 
	    }
	}
	
	private void setUserLevel(String level) {
		
		// An empty or null level, or the text "null", counts as 0; any other value must parse as
		// an integer. Level 3 gives three star_on and then two star_off, and level 7 gives five
		// star_on.
		int userLevel = (level != null && !level.isEmpty() && !level.equals("null")) ? Integer.valueOf(level) : 0 ;		
		// Cleared first so that repeated calls don't stack extra stars.
		mLevelLayout.removeAllViews();
		
		for (int i = 0; i < USER_MAX_LEVEL; i++) {
			ImageView image = new ImageView(mActivity.getApplicationContext());
			image.offsetLeftAndRight(10);
			if(i < userLevel) {
				image.setBackgroundResource(R.drawable.star_on);
			} else {
				image.setBackgroundResource(R.drawable.star_off);
			}
			mLevelLayout.addView(image, i);
		}
	}
	
	/**
	 * OK logs out of the Facebook SDK when the login type is "F", resets preferences through
	 * Utils.initPreference, starts AdfunActivity with a cleared back stack and finishes the host;
	 * Cancel only closes the popup.
	 */
	private void makeLogoutPopup() {  
		
		mLogoutPopup = new CommonPopup(mActivity);
		mLogoutPopup.setPopupTitle(R.string.popup_text_logout);
		mLogoutPopup.setContent(R.string.popup_text_logout_content);
		mLogoutPopup.setBtn1Text(R.string.popup_text_ok);
		mLogoutPopup.setBtn2Text(R.string.popup_text_cancel);
		mLogoutPopup.setBtn1OnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				String loginType = mPreference.getPrefValue("PREF_KEY_LOGIN_TYPE", "");
				if(loginType.equals("F")) {
					LoginManager.getInstance().logOut();
				}
				mLogoutPopup.dismiss();
				
				Utils.initPreference(mActivity.getApplicationContext());
				
				Intent intent = new Intent(mActivity.getApplicationContext(), AdfunActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
				mActivity.finish();
			}
		});
		
		mLogoutPopup.setBtn2OnClickListener(new OnClickListener() {			
			public void onClick(View v) {
				mLogoutPopup.dismiss();
			}
		});
		
		mLogoutPopup.show();
		
	}
	
	public void showTokenPopup(String token) {

		// The message is the "you got" string, the token count and the "tokens" string, joined by
		// spaces; for example, token "10" gives those two strings with 10 between them.
		String content = getString(R.string.side_menu_you_got) + " " + token + " " +getString(R.string.side_menu_tokens);

		final CommonPopup popup = new CommonPopup(mActivity);
		popup.setPopupTitle(R.string.side_menu_free_tokens);
		popup.setContent(content);
		popup.setBtn1Text(R.string.popup_text_ok);
		popup.setBtn1OnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The interstitial is shown when OK is pressed, before the popup closes.
				showAdMobInterstitial();
				popup.dismiss();
			}
		});
		
		popup.show();
	}
	private void showAdMobInterstitial() {
		
		AdMobAdInterstitial.showInterstitial(null);
	}
	
	public void reqUserInfo() {
		LogUtil.d("reqUserInfo");
		// Set before the task starts so that onResume doesn't start a duplicate; the server finds
		// the user by the email Utils returns.
		mIsLoading = true;
		mServerTask = new ServerTask(mActivity, RequestCommand.USER_INFO_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(mActivity.getApplicationContext()));
		// THREAD_POOL_EXECUTOR lets this request run alongside the others instead of waiting in
		// AsyncTask's default serial queue.
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	public void reqMyProfileUpdate(String filePath) {
		// Sends the cropped file as the multipart part "userfile", named profile.png, on a task of
		// its own that mServerTask does not hold.
		MultipartServerTask myProfileServerTask = new MultipartServerTask(mActivity, RequestCommand.PROFILE_UPLOAD_REQ);
		myProfileServerTask.setValue("user_id", Utils.getUserEmail(mActivity));
		myProfileServerTask.setValue("uploadfile", "profile.png");
		myProfileServerTask.setFile("userfile", filePath);
		myProfileServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}	
	
	public void reqEventCheckin() {
		// The reply decides whether the check-in button is shown and stores the ids for claiming
		// the reward.
		mServerTask = new ServerTask(mActivity, RequestCommand.EVENT_CHECKIN_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(mActivity.getApplicationContext()));		
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	public void reqEventCheckinChecked() {
		// Sends the ids from the last check-in reply; if no such reply has arrived, they are null.
		mServerTask = new ServerTask(mActivity, RequestCommand.EVENT_CHECKIN_CHECKED_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(mActivity.getApplicationContext()));
		mServerTask.setValue("event_id", mEventId);
		mServerTask.setValue("step_idx", mStepIdx);
		mServerTask.setValue("step_play_idx", mStepPlayIdx);
		mServerTask.setValue("item_idx", mItemIdx);
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	
	private void sendEventBroadcastForUpdateUserToken() {
		// Local broadcast with action UPDATE_USER_TOKEN, delivered only to receivers in this app
		// that registered for it.
		LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(new Intent("UPDATE_USER_TOKEN"));
	}
	
	/**
	 * Callbacks interface that all activities using this fragment must implement.
	 */
	public interface NavigationDrawerCallbacks {
		/**
		 * Called with true after the drawer opens and with false after it closes.
		 */
		void onNavigationDrawerChange(boolean isOpened);
		/**
		 * Called from the news menu entry, before the read flag is stored and the news list opens.
		 */
		void onNewsOpened();
	}		
}

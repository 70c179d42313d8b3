/*
 * Shared base for the screens: registers broadcast receivers, keeps one toast and offers popup and
 * keyboard helpers. onCreate stores the activity in the static mContext, initialises the Facebook
 * SDK and registers receivers for "app_exit_action" and "point_changed_action", and onDestroy
 * unregisters them. An "app_exit_action" broadcast finishes every activity whose receiver is
 * registered, and finishPopup sends it.
 */
package com.cylarel.goAdfun.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.view.CommonPopup;

public class BaseActivity extends FragmentActivity {
	
	/**
	 * Overwritten in each activity's onCreate, so it holds the most recently created one.
	 */
	public static Context mContext;
	/**
	 * Created in onCreate so showToast has one to cancel; cleared in onDestroy.
	 */
	private Toast mToast;
	private PointChangeReceiver mPointChangeReceiver;
	private ExitBroadcastReceiver mExitReceiver;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mContext = this;

		mToast = new Toast(getApplicationContext());

		FacebookSdk.sdkInitialize(getApplicationContext());
		mPointChangeReceiver = new PointChangeReceiver();
		mExitReceiver = new ExitBroadcastReceiver();

		registerReceiver(mExitReceiver, new IntentFilter("app_exit_action"));
		registerReceiver(mPointChangeReceiver, new IntentFilter("point_changed_action"));
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mPointChangeReceiver != null) {
			unregisterReceiver(mPointChangeReceiver);
			mPointChangeReceiver = null;
		}
		if (mExitReceiver != null) {
			unregisterReceiver(mExitReceiver);
			mExitReceiver = null;
		}

		if (mToast != null) {
			mToast = null;
		}
	}

	// 키패드 감춤
	public void hideKeyboard() {
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides only when a focused view holds a window token; HIDE_NOT_ALWAYS leaves a keyboard
		// that was forced open.
		if (getCurrentFocus() != null && getCurrentFocus().getWindowToken() != null) {
			if (imm.isActive()) {
				imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	public void setPointText(String pointText) {
		if (pointText != null && !pointText.isEmpty()) {

		}
	}

	// util popup
	protected void showToast(Context context, String content) {
		// Cancelling first makes the new message replace the one on screen instead of queueing
		// behind it.
		mToast.cancel();
		mToast = Toast.makeText(context, content, Toast.LENGTH_SHORT);
		mToast.show();
	}

	/**
	 * Splits originMsg at its last "|": the text before is shown and the text after is a URL, for
	 * example "Closing|" shows "Closing" and opens nothing. originMsg must contain "|", since
	 * lastIndexOf gives -1 otherwise and substring(0, -1) throws.
	 */
	public void finishPopup(String originMsg) {
		final String resultUrl;
		final String resultMsg = originMsg.substring(0, originMsg.lastIndexOf("|"));
		resultUrl = originMsg.substring(originMsg.lastIndexOf("|") + 1, originMsg.length());

		final CommonPopup finishPopup = new CommonPopup(BaseActivity.this);
		finishPopup.setContent(resultMsg);
		finishPopup.setBtn1Text(R.string.popup_text_ok);
		finishPopup.setBtn1OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The exit broadcast goes out before the URL opens, so every registered activity,
				// this one included, finishes.
				Intent exitIntent = new Intent("app_exit_action");
				sendBroadcast(exitIntent);

				if (!resultUrl.isEmpty()) {
					Uri uri = Uri.parse(resultUrl);
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
				finishPopup.dismiss();
			}
		});
		finishPopup.show();
	}

	public void showErrorPopup(String msg) {
		showErrorPopup(msg, true);
	}

	/**
	 * Pressing OK dismisses the popup, and finishes the activity that showed it when finish is set.
	 */
	public void showErrorPopup(String msg, final boolean finish) {
		final CommonPopup errorPopup = new CommonPopup(BaseActivity.this);
		errorPopup.setContent(msg);
		errorPopup.setBtn1Text(R.string.popup_text_ok);
		errorPopup.setBtn1OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				errorPopup.dismiss();
				if (finish) {
					finish();
				}
			}
		});
		errorPopup.show();
	}

	class PointChangeReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null) {
				String point = intent.getStringExtra("point_changed");
			}
		}
	}

	/**
	 * Finishes this activity on any "app_exit_action" broadcast.
	 */
	class ExitBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			LogUtil.d("onReceive");
			finish();
		}
	}

	/**
	 * Any message hides the soft keyboard on the UI thread; queued messages with what 0 are
	 * dropped first, so repeated posts hide it once.
	 */
	public Handler mKeyboardHideHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			mKeyboardHideHandler.removeMessages(0);
			runOnUiThread(new Runnable() {
				public void run() {
					hideKeyboard();
				}
			});
		}
	};
}

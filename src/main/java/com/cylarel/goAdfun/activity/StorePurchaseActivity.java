/*
 * Collects shipping details for a store item and completes its purchase through three chained
 * server requests. onCreate reads the item title and id from the intent, binds the form, and
 * limits most text fields to letters, digits and whitespace. It then immediately asks for the
 * user's profile to prefill the form. Pressing OK validates the fields and sends them with
 * ADD_INFO_REQ; on success a confirmation popup offers the purchase, and confirming sends
 * STORE_CHECK_OUT_REQ. All replies come back through one shared callback that dispatches on the
 * request code, and a final success popup closes the screen.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.network.vo.response.UserInfoResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;

import java.util.regex.Pattern;

public class StorePurchaseActivity extends BaseActivity implements
		OnClickListener {

	private ImageView mBtnClose;
	private Button mBtnOk;

	private EditText mEditFName;
	private EditText mEditLName;
	private EditText mEditBirth;
	private EditText mEditAddress;
	private EditText mEditCity;
	private EditText mEditState;
	private EditText mEditZip;

	private AdfunPreference mPreference;

	/**
	 * Holds only the most recent request, because each req method replaces it. onDestroy can
	 * therefore cancel just that one.
	 */
	private ServerTask mServerTask;

	/**
	 * The popup title shown by purchasePopup. It stays null when the intent has no
	 * store_item_title extra.
	 */
	private String mItemTitle;
	/**
	 * The item id sent by reqStoreCheckOut. onCreate calls finish when the intent has no
	 * store_item_id extra.
	 */
	private String mItemId;

	/**
	 * Dispatches replies by request code. In every handled case "00" is success and any other
	 * result toasts the server's message. Errors are only logged.
	 */
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
		// 에러 -----------------------------
		public void onError(int requestCode, String errorMsg) {
			LogUtil.d("onError");
		}

		// 완료 ----------------------------
		public void onComplete(int requestCode, int position,
				BasicResponse res) {
			switch (requestCode) {
			// add purchase Info ==========================
			case RequestCommand.ADD_INFO_REQ: {
				CommonResponse response = (CommonResponse) res;
				// Success here means the shipping info was saved. The purchase itself is not sent
				// until the user confirms in purchasePopup.
				if (response.getResult().equals(
						"00")) {
					// 성공 시 popup.show
					purchasePopup();
				} else {
					// 성공 외 - message 표시
					Toast.makeText(StorePurchaseActivity.this,
							response.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}
				break;
			// 유저 정보 ------------------------------------
			case RequestCommand.USER_INFO_REQ: {
				// Prefills the seven form fields from the profile. setText leaves a field as it is
				// when the profile value is null or the text "null".
				UserInfoResponse response = (UserInfoResponse) res;
				if (response.getResult().equals(
						"00")) {
					// store에서는 firstname, lastname, birth date,
					// address, city, state, zip 값을 사용 set
					setText(response.getUserFname(), mEditFName);
					setText(response.getUserLname(), mEditLName);
					setText(response.getBirthDate(), mEditBirth);
					setText(response.getAddress(), mEditAddress);
					setText(response.getCity(), mEditCity);
					setText(response.getState(), mEditState);
					setText(response.getZipcode(), mEditZip);
				} else {
					// 성공 외 - message 표시
					Toast.makeText(StorePurchaseActivity.this,
							response.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}
				break;
			// storeCheckout ==========================
			case RequestCommand.STORE_CHECK_OUT_REQ: {
				CommonResponse response = (CommonResponse) res;
				if (response.getResult().equals(
						"00")) {
					// 성공 시
					successPopup();
				} else {
					// 성공 외 - message 표시
					Toast.makeText(StorePurchaseActivity.this,
							response.getMessage(), Toast.LENGTH_SHORT)
							.show();
				}
			}
				break;
			default:
				break;
			}
		}

		// 진행 --------------------------
		public void onProgress(Integer progress) {
		};
	};

	// 알파벳과 숫자만 필터링
	private InputFilter mFilterAlphaNum = new InputFilter() {
		// The whole inserted text must be letters, digits or whitespace, or it is replaced by
		// nothing; returning null keeps it. For example, typing "12 Main St" key by key passes,
		// but typing "-" or pasting "Apt #3" is dropped entirely. A deletion's empty source also
		// returns empty, so deleting still works.
		public CharSequence filter(CharSequence source,
				int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[a-zA-Z0-9\\s]+$");
			if (!ps.matcher(source).matches()) {
				return "";
			}
			return null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_purchase);

		mPreference = new AdfunPreference(this.getApplicationContext());

		// intent 받아옴
		if (getIntent().hasExtra("store_item_title")) {
			mItemTitle = getIntent().getStringExtra("store_item_title");
		}
		if (getIntent().hasExtra("store_item_id")) {
			mItemId = getIntent().getStringExtra("store_item_id");
		} else {
			// finish only requests closing, so the rest of onCreate still runs, including binding
			// the views and calling reqUserInfo.
			finish();
		}

		mBtnClose = (ImageView) findViewById(R.id.store_purchase_btn_close);

		mEditFName = (EditText) findViewById(R.id.store_purchase_edit_fname);
		mEditLName = (EditText) findViewById(R.id.store_purchase_edit_lname);
		mEditBirth = (EditText) findViewById(R.id.store_purchase_edit_birth);
		mEditAddress = (EditText) findViewById(R.id.store_purchase_edit_address);
		mEditCity = (EditText) findViewById(R.id.store_purchase_edit_city);
		mEditState = (EditText) findViewById(R.id.store_purchase_edit_state);
		mEditZip = (EditText) findViewById(R.id.store_purchase_edit_zip);

		mBtnOk = (Button) findViewById(R.id.store_purchase_btn_ok);

		mBtnClose.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);

		// filter
		mEditFName.setFilters(new InputFilter[] { mFilterAlphaNum });
		// The birth field is the one form field not given this filter.
		mEditLName.setFilters(new InputFilter[] { mFilterAlphaNum });
		mEditAddress.setFilters(new InputFilter[] { mFilterAlphaNum });
		mEditCity.setFilters(new InputFilter[] { mFilterAlphaNum });
		mEditState.setFilters(new InputFilter[] { mFilterAlphaNum });
		mEditZip.setFilters(new InputFilter[] { mFilterAlphaNum });

		// server req
		// 유저 정보 가져옴
		reqUserInfo();
	}

	protected void onResume() {
		super.onResume();
	}

	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mFilterAlphaNum != null) {
			mFilterAlphaNum = null;
		}

		// cancel(true) stops the latest pending request so its reply is not handled after the
		// activity is gone. The callback reference is dropped afterwards.
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}

		if (mServerTaskCallback != null) {
			mServerTaskCallback = null;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.store_purchase_btn_close:
			// 닫기 버튼 선택
			finish();
			break;
		case R.id.store_purchase_btn_ok:
			// checked 버튼 클릭 시
			checkData();
			break;
		default:
			break;
		}
	}

	// 모든 내용 입력했는지 check
	public void checkData() {
		// Only the first failing field is reported. The toast text is the base error string, a
		// space, then that field's name. Birth needs at least 8 characters, so a 6-character entry
		// is rejected and an 8-character one passes; every other field needs at least one
		// character.
		String err = getString(R.string.store_purchase_error);
		if (mEditFName.getText().length() < 1) {
			err = err + " " + getString(R.string.store_purchase_fname);
			showToast(getApplicationContext(), err);
		} else if (mEditLName.getText().length() < 1) {
			err = err + " " + getString(R.string.store_purchase_lname);
			showToast(getApplicationContext(), err);
		} else if (mEditBirth.getText().length() < 8) {
			err = err + " " + getString(R.string.store_purchase_birth);
			showToast(getApplicationContext(), err);
		} else if (mEditAddress.getText().length() < 1) {
			err = err + " " + getString(R.string.store_purchase_address);
			showToast(getApplicationContext(), err);
		} else if (mEditCity.getText().length() < 1) {
			err = err + " " + getString(R.string.store_purchase_city);
			showToast(getApplicationContext(), err);
		} else if (mEditState.getText().length() < 1) {
			err = err + " " + getString(R.string.store_purchase_state);
			showToast(getApplicationContext(), err);
		} else if (mEditZip.getText().length() < 1) {
			err = err + " " + getString(R.string.store_purchase_zip);
			showToast(getApplicationContext(), err);
		} else {
			// 주소 변경 & purchase 실행
			reqAddInfo();
		}
	}

	/**
	 * Skips null and the literal text "null", so such values never overwrite what the field
	 * already holds.
	 */
	public void setText(String text, EditText editText) {
		if (text != null && !text.equals("null")) {
			editText.setText(text);
		}
	}

	// 팝업 -------------------------------------

	public void purchasePopup() {
		// Confirming this popup is the only path from saving the shipping info to the actual
		// checkout request.
		final CommonPopup popup = new CommonPopup(this);
		// 제목
		popup.setPopupTitle(mItemTitle);
		// 뷰 지정
		popup.setContent(R.string.store_purchase_puchase);
		// 버튼들
		popup.setBtn1Text(R.string.store_purchase_confirm);
		popup.setBtn2Text(R.string.store_purchase_cancel);

		popup.setBtn1OnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Checkout is sent and then the dialog closes. Its reply arrives later in
				// mServerTaskCallback, which opens successPopup.
				reqStoreCheckOut();
				popup.dismiss();
			}
		});

		popup.setBtn2OnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		popup.show();
	}

	public void successPopup() {
		final CommonPopup popup = new CommonPopup(this);
		popup.setPopupTitle(R.string.store_purchase_success);
		popup.setContent(R.string.store_purchase_thank);

		popup.setBtn1Text(R.string.store_purchase_ok);
		popup.setBtn1OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
				// The popup is dismissed before the activity finishes, so the screen closes only
				// once the user acknowledges the purchase.
				finish();
			}
		});

		popup.show();
	}

	// 리퀘스트 -----------------------------

	// 유저 정보 불러오기 ---------------------------
	public void reqUserInfo() {
		// Built with the application context, while reqAddInfo and reqStoreCheckOut pass the
		// activity itself.
		mServerTask = new ServerTask(this.getApplicationContext(),
				RequestCommand.USER_INFO_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	// add purchase shipping info --------------------------
	public void reqAddInfo() {
		// Sends every form field. The birth date is trimmed of surrounding whitespace; the other
		// fields are sent exactly as typed.
		mServerTask = new ServerTask(this,
				RequestCommand.ADD_INFO_REQ);

		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		mServerTask.setValue("fname", mEditFName.getText().toString());
		mServerTask.setValue("lname", mEditLName.getText().toString());
		mServerTask.setValue("birth_dt", mEditBirth.getText().toString()
				.trim());
		mServerTask.setValue("address", mEditAddress.getText().toString());
		mServerTask.setValue("city", mEditCity.getText().toString());
		mServerTask.setValue("state", mEditState.getText().toString());
		mServerTask.setValue("zipcode", mEditZip.getText().toString());

		mServerTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}

	// storeCheckout (purchase) ----------------------------------
	public void reqStoreCheckOut() {
		mServerTask = new ServerTask(this, RequestCommand.STORE_CHECK_OUT_REQ);
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		// Checkout needs only the email and this id, because the shipping details were already
		// saved by reqAddInfo.
		mServerTask.setValue("store_item_id", mItemId);
		mServerTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	// -------------------------------
}

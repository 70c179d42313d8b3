/*
 * Collects a shopping-purchase record and sends it to the server: the shop, a date and a numeric
 * amount. onCreate binds the views, puts today's date on the date button, restricts the amount
 * field to digits and dots, and loads the shop list into a spinner. Picking the spinner's last
 * entry swaps the spinner for a free-text field. The close button finishes, the date button opens
 * a picker, and OK runs checkData, which either shows a warning popup or calls reqShoppingInfo.
 * The server reply arrives in mServerTaskCallback, which shows a success popup that closes the
 * screen, or toasts the server's message.
 */
package com.cylarel.goAdfun.activity;

import android.os.AsyncTask;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.Spanned;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.fragment.DatePickerFragment;
import com.cylarel.goAdfun.fragment.DatePickerFragment.DatePickerFragmentListener;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.cylarel.goAdfun.view.CommonPopup;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Pattern;

public class ShopPurchaseActivity extends BaseActivity implements OnClickListener, OnItemSelectedListener {

	private ImageView mBtnClose;
	private Spinner mSpinnerFrom;
	private EditText mEditFrom;
	private Button mShopPurchaseDate;
	private EditText mEditPrice;
	private Button mBtnOk;

	private AdfunPreference mPreference;

	private ServerTask mServerTask;

	/**
	 * Receives the result of the request started in reqShoppingInfo. Only SHOPPING_INFO_REQ is
	 * handled; other request codes fall through to default and are ignored. Errors are only
	 * logged, so the user sees no popup or toast when the request fails.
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
			// shopping info ==========================
			case RequestCommand.SHOPPING_INFO_REQ: {
				CommonResponse response = (CommonResponse) res;
				// A result of "00" is the only outcome treated as success. Any other value shows
				// the server's message and leaves the form open, so the user can edit it and press
				// OK again.
				if (response.getResult().equals(
						"00")) {
					// 성공 시
					successPopup();
				} else {
					// 성공 외 - message 표시
					Toast.makeText(ShopPurchaseActivity.this,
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

	// 숫자와 .만 입력받도록 필터링
	private InputFilter mFilterNumAndDot = new InputFilter() {
		// Android passes the newly inserted text as source, and all of it must be digits or dots.
		// If it is not, the insertion is replaced by nothing; returning null keeps it unchanged.
		// For example, pasting "12.5" is kept, while pasting "12a" is dropped whole. A deletion
		// passes an empty source, which fails the pattern and returns empty, so deleting still
		// works.
		public CharSequence filter(CharSequence source,
				int start, int end, Spanned dest, int dstart, int dend) {
			Pattern ps = Pattern.compile("^[0-9.]+$");
			if (!ps.matcher(source).matches()) {
				return "";
			}
			return null;
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_shop_purchase);

		mPreference = new AdfunPreference(this.getApplicationContext());

		mBtnClose = (ImageView) findViewById(R.id.shop_purchase_btn_close);
		mSpinnerFrom = (Spinner) findViewById(R.id.shop_purchase_spinner_from);
		mEditFrom = (EditText) findViewById(R.id.shop_purchase_edit_from);
		mShopPurchaseDate = (Button) findViewById(R.id.shop_purchase_date);
		mEditPrice = (EditText) findViewById(R.id.shop_purchase_edit_price);
		mBtnOk = (Button) findViewById(R.id.shop_purchase_btn_ok);

		// 날짜 초기 셋팅
		setInitialDataOfShopPurchaseDate();

		// 버튼 리스너
		mBtnClose.setOnClickListener(this);
		mBtnOk.setOnClickListener(this);
		mShopPurchaseDate.setOnClickListener(this);

		// edittext Filter
		mEditPrice.setFilters(new InputFilter[] { mFilterNumAndDot });

		// 구매처 spinner
		String[] shops = getResources().getStringArray(R.array.shop);
		// 어댑터 생성
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this
				.getApplicationContext(),
				 R.layout.spinner_item_registration, shops);

		// Each item view is inflated with the application context. The shop string array fills the
		// list, and onItemSelected treats its last entry as the switch to typed input.
		mSpinnerFrom.setAdapter(adapter);

		// 스피너 이벤트 핸들러 지정
		mSpinnerFrom.setOnItemSelectedListener(this);
	}

	private void setInitialDataOfShopPurchaseDate() {
		// Writes the date in month-day-year order, the same order the picker callback in
		// showDatePicker uses. As a result, ship_date is sent in one layout whether or not the
		// user changed the date.
		SimpleDateFormat dateFormat = new SimpleDateFormat("MM-dd-yyyy");
		mShopPurchaseDate.setText(dateFormat.format(new Date()));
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

		if (mFilterNumAndDot != null) {
			mFilterNumAndDot = null;
		}

		// Only the task most recently created by reqShoppingInfo is held, so only that one is
		// cancelled. Cancelling it stops its callback from being delivered to a finished activity,
		// and cancel(true) may interrupt the worker thread.
		if (mServerTask != null) {
			mServerTask.cancel(true);
			mServerTask = null;
		}

		if (mServerTaskCallback != null) {
			mServerTaskCallback = null;
		}
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position,
			long id) {
		// 마지막 항목 선택 시 직접 입력
		if (position == parent.getCount() - 1) {
			// Once the last entry is chosen, the spinner is hidden and the text field shown.
			// checkData and reqShoppingInfo test this visibility to decide which of the two
			// supplies the shop name.
			mEditFrom.setVisibility(View.VISIBLE);
			mSpinnerFrom.setVisibility(View.GONE);
		}
	}

	@Override
	public void onNothingSelected(AdapterView<?> parent) {
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.shop_purchase_btn_close:
			// 닫기 버튼 선택
			finish();
			break;
		case R.id.shop_purchase_btn_ok:
			// checked 버튼 클릭 시
			checkData();
			break;
		// 날짜 버튼 클릭 시
		case R.id.shop_purchase_date:
			showDatePicker();
			break;
		default:
			break;
		}
	}

	// DatePicker
	private void showDatePicker() {
		DatePickerFragment date = new DatePickerFragment();
		/**
		 * Set Call back to capture selected date
		 */
		date.setDatePickerFragmentListener(new DatePickerFragmentListener() {
			@Override
			public void onDateSet(DatePicker picker, String year, String month,
					String day) {
				LogUtil.e("###########" + " " + month + " "
						+ day + " " + year);

				// Joins the picker's strings as month-day-year, the same order set by
				// setInitialDataOfShopPurchaseDate.
				String registDate = month + "-" + day + "-" + year;
				mShopPurchaseDate.setText(registDate);
			}
		});
		date.show(getFragmentManager(), "datePicker");
	}

	// 모든 내용 입력했는지 check
	public void checkData() {
		// The checks stop at the first empty field and show the same warning popup for each. The
		// typed shop is required only while its field is visible; otherwise the spinner's current
		// selection is used.
		if (mEditFrom.getVisibility() == View.VISIBLE
				&& mEditFrom.getText().length() < 1) {
			showOopsPopup();
		} else if (mShopPurchaseDate.getText().length() < 1) {
			showOopsPopup();
		} else if (mEditPrice.getText().length() < 1) {
			showOopsPopup();
		} else {
			reqShoppingInfo();
		}
	}

	// 팝업 -------------------------------------

	public void successPopup() {
		final CommonPopup popup = new CommonPopup(this);
		popup.setPopupTitle(R.string.shop_purchase_success);
		popup.setContent(R.string.shop_purchase_thank);

		popup.setBtn1Text(R.string.shop_purchase_ok);
		popup.setBtn1OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The popup is dismissed and then the activity finishes, so the form closes only
				// after the user acknowledges success.
				popup.dismiss();
				finish();
			}
		});

		popup.show();
	}

	public void showOopsPopup() {
		final CommonPopup popup = new CommonPopup(this);
		popup.setCloseBtn();
		popup.setPopupTitle(R.string.shop_purchase_opps);
		popup.setContent(R.string.shop_purchase_not_enough);

		popup.setBtn1Text(R.string.shop_purchase_ok);
		popup.setBtn1OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});

		popup.show();
	}

	// 리퀘스트 -----------------------------

	// 해당 유저가 사용자의 shopping info input ---------------------------
	public void reqShoppingInfo() {
		// Each call makes a new task and replaces the previous reference. Values are added as
		// key-value pairs before executeOnExecutor starts it, and the shop comes from whichever
		// input is currently visible.
		mServerTask = new ServerTask(this, RequestCommand.SHOPPING_INFO_REQ);
		// 이메일 setVal
		mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
		// shopping Id 지정
		String shoppingId = "";
		if (mEditFrom.getVisibility() == View.VISIBLE) {
			shoppingId = mEditFrom.getText().toString();
		} else {
			shoppingId = mSpinnerFrom.getSelectedItem().toString();
		}
		mServerTask.setValue("shopping_id", shoppingId);
		// 주문번호
		mServerTask.setValue("order_no", mEditPrice.getText().toString());
		// ship date
		mServerTask.setValue("ship_date", mShopPurchaseDate.getText().toString());
		// THREAD_POOL_EXECUTOR runs this task alongside other AsyncTasks instead of queuing it
		// behind them on the default serial executor.
		mServerTask.executeOnExecutor(
				AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
	}
	// -------------------------------

}

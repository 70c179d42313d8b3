/*
 * Builds a reusable full-screen translucent popup from the common_popup layout. It holds a title
 * bar, main and secondary text, two input fields used through their hints, and two buttons. The
 * constructor inflates the layout and binds every view at once, so any setter or getter can run
 * right after construction and before show(). Each setter that fills a part also makes that part
 * VISIBLE and returns the dialog itself, so callers chain calls such as
 * setContent(...).setBtn1Text(...).setBtn1OnClickListener(...) and then call show(). The close
 * icon dismisses the dialog unless setCloseBtn hides it.
 */
package com.cylarel.goAdfun.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;

public class CommonPopup extends Dialog {

	/* Layout */
	private RelativeLayout mPopupTitleLayout = null;
	private LinearLayout mPopupBodyLayout = null;
	private TextView mTitleTextView = null;
	private ImageView mCloseBtn = null;
	private TextView mContentTextView = null;
	private TextView mSubContentTextView = null;
	private EditText mEditView = null;
	private EditText mEditFindPW = null;
	private Button mPopupBtn1 = null;
	private Button mPopupBtn2 = null;
	
	private Context mContext = null;

	
	public CommonPopup(Context context) {
		// Theme_Translucent_NoTitleBar gives a window with no system title bar and a see-through
		// background, so the layout itself draws the visible frame.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		
		// The content view must be set before initLayout, because findViewById on a Dialog
		// searches only the inflated content; otherwise it would return null and every setter
		// would throw.
		setContentView(R.layout.common_popup);
		
		mContext = context;
		
		initLayout();
		
	}
	
	/**
	 * Looks up each child view once and keeps it in a field. The close icon's listener is attached
	 * here, so closing works on every popup without an extra call.
	 */
	private void initLayout() {

		mCloseBtn = (ImageView)findViewById(R.id.popup_close_btn);
		mTitleTextView = (TextView)findViewById(R.id.popup_title_text);
		mPopupTitleLayout = (RelativeLayout)findViewById(R.id.popup_title_layout);
		mPopupBodyLayout = (LinearLayout)findViewById(R.id.popup_body_layout);
		mContentTextView = (TextView)findViewById(R.id.popup_content_text);	
		mSubContentTextView = (TextView)findViewById(R.id.popup_sub_content_text);		
		mEditView = (EditText)findViewById(R.id.popup_edit);
		mEditFindPW = (EditText)findViewById(R.id.popup_findpw_edit);
		mPopupBtn1 = (Button)findViewById(R.id.popup_btn_01);		
		mPopupBtn2 = (Button)findViewById(R.id.popup_btn_02);
		
		mCloseBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {				
				dismiss();
			}
		});
		
	}

	/**
	 * Giving a title shows the title bar and paints the body white; without a title the body keeps
	 * whatever background the layout defines.
	 */
	public CommonPopup setPopupTitle(String titletext) {
		mTitleTextView.setText(titletext);
		mPopupTitleLayout.setVisibility(View.VISIBLE);
		mPopupBodyLayout.setBackgroundColor(Color.WHITE);
		return this;
	}
	
	/**
	 * Same as the String overload, but the text comes from a string resource id.
	 */
	public CommonPopup setPopupTitle(int resId) {
		mTitleTextView.setText(resId);
		mPopupTitleLayout.setVisibility(View.VISIBLE);
		mPopupBodyLayout.setBackgroundColor(Color.WHITE);
		return this;
	}
		
	public CommonPopup setContent(String contenttext) {
		mContentTextView.setText(contenttext);
		mContentTextView.setVisibility(View.VISIBLE);
		return this;
	}
	public CommonPopup setContent(int resId) {
		mContentTextView.setText(resId);
		mContentTextView.setVisibility(View.VISIBLE);
		return this;
	}	
	/**
	 * Centres the main text both ways; setGravityContentLeft switches it back to left alignment.
	 */
	public CommonPopup setGravityContentCenter(){
		mContentTextView.setGravity(Gravity.CENTER_HORIZONTAL|Gravity.CENTER_VERTICAL);
		return this;
	}	
	public CommonPopup setGravityContentLeft(){
		mContentTextView.setGravity(Gravity.LEFT);
		return this;
	}	
	/**
	 * Lets long main text scroll inside its own view instead of being cut off; how tall that view
	 * can grow is set by the layout.
	 */
	public CommonPopup setScroll(){
		mContentTextView.setMovementMethod(new ScrollingMovementMethod());
		return this;
	}
	public CommonPopup setSubContent(String contenttext) {
		mSubContentTextView.setText(contenttext);
		mSubContentTextView.setVisibility(View.VISIBLE);
		return this;
	}
		
	public CommonPopup setSubContent(int resId) {
		mSubContentTextView.setText(resId);
		mSubContentTextView.setVisibility(View.VISIBLE);
		return this;
	}
	/**
	 * Only the hint is set, not the text, so getEditText returns just what the user typed, or an
	 * empty string if nothing was entered.
	 */
	public CommonPopup setEditText(String editText){
		mEditView.setHint(editText);
		mEditView.setVisibility(View.VISIBLE);
		return this;
	}
	public CommonPopup setEditText(int resId){
		mEditView.setHint(resId);
		mEditView.setVisibility(View.VISIBLE);
		return this;
	}
	public String getEditText(){
		return mEditView.getText().toString();
	}
	/**
	 * The second input field works like setEditText: the argument becomes its hint, and
	 * getsubEditText reads the typed value.
	 */
	public CommonPopup setEditsub(String editText){
		mEditFindPW.setHint(editText);
		mEditFindPW.setVisibility(View.VISIBLE);
		return this;
	}
	public CommonPopup setEditsub(int resId){
		mEditFindPW.setHint(resId);
		mEditFindPW.setVisibility(View.VISIBLE);
		return this;
	}
	public String getsubEditText(){
		return mEditFindPW.getText().toString();
	}
	public CommonPopup setBtn1Text(String btn1text) {
		mPopupBtn1.setText(btn1text);
		mPopupBtn1.setVisibility(View.VISIBLE);
		return this;
	}

	public CommonPopup setBtn1Text(int resId) {
		mPopupBtn1.setText(resId);
		mPopupBtn1.setVisibility(View.VISIBLE);
		return this;
	}

	public CommonPopup setBtn2Text(String btn2Text) {
		mPopupBtn2.setText(btn2Text);
		mPopupBtn2.setVisibility(View.VISIBLE);
		return this;
	}

	public CommonPopup setBtn2Text(int resId) {
		mPopupBtn2.setText(resId);
		mPopupBtn2.setVisibility(View.VISIBLE);
		return this;
	}
	
	/**
	 * This hides the close icon rather than adding one; GONE also frees its space, which leaves
	 * the buttons or the back key as the ways to close the popup.
	 */
	public CommonPopup setCloseBtn() {
		mCloseBtn.setVisibility(View.GONE);
		return this;
	}
	
	/**
	 * The listener replaces any earlier one and does not dismiss the dialog by itself, so the
	 * caller must call dismiss() inside it, as showErrorPopup in MyBidDialog does.
	 */
	public CommonPopup setBtn1OnClickListener(View.OnClickListener cl) {
		mPopupBtn1.setOnClickListener(cl);
		return this;
	}
	
	public CommonPopup setBtn2OnClickListener(View.OnClickListener cl) {
		mPopupBtn2.setOnClickListener(cl);
		return this;
	}
	
	/**
	 * These getters hand out the views themselves, so callers can change styling that the setters
	 * do not cover.
	 */
	public ImageView getmCloseBtn() {
		return mCloseBtn;
	}

	public TextView getmContentTextView() {
		return mContentTextView;
	}

	public Button getmPopupBtn1() {
		return mPopupBtn1;
	}

	public Button getmPopupBtn2() {
		return mPopupBtn2;
	}
	
}

/*
 * Caps an EditText at a maximum number of bytes, measured in the KSC5601 encoding, and rolls back
 * or trims any input that goes over. beforeTextChanged saves the text as it was. onTextChanged
 * measures the new text and, when it is too long, writes back the saved or trimmed text and moves
 * the cursor to the end. An optional TextView receives a "(n / 40)" counter after each change.
 */
package com.cylarel.goAdfun.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;

public class EditTextWatcher implements TextWatcher
{
	private Context mContext = null;
	private InputMethodManager mInputManager = null;
	private EditText mEditText = null;
	private Toast mToast = null;
	private String mPrevious = null;
	private TextView mTextView = null;

	/**
	 * Pairs each beforeTextChanged with the onTextChanged that follows it, so mPrevious is taken
	 * once per edit and measured once against the limit.
	 */
	private int profileTextSetStatus = 0;
	private int SET_SETTING = 1;
	private int SET_DEFAULT = 0;


	/**
	 * The byte ceiling passed to the constructor; the counter text uses a fixed 40 whatever this
	 * value is.
	 */
	private int BASIC_MESSAGE_MAX_BYTE 		= 0;
	
	public EditTextWatcher(Context context, EditText editText, int maxByte)
	{
		mContext = context;
		mEditText = editText;
		BASIC_MESSAGE_MAX_BYTE 		= maxByte;
		
		mInputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		mToast = Toast.makeText(mContext, "", Toast.LENGTH_SHORT);
	}

	public void setLengthShowText(TextView lengthText)
	{
		mTextView = lengthText;
	}
	
	@Override
	public void afterTextChanged(Editable s)
	{
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
		if(profileTextSetStatus == SET_DEFAULT)
		{
			profileTextSetStatus = SET_SETTING;
			mPrevious = s.toString();
		}
	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
		if(profileTextSetStatus == SET_SETTING)
		{
			profileTextSetStatus = SET_DEFAULT;
			int byteLength;
			
			try
			{
				// Bytes are counted rather than characters, so a multi-byte character uses up more
				// than one unit of the limit.
				byteLength = s.toString().getBytes("KSC5601").length;
			
				if (mTextView != null)
					mTextView.setText(makeLengthText(byteLength));
				{
					// This block is not controlled by the mTextView null check above, so the limit
					// is enforced even when no counter view is set.
					if(byteLength > BASIC_MESSAGE_MAX_BYTE)
					{
						// Keep the longest prefix that still fits within the byte limit
						if(mPrevious.getBytes("KSC5601").length < BASIC_MESSAGE_MAX_BYTE)
						{
							// Example: with a limit of 10, earlier text of 8 bytes and a paste
							// that brings it to 14 bytes, prefixes of length 0 to 9 are tried, and
							// the longest one of at most 10 bytes is kept. If the earlier text was
							// already at or over the limit, the field simply goes back to it.
							for(int i=0; i<BASIC_MESSAGE_MAX_BYTE; i++)
							{
								if(s.toString().substring(0, i).getBytes("KSC5601").length > BASIC_MESSAGE_MAX_BYTE)
									break;
								else
									mPrevious = s.toString().substring(0, i);			
							}
						}
						
						// Writing the text back fires the watcher again; that nested pass finds
						// the text within the limit and leaves it alone.
						mEditText.setText(mPrevious);
						// setText puts the cursor back at the start, so it is moved to the end to
						// keep typing natural.
						mEditText.setSelection(mEditText.length());
					}
				}
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}

	private void Softkeyhide()
	{
		mInputManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		mInputManager.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);
	}

	private void ShowToast(String str)
	{
		if(mToast != null)
		{
			mToast.cancel();
			Toast.makeText(mContext, str, Toast.LENGTH_SHORT).show();
		}
	}
	
	private String makeLengthText(int len) {
		// The shown count is clamped at 40; for example, 52 bytes displays as "(40 / 40)".
		return "(" + (len >= 40 ? 40: len) + " / " + 40 + ")" ;
	}

}

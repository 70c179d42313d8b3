/*
 * Shows a translucent dialog that lists comments for one contents id and lets a logged-in user
 * post a new comment. Attaching the dialog requests the first page. Scrolling to the last row
 * requests the next page while the server's total is larger than the number of rows already
 * loaded, and the visible progress bar blocks overlapping requests. A successful write clears the
 * input, empties the adapter, resets to page 1 and reloads. One callback handles both request
 * types by switching on the request code.
 */
package com.cylarel.goAdfun.view;

import android.app.Dialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cylarel.goAdfun.AdfunPreference;
import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.adapter.CommentListAdapter;
import com.cylarel.goAdfun.model.ListItemComment;
import com.cylarel.goAdfun.network.constant.RequestCommand;
import com.cylarel.goAdfun.network.task.ServerTask;
import com.cylarel.goAdfun.network.task.ServerTaskCallback;
import com.cylarel.goAdfun.network.vo.response.BasicResponse;
import com.cylarel.goAdfun.network.vo.response.CommonArrayListResponse;
import com.cylarel.goAdfun.network.vo.response.CommonResponse;
import com.cylarel.goAdfun.util.Utils;

public class CommentDialog extends Dialog {
	
	private ImageButton mBtnClose;
	private ListView mListView;
	private CommentListAdapter mListAdapter;
	private EditText mCmtEdit;
	private Button mCmtSendBtn;
	private ProgressBar mProgress;
	private String mContentsId;
	private String mCommentType;
	/**
	 * The server's total from the last non-empty list page; while it stays 0, scroll paging never
	 * starts.
	 */
	private int mTotalCnt = 0;
	/**
	 * The next page to request; it advances only after a page that returned items.
	 */
	private int mPageNo = 1;
	private Context context;
	private AdfunPreference mPreference;

	public CommentDialog(Context context, String contentsId, String commentType) {
		// Dialog 배경을 투명 처리 해준다.
		super(context, android.R.style.Theme_Translucent_NoTitleBar);
		this.context = context;
		this.mContentsId = contentsId;
		this.mCommentType = commentType;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_comment);
		mPreference = new AdfunPreference(context);
		setUpLayout();
		setUpButtonOnClickListener();
		showToastWhenContentIdisEmpty();
		setUpListViewAdapterAndScrollListener();
	}
	
	private void setUpLayout(){
		mBtnClose = (ImageButton) findViewById(R.id.comment_list_btn_close);
		mListView = (ListView) findViewById(R.id.comment_list);
		mCmtEdit = (EditText) findViewById(R.id.comment_list_edit);
		mCmtSendBtn = (Button) findViewById(R.id.comment_list_send);
		mProgress = (ProgressBar) findViewById(R.id.comment_list_progress);
	}
	
	private void setUpListViewAdapterAndScrollListener(){
		mListAdapter = new CommentListAdapter(context, 0, null);
		mListView.setAdapter(mListAdapter);
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				// 스크롤 처리 (페이징)
				if ((firstVisibleItem + visibleItemCount == totalItemCount)
						&& totalItemCount > 0) {
					// Another page is requested only when the last row is visible, the server
					// total is above the number of rows already loaded and no request is showing
					// its progress.
					if (mTotalCnt > totalItemCount && mTotalCnt > 0 && mProgress.getVisibility() != View.VISIBLE) {
						reqCommentList();
					}
				}
			}
			
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				
			}
		});
	}
	
	private void setUpButtonOnClickListener(){
		mBtnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dismiss(); // 다이얼로그 사라지게 처리
			}
		});

		
		mCmtSendBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// PREF_KEY_AUTO_LOGIN serves as the login check here; it defaults to false when
				// the key is unset, so the login toast is shown.
				if (!mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN",
						false)) { // 트루일때만 실행.
					Toast.makeText(context,
							context.getString(R.string.common_info_login),
							Toast.LENGTH_SHORT).show();
					return;
				} 
				if (mCmtEdit.getText().length() < 1) {
					Toast.makeText(context,
							context.getString(R.string.comment_edit_error),
							Toast.LENGTH_SHORT).show();
				} else
					reqWriteComment();
			}
		});
	}
	
	private void showToastWhenContentIdisEmpty(){
		// A missing id or type shows a toast and dismisses the dialog, but onCreate still goes on
		// to set up the list.
		if (mContentsId == null || mCommentType == null) {
			Toast.makeText(context,
					context.getString(R.string.comment_list_error),
					Toast.LENGTH_SHORT).show();
			  dismiss(); // 다이얼로그 사라지게 처리 
			  }
	}
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// Requests the page in mPageNo each time the dialog is attached.
		reqCommentList();
	}

	private void reqCommentList() {
		mProgress.setVisibility(View.VISIBLE);

		// Each request replaces mServerTask, so only the latest task is referenced.
		mServerTask = new ServerTask(context, RequestCommand.CMT_LIST_REQ);
		mServerTask.setValue("contents_id", mContentsId);
		// Pages hold 100 rows, and the list always asks for type "B", while writes send
		// mCommentType. With a total of 250, pages 1 to 3 load, and after 250 rows the scroll
		// check stops.
		mServerTask.setValue("page_size", String.valueOf(100));
		mServerTask.setValue("page_no",
				String.valueOf(mPageNo));
		mServerTask.setValue("type", "B");
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				mServerTaskCallback);
	}

	private void reqWriteComment() {
		mProgress.setVisibility(View.VISIBLE);

		mServerTask = new ServerTask(context, RequestCommand.CMT_WRITE_REQ);
		mServerTask.setValue("contents_id", mContentsId);
		mServerTask.setValue("email",
				Utils.getUserEmail(context));
		mServerTask.setValue("comment",
				mCmtEdit.getText().toString());
		mServerTask.setValue("comment_type", mCommentType);
		mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR,
				mServerTaskCallback);
	}

	private ServerTask mServerTask;
	ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {

		@Override
		public void onProgress(Integer progress) {

		}

		@Override
		public void onError(int req, String msg) {
			// Hiding the progress bar on error also lets scroll paging request again.
			mProgress.setVisibility(View.GONE);
		}

		@Override
		public void onComplete(int req, int position, BasicResponse response) {
			switch (req) {
			case RequestCommand.CMT_WRITE_REQ:
				final CommonResponse cResp = (CommonResponse) response;

				if (cResp.getResult().equals("00")) {
					mCmtEdit.setText("");

					// The adapter is emptied and the page reset before reloading, so the list is
					// rebuilt from the first page and includes the new comment.
					mListAdapter.clear();
					mPageNo = 1;
					reqCommentList();
				} else {
					mProgress.setVisibility(View.GONE);
					showErrorPopup(cResp.getMessage());
				}
				break;

			case RequestCommand.CMT_LIST_REQ:
				// The progress bar is hidden before the result is checked, so paging resumes even
				// after an error result.
				mProgress.setVisibility(View.GONE);

				final CommonArrayListResponse resp = (CommonArrayListResponse) response;
				if (resp.getResult().equals("00")) {
					if (resp.getCommentListItem().size() > 0) {
						// The total arrives as a string and is parsed with Integer.valueOf, which
						// throws NumberFormatException on non-numeric text.
						mTotalCnt = Integer.valueOf(resp.getTotalCount());
						for (ListItemComment item : resp.getCommentListItem()) {
							mListAdapter.add(item);
						}
						mListAdapter.notifyDataSetChanged();
						mPageNo++;
					}
				} else {
					showErrorPopup(resp.getMessage());
				}
				break;
			}
		}
	};

	public void showErrorPopup(String errorMessage) {
		final CommonPopup popup = new CommonPopup(context);
		popup.setContent(errorMessage);
		popup.setBtn1Text(R.string.popup_text_ok);
		popup.setBtn1OnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popup.dismiss();
			}
		});
		popup.show();
	}
}

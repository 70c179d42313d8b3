/*
 * Lists the comments of one content item in pages of 100 rows, loading the next page as the list
 * is scrolled to its end, and lets a logged-in user post a new comment. The content id and comment
 * type come from intent extras, and without either the activity shows a toast and finishes.
 * Listing and posting share one ServerTask field and one callback; a successful post clears the
 * list and reloads from page 1. onDestroy cancels the outstanding task and drops references.
 */
package com.cylarel.goAdfun.activity;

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
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;

public class CommentListActivity extends BaseActivity implements View.OnClickListener, AbsListView.OnScrollListener {

    private EditText mCmtEdit;
    private Button mCmtSendBtn;
    private ProgressBar mProgress;
    private ListView mListView;
    private ImageButton mBtnClose;

    private AdfunPreference mPreference;
    private CommentListAdapter mListAdapter;
    private ServerTask mServerTask;

    private String mContentsId;
    private String mCommentType;

    /**
     * The server's total row count; it stays 0 until the first non-empty page, which keeps scroll
     * paging off.
     */
    private int mTotalCnt = 0;
    /**
     * Next page to request; it advances only after a non-empty page arrives.
     */
    private int mPageNo = 1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_bid_comment);

        mPreference = new AdfunPreference(getApplicationContext());

        mBtnClose = (ImageButton) findViewById(R.id.comment_list_btn_close);
        mListView = (ListView) findViewById(R.id.comment_list);
        mCmtEdit = (EditText) findViewById(R.id.comment_list_edit);
        mCmtSendBtn = (Button) findViewById(R.id.comment_list_send);
        mProgress = (ProgressBar) findViewById(R.id.comment_list_progress);

        mCmtSendBtn.setOnClickListener(this);
        mBtnClose.setOnClickListener(this);

        if (getIntent().hasExtra("contents_id")) {
            mContentsId = getIntent().getStringExtra("contents_id");
        }
        if (getIntent().hasExtra("comment_type")) {
            mCommentType = getIntent().getStringExtra("comment_type");
        }
        if (mContentsId == null || mCommentType == null) {
            Toast.makeText(getApplicationContext(), getString(R.string.comment_list_error), Toast.LENGTH_SHORT).show();
            // finish() only schedules closing, so the setup lines below still run.
            finish();
        }

        // The adapter starts empty, and each page's rows are appended to it.
        mListAdapter = new CommentListAdapter(getApplicationContext(), 0, null);
        mListView.setAdapter(mListAdapter);
        mListView.setOnScrollListener(this);
        reqCommentList();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mPreference != null) mPreference = null;
        if (mListAdapter != null) {
            mListAdapter.clear();
            mListAdapter = null;
        }

        if (mServerTask != null) {
            // Cancels whatever request was started last, since each request replaces this field.
            mServerTask.cancel(true);
            mServerTask = null;
        }

        if (mServerTaskCallback != null) {
            mServerTaskCallback = null;
        }

        if (mListView != null) mListView = null;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.comment_list_btn_close:
               finish();
                break;
            case R.id.comment_list_send:
                // Login is checked before the text, so a logged-out user sees the login notice
                // even for an empty comment.
                if (!mPreference.getPrefValue("PREF_KEY_AUTO_LOGIN", false)) {
                    showToast(getApplicationContext(), getString(R.string.common_info_login));
                    return;
                }
                if (mCmtEdit.getText().length() < 1) {
                    Toast.makeText(getApplicationContext(), getResources().getString(R.string.comment_edit_error), Toast.LENGTH_SHORT).show();
                    return;
                }
                reqWriteComment();
                break;
        }

    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // Fires when the last row is visible; totalItemCount > 0 skips the empty list before the
        // first page arrives.
        if (firstVisibleItem + visibleItemCount == totalItemCount && totalItemCount > 0) {
            // Fetch more only while the server total exceeds loaded rows and no request is in
            // flight. With total 250 and 100 loaded, page 2 is requested once.
            if (mTotalCnt > totalItemCount && mTotalCnt > 0 && mServerTask.getStatus() == AsyncTask.Status.FINISHED) {
                reqCommentList();
            }
        }
    }

    private void reqCommentList() {
        mProgress.setVisibility(View.VISIBLE);
        mServerTask = new ServerTask(this, RequestCommand.CMT_LIST_REQ);
        mServerTask.setValue("contents_id", mContentsId);
        // Page size is fixed at 100 and type is "B"; the callback hides the spinner shown here.
        mServerTask.setValue("page_size", String.valueOf(100));
        mServerTask.setValue("page_no", String.valueOf(mPageNo));
        mServerTask.setValue("type", "B");
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    private void reqWriteComment() {
        mProgress.setVisibility(View.VISIBLE);
        // The spinner stays up after a successful post, because the list reload that follows hides
        // it when it completes.
        mServerTask = new ServerTask(this, RequestCommand.CMT_WRITE_REQ);
        mServerTask.setValue("contents_id", mContentsId);
        mServerTask.setValue("email", Utils.getUserEmail(getApplicationContext()));
        mServerTask.setValue("comment", mCmtEdit.getText().toString());
        mServerTask.setValue("comment_type", mCommentType);
        mServerTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, mServerTaskCallback);
    }

    ServerTaskCallback mServerTaskCallback = new ServerTaskCallback() {
        @Override
        public void onProgress(Integer values) {

        }

        @Override
        public void onError(int nRequestCode, String response) {
            // Any failure, of either request, only hides the spinner; no page or list state
            // changes.
            mProgress.setVisibility(View.GONE);
        }

        @Override
        public void onComplete(int nRequestCode, int position, BasicResponse result) {
            switch (nRequestCode) {
                case RequestCommand.CMT_LIST_REQ: {
                    mProgress.setVisibility(View.GONE);
                    CommonArrayListResponse commentData = (CommonArrayListResponse) result;
                    if (commentData.getResult().equals("00")) {
                        LogUtil.d("commentData.getCommentListItem().size() : " + commentData.getBidListItem().size());
                        // An empty page leaves the total and the page number unchanged, so a later
                        // scroll asks for the same page.
                        if (commentData.getCommentListItem().size() > 0) {
                            mTotalCnt = Integer.valueOf(commentData.getTotalCount());

                            for (ListItemComment data : commentData.getCommentListItem()) {
                                mListAdapter.add(data);
                            }
                            mListAdapter.notifyDataSetChanged();
                            // Example: after page 1 returns 100 rows, mPageNo becomes 2 for the
                            // next scroll request.
                            mPageNo++;
                        }
                    }
                    else showErrorPopup(commentData.getMessage());
                    break;
                }

                case RequestCommand.CMT_WRITE_REQ: {
                    CommonResponse commentData = (CommonResponse) result;
                    if (commentData.getResult().equals("00")) {
                        // The box, the list and the page counter are reset, then page 1 is
                        // requested, so the new comment shows up in the order the server returns
                        // it.
                        mCmtEdit.setText("");
                        mListAdapter.clear();
                        mPageNo = 1;
                        reqCommentList();
                    }
                    else showErrorPopup(commentData.getMessage());
                    break;
                }
            }

        }
    };

}

/*
 * Lists news entries as rows of title and registration date. Items come only through add into the
 * adapter's own list, which getCount, getItem and getView read, and getItemId returns the
 * position.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemNews;

import java.util.ArrayList;
import java.util.List;

public class NewsListAdapter extends ArrayAdapter<ListItemNews> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemNews> mList = new ArrayList<ListItemNews>();

	public NewsListAdapter(Context context, int textViewResId, List<ListItemNews> objects) {
		super(context, textViewResId, objects);
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(ListItemNews item) {
		mList.add(item);
	}

	public int getCount() {
		return mList.size();
	}

	public void clear() {
		mList.clear();
	}

	public long getItemId(int position) {
		return position;
	}

	public ListItemNews getItem(int position) {
		return mList.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout hv = (LinearLayout) convertView;
		ViewHolder holder;
		// The cast means list_item_news must have a LinearLayout root. The holder keeps all four
		// child views so they are not searched for again when the row is recycled.
		if (hv == null) {
			hv = (LinearLayout) mInflater.inflate(R.layout.list_item_news, null);

			holder = new ViewHolder();
			holder.newsTitle = (TextView) hv.findViewById(R.id.news_text_title);
			holder.newsDate = (TextView) hv.findViewById(R.id.news_text_date);
			holder.newsBottomLayout = (LinearLayout) hv.findViewById(R.id.news_bottom_layout);
			holder.notiContent = (WebView) hv.findViewById(R.id.news_webview_content);

			hv.setTag(holder);
		} else {
			holder = (ViewHolder) hv.getTag();
		}
		// Every bind hides the bottom layout and shows the title and date. A recycled row
		// therefore never keeps a different visibility state from an earlier item.
		holder.newsBottomLayout.setVisibility(View.GONE);
		holder.newsTitle.setVisibility(View.VISIBLE);
		holder.newsDate.setVisibility(View.VISIBLE);
		holder.newsTitle.setText(mList.get(position).title);
		holder.newsDate.setText(mList.get(position).regDate);
		return hv;
	}

	class ViewHolder {
		LinearLayout newsBottomLayout;
		TextView newsTitle;
		TextView newsDate;
		WebView notiContent;
	}

}

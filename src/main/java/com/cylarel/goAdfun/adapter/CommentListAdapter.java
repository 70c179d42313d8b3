/*
 * Binds comment rows with a circular user thumbnail, nickname, comment text and date. Items come
 * only through add into the adapter's own list, which getCount, getItem and getView read, and
 * getItemId returns the position. Each thumbnail is loaded with Picasso and passed through
 * CircleTransform, which crops it to a centred square and draws that square as a circle.
 */
package com.cylarel.goAdfun.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.model.ListItemComment;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.Transformation;

import java.util.ArrayList;
import java.util.List;

public class CommentListAdapter extends ArrayAdapter<ListItemComment> {

	private LayoutInflater mInflater;
	private ArrayList<ListItemComment> mList = new ArrayList<ListItemComment>();
	private Context mContext;

	public CommentListAdapter(Context context, int resource, List<ListItemComment> objects) {
		super(context, resource, objects);
		mContext = context;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	public void add(ListItemComment item) {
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

	public ListItemComment getItem(int position) {
		return mList.get(position);
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		RelativeLayout layout = (RelativeLayout) convertView;
		ViewHolder holder;
		
		if (layout == null) {
			layout = (RelativeLayout) mInflater.inflate(R.layout.comment_list_row, null);

			holder = new ViewHolder();
			holder.userThum = (ImageView) layout.findViewById(R.id.comment_list_thum);
			holder.nickname = (TextView) layout.findViewById(R.id.comment_list_name);
			holder.comment = (TextView) layout.findViewById(R.id.comment_list_comment);
			holder.regDate = (TextView) layout.findViewById(R.id.comment_list_regdate);

			layout.setTag(holder);
		} else {
			holder = (ViewHolder) layout.getTag();
		}
		
		String thumbUrl;
		
		// relative thumbnail paths are resolved against the service host
		if(mList.get(position).userThum.contains("http")) {
			// Any value containing http anywhere is used unchanged. userThum must be non-null for
			// contains to run.
			thumbUrl = mList.get(position).userThum;
		} else {
			thumbUrl = "http://www.service-host.example" + mList.get(position).userThum;
		}
		// The transform runs on the bitmap Picasso has loaded, before the result is placed in the
		// ImageView.
		Picasso.with(mContext).load(thumbUrl).transform(new CircleTransform()).into(holder.userThum);
		
		holder.nickname.setText(mList.get(position).nickname);
		holder.comment.setText(String.valueOf(mList.get(position).comment));
		holder.regDate.setText(String.valueOf(mList.get(position).regDate));

		
		return layout;
	}
	
	/**
	 * For example, a 200x100 source gives size 100, x 50 and y 0. The middle 100x100 square is
	 * kept and drawn as a circle of radius 50.
	 */
	public class CircleTransform implements Transformation {
	    @Override public Bitmap transform(Bitmap source) {
	        int size = Math.min(source.getWidth(), source.getHeight());

	        int x = (source.getWidth() - size) / 2;
	        int y = (source.getHeight() - size) / 2;

	        // createBitmap may return the source itself when the crop covers all of it. That is
	        // why source is recycled only when a separate square bitmap was made.
	        Bitmap squaredBitmap = Bitmap.createBitmap(source, x, y, size, size);
	        if (squaredBitmap != source) {
	            source.recycle();
	        }

	        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

	        Canvas canvas = new Canvas(bitmap);
	        Paint paint = new Paint();
	        // The shader paints the square bitmap's pixels into whatever shape is drawn, so the
	        // circle below is filled with the image while the corners are left unpainted.
	        BitmapShader shader = new BitmapShader(squaredBitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	        paint.setShader(shader);
	        paint.setAntiAlias(true);

	        float r = size/2f;
	        canvas.drawCircle(r, r, r, paint);

	        // Picasso expects a transform to release the bitmaps it does not return. The square
	        // copy is only needed for drawing the circle.
	        squaredBitmap.recycle();
	        return bitmap;
	    }

	    @Override
	    public String key() {
	        return "circle";
	    }
	}

	class ViewHolder {
		ImageView userThum;
		TextView nickname;
		TextView comment;
		TextView regDate;
	}

}

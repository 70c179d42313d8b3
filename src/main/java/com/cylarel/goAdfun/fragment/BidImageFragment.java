/*
 * Fragment that shows one image loaded with Picasso from a URL passed in its arguments.
 * newInstance stores the URL in the argument bundle. onCreateView inflates the item layout and
 * starts the load into its ImageView. onDestroy clears the view reference and passes the view tree
 * to Utils.recursiveRecycle before calling super.
 */
package com.cylarel.goAdfun.fragment;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.util.LogUtil;
import com.cylarel.goAdfun.util.Utils;
import com.squareup.picasso.Picasso;

public final class BidImageFragment extends Fragment
{
    private Activity mActivity;
    private ImageView iv;

    public BidImageFragment()
    {
    }

    public static BidImageFragment newInstance(String bitmapUrl)
    {

        try
        {
            BidImageFragment bidImageFragment = new BidImageFragment();
            Bundle viewBundle = new Bundle();
            // The bitmap entry is always null. Only the url argument is read back, in
            // onCreateView.
            final Bitmap bmp = null;

            viewBundle.putParcelable("bitmap", bmp);
            viewBundle.putString("url", bitmapUrl);

            bidImageFragment.setArguments(viewBundle);

            return bidImageFragment;

        }
        catch (Exception e)
        {
            // Callers get null if building the bundle throws, so they need to check the result.
            return null;
        }

    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflated with a null parent, so the layout params of the XML root are not resolved
        // against a container.
        final View v = inflater.inflate(R.layout.list_item_bid_detail, null);

        iv = (ImageView) v.findViewById(R.id.bid_detail_list_image_item);

        try
        {
            // Picasso.with uses mActivity from onAttach. Any exception while starting the load is
            // only logged, and the empty view is still returned.
            iv.setDrawingCacheEnabled(false);
            Picasso.with(mActivity).load(getArguments().getString("url")).into(iv);
        }
        catch (Exception e)
        {
            LogUtil.w("E:" + e);
        }
        return v;
    }

    @Override
    public void onResume()
    {
        super.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onDestroy()
    {
        if (iv != null)
            iv = null;

        // recycle does not depend on iv, so clearing iv first does not affect it. It runs before
        // super.onDestroy.
        recycle();
        super.onDestroy();
    }

    /**
     * Recycles the first bitmap only when its hash code differs from the second's. Any exception
     * from recycle is swallowed.
     */
    private void recycleIfOtherObject(Bitmap bitmap, Bitmap bitmap2)
    {
        if (bitmap.hashCode() == bitmap2.hashCode())
        {
        }
        else
        {
            try
            {
                bitmap.recycle();
            }
            catch (Exception e)
            {
                e.getStackTrace();
            }
        }
    }

    /**
     * Recycles the bitmap behind the ImageView's current drawable when that drawable is a
     * BitmapDrawable. iv must still be set, so this cannot run after onDestroy.
     */
    public void recycleBitmap()
    {
        Drawable drawable = iv.getDrawable();
        if (drawable instanceof BitmapDrawable)
        {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            bitmapDrawable.getBitmap().recycle();

        }
    }

    public void recycle()
    {
        // Passes the whole view tree to Utils.recursiveRecycle, then asks the VM to run garbage
        // collection.
        Utils.recursiveRecycle(getView());
        System.gc();
    }

}

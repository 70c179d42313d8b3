/*
 * Base class for this app's fragments. It keeps the attached activity and one Toast, and it offers
 * popup helpers built on CommonPopup. showToast cancels the previous toast before showing a new
 * one, so rapid messages replace each other instead of queueing. The three popup helpers differ
 * only in their OK button: it either dismisses the popup, finishes the activity, or broadcasts
 * app_exit_action and may open a link.
 */
package com.cylarel.goAdfun.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Toast;

import com.cylarel.goAdfun.R;
import com.cylarel.goAdfun.view.CommonPopup;

public class BaseFragment extends Fragment
{
    protected Activity mActivity;
    protected Toast mToast;

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        // mActivity is set here, so subclasses can use it from onCreate onward. The placeholder
        // Toast lets the first showToast call cancel without a null check.
        mActivity = activity;
        mToast = new Toast(mActivity);
    }

    protected void showToast(Context context, String msg)
    {
        mToast.cancel();
        mToast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        mToast.show();
    }

    public void showErrorPopup(final String errorMsg)
    {
        final CommonPopup popup = new CommonPopup(mActivity);
        popup.setContent(errorMsg);
        popup.setBtn1Text(R.string.popup_text_ok);
        popup.setBtn1OnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                popup.dismiss();
            }
        });
        popup.show();
    }

    public void showLoginErrorPopup(final String errorMsg)
    {
        final CommonPopup popup = new CommonPopup(mActivity);
        popup.setContent(errorMsg);
        popup.setBtn1Text(R.string.popup_text_ok);
        popup.setBtn1OnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mActivity.finish();
                popup.dismiss();
            }
        });
        popup.show();
    }

    public void finishPopup(final String errorMsg)
    {
        // The message is split at the last '|'. For "a|b|c" the text is "a|b" and the url is "c".
        // A message with no '|' makes lastIndexOf return -1, and substring(0, -1) throws.
        String parsingMsg = errorMsg.substring(0, errorMsg.lastIndexOf("|"));
        final String url = errorMsg.substring((errorMsg.lastIndexOf("|") + 1), errorMsg.length());
        final CommonPopup popup = new CommonPopup(mActivity);
        popup.setContent(parsingMsg);
        popup.setBtn1Text(R.string.popup_text_ok);
        popup.setBtn1OnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // The exit broadcast is sent whatever the url is. A message ending in '|' leaves
                // the url empty, so no view intent follows.
                Intent intent = new Intent("app_exit_action");
                mActivity.sendBroadcast(intent);

                if (!url.isEmpty())
                {
                    Uri uri = Uri.parse(url);

                    Intent finishIntent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(finishIntent);
                }
                popup.dismiss();
            }
        });
        popup.show();
    }

}

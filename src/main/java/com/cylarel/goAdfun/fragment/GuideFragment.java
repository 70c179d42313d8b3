/*
 * Shows one page of a guide: create() stores the page position and guide type in the arguments,
 * onCreate reads them back, and onCreateView picks the image and decides whether the close button
 * shows. For "guide_type_how", pages 0 to 2 show their own images and only page 2 shows close; any
 * other type shows close on every page. Tapping close finishes the host activity.
 */
package com.cylarel.goAdfun.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.cylarel.goAdfun.R;
import com.squareup.picasso.Picasso;

public class GuideFragment extends BaseFragment implements View.OnClickListener {

    private int mPosition;
    private String mType;

    /**
     * The values go into the arguments Bundle rather than fields, so the framework keeps them when
     * it recreates the fragment.
     */
    public static GuideFragment create(int position, String type) {
        GuideFragment fragment = new GuideFragment();
        Bundle bundle = new Bundle();
        bundle.putInt("guide_position", position);
        bundle.putString("guide_type", type);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mPosition = getArguments().getInt("guide_position");
        mType = getArguments().getString("guide_type");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {

        ViewGroup view = (ViewGroup) inflater.inflate(R.layout.guide_image_layout, container, false);
        ImageView image = (ImageView) view.findViewById(R.id.guide_image);
        LinearLayout closeLayout = (LinearLayout) view.findViewById(R.id.guide_close_btn);
        closeLayout.setOnClickListener(this);

        // A position outside 0 to 2 loads no image and leaves the close button as the layout
        // defines it.
        if(mPosition == 0){
            if(mType.equals("guide_type_how")){
                Picasso.with(mActivity).load(R.drawable.newguide_01).into(image);
                closeLayout.setVisibility(View.GONE);
            }else{
                Picasso.with(mActivity).load(R.drawable.guide_tip02).into(image);
                closeLayout.setVisibility(View.VISIBLE);
            }
        }else if(mPosition == 1){
            if(mType.equals("guide_type_how")){
                Picasso.with(mActivity).load(R.drawable.newguide_03).into(image);
                closeLayout.setVisibility(View.GONE);
            }else{
                Picasso.with(mActivity).load(R.drawable.guide_tip02).into(image);
                closeLayout.setVisibility(View.VISIBLE);
            }
        }else if(mPosition == 2){
            if(mType.equals("guide_type_how")){
                Picasso.with(mActivity).load(R.drawable.newguide_03).into(image);
                closeLayout.setVisibility(View.VISIBLE);
            }else{
                Picasso.with(mActivity).load(R.drawable.guide_tip03).into(image);
                closeLayout.setVisibility(View.VISIBLE);
            }
        }
        return view;
    }

    @Override
    public void onClick(View v) {
        // Finishes the whole host activity, not just this page.
        mActivity.finish();
    }
}

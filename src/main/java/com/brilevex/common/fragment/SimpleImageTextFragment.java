/*
 * Shows a subtitle, a body text and an optional drawable in a layout inflated under the
 * Dialog_slideable_content theme. Callers hand the three values over through init before the view
 * is built. The values are written to the saved-state bundle and read back in onCreate, so they
 * survive when the fragment is recreated.
 */
package com.brilevex.common.fragment;

import android.os.Bundle;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.brilevex.common.R;

public class SimpleImageTextFragment extends Fragment {
    private ImageView imageView;
    private TextView tv_content;
    private TextView tv_sub_title;
    private String subTitle;
    private String content;
    private int image;

    /**
     * Only stores the values; they reach the views when initView runs, so call this before the
     * fragment's view is created.
     */
    public void init(String subTitle, String content, int image) {
        this.subTitle = subTitle;
        this.content = content;
        this.image = image;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The bundle is non-null only when the fragment is recreated, and then it replaces
        // whatever init stored.
        if (savedInstanceState != null) {
            subTitle = savedInstanceState.getString("subTitle");
            content = savedInstanceState.getString("content");
            image = savedInstanceState.getInt("image");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("subTitle", subTitle);
        outState.putString("content", content);
        outState.putInt("image", image);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The theme wrapper is applied only to this fragment's inflater, so the layout takes the
        // dialog style without changing the activity theme.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(getActivity(), R.style.Dialog_slideable_content);
        LayoutInflater localInflater = inflater.cloneInContext(wrapper);
        // A null root leaves the view unattached; the fragment manager adds it to the container
        // itself.
        View view = localInflater.inflate(R.layout.fragment_simple_image_text, null);
        initView(view);
        return view;
    }

    private void initView(View view) {
        tv_sub_title = (TextView) view.findViewById(R.id.tv_fragment_simple_sub_title);
        tv_content = (TextView) view.findViewById(R.id.tv_fragment_simple_content);
        imageView = (ImageView) view.findViewById(R.id.iv_fragment_simple_image);
        tv_sub_title.setText(subTitle);
        tv_content.setText(content);
        // Zero is treated as "no image", so the ImageView keeps whatever the layout gives it.
        if(image!=0){
            imageView.setImageResource(image);
        }
    }
}

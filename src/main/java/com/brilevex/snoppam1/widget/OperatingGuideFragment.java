package com.brilevex.snoppam1.widget;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * One page of the operating guide: a guide picture filling the page. type 1 is the app guide,
 * type 2 the gimbal guide.
 */
public class OperatingGuideFragment extends Fragment {
    private static final String KEY_IMAGE = "image";
    private static final String KEY_TYPE = "type";

    public OperatingGuideFragment() {
    }

    public OperatingGuideFragment(int imageRes, int type) {
        Bundle args = new Bundle();
        args.putInt(KEY_IMAGE, imageRes);
        args.putInt(KEY_TYPE, type);
        setArguments(args);
    }

    public int getImageRes() {
        return getArguments() == null ? 0 : getArguments().getInt(KEY_IMAGE);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        ImageView imageView = new ImageView(getContext());
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setImageResource(getImageRes());
        return imageView;
    }
}

/*
 * Shows a titled dialog fragment whose body is a ViewPager of caller-supplied pages, with a row of
 * dot indicators that follows the current page and optional positive and negative buttons. Callers
 * configure it before showing it. init must supply a context before any addFragment, because each
 * added page also builds its dot with that context. The setters only store values, which initView
 * applies once the view exists; onStart then sizes the window and the exit icon dismisses it.
 */
package com.brilevex.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.brilevex.common.Common;
import com.brilevex.common.R;
import com.brilevex.common.utils.DensityUtils;

import java.util.ArrayList;
import java.util.List;

public class SlideableDialog extends DialogFragment implements View.OnClickListener {
    /**
     * Context for inflating the layout and building dots; when it is null, onCreateView falls back
     * to Common.context.
     */
    private Context mContent;

    private ViewPager viewPager;
    private ImageView exit;
    private Button positiveButton;
    private Button negativeButton;
    private LinearLayout ll_points;
    private TextView title;

    private String positiveButtonTitle;
    private String negativeButtonTitle;

    private String titleText;

    /**
     * 按钮监听
     */
    private View.OnClickListener positiveListener;
    private View.OnClickListener negativeListener;

    private MyAdapter adapter;
    private WindowManager.LayoutParams dialogLayoutParams;

    /**
     * addFragment adds pages and dots in pairs, so index i in both lists belongs to the same page.
     */
    private List<Fragment> fragments = new ArrayList<>();
    private List<ImageView> pointList = new ArrayList<>();
    /**
     * Both default to WRAP_CONTENT; call setHeight or setWidth before onStart for them to take
     * effect.
     */
    private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
    private int width = ViewGroup.LayoutParams.WRAP_CONTENT;

    public void init(Context context) {
        mContent = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The style has to be set here, before the dialog is built.
        setStyle(DialogFragment.STYLE_NO_TITLE, R.style.Dialog_slideable);
    }

    @Override
    public void onStart() {
        super.onStart();
        //two params are dialog'w and h
        Dialog dialog = getDialog();
        if (dialog != null) {
            DisplayMetrics dm = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
            // Applies the stored width and height each time the fragment starts.
            dialog.getWindow().setLayout(width, height);
        }
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mContent == null) {
            return LayoutInflater.from(Common.context).inflate(R.layout.dialog_slideable, container);
        }
        return LayoutInflater.from(mContent).inflate(R.layout.dialog_slideable, container);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initView(view);
    }

    /**
     * 初始化容器
     */
    private void initView(View view) {
        viewPager = view.findViewById(R.id.vp_dialog_slideable);
        negativeButton = view.findViewById(R.id.bt_slideable_dialog_negative);
        positiveButton = view.findViewById(R.id.bt_slideable_dialog_positive);
        title = view.findViewById(R.id.tv_dialog_slideable_title);
        exit = view.findViewById(R.id.iv_dialog_slideable_exit);
        ll_points = view.findViewById(R.id.ll_point_list);
        // The adapter reads the same fragments list, and the child fragment manager keeps the
        // pages owned by this dialog.
        adapter = new MyAdapter(getChildFragmentManager(), fragments);
        viewPager.setAdapter(adapter);
        viewPager.invalidate();
        //设置滑动监听
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                // Keeps the highlighted dot in step with swiping.
                selectPoint(position);
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        // Each button keeps its layout default state unless both a title and a listener were set.
        if (negativeButtonTitle != null & negativeListener != null) {
            negativeButton.setVisibility(View.VISIBLE);
            negativeButton.setText(negativeButtonTitle);
            negativeButton.setOnClickListener(negativeListener);
        }
        if (positiveButtonTitle != null & positiveListener != null) {
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setText(positiveButtonTitle);
            positiveButton.setOnClickListener(positiveListener);
        }

        // The dots are kept across view recreation and may still sit in an earlier row. A View can
        // have only one parent, so each dot is detached before being added here.
        for (View view1 : pointList) {
            if (view1.getParent() instanceof ViewGroup) {
                ((ViewGroup) view1.getParent()).removeView(view1);
            }
            ll_points.addView(view1);
        }
        // Zero or one page needs no indicator, so the row is hidden in that case.
        if (pointList.isEmpty() || pointList.size() == 1) {
            ll_points.setVisibility(View.GONE);
        }
        // The pager opens on page 0, so the first dot starts highlighted; with no dots the call
        // does nothing.
        selectPoint(0);
        ll_points.requestLayout();

        title.setText(titleText);
        exit.setOnClickListener(this);
    }

    /**
     * Example with three dots and index 1: dots 0 and 2 get the normal drawable and dot 1 gets the
     * selected one.
     */
    private void selectPoint(int index) {
        for (int i = 0; i < pointList.size(); i++) {
            if (i == index) {
                pointList.get(i).setImageResource(R.drawable.tab_dot_selected);
            } else {
                pointList.get(i).setImageResource(R.drawable.tab_dot_normal);
            }
        }
    }

    /**
     * Only stores the values; they are applied when the view is created, so call this before
     * showing.
     */
    public void setNegativeButton(String title, View.OnClickListener listener) {
        this.negativeButtonTitle = title;
        this.negativeListener = listener;
    }

    public void setPositiveButton(String title, View.OnClickListener listener) {
        this.positiveButtonTitle = title;
        this.positiveListener = listener;
    }

    public void setTitle(String title) {
        this.titleText = title;
    }

    /**
     * 适配器
     */
    private class MyAdapter extends FragmentPagerAdapter {
        /**
         * Same list instance as the dialog's fragments, so getCount always matches the number of
         * pages added.
         */
        private List<Fragment> fragmentList;

        public MyAdapter(FragmentManager fm, List<Fragment> fragmentList) {
            super(fm);
            this.fragmentList = fragmentList;
        }

        @Override
        public Fragment getItem(int position) {
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    /**
     * Needs init first, because both the ImageView and the 6 dp margin conversion use mContent.
     * The new dot is placed in the row only when initView runs.
     */
    public void addFragment(Fragment fragment) {
        fragments.add(fragment);
        ImageView imageView = new ImageView(mContent);
        LinearLayout.LayoutParams lp =
                new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        int margin = DensityUtils.dp2px(mContent, 6);
        lp.setMargins(margin, margin, margin, margin);
        imageView.setLayoutParams(lp);
        imageView.setImageResource(R.drawable.tab_dot_normal);
        pointList.add(imageView);
    }

    @Override
    public void onClick(View v) {
        // Only the exit icon uses this listener.
        if (v.getId() == R.id.iv_dialog_slideable_exit) {
            dismiss();
        }
    }
}

/*
 * Runs an image-based operating guide with two flows, one for the app and one for YunTai. A
 * chooser with two buttons is shown first. Picking one fills the shared fragment list with
 * language-specific pages, refreshes that flow's ViewPager, builds one indicator dot per page and
 * hides the chooser. Each pager's listener keeps currentPosition and the focused dot in step with
 * paging. The back arrow and onKill both use currentPosition to decide whether to return from a
 * guide to the chooser or to leave the activity, and any rotation away from portrait is reversed.
 */
package com.brilevex.snoppam1.activity;

import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.brilevex.common.Common;
import com.brilevex.common.base.SimpleTitleActivity;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.adapter.OperatingGuideAdapter;
import com.brilevex.snoppam1.utils.DisplayUtil;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.widget.OperatingGuideFragment;

import java.util.ArrayList;

/**
 * @describtion:操作向导
 */
public class SettingOperatingGuideActivity extends SimpleTitleActivity implements View.OnClickListener {
    private WebView mWbOperatingGuide;
    private ViewPager mVpLooperGuide;
    private ViewPager mVpLooperGuide2;
    private LinearLayout mLlTipsContainer;
    private LinearLayout mLlGuideChooseContainer;
    private TextView mTvUseApp;
    private TextView mTvUseYunTai;
    /**
     * One list backs both adapters. Each loader clears and refills it before its pager is shown,
     * so it holds only the pages of the flow opened last.
     */
    private ArrayList<Fragment> guideImageList;
    private OperatingGuideAdapter operatingGuideAdapter;
    private OperatingGuideAdapter operatingGuideAdapter2;
    /**
     * -1 means the chooser is showing. A pager scroll callback overwrites it with a page index,
     * which back and onKill read as a guide being open.
     */
    private int currentPosition = -1;
    private ImageView mIvGuideIndex;
    /**
     * Records which flow was opened last, so the back path knows which pager to hide.
     */
    private boolean isShowYuntaiUse = false;
    /**
     * One dot per guide page, rebuilt by addTips each time a flow opens.
     */
    private ImageView[] tips;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected int setContentResID() {
        return R.layout.activity_operating_guide;
    }

    @Override
    protected void initData() {

    }

    @Override
    protected void initView() {
        super.initView();
        // Same order rule as elsewhere: listeners attach to views found by the first step.
        initViewAfterLayout();
        initDataAfterLayout();
        initEventAfterLayout();
        DisplayUtil.hideNativeButton(this);
    }

    private void initViewAfterLayout() {
        mWbOperatingGuide = (WebView) findViewById(R.id.wv_operating_guide);
        mVpLooperGuide = (ViewPager) findViewById(R.id.vp_looper_guide);
        mVpLooperGuide2 = (ViewPager) findViewById(R.id.vp_looper_guide2);
        mLlTipsContainer = (LinearLayout) findViewById(R.id.ll_tips_container);
        mLlGuideChooseContainer = (LinearLayout) findViewById(R.id.ll_guide_choose_container);
        mTvUseApp = (TextView) findViewById(R.id.tv_app_use);
        mTvUseYunTai = (TextView) findViewById(R.id.tv_yuntai_use);
        mIvGuideIndex = (ImageView) findViewById(R.id.iv_guide_index);
    }

    private void initDataAfterLayout() {
        setViewText(getString(R.string.sp_operating_guide));

        // Only the exact code "zh" picks the Chinese button art; every other language, including
        // "ja", uses the English images.
        if (Common.Config.SYSTEM_LANGUAGE.equals("zh")) {
            mTvUseYunTai.setBackgroundResource(R.mipmap.use_yuntai);
            mTvUseApp.setBackgroundResource(R.mipmap.use_app);
        } else {
            mTvUseYunTai.setBackgroundResource(R.mipmap.use_yuntai_en);
            mTvUseApp.setBackgroundResource(R.mipmap.use_app_en);
        }
    }

    private void initEventAfterLayout() {
        findViewById(R.id.iv_setting_back).setOnClickListener(this);
        mTvUseApp.setOnClickListener(this);
        mTvUseYunTai.setOnClickListener(this);
        // Created empty here, before either pager is filled; both adapters wrap this same
        // instance.
        guideImageList = new ArrayList<>();
        operatingGuideAdapter2 = new OperatingGuideAdapter(getSupportFragmentManager(), guideImageList);
        operatingGuideAdapter = new OperatingGuideAdapter(getSupportFragmentManager(), guideImageList);
        mVpLooperGuide2.setAdapter(operatingGuideAdapter2);
        mVpLooperGuide.setAdapter(operatingGuideAdapter);
        mVpLooperGuide.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Stores the index of the page being scrolled from, which is never below 0, so
                // back now treats a guide as open.
                currentPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                // Maps the page index onto a dot index; in the five-page app flow, position 6
                // would give 6 % 5 = 1, the second dot.
                setImageBackground(position % guideImageList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
        mVpLooperGuide2.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Mirrors the first pager's listener, so back works the same in either flow.
                currentPosition = position;
            }

            @Override
            public void onPageSelected(int position) {
                // Uses the shared list size, which holds the YunTai pages while this pager is
                // showing.
                setImageBackground(position % guideImageList.size());
            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }
        });
    }

    /**
     * 添加底部提示圆点
     */
    private void addTips() {
        //创建一个点
        tips = new ImageView[guideImageList.size()];
        // Dots are appended to mLlTipsContainer; the back path clears it, otherwise a second flow
        // would add its dots after the old ones.
        for (int i = 0; i < tips.length; i++) {
            ImageView imageView = new ImageView(this);
            imageView.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
            tips[i] = imageView;
            // The first dot starts focused to match the setCurrentItem(0) done by the loaders.
            if (i == 0) {
                tips[i].setBackgroundResource(R.drawable.shape_page_indicator_focused);
            } else {
                tips[i].setBackgroundResource(R.drawable.shape_page_indicator_unfocused);
            }

            // The margins below are raw pixels, not density-scaled units.
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            //设置每张图片的距离
            layoutParams.leftMargin = 5;
            // 5 px on each side gives 10 px between neighbouring dots.
            layoutParams.rightMargin = 5;
            mLlTipsContainer.addView(imageView, layoutParams);
        }
    }

    /**
     * Loads the YunTai flow: "zh" gives 7 pages, "ja" gives 9 and any other language 7, each an
     * OperatingGuideFragment made from a mipmap id and the constant 1.
     */
    private void initUseYunTaiData() {
        guideImageList.retainAll(guideImageList);
        // Clearing before adding means a reopened flow starts with only its own pages.
        guideImageList.clear();
        if (Common.Config.SYSTEM_LANGUAGE.equals("zh")) {
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide1_1, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide1_2, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide1_3, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide1_4, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide1_5, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide1_6, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide1_7, 1));
        } else if (Common.Config.SYSTEM_LANGUAGE.equals("ja")) {
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_1, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_2, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_4, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_5, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_6, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_7, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_8, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_9, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_1_10, 1));
        } else {
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_1_1, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_1_2, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_1_3, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_1_4, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_1_5, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_1_6, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_1_7, 1));
        }
        // Old page views are dropped before notifyDataSetChanged so the pager rebuilds from the
        // refilled list, then it rewinds to the first page.
        mVpLooperGuide2.removeAllViews();
        operatingGuideAdapter2.notifyDataSetChanged();
        mVpLooperGuide2.setCurrentItem(0);
    }

    /**
     * Loads the app flow: five pages in each of the three language branches.
     */
    private void initUseAppData() {
        guideImageList.retainAll(guideImageList);
        guideImageList.clear();
        if (Common.Config.SYSTEM_LANGUAGE.equals("zh")) {
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide2_1, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide2_2, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide2_3, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide2_4, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide2_5, 1));
        } else if (Common.Config.SYSTEM_LANGUAGE.equals("ja")) {
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_2_1, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_2_2, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_2_3, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_2_4, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_japan_2_5, 1));
        } else {
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_2_1, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_2_2, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_2_3, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_2_4, 1));
            guideImageList.add(new OperatingGuideFragment(R.mipmap.guide_en_2_5, 1));
        }
        // Same drop, rebuild and rewind sequence as the YunTai loader, applied to the first pager.
        mVpLooperGuide.removeAllViews();
        operatingGuideAdapter.notifyDataSetChanged();
        mVpLooperGuide.setCurrentItem(0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.iv_setting_back) {
            // Inside a guide, this resets state, clears the dots and shows the chooser again
            // instead of closing; the return skips finish.
            if (currentPosition > -1) {
                currentPosition = -1;
                mVpLooperGuide.setCurrentItem(0);
                mLlTipsContainer.removeAllViews();
                mLlGuideChooseContainer.setVisibility(View.VISIBLE);
                // Only the pager of the open flow is hidden, chosen by isShowYuntaiUse.
                if (isShowYuntaiUse) {
                    mVpLooperGuide2.setVisibility(View.GONE);
                } else {
                    mVpLooperGuide.setVisibility(View.GONE);
                }

                mIvGuideIndex.setVisibility(View.VISIBLE);
                return;
            }
            // Reached while currentPosition is still -1, that is, from the chooser.
            finish();
            overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
        } else if (id == R.id.tv_app_use) {
            // The flag is set before loading so that a later back press hides this flow's pager.
            isShowYuntaiUse = false;
            initUseAppData();
            // Dots are built after the list is refilled so their count matches the new pages.
            addTips();
            mVpLooperGuide.setVisibility(View.VISIBLE);
            mVpLooperGuide2.setVisibility(View.GONE);
            mLlGuideChooseContainer.setVisibility(View.GONE);
            mVpLooperGuide.setVisibility(View.VISIBLE);
            mIvGuideIndex.setVisibility(View.GONE);
        } else if (id == R.id.tv_yuntai_use) {
            // Same sequence as the app branch, but the flag and the pagers are swapped.
            isShowYuntaiUse = true;
            initUseYunTaiData();
            addTips();
            mVpLooperGuide.setVisibility(View.GONE);
            mVpLooperGuide2.setVisibility(View.VISIBLE);
            mLlGuideChooseContainer.setVisibility(View.GONE);
            mVpLooperGuide2.setVisibility(View.VISIBLE);
            mIvGuideIndex.setVisibility(View.GONE);
        }
    }

    /**
     * 设置选中状态
     *
     * @param selectItems
     */
    private void setImageBackground(int selectItems) {
        // Only the dot at selectItems is focused; an index outside 0 to length-1 leaves every dot
        // unfocused.
        for (int i = 0; i < tips.length; i++) {
            if (i == selectItems) {
                tips[i].setBackgroundResource(R.drawable.shape_page_indicator_focused);
            } else {
                tips[i].setBackgroundResource(R.drawable.shape_page_indicator_unfocused);
            }
        }
    }

    @Override
    public void onKill() {
        Logger.i(TAG, "onKill:" + currentPosition);
        // Same return-to-chooser path as the back arrow, so a kill request inside a guide first
        // backs out one level.
        if (currentPosition > -1) {
            currentPosition = -1;
            mVpLooperGuide.setCurrentItem(0);
            mLlTipsContainer.removeAllViews();
            mLlGuideChooseContainer.setVisibility(View.VISIBLE);
            if (isShowYuntaiUse) {
                mVpLooperGuide2.setVisibility(View.GONE);
            } else {
                mVpLooperGuide.setVisibility(View.GONE);
            }
            mIvGuideIndex.setVisibility(View.VISIBLE);
            return;
        }
        // Only from the chooser does the base kill handling run, followed by the slide animation.
        super.onKill();
        overridePendingTransition(R.anim.move_in_left, R.anim.move_out_right);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Reads the current resources configuration rather than newConfig; any state other than
        // portrait requests portrait again.
        int orientation = getResources().getConfiguration().orientation;//获取绑定页面的方向
        if (orientation != Configuration.ORIENTATION_PORTRAIT) {//不是竖屏的时候返回竖屏
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    @Override
    public void onAppBackgroundListener(boolean isLeave) {

    }

    @Override
    protected void initEvent() {

    }
}

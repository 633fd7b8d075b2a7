/*
 * Holds two hidden panels, each with a picker of images: one for the shooting mode and one for the
 * following mode. Their data comes from DataLoadsUtils, and their initial selection comes from the
 * values stored in Atom2Account's userInfo. A user selection writes back to userInfo and is passed
 * to the listener with isInform set to false. topViewclick* shows one panel and hides the other,
 * and a touch on the whole view hides whichever panel is showing. derecitonChange() rotates the
 * whole view and sizes the panels so that each picker shows an odd number of items around a centre
 * one.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.customview.scrollerview.ScrollPickerView;
import com.brilevex.atom2.model.BitmapStringModel;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;

public class ShootingAndFollowingLayout extends AbsLinearView implements View.OnClickListener {

    private View shootingAndFollowingWholeView;
    private View shootingModelControlSecondView;
    private BitmapScrollPicker secondShootingbitmapScrollPicker;
    private View followingModelControlSecondView;
    private BitmapScrollPicker secondfollowingbitmapScrollPicker;
    private List<BitmapStringModel> followingbitmapList;
    private List<BitmapStringModel> shootingbitmapList;
    private ShootingAndFollowingViewLisener shootingAndFollowingViewLisener;


    public ShootingAndFollowingLayout(Context context) {
        super(context);
    }

    public ShootingAndFollowingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ShootingAndFollowingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setShootingAndFollowingViewLisener(ShootingAndFollowingViewLisener shootingAndFollowingViewLisener) {
        this.shootingAndFollowingViewLisener = shootingAndFollowingViewLisener;
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_shooting_and_following_layout;
    }

    @Override
    public void onCreateView() {
        // Builds the lists and loads the picker data before initData() runs, because initData()
        // selects positions inside that data.
        followingbitmapList = new ArrayList<>();
        shootingbitmapList = new ArrayList<>();
        shootingAndFollowingWholeView = findViewById(R.id.shootingAndFollowingWholeView);
        shootingModelControlSecondView = findViewById(R.id.shootingModelControlSecondView);
        secondShootingbitmapScrollPicker = findViewById(R.id.secondShootingbitmapScrollPicker);
        followingModelControlSecondView = findViewById(R.id.followingModelControlSecondView);
        secondfollowingbitmapScrollPicker = findViewById(R.id.secondfollowingbitmapScrollPicker);
        shootingModelControlSecondView.setOnClickListener(this);
        followingModelControlSecondView.setOnClickListener(this);
        shootingbitmapList.addAll(DataLoadsUtils.getInstance().getShootingbitmapList(context));
        followingbitmapList.addAll(DataLoadsUtils.getInstance().getFollowingbitmapList(context));
        secondShootingbitmapScrollPicker.setData(shootingbitmapList);
        secondfollowingbitmapScrollPicker.setData(followingbitmapList);
        //消失
        shootingAndFollowingWholeView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // The touch is consumed only when a panel was actually hidden. Otherwise false is
                // returned and the touch passes on to the views below.
                return setModelViewGone();
            }
        });
        secondShootingbitmapScrollPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // Saves the old shooting mode in preModelID before it is overwritten, so the
                // previous and the new choice are both kept.
                Atom2Account.getInstance().userInfo.preModelID=Atom2Account.getInstance().userInfo.currentShootingModel;
                Atom2Account.getInstance().userInfo.currentShootingModel = position;
                if (shootingAndFollowingViewLisener != null) {
                    shootingAndFollowingViewLisener.layoutSelectShootingPosition(position,false);
                }


            }
        });
        secondfollowingbitmapScrollPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // Position 5 is refused: the picker snaps back to the stored following mode
                // without firing its listener again, and that stored mode is reported and saved
                // instead.
                if (position == 5) {
                    position = Atom2Account.getInstance().userInfo.currentFollowingModel;
                    secondfollowingbitmapScrollPicker.setSelectedPositionNoInformLisenter(position);
                }
                if (shootingAndFollowingViewLisener != null) {
                    shootingAndFollowingViewLisener.layoutSelectFollowingPosition(position,false);
                }
                Atom2Account.getInstance().userInfo.currentFollowingModel=position;
            }
        });
        initData();
    }

    @Override
    public void onClick(View v) {
    }

    public boolean hasShowModelView() {
        return followingModelControlSecondView.getVisibility() == View.VISIBLE || shootingModelControlSecondView.getVisibility() == View.VISIBLE;
    }

    /**
     * Checks the shooting panel first, so if both panels are visible one call hides only that one.
     * The panels are set to INVISIBLE, so they keep their layout space. Returns true when a panel
     * was hidden.
     */
    public boolean setModelViewGone() {
        if (shootingModelControlSecondView.getVisibility() == View.VISIBLE) {
            shootingModelControlSecondView.setVisibility(View.INVISIBLE);
            if (shootingAndFollowingViewLisener != null) {
                shootingAndFollowingViewLisener.shootingAndFollowingLayoutModelViewGone();
            }
            return true;
        }
        if (followingModelControlSecondView.getVisibility() == View.VISIBLE) {
            followingModelControlSecondView.setVisibility(View.INVISIBLE);
            if (shootingAndFollowingViewLisener != null) {
                shootingAndFollowingViewLisener.shootingAndFollowingLayoutModelViewGone();
            }
            return true;
        }
        return false;
    }

    /**
     * Uses the no-inform setter, so matching the pickers to the stored values does not fire
     * onSelected or write those values back.
     */
    private void initData() {
        secondShootingbitmapScrollPicker.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.currentShootingModel);
        secondfollowingbitmapScrollPicker.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.currentFollowingModel);
    }

    public void updateShootingModelUI(int modle) {
        secondShootingbitmapScrollPicker.setSelectedPositionNoInformLisenter(modle);
    }

    public void updateFollowingModelUI(int modle) {
        secondfollowingbitmapScrollPicker.setSelectedPositionNoInformLisenter(modle);
    }

    public void topViewclickShootingModel() {
        shootingModelControlSecondView.setVisibility(View.VISIBLE);
        followingModelControlSecondView.setVisibility(View.INVISIBLE);
    }

    public void topViewclickFollowingModel() {
        shootingModelControlSecondView.setVisibility(View.INVISIBLE);
        followingModelControlSecondView.setVisibility(View.VISIBLE);
    }


    /**
     * Upright (0 or 180): full-size view, pickers showing 3 items with index 1 in the centre.
     * Turned (any other value): the view is rotated by -degress and its width and height are
     * swapped so that it fills the screen after rotation.
     */
    @Override
    public void derecitonChange(int degress) {
        currentDegress = degress;
        AnimatorSet animatorSet = new AnimatorSet();
        animatorSet.playTogether(ObjectAnimator.ofFloat(shootingAndFollowingWholeView, "rotation", -degress));
        ViewGroup.LayoutParams layoutParams = shootingAndFollowingWholeView.getLayoutParams();
        RelativeLayout.LayoutParams shootinglayoutParams = (RelativeLayout.LayoutParams) shootingModelControlSecondView.getLayoutParams();
        RelativeLayout.LayoutParams followinglayoutParams = (RelativeLayout.LayoutParams) followingModelControlSecondView.getLayoutParams();
        int visibleItem;
        int selectItem;
        if (degress == 0 || degress == 180) {
            layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            shootinglayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            shootinglayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;

            followinglayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            followinglayoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            animatorSet.playTogether(ObjectAnimator.ofFloat(shootingAndFollowingWholeView, "translationX", 0));
            visibleItem = 3;
            selectItem = 1;

            secondShootingbitmapScrollPicker.setVisibleAndCenter(selectItem, visibleItem);
            secondfollowingbitmapScrollPicker.setVisibleAndCenter(selectItem, visibleItem);
        } else {
            int width = getWidth();
            int hight = getHeight();
            // Rotation pivots on the centre, so the rotated view is shifted to line up again. With
            // width 1080 and hight 1920 the shift is (1080 - 1920) / 2 = -420.
            animatorSet.playTogether(ObjectAnimator.ofFloat(shootingAndFollowingWholeView, "translationX", (width - hight) / 2));
            if (width > hight) {
                layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT;
                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.height = width;
                layoutParams.width = hight;
            }
            int layoutWidth;
            visibleItem = 9;
            selectItem = 4;
            // MATCH_PARENT is -1, so this branch runs unless an explicit height of 0 was just
            // copied in. That happens when getWidth() and getHeight() are still 0 before the first
            // layout, and then the fixed 807dp width with 9 items, index 4 in the centre, is used
            // instead.
            if (layoutParams.width != 0) {
                float realWidth = layoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT ? width : layoutParams.width;
                selectItem = 1;
                visibleItem = 3;
                // grow by two visible items (one centre step) while the width still has room
                while (realWidth > dp2px(80) * visibleItem + dp2px(87) + dp2px(50)) {
                    selectItem += 1;
                    visibleItem += 2;
                }
                if (realWidth == dp2px(80) * visibleItem + dp2px(87) + dp2px(50)) {
                    layoutWidth = (int) (dp2px(80) * visibleItem + dp2px(87) + dp2px(50));
                } else {
                    // Unless the width matches exactly, the loop overshot by one step, so it goes
                    // back to the last count that fits. In the 600 example that is 5 items, index
                    // 2 in the centre, with a panel width of 537.
                    selectItem -= 1;
                    visibleItem -= 2;
                    layoutWidth = (int) (dp2px(80) * visibleItem + dp2px(87) + dp2px(50));
                }
            } else {
                layoutWidth = (int) dp2px(807);
            }
            shootinglayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            shootinglayoutParams.width = layoutWidth;
            followinglayoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            followinglayoutParams.width = layoutWidth;
            secondShootingbitmapScrollPicker.setVisibleAndCenter(selectItem, visibleItem);
            secondfollowingbitmapScrollPicker.setVisibleAndCenter(selectItem, visibleItem);
        }
        // Sets the changed params again so that the views are laid out with the new sizes.
        shootingAndFollowingWholeView.setLayoutParams(layoutParams);
        shootingModelControlSecondView.setLayoutParams(shootinglayoutParams);
        followingModelControlSecondView.setLayoutParams(followinglayoutParams);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    public interface ShootingAndFollowingViewLisener {
        void shootingAndFollowingLayoutModelViewGone();

        void layoutSelectShootingPosition(int position,boolean isInform);

        void layoutSelectFollowingPosition(int position,boolean isInform);

    }
}

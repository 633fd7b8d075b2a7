/*
 * A camera control strip with four items (follow model, shooting model, focus and zoom), each
 * opening one panel inside slideControlView: a bitmap scroll picker for either model, or a
 * vertical seek bar for focus or zoom. A panel opens when its item is touched, and the same
 * gesture is passed to that panel, or through rockDirection, which turns joystick-style direction
 * and press/release codes into opening, stepping, repeating and closing. Picks and values go to
 * the shared Atom2Account user info and are reported through SlideControlViewLisener. A handler
 * repeats zoom or focus steps while a direction is held, and the delay shrinks with each step.
 * derecitonChange rotates and resizes the strip to match device orientation.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.camera2.M2Camera2;
import com.brilevex.atom2.customview.FoucingVerticalSeekBar;
import com.brilevex.atom2.customview.ZoomVerticalSeekBar;
import com.brilevex.atom2.customview.scrollerview.BitmapScrollPicker;
import com.brilevex.atom2.customview.scrollerview.ScrollPickerView;
import com.brilevex.atom2.model.BitmapStringModel;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

public class SlideControlLayout extends AbsLinearView implements View.OnClickListener {
    private static final String TAG = "SlideControlLayoutlog";
    /**
     * Message codes for MyHandler: the first two each run one more zoom or focus step, and the
     * third clears both kinds after a release.
     */
    private static final int MSG_ZOOM_DRAG = 1;
    private static final int MSG_FOUCING_DRAG = 2;
    private static final int MSG_DELAY_REMOVE_DRAG = 3;

    private View slideControlLayoutView;
    private View slideControlView;
    private View shootingModelItem;
    private ImageView shootingModelItemImge;
    private TextView shootingModelItemText;
    private View zoomItem;
    private ImageView zoomItemImge;
    private TextView zoomItemText;
    private View foucusItem;
    private ImageView foucusItemImge;
    private TextView foucusItemText;
    private View followModelItem;
    private ImageView followModelItemImge;
    private TextView followModelItemText;
    private View followingModelControlView;
    private BitmapScrollPicker followingbitmapScrollPicker;
    private View shootingModelControlView;
    private BitmapScrollPicker ShootingbitmapScrollPicker;
    private FoucingVerticalSeekBar foucingSeekBar;
    private ZoomVerticalSeekBar zoomSeekBar;
    private List<BitmapStringModel> followingbitmapList;
    private List<BitmapStringModel> shootingbitmapList;
    private ImageView top_direction;
    private ImageView bottom_direction;
    private ImageView left_direction;
    private ImageView right_direction;
    private SlideControlViewLisener slideControlViewLisener;
    /**
     * Extra milliseconds added to the repeat delay when a held drag starts. tpmStep counts it down
     * by subtractStep on each repeat and stops at 0. With speed position 1 (base 40 ms) the delays
     * run 90, 85, 80 … and reach 40 ms on the eleventh step, then stay there.
     */
    private int totalStep = 50;
    private int tpmStep = totalStep;
    private int subtractStep = 5;
    /**
     * True steps a seek bar with setSelectedNect and false with setSelectedLast. rockDirection
     * sets it from direction 1 or 2 before each drag call, and every handler-driven repeat reads
     * it again.
     */
    private boolean isDragNext;
    /**
     * Carries the repeating drag steps. It is cleared on detach and by removeAllMessage, which
     * stops any held drag.
     */
    private MyHandler mHandler;


    public SlideControlLayout(Context context) {
        super(context);
    }

    public SlideControlLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SlideControlLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.atom2_slide_control_layout;
    }

    @Override
    public void onCreateView() {
        // The handler must exist before any drag can post to it.
        mHandler =new MyHandler(this);
        followingbitmapList = new ArrayList<>();
        shootingbitmapList = new ArrayList<>();
        slideControlLayoutView = findViewById(R.id.slideControlLayoutView);
        slideControlView = findViewById(R.id.slideControlView);
        // Starts GONE. clickItemPosition shows it, goneSlideControlView makes it INVISIBLE, and a
        // tap on it hides it through onClick.
        slideControlView.setVisibility(GONE);
        slideControlView.setOnClickListener(this);

        shootingModelItem = findViewById(R.id.shootingModelItem);
        shootingModelItemImge = (ImageView) findViewById(R.id.shootingModelItemImge);
        shootingModelItemText = (TextView) findViewById(R.id.shootingModelItemText);
        zoomItem = findViewById(R.id.zoomItem);
        zoomItemImge = (ImageView) findViewById(R.id.zoomItemImge);
        zoomItemText = (TextView) findViewById(R.id.zoomItemText);
        foucusItem = findViewById(R.id.foucusItem);
        foucusItemImge = (ImageView) findViewById(R.id.foucusItemImge);
        foucusItemText = (TextView) findViewById(R.id.foucusItemText);
        followModelItem = findViewById(R.id.followModelItem);
        followModelItemImge = (ImageView) findViewById(R.id.followModelItemImge);
        followModelItemText = (TextView) findViewById(R.id.followModelItemText);
        shootingModelControlView = findViewById(R.id.shootingModelControlView);
        ShootingbitmapScrollPicker = (BitmapScrollPicker) findViewById(R.id.ShootingbitmapScrollPicker);
        followingModelControlView = findViewById(R.id.followingModelControlView);
        followingbitmapScrollPicker = (BitmapScrollPicker) findViewById(R.id.followingbitmapScrollPicker);
        zoomSeekBar = (ZoomVerticalSeekBar) findViewById(R.id.zoomSeekBar);
        foucingSeekBar = (FoucingVerticalSeekBar) findViewById(R.id.foucingSeekBar);
        top_direction = (ImageView) findViewById(R.id.top_direction);
        bottom_direction = (ImageView) findViewById(R.id.bottom_direction);
        left_direction = (ImageView) findViewById(R.id.left_direction);
        right_direction = (ImageView) findViewById(R.id.right_direction);

        shootingModelControlView.setOnClickListener(this);
        followingModelControlView.setOnClickListener(this);

        // Both lists are filled before setData. initData runs after them because it indexes both
        // lists by the stored model positions, so an empty list or an out-of-range stored position
        // fails there.
        shootingbitmapList.addAll(DataLoadsUtils.getInstance().getShootingbitmapList(getContext()));
        followingbitmapList.addAll(DataLoadsUtils.getInstance().getFollowingbitmapList(getContext()));
        ShootingbitmapScrollPicker.setData(shootingbitmapList);
        followingbitmapScrollPicker.setData(followingbitmapList);

        initLisener();
        initData();

        // Ends with every panel hidden and every item icon and arrow in its default state.
        goneAllModelView();
    }

    private void initLisener() {
        // Each item's touch listener opens its panel on ACTION_DOWN and feeds the same gesture to
        // the panel's control, so a single press-and-slide on the item both opens and adjusts.
        // DOWN is forwarded only while the panel is not yet visible; MOVE and UP always are.
        // Returning true keeps the rest of the gesture coming to this listener. Zoom uses item
        // code 4.
        zoomItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (zoomSeekBar.getVisibility() != VISIBLE) {
                            zoomSeekBar.touchFromOut(event);
                            clickItemPosition(4, true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        zoomSeekBar.touchFromOut(event);
                        break;
                }
                return true;
            }
        });
        // Same pattern as zoom, for focus with item code 3.
        foucusItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (foucingSeekBar.getVisibility() != VISIBLE) {
                            foucingSeekBar.touchFromOut(event);
                            clickItemPosition(3, true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        foucingSeekBar.touchFromOut(event);
                        break;
                }
                return true;
            }
        });
        // Same pattern for the shooting picker with item code 2. While recording,
        // clickItemPosition closes the panel again right away.
        shootingModelItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (shootingModelControlView.getVisibility() != VISIBLE) {
                            ShootingbitmapScrollPicker.touchFromOut(event);
                            clickItemPosition(2, true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        ShootingbitmapScrollPicker.touchFromOut(event);
                        break;
                }
                return true;
            }
        });
        // Same pattern for the follow picker with item code 1.
        followModelItem.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        if (followingModelControlView.getVisibility() != VISIBLE) {
                            followingbitmapScrollPicker.touchFromOut(event);
                            clickItemPosition(1, true);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        followingbitmapScrollPicker.touchFromOut(event);
                        break;
                }
                return true;
            }
        });
        // Each change is reported with isTouch true, then shown with one decimal rounded half up
        // (1.26 shows "1.3X"). The unrounded value is stored in the shared user info.
        zoomSeekBar.setSeekBarLisener(new ZoomVerticalSeekBar.SeekBarLisener() {
            @Override
            public void onProgressChanged(float currentValue) {
                if (slideControlViewLisener != null) {
                    slideControlViewLisener.slideControlLayoutZoomParameterChange(currentValue, true);
                }
                BigDecimal b = new BigDecimal(currentValue);
                float zoomValue = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                zoomItemText.setText(zoomValue + "X");
                Atom2Account.getInstance().userInfo.zoomValue = currentValue;
            }
        });
        // Works like the zoom listener but with an "F" prefix: 0.84 shows "F0.8". The raw value
        // goes to foucingValue.
        foucingSeekBar.setSeekBarLisener(new FoucingVerticalSeekBar.SeekBarLisener() {
            @Override
            public void onProgressChanged(float currentValue) {
                if (slideControlViewLisener != null) {
                    slideControlViewLisener.slideControlLayoutFoucingParameterChange(currentValue, true);
                }
                BigDecimal b = new BigDecimal(currentValue);
                float foucsingVaslue = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                foucusItemText.setText("F" + foucsingVaslue);
                Atom2Account.getInstance().userInfo.foucingValue = currentValue;
            }
        });
        ShootingbitmapScrollPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // The previous shooting model id is saved before the new position replaces it. The
                // item icon and label then take the picked entry.
                Atom2Account.getInstance().userInfo.preModelID=Atom2Account.getInstance().userInfo.currentShootingModel;
                Atom2Account.getInstance().userInfo.currentShootingModel = position;
                if (slideControlViewLisener != null) {
                    slideControlViewLisener.layoutSelectShootingPosition(position, true);
                }
                shootingModelItemImge.setImageBitmap(shootingbitmapList.get(position).getDefaultBitmap());
                shootingModelItemText.setText(shootingbitmapList.get(position).getName());
            }
        });
        followingbitmapScrollPicker.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView scrollPickerView, int position) {
                // Position 5 of the following list is not accepted. The picker is put back on the
                // current following model without a callback, and that model is reported and shown
                // instead, so currentFollowingModel stays the same in that case.
                if (position == 5) {
                    position = Atom2Account.getInstance().userInfo.currentFollowingModel;
                    followingbitmapScrollPicker.setSelectedPositionNoInformLisenter(position);
                }
                if (slideControlViewLisener != null) {
                    slideControlViewLisener.layoutSelectFollowingPosition(position, true);
                }
                followModelItemImge.setImageBitmap(followingbitmapList.get(position).getDefaultBitmap());
                followModelItemText.setText(followingbitmapList.get(position).getName());
                Atom2Account.getInstance().userInfo.currentFollowingModel = position;
            }
        });
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending drag messages so no repeat step runs after the view leaves the window.
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void initData() {
        // Restores both pickers to the stored model positions. The lists must already hold data,
        // since the get calls below use the same positions.
        ShootingbitmapScrollPicker.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.currentShootingModel);
        followingbitmapScrollPicker.setSelectedPositionNoInformLisenter(Atom2Account.getInstance().userInfo.currentFollowingModel);

        // The focus range runs from 0 to the maximum focal length in the stored camera2
        // parameters.
        foucingSeekBar.setMinProgress(0);
        foucingSeekBar.setMaxProgress(Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length());

        shootingModelItemImge.setImageBitmap(shootingbitmapList.get(Atom2Account.getInstance().userInfo.currentShootingModel).getDefaultBitmap());
        shootingModelItemText.setText(shootingbitmapList.get(Atom2Account.getInstance().userInfo.currentShootingModel).getName());

        followModelItemImge.setImageBitmap(followingbitmapList.get(Atom2Account.getInstance().userInfo.currentFollowingModel).getDefaultBitmap());
        followModelItemText.setText(followingbitmapList.get(Atom2Account.getInstance().userInfo.currentFollowingModel).getName());
        // Labels start at fixed defaults, not at the stored zoom and focus values.
        // sysncFoucsProgressUI refreshes the focus label each time the panel opens.
        zoomItemText.setText("1.0X");
        foucusItemText.setText("F0.0");

    }


    @Override
    public void derecitonChange(int degress) {
        // Rotates the strip opposite to the device rotation. The rotation and translation
        // animators run with zero duration, so they act as immediate property sets.
        currentDegress = degress;
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator rotationAnimator = ObjectAnimator.ofFloat(slideControlLayoutView,
                "rotation",
                -degress);
        animatorSet.playTogether(rotationAnimator);

        ViewGroup.LayoutParams layoutParams = slideControlLayoutView.getLayoutParams();
        RelativeLayout.LayoutParams shootingLayoutParams = (RelativeLayout.LayoutParams) shootingModelControlView.getLayoutParams();
        RelativeLayout.LayoutParams followingLayoutParams = (RelativeLayout.LayoutParams) followingModelControlView.getLayoutParams();
        // Upright or upside down: full size, no horizontal offset, and both pickers get the fixed
        // pair (1, 3).
        if (degress == 0 || degress == 180) {
            layoutParams.height = LayoutParams.MATCH_PARENT;
            layoutParams.width = LayoutParams.MATCH_PARENT;
            shootingLayoutParams.height = LayoutParams.WRAP_CONTENT;
            shootingLayoutParams.width = LayoutParams.MATCH_PARENT;
            followingLayoutParams.height = LayoutParams.WRAP_CONTENT;
            followingLayoutParams.width = LayoutParams.MATCH_PARENT;

            ObjectAnimator translationXAnimatop = ObjectAnimator.ofFloat(slideControlLayoutView, "translationX", 0);
            animatorSet.playTogether(translationXAnimatop);

            ShootingbitmapScrollPicker.setVisibleAndCenter(1, 3);
            followingbitmapScrollPicker.setVisibleAndCenter(1, 3);


        } else {
            // These defaults stay in use when the strip width is still 0, as before the first
            // layout: an 807 dp list width with the pair (4, 9).
            int listWidth = (int) dp2px(807);
            int listVisbleCount = 4;
            int listCenterCount = 9;
            int root_width = getWidth();
            int root_height = getHeight();
            // Offsets the rotated strip by half the gap between width and height, e.g. (1920 −
            // 1080) / 2 = 420 px. When width is not greater than height, the strip's params swap
            // width and height.
            ObjectAnimator translationXAnimatop = ObjectAnimator.ofFloat(slideControlLayoutView, "translationX", (root_width - root_height) / 2);
            animatorSet.playTogether(translationXAnimatop);
            if (root_width > root_height) {
                layoutParams.height = LayoutParams.MATCH_PARENT;
                layoutParams.width = LayoutParams.MATCH_PARENT;
            } else {
                layoutParams.height = root_width;
                layoutParams.width = root_height;
            }
            //根据底部view宽度 确定所占屏幕
            int spanWidth = layoutParams.width == LayoutParams.MATCH_PARENT ? root_width : layoutParams.width;
            // Finds the largest odd slot count n (3, 5, 7 …) for which n·80 dp + 137 dp still fits
            // spanWidth, and sizes both pickers to that width. For 700 dp the loop passes 377, 537
            // and 697 and stops at 857, then steps back to n = 7: listWidth is 697 dp and the
            // pickers get (3, 7). Below 377 dp the step back leaves n = 1, a visible count of 0
            // and a width of 217 dp.
            if (spanWidth != 0) {
                int old_listVisbleCount = 3;
                listVisbleCount = 1;
                while (spanWidth > old_listVisbleCount * dp2px(80) + dp2px(87) + dp2px(50)) {
                    old_listVisbleCount += 2;
                    listVisbleCount++;
                }
                // An exact fit keeps the count where the loop stopped; any other width means the
                // loop went one step too far.
                if (spanWidth == old_listVisbleCount * dp2px(80) + dp2px(87) + dp2px(50)) {
                    listWidth = (int) (old_listVisbleCount * dp2px(80) + dp2px(87) + dp2px(50));
                } else {
                    old_listVisbleCount -= 2;
                    listVisbleCount -= 1;
                    listWidth = (int) (old_listVisbleCount * dp2px(80) + dp2px(87) + dp2px(50));
                }
                listCenterCount = old_listVisbleCount;
            }
            shootingLayoutParams.height = LayoutParams.WRAP_CONTENT;
            shootingLayoutParams.width = listWidth;
            followingLayoutParams.height = LayoutParams.WRAP_CONTENT;
            followingLayoutParams.width = listWidth;

            ShootingbitmapScrollPicker.setVisibleAndCenter(listVisbleCount, listCenterCount);
            followingbitmapScrollPicker.setVisibleAndCenter(listVisbleCount, listCenterCount);
        }
        // The new params are applied to the strip and both picker containers before the animators
        // start.
        slideControlLayoutView.setLayoutParams(layoutParams);
        shootingModelControlView.setLayoutParams(shootingLayoutParams);
        followingModelControlView.setLayoutParams(followingLayoutParams);
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    /**
     * Shows a shooting model chosen elsewhere. Unlike the picker's own selection path, this makes
     * no SlideControlViewLisener call and writes nothing to the user info.
     */
    public void updateShootingModelUI(int position) {
        ShootingbitmapScrollPicker.setSelectedPositionNoInformLisenter(position);
        shootingModelItemImge.setImageBitmap(shootingbitmapList.get(position).getDefaultBitmap());
        shootingModelItemText.setText(shootingbitmapList.get(position).getName());
    }

    /**
     * Same as updateShootingModelUI for the following picker. Position 5 is not filtered here.
     */
    public void updateFollowingModelUI(int position) {
        followingbitmapScrollPicker.setSelectedPositionNoInformLisenter(position);
        followModelItemImge.setImageBitmap(followingbitmapList.get(position).getDefaultBitmap());
        followModelItemText.setText(followingbitmapList.get(position).getName());
    }

    /**
     * Applies an outside zoom value to the label, rounded to one decimal as in the seek bar
     * listener. The raw value goes to the bar.
     */
    public void updateZoomUI(float val) {
        BigDecimal b = new BigDecimal(val);
        float zoomValue = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        zoomItemText.setText(zoomValue + "X");
        zoomSeekBar.setCurrentProgress(val);
    }

    public void updateFocusingUI(float val) {
        // While the focus bar is shown, outside focus values are ignored, so the bar and label
        // stay as the user drags them.
        if(foucingSeekBar.getVisibility()==VISIBLE){
            return;
        }
        BigDecimal b = new BigDecimal(val);
        float foucsingVaslue = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        foucusItemText.setText("F" + foucsingVaslue);
        foucingSeekBar.setCurrentProgress(val);
    }


    @Override
    public void onClick(View v) {
        // A tap on slideControlView closes the open panel and reports the close as a touch.
        int id = v.getId();
        if (id == R.id.shootingModelItem) {
            clickItemPosition(2, true);
        } else if (id == R.id.zoomItem) {
            clickItemPosition(4, true);
        } else if (id == R.id.foucusItem) {
            clickItemPosition(3, true);
        } else if (id == R.id.followModelItem) {
            clickItemPosition(1, true);
        } else if (id == R.id.slideControlView) {
            goneSlideControlView(true);
        }


    }

    public boolean isShowSlideControlView(){
        // Open means VISIBLE. After goneSlideControlView the view is INVISIBLE, not GONE.
        return slideControlView.getVisibility()==VISIBLE;
    }

    public void goneSlideControlView(boolean isTouch) {
        // Acts only while the view is shown, so the gone callback fires once per close; isTouch is
        // passed through unchanged.
        if (slideControlView.getVisibility() == VISIBLE) {
            showSlideControlView(false);
            if (slideControlViewLisener != null) {
                slideControlViewLisener.slideControlLayoutGone(isTouch);
            }
        }
    }

    private void showSlideControlView(boolean isShow) {
        if (isShow) {
            slideControlView.setVisibility(VISIBLE);
            // Every time the panel opens, the focus label, stored value and bar are reloaded from
            // the camera's current distance.
            sysncFoucsProgressUI();
        } else {
            slideControlView.setVisibility(INVISIBLE);
        }
    }

    private void sysncFoucsProgressUI(){
        float focusValue=0.0f;
        // A null distance counts as 0, which shows "F0.0".
        if(M2Camera2.getInstance().getCurrentDistance()!=null){
            focusValue=M2Camera2.getInstance().getCurrentDistance();
        }
        BigDecimal b = new BigDecimal(focusValue);
        float foucsingVaslue = b.setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        foucusItemText.setText("F" + foucsingVaslue);
        Atom2Account.getInstance().userInfo.foucingValue = focusValue;
        foucingSeekBar.setCurrentProgress(focusValue);
    }


    /**
     * type: 17 press/drag step, 18 release, 24 release (drag only)
     */
    public void rockDirection(int direction, byte type) {
        // With a panel open, the direction acts on that panel. Otherwise only a release (18)
        // counts, and its direction goes straight to clickItemPosition as an item code; every
        // other type is dropped.
        Log.e(TAG, "rockDirection: position =" + direction + ",type =" + type);
        // The panels below are checked in a fixed order, and only the first visible one is
        // handled.
        if (slideControlView.getVisibility() == View.VISIBLE && (followingModelControlView.getVisibility() == View.VISIBLE ||
                shootingModelControlView.getVisibility() == View.VISIBLE ||
                foucingSeekBar.getVisibility() == View.VISIBLE ||
                zoomSeekBar.getVisibility() == View.VISIBLE)) {
            // The pickers react only to release 18: 4 selects the next entry, 3 the previous, and
            // 2 closes. 2 is the opposite of direction 1, which opens this panel when nothing is
            // shown.
            if (followingModelControlView.getVisibility() == View.VISIBLE) {
                if (type != 18) {
                    return;
                }
                switch (direction) {
                    case 4:
                        followingbitmapScrollPicker.setSelectedNect();
                        break;
                    case 3:
                        followingbitmapScrollPicker.setSelectedLast();
                        break;
                    case 2:
                        goneSlideControlView(true);
                        if (slideControlViewLisener != null) {
                            slideControlViewLisener.slideControlLayoutExitRockerControl();
                        }
                        break;
                }
            } else if (shootingModelControlView.getVisibility() == View.VISIBLE) {
                // The shooting picker closes on 1, the opposite of the 2 that opens it.
                if (type != 18) {
                    return;
                }
                switch (direction) {
                    case 4:
                        ShootingbitmapScrollPicker.setSelectedNect();
                        break;
                    case 3:
                        ShootingbitmapScrollPicker.setSelectedLast();
                        break;
                    case 1:
                        goneSlideControlView(true);
                        if (slideControlViewLisener != null) {
                            slideControlViewLisener.slideControlLayoutExitRockerControl();
                        }
                        break;
                }
            } else if (foucingSeekBar.getVisibility() == View.VISIBLE) {
                // Focus closes on a release of 4, since it opens on 3. Directions 2 and 1 step
                // down and up. A press (17) resets the repeat delay and starts the repeating step.
                // Any other type goes to foucsingDrag, which stops on 18 or 24 and ignores the
                // rest.
                switch (direction) {
                    case 4:
                        if (type != 18) {
                            return;
                        }
                        goneSlideControlView(true);
                        if (slideControlViewLisener != null) {
                            slideControlViewLisener.slideControlLayoutExitRockerControl();
                        }
                        break;
                    case 2:
                        if (type == 17) {
                            tpmStep = totalStep;
                        }
                        isDragNext = false;
                        foucsingDrag(type);
                        break;
                    case 1:
                        if (type == 17) {
                            tpmStep = totalStep;
                        }
                        isDragNext = true;
                        foucsingDrag(type);
                        break;

                }
            } else if (zoomSeekBar.getVisibility() == View.VISIBLE) {
                // Zoom works like focus but closes on 3, the opposite of the 4 that opens it.
                switch (direction) {
                    case 3:
                        if (type != 18) {
                            return;
                        }
                        goneSlideControlView(true);
                        if (slideControlViewLisener != null) {
                            slideControlViewLisener.slideControlLayoutExitRockerControl();
                        }
                        break;
                    case 2:
                        if (type == 17) {
                            tpmStep = totalStep;
                        }
                        isDragNext = false;
                        zoomDrag(type);
                        break;
                    case 1:
                        if (type == 17) {
                            tpmStep = totalStep;
                        }
                        isDragNext = true;
                        zoomDrag(type);
                        break;
                }
            }
        } else {
            if (type != 18) {
                return;
            }
            clickItemPosition(direction, false);
        }


    }


    /**
     * 1 follow 2 shooting 3 foucing 4 zoom
     */
    public void clickItemPosition(int position, boolean isTouch) {
        // Code 0 is ignored. Codes above 4 still reset the panels and show slideControlView with
        // no panel in it.
        if (position == 0) {
            return;
        }
        // Closing every panel first keeps at most one open. The show callback fires before any
        // refusal below, so a refused item gives a show followed by a gone with isTouch false.
        goneAllModelView();
        if (slideControlViewLisener != null) {
            slideControlViewLisener.slideControlLayoutShow(isTouch);
        }
        if (slideControlView.getVisibility() != VISIBLE) {
            showSlideControlView(true);
        }
        switch (position) {
            case 1:
                //follow
                followingModelControlView.setVisibility(VISIBLE);
                bottom_direction.setBackgroundResource(R.mipmap.icon_down_fast);
                break;
            case 2:
                //shooting
                boolean isRecoding = false;
                // With no listener, recording counts as off.
                if (slideControlViewLisener != null) {
                    isRecoding = slideControlViewLisener.slideControlLayoutIsRecoding();
                }
                if (isRecoding) {
                    goneSlideControlView(false);
                    return;
                }
                shootingModelControlView.setVisibility(VISIBLE);
                top_direction.setBackgroundResource(R.mipmap.icon_up_fast);
                break;
            case 3:
                //focus
                if(slideControlViewLisener!=null){
                    if(slideControlViewLisener.isForntCamera()){
                        slideControlViewLisener.slideControlLayoutFrontCameraNonsupportAF();
                        goneSlideControlView(false);
                    }else {
                        foucingSeekBar.setVisibility(VISIBLE);
                    }
                }
                foucusItemImge.setBackgroundResource(R.drawable.white_cricle);
                right_direction.setBackgroundResource(R.mipmap.icon_right_fast);
                break;
            // Zoom is refused while the shooting model is 1, yet the zoom icon and arrow are
            // highlighted even then.
            case 4:
                //zoom
                if (1 == Atom2Account.getInstance().userInfo.currentShootingModel) {
                    //广景模式
                    if (slideControlViewLisener != null) {
                        slideControlViewLisener.slideControlLayoutPanoramaNonsupportZoom();
                    }
                    goneSlideControlView(false);
                } else {
                    zoomSeekBar.setVisibility(VISIBLE);
                }
                zoomItemImge.setBackgroundResource(R.drawable.white_cricle);
                left_direction.setBackgroundResource(R.mipmap.icon_left_fast);
                break;
        }

    }

    /**
     * Resets panels, item icons and all four arrows. clickItemPosition then changes only the arrow
     * that belongs to the opened item.
     */
    private void goneAllModelView() {
        shootingModelControlView.setVisibility(GONE);
        followingModelControlView.setVisibility(GONE);
        zoomSeekBar.setVisibility(GONE);
        foucingSeekBar.setVisibility(GONE);
        foucusItemImge.setBackgroundResource(R.drawable.gray_cricle);
        zoomItemImge.setBackgroundResource(R.drawable.gray_cricle);

        top_direction.setBackgroundResource(R.mipmap.icon_down_fast);
        bottom_direction.setBackgroundResource(R.mipmap.icon_up_fast);
        left_direction.setBackgroundResource(R.mipmap.icon_right_fast);
        right_direction.setBackgroundResource(R.mipmap.icon_left_fast);
    }

    /**
     * A public way to stop any held zoom or focus repeat, the same as on detach.
     */
    public void removeAllMessage(){
        if(mHandler!=null){
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    private void zoomDrag(byte actionType) {
        // The base repeat interval comes from the stored speed position: 0 gives 20 ms, 1 gives
        // 40, 2 gives 60, and any other value keeps 50.
        int time = 50;
        int type = Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition;
        switch (type) {
            case 0:
                time = 20;
                break;
            case 1:
                time = 40;
                break;
            case 2:
                time = 60;
                break;
        }
        // A step (17) moves the bar one notch and schedules the next step.
        // removeCallbacksAndMessages clears everything pending, including a delayed
        // MSG_DELAY_REMOVE_DRAG from an earlier release, so only one repeat is queued at a time.
        switch (actionType) {
            case 17:
                if (isDragNext) {
                    zoomSeekBar.setSelectedNect();
                } else {
                    zoomSeekBar.setSelectedLast();
                }
                mHandler.removeCallbacksAndMessages(null);
                // The delay is computed before tpmStep shrinks. The first step at speed 1 waits 40
                // + 50 = 90 ms and leaves tpmStep at 45.
                mHandler.sendEmptyMessageDelayed(MSG_ZOOM_DRAG, time + tpmStep);
                tpmStep -= subtractStep;
                if (tpmStep < 0) {
                    tpmStep = 0;
                }
                break;
            case 18:
            // A release stops the loop and resets the delay. 300 ms later it clears drag messages
            // of both kinds again, removing any step posted in between.
            case 24:
                mHandler.removeMessages(MSG_ZOOM_DRAG);
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_REMOVE_DRAG, 300);
                tpmStep = totalStep;
                break;
        }
    }

    /**
     * Same as zoomDrag, but it steps the focus bar and posts MSG_FOUCING_DRAG. It shares tpmStep
     * and isDragNext with zoomDrag.
     */
    private void foucsingDrag(byte actionType) {
        int time = 50;
        int type = Atom2Account.getInstance().userInfo.yuntaiParam.zoomFoucingSpeedPosition;
        switch (type) {
            case 0:
                time = 20;
                break;
            case 1:
                time = 40;
                break;
            case 2:
                time = 60;
                break;
        }
        switch (actionType) {
            case 17:
                if (isDragNext) {
                    foucingSeekBar.setSelectedNect();
                } else {
                    foucingSeekBar.setSelectedLast();
                }
                mHandler.removeCallbacksAndMessages(null);
                mHandler.sendEmptyMessageDelayed(MSG_FOUCING_DRAG, time + tpmStep);
                tpmStep -= subtractStep;
                if (tpmStep < 0) {
                    tpmStep = 0;
                }
                break;
            case 18:
            case 24:
                mHandler.removeMessages(MSG_FOUCING_DRAG);
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_REMOVE_DRAG, 300);
                tpmStep = totalStep;
                break;
        }
    }

    /**
     * The listener may stay null; every call site in this class checks for null first.
     */
    public void setSlideControlViewLisener(SlideControlViewLisener SlideControlViewLisener) {
        this.slideControlViewLisener = SlideControlViewLisener;
    }

    /**
     * Callbacks to the host. The value and selection calls always carry isTouch true from this
     * class. The two boolean queries let the host block the shooting and focus items. The
     * Nonsupport and Exit calls report refused items and rocker exits.
     */
    public interface SlideControlViewLisener {
        void slideControlLayoutShow(boolean isTouch);

        void slideControlLayoutGone(boolean isTouch);

        void layoutSelectShootingPosition(int position, boolean isTouch);

        void layoutSelectFollowingPosition(int position, boolean isTouch);

        void slideControlLayoutZoomParameterChange(float value, boolean isTouch);

        void slideControlLayoutFoucingParameterChange(float value, boolean isTouch);

        boolean slideControlLayoutIsRecoding();

        void slideControlLayoutPanoramaNonsupportZoom();

        void slideControlLayoutExitRockerControl();

        void slideControlLayoutFrontCameraNonsupportAF();

        boolean isForntCamera();
    }

    class MyHandler extends Handler {

        private WeakReference<SlideControlLayout> weakReference;

        MyHandler(SlideControlLayout slideControlLayout) {
            weakReference = new WeakReference<SlideControlLayout>(slideControlLayout);
        }

        @Override
        public void handleMessage(Message msg) {
            // Returns early if the layout is gone or its handler field is null.
            SlideControlLayout slideControlLayout = weakReference.get();
            if(slideControlLayout==null||slideControlLayout.mHandler==null){
                return;
            }
            // Each repeat drops duplicates of its own code and calls the drag method with 17,
            // which posts the next step, so the loop runs until a release or removeAllMessage.
            // Unlike rockDirection, this path does not reset tpmStep, which is what lets the delay
            // shrink.
            switch (msg.what) {
                case MSG_ZOOM_DRAG:
                    slideControlLayout.mHandler.removeMessages(MSG_ZOOM_DRAG);
                    slideControlLayout.zoomDrag((byte) 17);
                    break;
                case MSG_FOUCING_DRAG:
                    slideControlLayout.mHandler.removeMessages(MSG_FOUCING_DRAG);
                    slideControlLayout.foucsingDrag((byte) 17);
                    break;
                case MSG_DELAY_REMOVE_DRAG:
                    slideControlLayout.mHandler.removeMessages(MSG_ZOOM_DRAG);
                    slideControlLayout.mHandler.removeMessages(MSG_FOUCING_DRAG);
                    break;
            }
        }
    }

}

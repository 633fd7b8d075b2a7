/*
 * Runs a camera control strip with a zoom item and a focus item, each of which opens a hidden seek
 * bar that the user drags by pressing the item's icon. onCreateView binds the views and installs
 * touch listeners that pass the press's events on to the seek bar. It also installs seek bar
 * callbacks that report progress to the registered listener, update the label and store the value
 * in the shared Atom2Account user info. One Handler message hides the open bar two seconds after
 * the finger lifts, while tapping the surrounding view or hiding the layout hides it at once.
 * Labels and bars are reloaded from the stored account values each time the layout becomes
 * visible.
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
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.FoucingLevelSeekBar;
import com.brilevex.atom2.customview.ZoomLevelSeekBar;
import com.brilevex.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;
import java.math.BigDecimal;

public class ZoomAndFocusingLayout extends AbsLinearView implements View.OnClickListener {

    /**
     * Optional receiver of zoom and focus changes; each callback checks it for null, so progress
     * still updates the labels and stored values when none is set.
     */
    private ZoomAndFocusingViewLisener zoomAndFocusingViewLisener;
    /**
     * The only message code the handler acts on; every path that shows, hides or schedules hiding
     * a seek bar removes pending copies first, so at most one dismiss is queued.
     */
    private final static int msg_dissmiss_seekbar = 1;
    /**
     * Created in onCreateView, so setVisibility and the touch listeners rely on onCreateView
     * having run first.
     */
    private MyHandler mHandler;

    private View zoomAndFocusingWholeView;
    private ImageView zoomLevelItemImage;
    private TextView zoomLevelItemText;

    private ImageView foucusLevelItemImage;
    private TextView foucusLevelItemText;

    private ZoomLevelSeekBar zoomLevelSeekBar;
    private FoucingLevelSeekBar foucingLevelSeekBar;
    private View zoomItemWholeView;
    private View focusItemWholeView;
    private ImageView nullLeftView;

    public ZoomAndFocusingLayout(Context context) {
        super(context);
    }

    public ZoomAndFocusingLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ZoomAndFocusingLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setZoomAndFocusingViewLisener(ZoomAndFocusingViewLisener zoomAndFocusingViewLisener) {
        this.zoomAndFocusingViewLisener = zoomAndFocusingViewLisener;
    }


    @Override
    public int setContentResID() {
        return R.layout.atom2_zoom_and_focusing_layout;
    }

    @Override
    public void onCreateView() {
        mHandler = new MyHandler(this);

        zoomAndFocusingWholeView = findViewById(R.id.zoomAndFocusingWholeView);
        zoomLevelItemImage = findViewById(R.id.zoomLevelItemImage);
        zoomLevelItemText = findViewById(R.id.zoomLevelItemText);

        foucusLevelItemImage = findViewById(R.id.foucusLevelItemImage);
        foucusLevelItemText = findViewById(R.id.foucusLevelItemText);

        zoomLevelSeekBar = findViewById(R.id.zoomLevelSeekBar);
        foucingLevelSeekBar = findViewById(R.id.foucingLevelSeekBar);

        zoomItemWholeView = findViewById(R.id.zoomItemWholeView);
        focusItemWholeView = findViewById(R.id.focusItemWholeView);
        nullLeftView = findViewById(R.id.nullLeftView);

        zoomLevelSeekBar.setVisibility(GONE);
        foucingLevelSeekBar.setVisibility(GONE);
        // Returning true on every action keeps this icon as the target of the whole gesture, so
        // the MOVE and UP events of the same press reach the seek bar through touchFromOut even
        // though the finger never lands on the bar itself.
        zoomLevelItemImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Only the first press while the bar is hidden cancels the dismiss timer
                        // and opens it; a DOWN while it is already shown is ignored.
                        if (zoomLevelSeekBar.getVisibility() != VISIBLE) {
                            mHandler.removeMessages(msg_dissmiss_seekbar);
                            zoomLevelSeekBar.touchFromOut(event);
                            zoomLevelSeekBar.setVisibility(VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        zoomLevelSeekBar.touchFromOut(event);
                        break;
                }
                return true;
            }
        });
        foucusLevelItemImage.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        // Opening the focus bar also hides the zoom bar, so only one bar shows at
                        // a time.
                        if (foucingLevelSeekBar.getVisibility() != VISIBLE) {
                            mHandler.removeMessages(msg_dissmiss_seekbar);
                            zoomLevelSeekBar.setVisibility(GONE);
                            foucingLevelSeekBar.touchFromOut(event);
                            foucingLevelSeekBar.setVisibility(VISIBLE);
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                    case MotionEvent.ACTION_UP:
                        foucingLevelSeekBar.touchFromOut(event);
                        break;
                }
                return true;
            }
        });

        // A touch anywhere on the strip closes the open bar, checking focus before zoom. It
        // returns true only when it closed something, so the closing tap is consumed; otherwise
        // false lets the touch pass through to other views.
        zoomAndFocusingWholeView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (foucingLevelSeekBar.getVisibility() == View.VISIBLE) {
                    mHandler.removeMessages(msg_dissmiss_seekbar);
                    foucingLevelSeekBar.setVisibility(View.GONE);
                    return true;
                } else if (zoomLevelSeekBar.getVisibility() == View.VISIBLE) {
                    mHandler.removeMessages(msg_dissmiss_seekbar);
                    zoomLevelSeekBar.setVisibility(View.GONE);
                    return true;
                }

                return false;
            }
        });

        zoomLevelSeekBar.setSeekBarLisener(new ZoomLevelSeekBar.SeekBarLisener() {
            @Override
            public void onProgressChanged(float progress) {
                if (zoomAndFocusingViewLisener != null) {
                    zoomAndFocusingViewLisener.slideControlLayoutZoomParameterChange(progress, false);
                }

                // BigDecimal is built from the float's exact binary value and then rounded half up
                // to one decimal, e.g. progress 1.26f gives 1.3 and the label "1.3X".
                float showValue = new BigDecimal(progress).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                zoomLevelItemText.setText(showValue + "X");
                // Stores the raw, unrounded progress so initData can restore it the next time the
                // layout is shown.
                Atom2Account.getInstance().userInfo.zoomValue = progress;
            }

            @Override
            public void actionDown() {
                mHandler.removeMessages(msg_dissmiss_seekbar);
            }

            @Override
            public void actionUp() {
                // Removing before sending restarts the two second countdown on each release
                // instead of queuing a second dismiss.
                mHandler.removeMessages(msg_dissmiss_seekbar);
                mHandler.sendEmptyMessageDelayed(msg_dissmiss_seekbar, 2 * 1000);
            }
        });
        foucingLevelSeekBar.setSeekBarLisener(new FoucingLevelSeekBar.SeekBarLisener() {
            @Override
            public void onProgressChanged(float progress) {
                Log.d(TAG, "onProgressChanged: progress =" + progress);
                if (zoomAndFocusingViewLisener != null) {
                    // This class always passes false as ifBackFlag for changes that come from
                    // dragging.
                    zoomAndFocusingViewLisener.slideControlLayoutFoucingParameterChange(progress, false);
                }

                float showValue = new BigDecimal(progress).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
                // The focus label puts the "F" before the one-decimal value, e.g. 3.0f shows
                // "F3.0".
                foucusLevelItemText.setText("F" + showValue);
                Atom2Account.getInstance().userInfo.foucingValue = progress;
            }

            @Override
            public void actionDown() {
                mHandler.removeMessages(msg_dissmiss_seekbar);
            }

            @Override
            public void actionUp() {
                mHandler.removeMessages(msg_dissmiss_seekbar);
                mHandler.sendEmptyMessageDelayed(msg_dissmiss_seekbar, 2 * 1000);
            }
        });

        // The focus range runs from 0 to the camera's maximum focal length and is set before
        // initData applies the stored focus value.
        foucingLevelSeekBar.setMinProgress(0);
        foucingLevelSeekBar.setMaxProgress(Atom2Account.getInstance().userInfo.camera2Parameters.getMax_focal_length());

        initData();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        // Returns early until onCreateView has bound the views, since the rest of this method uses
        // them.
        if (foucusLevelItemText == null) {
            return;
        }

        // Becoming visible reloads both labels and bars from the stored values. Any other
        // visibility closes the open bar and cancels its timer, so no bar is left showing when the
        // layout appears again.
        if (visibility == View.VISIBLE) {
            initData();
        } else {
            if (foucingLevelSeekBar.getVisibility() == View.VISIBLE) {
                mHandler.removeMessages(msg_dissmiss_seekbar);
                foucingLevelSeekBar.setVisibility(View.GONE);
            } else if (zoomLevelSeekBar.getVisibility() == View.VISIBLE) {
                mHandler.removeMessages(msg_dissmiss_seekbar);
                zoomLevelSeekBar.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Formats both stored values the same way as the drag callbacks do, so the labels match what
     * dragging would have shown.
     */
    private void initData() {
        float foucingValue = Atom2Account.getInstance().userInfo.foucingValue;
        float showValue = new BigDecimal(foucingValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        foucusLevelItemText.setText("F" + showValue);
        foucingLevelSeekBar.setCurrentProgress(foucingValue);

        float zoomValue = Atom2Account.getInstance().userInfo.zoomValue;
        showValue = new BigDecimal(zoomValue).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        zoomLevelItemText.setText(showValue + "X");
        Atom2Account.getInstance().userInfo.zoomValue = zoomValue;
        zoomLevelSeekBar.setCurrentProgress(zoomValue);
    }


    /**
     * All three items are hidden first and then re-shown by case. Video with model 1 shows none,
     * and video with any other model shows zoom only. Photo with model 1 shows focus only, and
     * photo with any other model shows zoom, the spacer and focus.
     */
    public void shootingModelChange(int shootingModel, boolean isVideo) {
        zoomItemWholeView.setVisibility(View.GONE);
        nullLeftView.setVisibility(View.GONE);
        focusItemWholeView.setVisibility(View.GONE);
        if (isVideo) {
            if (shootingModel != 1) {
                zoomItemWholeView.setVisibility(View.VISIBLE);
            }
        } else {
            if (shootingModel == 1) {
                focusItemWholeView.setVisibility(View.VISIBLE);
            } else {
                zoomItemWholeView.setVisibility(View.VISIBLE);
                nullLeftView.setVisibility(View.VISIBLE);
                focusItemWholeView.setVisibility(View.VISIBLE);
            }
        }
    }

    public void updateFocusingUI(float focusingProgress) {
        // Values pushed from outside are ignored while the focus bar is shown, so they can't move
        // the bar or label while the user is working it; zoom updates have no such check.
        if (foucingLevelSeekBar.getVisibility() == VISIBLE) return;
        float showValue = new BigDecimal(focusingProgress).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();

        foucusLevelItemText.setText("F" + showValue);
        foucingLevelSeekBar.setCurrentProgress(focusingProgress);

    }

    public void updateZoomUI(float zoomProgress) {
        float showValue = new BigDecimal(zoomProgress).setScale(1, BigDecimal.ROUND_HALF_UP).floatValue();
        zoomLevelItemText.setText(showValue + "X");
        zoomLevelSeekBar.setCurrentProgress(zoomProgress);
    }

    /**
     * Turns both labels by the negative of the device angle, e.g. degrees 90 rotates them to -90,
     * and passes the positive angle to each seek bar.
     */
    @Override
    public void derecitonChange(int degrees) {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(zoomLevelItemText, "rotation", -degrees),
                ObjectAnimator.ofFloat(foucusLevelItemText, "rotation", -degrees)
        );
        // A zero duration makes the rotation take effect at once rather than animate.
        set.setDuration(0);
        set.start();

        zoomLevelSeekBar.setCurrentDegress(degrees);
        foucingLevelSeekBar.setCurrentDegress(degrees);
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Callbacks for drag-driven changes; newProgress is the raw seek bar value, before the
     * one-decimal rounding used for the labels.
     */
    public interface ZoomAndFocusingViewLisener {
        public void slideControlLayoutZoomParameterChange(float newProgress, boolean ifBackFlag);

        public void slideControlLayoutFoucingParameterChange(float newProgress, boolean ifBackFlag);
    }

    // Hides whichever seek bar is showing once the delayed dismiss message arrives
    static class MyHandler extends Handler {
        /**
         * The queued delayed message holds this handler, so the handler keeps only a weak
         * reference and does not hold the layout strongly.
         */
        private WeakReference<ZoomAndFocusingLayout> weakReference;

        MyHandler(ZoomAndFocusingLayout layout) {
            this.weakReference = new WeakReference<>(layout);
        }

        @Override
        public void handleMessage(Message msg) {
            ZoomAndFocusingLayout layout = weakReference.get();
            // Drops the message if the layout has been collected or its handler is not set yet.
            if (layout == null || layout.mHandler == null) return;

            switch (msg.what) {
                case msg_dissmiss_seekbar:
                    // Clears any other queued dismiss, then hides only one bar, checking focus
                    // before zoom in the same order as the strip's touch listener.
                    layout.mHandler.removeMessages(msg_dissmiss_seekbar);
                    if (layout.foucingLevelSeekBar.getVisibility() == View.VISIBLE) {
                        layout.foucingLevelSeekBar.setVisibility(View.GONE);
                    } else if (layout.zoomLevelSeekBar.getVisibility() == View.VISIBLE) {
                        layout.zoomLevelSeekBar.setVisibility(View.GONE);
                    }
                    break;
            }
        }
    }

}

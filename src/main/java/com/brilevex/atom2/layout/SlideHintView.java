/*
 * RelativeLayout whose content can be dragged downward, by up to sunViewHight pixels, through a
 * negative scrollY. On release it snaps either to the closed offset of -sunViewHight or back to 0.
 * A GestureDetector gets every touch first and reports single taps above the bottom strip as
 * onclick. computeScroll reports goneDone once a drag that started fully open has reached the
 * closed offset.
 */
package com.brilevex.atom2.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

public class SlideHintView extends RelativeLayout {
    private static final String TAG = "SlideMenu";
    private int downY;

    /**
     * Length of the drag in pixels, and the height of the strip at the bottom where taps are
     * ignored.
     */
    private int sunViewHight = 1000;
    private boolean isShow;
    private SlideHintViewLisener slideHintViewLisener;
    private GestureDetector gestureDetector;

    public SlideHintView(Context context) {
        super(context);
        init();
    }

    public SlideHintView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    private void init() {
        gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                // Taps inside the bottom sunViewHight pixels are ignored. With a height of 1920
                // and the default 1000, only taps with y at or below 920 reach onclick.
                if (e.getY() > SlideHintView.this.getHeight() - sunViewHight) {
                    return false;
                }
                if (slideHintViewLisener != null) {
                    slideHintViewLisener.onclick();
                }
                return true;
            }
        });
    }

    public void setSlideHintViewLisener(SlideHintViewLisener s) {
        slideHintViewLisener = s;
    }

    public void setSunViewHight(int hight) {
        Log.d(TAG, "setSunViewHight: sunViewHight =" + hight);
        sunViewHight = hight;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        gestureDetector.onTouchEvent(event);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = (int) event.getY();
                // A drag can move the content only if it starts while the content is at rest at
                // offset 0.
                isShow = getScrollY() == 0;
                break;
            case MotionEvent.ACTION_MOVE:
                int moveY = (int) event.getY();
                int distance = moveY - downY;
                if (isShow) {
                    // An upward drag is clamped to 0 and downY moves to the current point, so a
                    // later downward drag is measured from there and the content does not jump.
                    if (distance < 0) {
                        distance = 0;
                        downY = moveY;
                    }
                    // The content moves down by the drag distance, up to sunViewHight. With the
                    // default 1000, a 400px drag gives scrollY -400, and a 1500px drag stops at
                    // -1000.
                    scrollTo(0, -(distance <= sunViewHight ? distance : sunViewHight));
                } else {
                    scrollTo(0, 0);
                }
                break;
            case MotionEvent.ACTION_UP:
                // Dragging past a third of the length closes. With 1000, the limit is -333
                // (integer division), so -400 closes and -200 springs back to 0.
                if (getScrollY() < -sunViewHight / 3) {
                    closeMenu();
                } else {
                    openMenu();
                }
                break;
            default:
                break;
        }
        // Always returns true, so the view keeps receiving the MOVE and UP events of the gesture.
        return true;
    }


    @Override
    public void computeScroll() {
        super.computeScroll();
        // isShow is set only on ACTION_DOWN, so goneDone fires only for a gesture that began fully
        // open. It fires each time computeScroll runs while the closed offset is held.
        if (isShow && getScrollY() == -sunViewHight) {
            if (slideHintViewLisener != null) {
                slideHintViewLisener.goneDone();
            }
        }
    }

    private void closeMenu() {
        scrollTo(0, -sunViewHight);
    }

    private void openMenu() {
        scrollTo(0, 0);
    }

    public interface SlideHintViewLisener {
        void goneDone();

        void onclick();
    }

}

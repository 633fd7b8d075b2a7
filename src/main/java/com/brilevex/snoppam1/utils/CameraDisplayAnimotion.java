/*
 * Animates UI views when an orientation code changes, using nineoldandroids animators. The code
 * runs 1 to 8 in the first method and 1 to 4 in the second. updateUiToOrientationChange rotates a
 * list of views together over 300 ms. topListAnimotion builds one static AnimatorSet that rotates
 * and shifts a ListView and posts a runnable that starts it; when the set ends, the target
 * orientation is written into CameraService.ORIENTATION and the set is cleared. Because that
 * orientation changes only on animation end, the branch a later call takes depends on the last
 * animation that finished.
 */
package com.brilevex.snoppam1.utils;

import com.brilevex.common.utils.Logger;
import android.content.Context;
import android.graphics.Point;
import android.view.View;
import android.widget.ListView;

import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.brilevex.snoppam1.service.CameraService;

import java.util.ArrayList;

public class CameraDisplayAnimotion {
    private static final String TAG = CameraDisplayAnimotion.class.getSimpleName();
    /**
     * Target orientation of the most recently built top-list animation; the end listener reads it
     * at end time, so a newer call's value is the one committed.
     */
    private static int TO_ORIENTATION = 1;

    /**
     * Each code picks one start and end rotation shared by every view: e.g., 4 turns from 0 to -90
     * degrees and 1 from 90 back to 0. Only the set for the given code gets animators and is
     * started; a code outside 1 to 8 starts nothing.
     */
    public static void updateUiToOrientationChange(int cameraDisplayOrientation, ArrayList<View> list_need_rotation) {
        AnimatorSet from_0 = new AnimatorSet();
        AnimatorSet from_90 = new AnimatorSet();
        AnimatorSet from_180 = new AnimatorSet();
        AnimatorSet from_270 = new AnimatorSet();

        AnimatorSet from_1315 = new AnimatorSet();
        AnimatorSet from_45 = new AnimatorSet();
        AnimatorSet from_135 = new AnimatorSet();
        AnimatorSet from_225 = new AnimatorSet();


        for (View view : list_need_rotation) {
            if (cameraDisplayOrientation == 8) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", 90f,270f);
                from_1315.playTogether(ib);
            } else if (cameraDisplayOrientation == 7) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", 270f,90f);
                from_45.playTogether(ib);
            } else if (cameraDisplayOrientation == 5) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", 90f,-90f);
                from_135.playTogether(ib);
            } else if (cameraDisplayOrientation == 6) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", -90f,90f);
                from_225.playTogether(ib);
            } else if (cameraDisplayOrientation == 2) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", -90f,0f);
                from_180.playTogether(ib);
            } else if (cameraDisplayOrientation == 4) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", 0f,-90f);
                from_0.playTogether(ib);
            } else if (cameraDisplayOrientation == 3) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", 0f,90f);
                from_90.playTogether(ib);
            } else if (cameraDisplayOrientation == 1) {
                ObjectAnimator ib = ObjectAnimator.ofFloat(view, "rotation", 90f,0f);
                from_270.playTogether(ib);
            }
        }
        if (cameraDisplayOrientation == 4) {
            from_0.setDuration(300).start();
        } else if (cameraDisplayOrientation == 3) {
            from_90.setDuration(300).start();
        } else if (cameraDisplayOrientation == 2) {
            from_180.setDuration(300).start();
        } else if (cameraDisplayOrientation == 1) {
            from_270.setDuration(300).start();
        } else if (cameraDisplayOrientation == 7) {
            from_45.setDuration(300).start();
        } else if (cameraDisplayOrientation == 5) {
            from_135.setDuration(300).start();
        } else if (cameraDisplayOrientation == 6) {
            from_225.setDuration(300).start();
        } else if (cameraDisplayOrientation == 8) {
            from_1315.setDuration(300).start();
        }
    }

    private static AnimatorSet topListAnimotion;
    private static boolean isAnimStart = true;
    /**
     * Reads topListAnimotion when it runs, not when posted, so it starts whichever set the latest
     * call built, and does nothing once that set has ended and been cleared.
     */
    static Runnable startAnimRunnable = new Runnable() {
        @Override
        public void run() {
            if(topListAnimotion!=null) {
                topListAnimotion.setDuration(300).start();
            }
        }
    };
    /**
     * Synchronized on the class so two callers cannot interleave writes to the static set and
     * target orientation. Orientation 1 to 4 chooses the animation; any other value leaves the set
     * empty but still adds the listeners and posts it.
     */
    public static synchronized void topListAnimotion(Context context, int orientation,ListView topListView){

        context.getResources();
        int height = topListView.getHeight();
        Point sizePoint = DisplayUtil.getScreenMetrics(context);
        int width = sizePoint.x;
        int hight = sizePoint.y;
        // Offset that centres the list's height within the screen width; e.g., width 1080 and
        // height 200 give 440 pixels, used as the start translation for orientations 1 and 2.
        int margin =  (width/2) - height/2;
        topListAnimotion  = new AnimatorSet();
        if(orientation == 4){
            TO_ORIENTATION = 4;
            ObjectAnimator rotate;
            ObjectAnimator trsX;
            ObjectAnimator trsY;
            // Either branch rotates 0 to -90 degrees and moves the list from 0 to -80 dp on X and
            // -100 dp on Y.
            if(3 == CameraService.ORIENTATION){
                Logger.i(TAG, "123");
                rotate = ObjectAnimator.ofFloat(topListView, "rotation", 0f,-90f);
                trsX = ObjectAnimator.ofFloat(topListView, "translationX", 0,DisplayUtil.dip2px(context,-80) );
                trsY = ObjectAnimator.ofFloat(topListView, "translationY", 0, DisplayUtil.dip2px(context,-100));
            }else{
                Logger.i(TAG, "456");
                rotate = ObjectAnimator.ofFloat(topListView, "rotation", 0f,-90f);
                trsX = ObjectAnimator.ofFloat(topListView, "translationX",0,  DisplayUtil.dip2px(context,-80));
                trsY = ObjectAnimator.ofFloat(topListView, "translationY",0,  DisplayUtil.dip2px(context,-100));
            }
            // Nodes added by separate play calls with no ordering between them start together.
            topListAnimotion.play(rotate);
            topListAnimotion.play(trsX);
            topListAnimotion.play(trsY);
        }else if(orientation == 2){
            TO_ORIENTATION = 2;
            // Starts shifted by -margin on both axes and slides back to 0 while turning from 0 to
            // -180 degrees.
            topListAnimotion.playTogether(ObjectAnimator.ofFloat(topListView, "rotation", 0f,-180f), ObjectAnimator.ofFloat(topListView, "translationX", -margin,0),
                    ObjectAnimator.ofFloat(topListView, "translationY", -margin,0) );
        }else if(orientation == 3){
            TO_ORIENTATION = 3;
            ObjectAnimator rotate;
            ObjectAnimator trsX;
            ObjectAnimator trsY;
            // Either branch turns 0 to 90 degrees with zero translation on both axes.
            if(4 == CameraService.ORIENTATION){
                rotate = ObjectAnimator.ofFloat(topListView, "rotation",0f ,90f );
                trsX = ObjectAnimator.ofFloat(topListView, "translationX", 0,DisplayUtil.dip2px(context,0) );
                trsY = ObjectAnimator.ofFloat(topListView, "translationY", 0, DisplayUtil.dip2px(context,0));
            }else{
                rotate =  ObjectAnimator.ofFloat(topListView, "rotation", 0f,90f);
                trsX = ObjectAnimator.ofFloat(topListView, "translationX",0, DisplayUtil.dip2px(context,0) );
                trsY = ObjectAnimator.ofFloat(topListView, "translationY",0,  DisplayUtil.dip2px(context,0) );
            }
            topListAnimotion.play(rotate);
            topListAnimotion.play(trsX);
            topListAnimotion.play(trsY);
        }else if(orientation == 1){
            TO_ORIENTATION = 1;
            // Starts shifted by +margin on both axes and slides back to 0 while turning from 90 to
            // 0 degrees.
            topListAnimotion.playTogether(ObjectAnimator.ofFloat(topListView, "rotation", 90f,0f), ObjectAnimator.ofFloat(topListView, "translationX", margin,0),
                    ObjectAnimator.ofFloat(topListView, "translationY", margin,0));
        }
        topListAnimotion.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still holds this set, so the end of an older set
                // does not drop a newer one built since.
                if (topListAnimotion == animation) {
                    topListAnimotion = null;
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        topListAnimotion.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // Committed only when the animation ends, so CameraService.ORIENTATION keeps its
                // old value while the list is still turning.
                CameraService.ORIENTATION = TO_ORIENTATION;
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        // Posted to the view's message queue, so the set starts on the UI thread in a later
        // message rather than inside this call.
        topListView.post(startAnimRunnable);
    }
}

/*
 * Places a marker image at the touch point over a camera preview while enabled, and on each such
 * touch grabs the current frame of the TextureView passed to open. open must come before touches
 * are handled, since it both enables the touch handling and supplies the preview that screenshots
 * reads. close disables the handling and hides the marker. The marker's size is cached after its
 * first layout and used to centre it on the touch. startTrack and stopTrack create and release a
 * LoopTask whose loop body reads a frame and sleeps one second.
 */
package com.brilevex.snoppam1.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.CameraProfile;
import com.brilevex.snoppam1.R;
import com.brilevex.atom2.task.LoopTask;
import com.brilevex.common.utils.Logger;
import com.brilevex.snoppam1.view.base.AbsLinearView;

public class CameraPhysicalTrackView extends AbsLinearView{

    public CameraProfile cameraProfile;
    /**
     * Marker size in pixels, 0 until the first layout pass has run.
     */
    public int tipsWidth = 0;
    public int tipsHeight = 0;
    public RelativeLayout trackLayout;
    public ImageView tipsView;
    public boolean isEnable = false;
    public LoopTask trackTask = null;
    private TextureView camearView;

    public CameraPhysicalTrackView(Context context) {
        super(context);
    }

    public CameraPhysicalTrackView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraPhysicalTrackView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public int setContentResID() {
        return R.layout.view_camera_physicaltrack_view;
    }

    @Override
    public void initData() {
        isEnable = false;
    }

    @Override
    public void onCreateView() {
        trackLayout = (RelativeLayout) absView.findViewById(R.id.view_camera_physicaltrack_layout);
        tipsView = (ImageView) absView.findViewById(R.id.view_camera_physicaltrack_tips_image);
        tipsView.setVisibility(View.INVISIBLE);
        trackLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Reads the profile from the account on every touch, whether or not tracking is
                // enabled.
                cameraProfile = M1Account.getInstance().userInfo.cameraProfile;
                if(isEnable){
                    setLocation(event);
                    screenshots();
                }
                // Returning false leaves the event unconsumed by this listener.
                return false;
            }
        });
        tipsView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                tipsWidth = tipsView.getWidth();
                tipsHeight = tipsView.getHeight();
                // Removed after the first call, so the size is captured only once.
                tipsView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });
    }

    @Override
    public void onDirectionChange(Activity activity, int changeUi) {

    }


    public void screenshots(){
        // Bounds check on the frame: with tipsHeight 40 the span is 80, so a marker at x 700 over
        // a 720-wide frame gives 780 and logs a warning. Nothing else is done with the frame.
        float width = tipsHeight * 2;
        float tx = tipsView.getX();
        float ex = tipsWidth/2;
        float ty = tipsView.getY();
        float ey = tipsHeight/2;
        Bitmap bitmap = camearView.getBitmap();
        if(tipsView.getX() + width > bitmap.getWidth()){
            Logger.w(TAG,"screenshots:超出屏幕边界");
        }

    }

    public void setLocation(MotionEvent event){
        if(tipsView.getVisibility() != View.VISIBLE){
            tipsView.setVisibility(View.VISIBLE);
        }
        // Centres the marker on the touch: a 40x40 marker touched at (100, 200) moves to (80,
        // 180). Integer division drops the half pixel for odd sizes.
        float tx = event.getX() - tipsWidth/2;
        float ty = event.getY() - tipsHeight/2;
        tipsView.setX(tx);
        tipsView.setY(ty);
    }

    public void startTrack(){
        trackTask = new LoopTask(new LoopTask.Task() {
            @Override
            public void onRun() {

            }
            @Override
            public void onLoop() {
                Logger.i(TAG,"onLoop");
                camearView.getBitmap();
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public void open(TextureView textureView){
        this.isEnable = true;
        this.camearView = textureView;
    }
    
    public void close(){
        this.isEnable = false;
        tipsView.setVisibility(View.INVISIBLE);
    }

    /**
     * Does nothing when no task exists; clearing the field lets startTrack build a new one.
     */
    public void stopTrack(){
        if(trackTask != null){
            trackTask.onStop();
            trackTask = null;
        }
    }

}

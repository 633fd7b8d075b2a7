/*
 * Shows a full-screen overlay during a panorama shot that the user cannot cancel. It counts photos
 * down from a total chosen by the saved panorama angle setting, then swaps to a spinning icon
 * while the images are combined, and ends in a result state that closes itself. The constructor
 * inflates the layout and calls show(), which runs onCreate to install it. Callers then drive it
 * through updateRemainPictureUI, showCompoundView and showCompoundResult, in that order.
 * derecitonChange counter-rotates the views to match the device orientation, and a private handler
 * carries out the delayed dismiss.
 */
package com.brilevex.atom2.dialog;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.common.model.atom2.Atom2Account;

import java.lang.ref.WeakReference;

/**
 * 全景拍照时弹出的dialog
 */

public class PanoramicDialog extends BaseDialog {

    private static final String TAG = "TakingPictureDialog";

    /**
     * Message code for the delayed self-dismiss that showCompoundResult queues.
     */
    private static final int MSG_DISSSMISS_DIALOG = 1;
    private View previewdialog;

    private MyHandler mHandler;

    private View ll_recorder_layout;
    private TextView describe;
    private ImageView compound_icon;

    private View whole_view;
    private RotateAnimation animation;
    private TextView compoundResultText;
    /**
     * Number of shots for the current panorama angle; it stays 0 if the stored setting matches
     * none of the switch cases below.
     */
    private int totalPicture;


    public PanoramicDialog(Context context, int style, int currentDegress) {
        super(context, style);
        this.currentDegress =currentDegress;
        mHandler = new MyHandler(this);
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_panorama_dialog, null);
        whole_view =previewdialog.findViewById(R.id.whole_view);
        ll_recorder_layout =previewdialog.findViewById(R.id.ll_recorder_layout);
        ll_recorder_layout.setVisibility(View.VISIBLE);
        describe= (TextView)previewdialog.findViewById(R.id.describe);
        compoundResultText= (TextView)previewdialog.findViewById(R.id.compoundResultText);
        compound_icon= (ImageView) previewdialog.findViewById(R.id.compound_icon);

        compound_icon.setVisibility(View.GONE);
        compoundResultText.setVisibility(View.GONE);

        // Maps the stored angle option to a shot count: 0 and 3 give 4, 1 gives 7, and 2 gives 10.
        int  panoramaAngle= Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle;
        switch (panoramaAngle){
            case 0:
                totalPicture =4;
                break;
            case 1:
                totalPicture =7;
                break;
            case 2:
                totalPicture =10;
                break;
            case 3:
                totalPicture =4;
                break;
        }

        describe.setText(getContext().getString(R.string.remain_picture_count)+":"+totalPicture);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // show() triggers onCreate, so the inflated layout becomes the content before the listener
        // and orientation code below run.
        show();

        // Stops the endless spin started in showCompoundView if the dialog closes while images are
        // still being combined.
        setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (compound_icon!=null){
                    compound_icon.clearAnimation();
                }
            }
        });
        derecitonChange(currentDegress);
    }


    /**
     * Views have no size until they are laid out, so the offsets computed in derecitonChange come
     * out as 0 at construction. Recomputing when focus arrives uses the measured sizes.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        derecitonChange(currentDegress);
    }

    public void showCompoundView(){
        compound_icon.setVisibility(View.VISIBLE);
        ll_recorder_layout.setVisibility(View.GONE);
        compoundResultText.setVisibility(View.GONE);
        // Spins the icon about its own centre at a steady rate, one full turn every 1.5 s. It
        // repeats until showCompoundResult or dismissal clears it.
        animation = new RotateAnimation(0f, 360f,
                Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        LinearInterpolator lir = new LinearInterpolator();
        animation.setInterpolator(lir);
        animation.setDuration(1500);//设置动画持续时间
        animation.setRepeatCount(Animation.INFINITE);//设置重复次数
        animation.setFillAfter(true);
        animation.setStartOffset(10);//执行前的等待时间
        compound_icon.setAnimation(animation);

    }

    public boolean isRecoderViewVisible(){
        return ll_recorder_layout.getVisibility()==View.VISIBLE;
    }

    /**
     * Ends the combining state and closes the dialog 1.5 s later. On failure the error text stays
     * visible until then; on success nothing is shown in the meantime.
     */
    public void showCompoundResult(boolean success){
        compound_icon.clearAnimation();
        compound_icon.setVisibility(View.GONE);
        ll_recorder_layout.setVisibility(View.GONE);
        compoundResultText.setVisibility(View.VISIBLE);
        // Dropping any queued dismiss first means repeated calls restart the 1.5 s wait instead of
        // stacking up several dismiss messages.
        mHandler.removeMessages(MSG_DISSSMISS_DIALOG);
        mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 1500);
        if (success){
            compoundResultText.setVisibility(View.GONE);
        }else {
            compoundResultText.setText(R.string.take_photo_faild);
        }
    }

    /**
     * Shows the total minus the argument; for example, totalPicture 7 and remaincount 3 displays
     * ":4" after the label.
     */
    public void updateRemainPictureUI(int remaincount){
        describe.setText(getContext().getString(R.string.remain_picture_count)+":"+(totalPicture -remaincount));
    }


    /**
     * Rotates the views by -currentDegress so they read upright when the device is turned. With
     * duration 0 the change is applied at once.
     */
    @Override
    public void derecitonChange(int currentDegress){
        if (compound_icon==null||compoundResultText==null||compoundResultText==null){
            return;
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(ObjectAnimator.ofFloat(compound_icon, "rotation",  -currentDegress));
        set.playTogether(ObjectAnimator.ofFloat(compoundResultText, "rotation",  -currentDegress));
        set.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "rotation",  -currentDegress));
        int translateX =0;
        int translateY =0;
        // At 90 and 270 the recorder label moves from the centre toward the lower left or lower
        // right edge, kept dp2px(10) away from it. For example, a width of 1000 and a label height
        // of 100 at 90 give translateX = -(500 - 50 - dp2px(10)). Any other angle, such as 180,
        // only rotates.
        switch (currentDegress){
            case 0:
                translateX =0;
                translateY =0;
                break;
            case 90:
                translateX =-(int)(whole_view.getWidth()/2-ll_recorder_layout.getHeight()/2-dp2px(10.f));
                translateY =(int)(whole_view.getHeight()/2-ll_recorder_layout.getHeight()/2-dp2px(10.f));
                break;
            case 270:
                translateX =(int)(whole_view.getWidth()/2-ll_recorder_layout.getHeight()/2-dp2px(10.f));
                translateY =(int)(whole_view.getHeight()/2-ll_recorder_layout.getHeight()/2-dp2px(10.f));
                break;
        }
        set.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationX",0, translateX));
        set.playTogether(ObjectAnimator.ofFloat(ll_recorder_layout, "translationY",  0,translateY));
        set.setDuration(0);
        set.start();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        // Fills the whole display with no title bar and no status bar.
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }

    /**
     * Holds the dialog weakly so that a pending delayed dismiss does not keep the dialog
     * reachable. A message that arrives after the dialog has been collected is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<PanoramicDialog> weakReference;

        MyHandler(PanoramicDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }
        @Override
        public void handleMessage(Message msg) {
            PanoramicDialog dialog = weakReference.get();
            if (dialog != null && dialog.mHandler != null) {
                Log.d(TAG, "handleMessage: msg.what =" + msg.what);
                switch (msg.what) {
                    case MSG_DISSSMISS_DIALOG:
                        dialog.dismiss();
                        break;
                }
            }
        }
    }

}

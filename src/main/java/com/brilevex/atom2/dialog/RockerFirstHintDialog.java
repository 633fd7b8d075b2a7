/*
 * Runs a five-step first-use tutorial in a full-screen, non-cancellable dialog and keeps it turned
 * against the angle stored in currentDegress. The constructor builds every view, fills the two
 * scroll pickers, hides all pages and calls nextStep once. Each button press calls nextStep again,
 * which swaps to the next page and plays a two-stage slide-in; the end of the second stage reaches
 * this class as AnimatorListener and re-enables the buttons. derecitonChange resizes, offsets and
 * rotates whole_view and picks the visible button; it runs from the constructor, on focus changes
 * and through its override. Pressing gotIt on the last page saves a preference and dismisses.
 */
package com.brilevex.atom2.dialog;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.HintFoucingVerticalSeekBar;
import com.brilevex.atom2.customview.HintZoomVerticalSeekBar;
import com.brilevex.atom2.customview.scrollerview.HintBitmapScrollPicker;
import com.brilevex.atom2.model.BitmapStringModel;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.atom2.utils.SharedPreferencesUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Registered as the listener of only the second animation set in steps 2 to 5, so its
 * onAnimationEnd marks the moment the buttons may be pressed again.
 */
public class RockerFirstHintDialog extends BaseDialog implements Animator.AnimatorListener {
    private static final String TAG = "RockerFirstHintDialog";
    /**
     * Count of nextStep calls so far: 0 until the constructor's first call, 1 to 5 for the page on
     * screen, and nothing further changes once it passes 5.
     */
    private int currentStep;
    private View view;
    /**
     * Root view that derecitonChange resizes, translates and rotates as a whole.
     */
    private View whole_view;
    private View firstPage;
    private View secondPage;
    private HintZoomVerticalSeekBar hintzoomseekbar;
    private ImageView zoomImage;
    private TextView zoomText;

    private View thirdlyPage;
    private HintFoucingVerticalSeekBar foucingSeekBar;
    private ImageView foucingImage;
    private TextView foucingText;

    private View fourthlyPage;
    private HintBitmapScrollPicker ShootingbitmapScrollPicker;
    private View shootingModelControlView;
    private ImageView shootingImage;
    private TextView shootingText;

    private View fifthPage;
    private HintBitmapScrollPicker followingbitmapScrollPicker;
    private View followingModelControlView;
    private ImageView followingImage;
    private TextView followingText;
    /**
     * nextStepP is shown when currentDegress is 0 or 180 and nextStepL for any other angle; both
     * only advance the step, while gotIt appears on the fifth page.
     */
    private Button nextStepP;
    private Button nextStepL;
    private Button gotIt;

    /**
     * Activity size in pixels passed by the caller; derecitonChange swaps the two into
     * whole_view's size when the angle is not 0 or 180.
     */
    private int activityWidth,activityHeight;

    public RockerFirstHintDialog(Context context, int theme, int currentDegress, int activityWidth, int activityHeight) {
        super(context, theme);
        this.currentDegress = currentDegress;
        // Inflated without a parent so it can be handed to setContentView in onCreate.
        view = LayoutInflater.from(context).inflate(R.layout.atom2_rockerfirsthintdialog_layout, null);
        whole_view = view.findViewById(R.id.whole_view);

        firstPage = view.findViewById(R.id.firstPage);
        secondPage = view.findViewById(R.id.secondPage);
        hintzoomseekbar = (HintZoomVerticalSeekBar) view.findViewById(R.id.hintzoomseekbar);
        zoomImage = (ImageView) view.findViewById(R.id.zoomImage);
        zoomText = (TextView) view.findViewById(R.id.zoomText);

        thirdlyPage = view.findViewById(R.id.thirdlyPage);
        foucingSeekBar = (HintFoucingVerticalSeekBar) view.findViewById(R.id.foucingSeekBar);
        foucingImage = (ImageView) view.findViewById(R.id.foucingImage);
        foucingText = (TextView) view.findViewById(R.id.foucingText);

        fourthlyPage = view.findViewById(R.id.fourthlyPage);
        ShootingbitmapScrollPicker = (HintBitmapScrollPicker) view.findViewById(R.id.ShootingbitmapScrollPicker);
        shootingModelControlView = view.findViewById(R.id.shootingModelControlView);
        shootingImage = (ImageView) view.findViewById(R.id.shootingImage);
        shootingText = (TextView) view.findViewById(R.id.shootingText);

        fifthPage = view.findViewById(R.id.fifthPage);
        followingbitmapScrollPicker = (HintBitmapScrollPicker) view.findViewById(R.id.followingbitmapScrollPicker);
        followingModelControlView = view.findViewById(R.id.followingModelControlView);
        followingImage = (ImageView) view.findViewById(R.id.followingImage);
        followingText = (TextView) view.findViewById(R.id.followingText);

        nextStepP = (Button) view.findViewById(R.id.nextStepP);
        nextStepL = (Button) view.findViewById(R.id.nextStepL);
        gotIt = (Button) view.findViewById(R.id.gotIt);

        // New lists filled from DataLoadsUtils, so each picker receives its own list rather than
        // the one the utility returned.
        List<BitmapStringModel> followingBitmapList = new ArrayList<>();
        List<BitmapStringModel> shootingBitmapList = new ArrayList<>();
        shootingBitmapList.addAll(DataLoadsUtils.getInstance().getShootingbitmapList(context));
        followingBitmapList.addAll(DataLoadsUtils.getInstance().getFollowingbitmapList(context));
        ShootingbitmapScrollPicker.setData(shootingBitmapList);
        followingbitmapScrollPicker.setData(followingBitmapList);
        nextStepP.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
        nextStepL.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextStep();
            }
        });
        gotIt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotIt();
            }
        });
        // Neither back nor an outside touch closes the dialog; the only dismiss call in this class
        // is in gotIt.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // show() creates the dialog and runs onCreate, which sets view as content. The pages are
        // hidden afterwards so that only the page chosen by nextStep is visible, whatever the
        // layout's defaults.
        show();
        firstPage.setVisibility(View.GONE);
        secondPage.setVisibility(View.GONE);
        thirdlyPage.setVisibility(View.GONE);
        fourthlyPage.setVisibility(View.GONE);
        fifthPage.setVisibility(View.GONE);
        // Moves currentStep from 0 to 1, showing the first page with nextStepP.
        nextStep();
        // The activity size must be stored before the derecitonChange call below, which reads it
        // for whole_view's size and offset.
        this.activityWidth = activityWidth;
        this.activityHeight = activityHeight;
        Log.e(TAG, "RockerFirstHintDialog: activityWidth ="+activityWidth+",activityHeight ="+activityHeight );
        derecitonChange(currentDegress);
    }

    /**
     * Toggles all three buttons together: false at the start of steps 2 to 5, true again from
     * onAnimationEnd.
     */
    private void setCanClick(boolean canClick){
        if (canClick) {
            nextStepP.setClickable(true);
            nextStepL.setClickable(true);
            gotIt.setClickable(true);
        }else {
            nextStepP.setClickable(false);
            nextStepL.setClickable(false);
            gotIt.setClickable(false);
        }
    }



    /**
     * Steps 2 to 5 first disable the buttons and hide the page's image and text, then slide the
     * page's control in over 400 ms. When that ends, the end callback shows the image and text,
     * moves them 30 px and fades alpha from 0 to 1 over another 400 ms. Only this second set
     * reports to the dialog, so the buttons come back about 800 ms after the press.
     */
    private void nextStep() {
        currentStep++;
        switch (currentStep) {
            case 1:
                firstPage.setVisibility(View.VISIBLE);
                // Step 1 uses nextStepP whatever the angle and leaves the buttons clickable;
                // derecitonChange likewise keeps nextStepP on the first page.
                nextStepP.setVisibility(View.VISIBLE);
                nextStepL.setVisibility(View.GONE);
                break;
            case 2:
                setCanClick(false);

                firstPage.setVisibility(View.GONE);
                secondPage.setVisibility(View.VISIBLE);
                zoomImage.setVisibility(View.GONE);
                zoomText.setVisibility(View.GONE);
                AnimatorSet hintHeatSet = new AnimatorSet();
                // Slides the zoom seek bar in from 200 px left of its resting place.
                hintHeatSet.playTogether(ObjectAnimator.ofFloat(hintzoomseekbar, "translationX", new float[]{-200, 0}));
                hintHeatSet.setDuration(400);
                hintHeatSet.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // The image and text become visible only now, after the bar has settled.
                        zoomImage.setVisibility(View.VISIBLE);
                        zoomText.setVisibility(View.VISIBLE);
                        AnimatorSet hintImageSet = new AnimatorSet();
                        hintImageSet.playTogether(ObjectAnimator.ofFloat(zoomImage, "translationX", new float[]{-30, 0}));
                        hintImageSet.playTogether(ObjectAnimator.ofFloat(zoomImage, "alpha", new float[]{0, 1}));
                        hintImageSet.playTogether(ObjectAnimator.ofFloat(zoomText, "translationX", new float[]{-30, 0}));
                        hintImageSet.playTogether(ObjectAnimator.ofFloat(zoomText, "alpha", new float[]{0, 1}));
                        hintImageSet.setDuration(400);
                        // Reporting to the dialog rather than to this inner listener is what
                        // re-enables the buttons.
                        hintImageSet.addListener(RockerFirstHintDialog.this);
                        hintImageSet.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                hintHeatSet.start();
                // Angles 0 and 180 use nextStepP and any other angle nextStepL; the same rule
                // repeats in steps 3 and 4 and in derecitonChange.
                if (currentDegress == 0 || currentDegress == 180) {
                    nextStepP.setVisibility(View.VISIBLE);
                    nextStepL.setVisibility(View.GONE);
                } else {
                    nextStepP.setVisibility(View.GONE);
                    nextStepL.setVisibility(View.VISIBLE);
                }
                break;
            case 3:
                setCanClick(false);
                secondPage.setVisibility(View.GONE);
                thirdlyPage.setVisibility(View.VISIBLE);
                foucingImage.setVisibility(View.GONE);
                foucingText.setVisibility(View.GONE);
                AnimatorSet pushvideoset = new AnimatorSet();
                // Mirror of step 2: the focusing bar enters from 200 px to the right, and its
                // image and text from 30 px right.
                pushvideoset.playTogether(ObjectAnimator.ofFloat(foucingSeekBar, "translationX", new float[]{200, 0}));
                pushvideoset.setDuration(400);
                pushvideoset.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        foucingImage.setVisibility(View.VISIBLE);
                        foucingText.setVisibility(View.VISIBLE);
                        AnimatorSet pushvideoimageset = new AnimatorSet();
                        pushvideoimageset.playTogether(ObjectAnimator.ofFloat(foucingImage, "translationX", new float[]{30, 0}));
                        pushvideoimageset.playTogether(ObjectAnimator.ofFloat(foucingImage, "alpha", new float[]{0, 1}));
                        pushvideoimageset.playTogether(ObjectAnimator.ofFloat(foucingText, "translationX", new float[]{30, 0}));
                        pushvideoimageset.playTogether(ObjectAnimator.ofFloat(foucingText, "alpha", new float[]{0, 1}));
                        pushvideoimageset.setDuration(400);
                        pushvideoimageset.addListener(RockerFirstHintDialog.this);
                        pushvideoimageset.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                pushvideoset.start();
                if (currentDegress == 0 || currentDegress == 180) {
                    nextStepP.setVisibility(View.VISIBLE);
                    nextStepL.setVisibility(View.GONE);
                } else {
                    nextStepP.setVisibility(View.GONE);
                    nextStepL.setVisibility(View.VISIBLE);
                }
                break;
            case 4:
                setCanClick(false);
                thirdlyPage.setVisibility(View.GONE);
                fourthlyPage.setVisibility(View.VISIBLE);
                shootingImage.setVisibility(View.GONE);
                shootingText.setVisibility(View.GONE);
                AnimatorSet shootingpushvideoset = new AnimatorSet();
                // Steps 4 and 5 animate translationY instead: this control drops in from 200 px
                // above, and its image and text from 30 px above.
                shootingpushvideoset.playTogether(ObjectAnimator.ofFloat(shootingModelControlView, "translationY", new float[]{-200, 0}));
                shootingpushvideoset.setDuration(400);
                shootingpushvideoset.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        shootingImage.setVisibility(View.VISIBLE);
                        shootingText.setVisibility(View.VISIBLE);
                        AnimatorSet shootingMsetImageset = new AnimatorSet();
                        shootingMsetImageset.playTogether(ObjectAnimator.ofFloat(shootingImage, "translationY", new float[]{-30, 0}));
                        shootingMsetImageset.playTogether(ObjectAnimator.ofFloat(shootingImage, "alpha", new float[]{0, 1}));
                        shootingMsetImageset.playTogether(ObjectAnimator.ofFloat(shootingText, "translationY", new float[]{-30, 0}));
                        shootingMsetImageset.playTogether(ObjectAnimator.ofFloat(shootingText, "alpha", new float[]{0, 1}));
                        shootingMsetImageset.setDuration(400);
                        shootingMsetImageset.addListener(RockerFirstHintDialog.this);
                        shootingMsetImageset.start();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                shootingpushvideoset.start();
                if (currentDegress == 0 || currentDegress == 180) {
                    nextStepP.setVisibility(View.VISIBLE);
                    nextStepL.setVisibility(View.GONE);
                } else {
                    nextStepP.setVisibility(View.GONE);
                    nextStepL.setVisibility(View.VISIBLE);
                }
                break;
            case 5:
                setCanClick(false);
                fourthlyPage.setVisibility(View.GONE);
                fifthPage.setVisibility(View.VISIBLE);
                // On the last page both next buttons are hidden and gotIt is shown, so gotIt is
                // the only action left.
                nextStepP.setVisibility(View.GONE);
                nextStepL.setVisibility(View.GONE);
                gotIt.setVisibility(View.VISIBLE);
                followingImage.setVisibility(View.GONE);
                followingText.setVisibility(View.GONE);
                AnimatorSet followingpushvideoset = new AnimatorSet();
                // The following control rises from 200 px below; its image and text from 30 px
                // below.
                followingpushvideoset.playTogether(ObjectAnimator.ofFloat(followingModelControlView, "translationY", new float[]{200, 0}));
                followingpushvideoset.setDuration(400);
                followingpushvideoset.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        followingImage.setVisibility(View.VISIBLE);
                        followingText.setVisibility(View.VISIBLE);

                        AnimatorSet followingMsetImageset = new AnimatorSet();
                        followingMsetImageset.playTogether(ObjectAnimator.ofFloat(followingImage, "translationY", new float[]{30, 0}));
                        followingMsetImageset.playTogether(ObjectAnimator.ofFloat(followingImage, "alpha", new float[]{0, 1}));
                        followingMsetImageset.playTogether(ObjectAnimator.ofFloat(followingText, "translationY", new float[]{30, 0}));
                        followingMsetImageset.playTogether(ObjectAnimator.ofFloat(followingText, "alpha", new float[]{0, 1}));
                        followingMsetImageset.setDuration(400);
                        followingMsetImageset.addListener(RockerFirstHintDialog.this);
                        followingMsetImageset.start();

                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                followingpushvideoset.start();
                break;
            // Reached on any call after step 5; nothing changes.
            default:
                break;
        }
    }

    /**
     * Reached only from the gotIt button, which nextStep shows at step 5 and derecitonChange keeps
     * shown on that page.
     */
    private void gotIt() {
        SharedPreferencesUtils.saveNeverHintRocker(getContext());
        dismiss();
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplies the stored angle whenever focus changes, so the layout is set again once the
        // window is up and each time focus returns.
        derecitonChange(currentDegress);
        if (whole_view != null) {
            derecitonChange(currentDegress);
        }
    }

    /**
     * Records the angle even when whole_view is missing, then lays out whole_view for it. For
     * angles other than 0 and 180 whole_view takes the activity size swapped and is shifted so its
     * centre meets the activity centre; for 0 and 180 it fills the parent with no shift. The
     * rotation and both translations are applied at once through a zero-duration AnimatorSet.
     */
    @Override
    public void derecitonChange(int derection) {
        currentDegress = derection;
        if (whole_view == null) {
            return;
        }
        AnimatorSet btnSet = new AnimatorSet();
        ViewGroup.LayoutParams layout = whole_view.getLayoutParams();
        //按activity宽高交换
        if(currentDegress!=0 && currentDegress!=180){
            // Example: an activity of 1080 x 1920 gives whole_view 1920 wide and 1080 tall,
            // shifted by -420 in x and +420 in y. Placed at the origin, its centre moves from
            // (960, 540) to (540, 960), the activity centre, and rotating about that centre fits
            // it to the screen. Integer division drops half a pixel when the difference is odd.
            btnSet.playTogether(ObjectAnimator.ofFloat(whole_view, "translationX", new float[]{(activityWidth-activityHeight)/2}));
            btnSet.playTogether(ObjectAnimator.ofFloat(whole_view, "translationY", new float[]{(activityHeight-activityWidth)/2}));
            layout.height = activityWidth;
            layout.width = activityHeight;
            // Button choice follows the visible page: gotIt on the fifth, nextStepP on the first
            // as in step 1, and nextStepL otherwise.
            if (fifthPage.getVisibility() == View.VISIBLE) {
                nextStepP.setVisibility(View.GONE);
                nextStepL.setVisibility(View.GONE);
                gotIt.setVisibility(View.VISIBLE);
            } else if (firstPage.getVisibility() == View.VISIBLE) {
                nextStepP.setVisibility(View.VISIBLE);
                nextStepL.setVisibility(View.GONE);
                gotIt.setVisibility(View.GONE);
            }else{
                nextStepP.setVisibility(View.GONE);
                nextStepL.setVisibility(View.VISIBLE);
                gotIt.setVisibility(View.GONE);
            }
            // The pickers get different setVisibleAndCenter arguments for the swapped size: 2 and
            // 5 here, 1 and 3 for 0 and 180.
            ShootingbitmapScrollPicker.setVisibleAndCenter(2, 5);
            followingbitmapScrollPicker.setVisibleAndCenter(2, 5);
        } else {
            // For 0 and 180 the translations go back to 0 so an earlier swap leaves no offset
            // behind.
            layout.height = ViewGroup.LayoutParams.MATCH_PARENT;
            layout.width = ViewGroup.LayoutParams.MATCH_PARENT;
            btnSet.playTogether(ObjectAnimator.ofFloat(whole_view, "translationX", new float[]{0}));
            btnSet.playTogether(ObjectAnimator.ofFloat(whole_view, "translationY", new float[]{0}));
            if (fifthPage.getVisibility() == View.VISIBLE) {
                nextStepP.setVisibility(View.GONE);
                nextStepL.setVisibility(View.GONE);
                gotIt.setVisibility(View.VISIBLE);
            } else {
                nextStepP.setVisibility(View.VISIBLE);
                nextStepL.setVisibility(View.GONE);
                gotIt.setVisibility(View.GONE);
            }
            ShootingbitmapScrollPicker.setVisibleAndCenter(1, 3);
            followingbitmapScrollPicker.setVisibleAndCenter(1, 3);
        }
        // The layout params are set again so that the changed width and height take effect.
        whole_view.setLayoutParams(layout);
        // Turns the content opposite to the stored angle. With a zero duration, the single-value
        // animators jump straight to their targets.
        btnSet.playTogether(ObjectAnimator.ofFloat(whole_view, "rotation", new float[]{-currentDegress}));
        btnSet.setDuration(0);
        btnSet.start();
    }

    /**
     * Runs from show() in the constructor; the window is made full screen with no title so
     * whole_view can span the activity size.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

    }


    @Override
    public void onAnimationStart(Animator animation) {
        Log.d(TAG, "onAnimationStart: ");
    }

    /**
     * Fires when the image-and-text set of steps 2 to 5 ends, unlocking the buttons for the next
     * press.
     */
    @Override
    public void onAnimationEnd(Animator animation) {
        Log.d(TAG, "onAnimationEnd: ");
        setCanClick(true);
    }

    @Override
    public void onAnimationCancel(Animator animation) {
        Log.d(TAG, "onAnimationCancel: ");
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        Log.d(TAG, "onAnimationRepeat: ");
    }
}

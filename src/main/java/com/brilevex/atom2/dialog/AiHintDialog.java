/*
 * Shows a full-screen hint that cannot be cancelled, with an animated gif and a "never show again"
 * toggle. The content exists twice: a portrait panel (useView) and a landscape panel (the
 * L-prefixed views), chosen by currentDegress. The constructor inflates and wires everything and
 * then shows the dialog. On the first window focus after layout, the landscape panel is resized
 * and the panel matching the orientation slides in. Leaving goes through SlideHintView callbacks,
 * and a selected toggle is saved through SharedPreferencesUtils before the dialog closes.
 */
package com.brilevex.atom2.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.brilevex.atom2.R;
import com.brilevex.atom2.layout.SlideHintView;
import com.brilevex.atom2.utils.SharedPreferencesUtils;

public class AiHintDialog extends BaseDialog implements View.OnClickListener {
    private View view;
    private SlideHintView whole_view;
    private View useView, neverHintView;
    private ImageView gifImage,neverHintImage;
    private TextView neverHintText;
    private View LuseView, LneverHintView;
    private ImageView LgifImage,LneverHintImage;
    private TextView LneverHintText;
    /**
     * Flipped by either never-hint row and read at dismissal to decide whether to save the
     * preference.
     */
    private boolean isSelectNeverHint;
    private static final String TAG = "GestureHintDialog";
    /**
     * One-shot guard so the panel sizing and slide-in run once, even though focus can change many
     * times.
     */
    private boolean hasInitLuseView;

    public AiHintDialog(Context context, int theme,int currentDegress) {
        super(context, theme);
        this.currentDegress = currentDegress;
        view = LayoutInflater.from(context).inflate(R.layout.atom2_ai_hintdialog_layout, null);
        whole_view = view.findViewById(R.id.whole_view);
        useView = view.findViewById(R.id.useView);
        gifImage = view.findViewById(R.id.gifImage);
        neverHintView = view.findViewById(R.id.neverHintView);
        neverHintImage = view.findViewById(R.id.neverHintImage);
        neverHintText = view.findViewById(R.id.neverHintText);
        LuseView = view.findViewById(R.id.LuseView);
        LgifImage = view.findViewById(R.id.LgifImage);
        LneverHintView= view.findViewById(R.id.LneverHintView);
        LneverHintImage = view.findViewById(R.id.LneverHintImage);
        LneverHintText = view.findViewById(R.id.LneverHintText);



        // There are two exits. goneDone dismisses at once with no exit animation, while onclick
        // goes through dissmissDialog, which animates out first. Both save the toggle if it is
        // set.
        whole_view.setSlideHintViewLisener(new SlideHintView.SlideHintViewLisener() {
            @Override
            public void goneDone() {
                if (isSelectNeverHint) {
                    SharedPreferencesUtils.saveNeverHintAi(getContext());
                }
                AiHintDialog.this.dismiss();
                Log.d(TAG, "goneDone: ");
            }

            @Override
            public void onclick() {
                dissmissDialog();
                Log.d(TAG, "onclick: ");
            }
        });
        // Only the two never-hint rows are registered with this listener here.
        neverHintView.setOnClickListener(this);
        LneverHintView.setOnClickListener(this);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        // The first show() runs onCreate, which calls setContentView(view). That is why the view
        // must be inflated above before this call.
        show();

        // The same gif is loaded into both panels so whichever one is visible shows it.
        Glide.with(context).load(R.drawable.track_gif).into(gifImage);
        Glide.with(context).load(R.drawable.track_gif).into(LgifImage);
        isSelectNeverHint = false;
        // Applies the unchecked look to both rows at startup.
        neverHintViewUIChange(isSelectNeverHint);

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A non-zero height means layout has already happened; focus can arrive earlier, and the
        // check then waits for a later callback.
        if (LuseView != null&&!hasInitLuseView&&LuseView.getHeight() != 0) {
            hasInitLuseView = true;
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) LuseView.getLayoutParams();
            // The landscape panel is rotated 90 degrees later, so its height is taken from the
            // container width. With density 2 and a 720 px container: height = 720-40 = 680, 445
            // dp = 890, leftMargin = -(890-680) = -210, and v = -105.
            layoutParams.height =(int) (whole_view.getWidth()-dp2px(20));
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.leftMargin = -((int) dp2px(445) - layoutParams.height);
            LuseView.setLayoutParams(layoutParams);
            // Half the negative margin is applied at once as translationY, with a duration of 0.
            int v = layoutParams.leftMargin / 2;
            AnimatorSet set1 = new AnimatorSet();
            set1.playTogether(
                    ObjectAnimator.ofFloat(LuseView, "translationY", 0, v)
            );
            set1.setDuration(0);
            set1.start();
            // Passes the portrait panel's measured height to the slide view.
            whole_view.setSunViewHight(useView.getHeight());


            AnimatorSet animatorSet = new AnimatorSet();
            // 0 or 180 slides the portrait panel up from one panel height below its place. Any
            // other angle slides the landscape panel from 445 dp to v. Both take 200 ms.
            if (currentDegress == 0 ||currentDegress == 180 ) {
                useView.setVisibility(View.VISIBLE);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(useView,"translationY",useView.getHeight(),0)
                );
            } else  {
                LuseView.setVisibility(View.VISIBLE);
                animatorSet.playTogether(
                        ObjectAnimator.ofFloat(LuseView,"translationY",dp2px(445),v));
            }
            animatorSet.setDuration(200);
            animatorSet.start();
        }
        // Runs on every focus change, not only the first, so the rotation stays applied.
        derecitonChange(currentDegress);
    }

    @Override
    public void derecitonChange(int currentDegress) {
        this.currentDegress = currentDegress;
        if (useView == null) {
            return;
        }
        if (currentDegress == 0) {
            useView.setVisibility(View.VISIBLE);
            LuseView.setVisibility(View.INVISIBLE);
        } else if (currentDegress == 90) {
            useView.setVisibility(View.INVISIBLE);
            LuseView.setVisibility(View.VISIBLE);
        } else if (currentDegress == 270) {
            useView.setVisibility(View.INVISIBLE);
            LuseView.setVisibility(View.VISIBLE);
        }
        AnimatorSet set = new AnimatorSet();
        set.playTogether(
                ObjectAnimator.ofFloat(useView, "rotation", -currentDegress),
                ObjectAnimator.ofFloat(LuseView, "rotation", -currentDegress)
        );
        set.setDuration(0);
        set.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.whole_view) {
            dissmissDialog();
        } else if (v.getId() == R.id.useView || v.getId() == R.id.LuseView) {
        } else {
            // Each tap inverts the flag and restyles both rows.
            if (v.getId() == R.id.neverHintView||v.getId() == R.id.LneverHintView) {
                isSelectNeverHint = !isSelectNeverHint;
                neverHintViewUIChange(isSelectNeverHint);
            }
        }
    }

    /**
     * Portrait and landscape rows are styled together so they match whichever panel is visible.
     */
    private void neverHintViewUIChange(boolean isSelectNeverHint) {
        if (isSelectNeverHint) {
            neverHintImage.setBackgroundResource(R.mipmap.icon_gou_tips);
            neverHintText.setTextColor(getContext().getResources().getColor(R.color.C_0DFC5E));
            LneverHintImage.setBackgroundResource(R.mipmap.icon_gou_tips);
            LneverHintText.setTextColor(getContext().getResources().getColor(R.color.C_0DFC5E));
        } else {
            neverHintImage.setBackgroundResource(R.mipmap.icon_nogou_tips);
            neverHintText.setTextColor(getContext().getResources().getColor(R.color.C_979797));
            LneverHintImage.setBackgroundResource(R.mipmap.icon_nogou_tips);
            LneverHintText.setTextColor(getContext().getResources().getColor(R.color.C_979797));
        }
    }

    /**
     * The choice is saved before the animation so it is kept even if the animation is cut short.
     * The portrait panel slides down by its height; the landscape panel, being rotated, slides by
     * its width. After 200 ms both panels are hidden and the dialog is dismissed.
     */
    private void dissmissDialog() {
        Log.e("GestureHintDialog", "dissmissDialog: isSelectNeverHint ="+ isSelectNeverHint);
        if (isSelectNeverHint) {
            SharedPreferencesUtils.saveNeverHintAi(getContext());
        }
        AnimatorSet animatorSet = new AnimatorSet();
        if (currentDegress == 0|| currentDegress == 180) {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(useView,"translationY",0,useView.getHeight())
            );
        } else {
            animatorSet.playTogether(
                    ObjectAnimator.ofFloat(LuseView, "translationY", 0,LuseView.getWidth())
            );
        }
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                useView.setVisibility(View.GONE);
                LuseView.setVisibility(View.GONE);
                AiHintDialog.this.dismiss();
            }
        });
        animatorSet.start();

    }


}

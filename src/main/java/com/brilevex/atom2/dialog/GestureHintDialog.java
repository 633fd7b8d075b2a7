/*
 * Shows a full-screen gesture tutorial dialog whose bottom panel, useView, slides up once its
 * height is known and slides back down before the dialog closes. The constructor finds every view
 * and calls show(), so onCreate attaches the inflated layout while the object is still being
 * built. derecitonChange runs on every focus change and rotates the labels against the device
 * angle. For 0, 90 and 270 degrees it also picks which spacer images, texts and hand icons appear.
 * A "never hint" toggle is kept in isSelectNeverHint and written to shared preferences only when
 * the dialog closes with it selected.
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
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.layout.SlideHintView;
import com.brilevex.atom2.utils.SharedPreferencesUtils;

public class GestureHintDialog extends BaseDialog implements View.OnClickListener {
    private static final String TAG = "GestureHintDialog";
    private View view;
    private SlideHintView whole_view;
    private View useView;
    /**
     * Spacer images whose visibility is switched per orientation in derecitonChange to rearrange
     * the layout.
     */
    private ImageView nullView, nullView1, nullView2, nullView3;
    private View rotateView1;
    private ImageView rotateImage1;
    private TextView rotateText1;
    private View rotateView2;
    private TextView rotateText2;
    private ImageView rotateImage2;
    private View neverHintView;
    private ImageView neverHintImage;
    private TextView neverHintText;
    /**
     * Flipped by taps on neverHintView; both close paths read it to decide whether to save the
     * preference.
     */
    private boolean isSelectNeverHint;
    /**
     * Keeps the slide-in to a single run, since the window can gain and lose focus many times.
     */
    private boolean hasDoneAnimate;

    public GestureHintDialog(Context context, int themeResId, int currentDegress) {
        super(context, themeResId);
        this.currentDegress = currentDegress;
        // Inflated here rather than in onCreate because show() below causes onCreate to run, and
        // it passes this view to setContentView.
        view = LayoutInflater.from(context).inflate(R.layout.atom2_gesturehintdialog_layout, null);
        whole_view = (SlideHintView) view.findViewById(R.id.whole_view);
        useView = view.findViewById(R.id.useView);
        nullView = (ImageView) view.findViewById(R.id.nullView);
        nullView1 = (ImageView) view.findViewById(R.id.nullView1);
        nullView2 = (ImageView) view.findViewById(R.id.nullView2);
        nullView3 = (ImageView) view.findViewById(R.id.nullView3);
        rotateView1 = view.findViewById(R.id.rotateView1);
        rotateImage1 = (ImageView) view.findViewById(R.id.rotateImage1);
        rotateText1 = (TextView) view.findViewById(R.id.rotateText1);
        rotateView2 = view.findViewById(R.id.rotateView2);
        rotateText2 = (TextView) view.findViewById(R.id.rotateText2);
        rotateImage2 = (ImageView) view.findViewById(R.id.rotateImage2);
        neverHintView = view.findViewById(R.id.neverHintView);
        neverHintImage = (ImageView) view.findViewById(R.id.neverHintImage);
        neverHintText = (TextView) view.findViewById(R.id.neverHintText);

        // The two callbacks close the dialog differently: goneDone saves the preference if
        // selected and dismisses at once, while onclick goes through dissmissDialog and its
        // slide-out animation.
        whole_view.setSlideHintViewLisener(new SlideHintView.SlideHintViewLisener() {
            @Override
            public void goneDone() {
                if(isSelectNeverHint) {
                    SharedPreferencesUtils.saveNeverHintGesture(getContext());
                }
                dismiss();
            }

            @Override
            public void onclick() {
                dissmissDialog();
            }
        });
        neverHintView.setOnClickListener(this);

        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();

        // Cleared after show() and the indicator redrawn, so each new dialog starts with the
        // toggle unchecked.
        isSelectNeverHint = false;
        neverHintViewUIChange(isSelectNeverHint);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus change because the 90 and 270 offsets read measured widths and
        // heights, which are 0 before layout.
        derecitonChange(currentDegress);

        // A height of 0 means useView is not laid out yet; animating then would move it nowhere
        // and set the flag. Example: height 480 starts it 480 px below its place and brings it to
        // 0 in 200 ms.
        if (useView != null && !hasDoneAnimate &&useView.getHeight() != 0) {
            hasDoneAnimate = true;
            useView.setVisibility(View.VISIBLE);
            AnimatorSet animatorSet = new AnimatorSet();
            animatorSet.playTogether(ObjectAnimator.ofFloat(useView, "translationY", useView.getHeight(), 0));
            animatorSet.setDuration(200);
            animatorSet.start();

            whole_view.setSunViewHight(useView.getHeight());
        }
    }

    @Override
    public void derecitonChange(int currentDegress) {
        // Stored so the next focus change reapplies the same angle.
        this.currentDegress = currentDegress;
        int rotateText1DistanceY = 0;
        int rotateText2DistanceY = 0;
        int neverHintViewDistanceX = 0;
        int neverHintViewDistanceY = 0;
        if (rotateView1 == null) {
            return;
        }
        AnimatorSet animatorSet = new AnimatorSet();
        // The negative angle counter-rotates the labels, e.g. a device angle of 90 turns them by
        // -90.
        animatorSet.playTogether(ObjectAnimator.ofFloat(rotateView1, "rotation", -currentDegress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rotateView2, "rotation", -currentDegress));
        animatorSet.playTogether(ObjectAnimator.ofFloat(neverHintView, "rotation", -currentDegress));

        // Only 0, 90 and 270 have branches; any other angle, such as 180, keeps the previous
        // visibility and texts, applies zero offsets and still rotates.
        if (currentDegress == 0) {
            nullView.setVisibility(View.GONE);
            nullView3.setVisibility(View.GONE);
            nullView1.setVisibility(View.VISIBLE);
            nullView2.setVisibility(View.VISIBLE);

            rotateText1.setText(R.string.start_end_shotting);
            rotateText2.setText(R.string.guest_ai_hint_ff);
            rotateImage1.setBackgroundResource(R.mipmap.icon_ok_hand);
            rotateImage2.setBackgroundResource(R.mipmap.icon_palm_hand);

            rotateText1DistanceY = 0;
            rotateText2DistanceY = 0;
            neverHintViewDistanceY = 0;
            neverHintViewDistanceX = 0;
        } else if (currentDegress == 90) {
            nullView.setVisibility(View.GONE);
            nullView3.setVisibility(View.VISIBLE);
            nullView1.setVisibility(View.GONE);
            nullView2.setVisibility(View.GONE);

            rotateText1.setText(R.string.start_end_shotting);
            rotateText2.setText(R.string.guest_ai_hint_ff);
            rotateImage1.setBackgroundResource(R.mipmap.icon_ok_hand);
            rotateImage2.setBackgroundResource(R.mipmap.icon_palm_hand);

            rotateText1DistanceY = (int) dp2px(16f);
            rotateText2DistanceY = (int) dp2px(16f);
            // Centres the rotated box vertically. With neverHintView 300 wide and 100 high: -(300
            // - 100) / 2 = -100 px.
            neverHintViewDistanceY = (-(neverHintView.getWidth() - neverHintView.getHeight()) / 2);
            // Integer halves of the view size plus dp2px margins. With 300 by 100, and dp2px(20) =
            // 40 and dp2px(12) = 24: 150 + 40 - (50 + 24) = 116 px.
            neverHintViewDistanceX = (int) (neverHintView.getWidth() / 2 + dp2px(20) - (neverHintView.getHeight() / 2 + dp2px(12)));
        } else if (currentDegress == 270) {
            nullView.setVisibility(View.VISIBLE);
            nullView3.setVisibility(View.GONE);
            nullView1.setVisibility(View.GONE);
            nullView2.setVisibility(View.GONE);

            // At 270 the two rows swap text and icon, so the OK-hand hint moves to rotateView2.
            rotateText1.setText(R.string.guest_ai_hint_ff);
            rotateText2.setText(R.string.start_end_shotting);
            rotateImage1.setBackgroundResource(R.mipmap.icon_palm_hand);
            rotateImage2.setBackgroundResource(R.mipmap.icon_ok_hand);

            rotateText1DistanceY = (int) dp2px(16f);
            rotateText2DistanceY = (int) dp2px(16f);
            neverHintViewDistanceY = (-(neverHintView.getWidth() - neverHintView.getHeight()) / 2);
            // Shifts the toggle left across useView. With useView 1080 wide, toggle 300 by 100,
            // and the same dp2px values: -(1080 - 150 - 50 - 40 - 24) = -816 px.
            neverHintViewDistanceX = (int) (-(useView.getWidth() - neverHintView.getWidth() / 2 - neverHintView.getHeight() / 2 - dp2px(20f) - dp2px(12f)));
        }

        // Each animation starts from 0, so the offsets are absolute and do not build up over
        // repeated calls.
        animatorSet.playTogether(ObjectAnimator.ofFloat(rotateText1, "translationY", 0, rotateText1DistanceY));
        animatorSet.playTogether(ObjectAnimator.ofFloat(rotateText2, "translationY", 0, rotateText2DistanceY));
        animatorSet.playTogether(ObjectAnimator.ofFloat(neverHintView, "translationY", 0, neverHintViewDistanceY));
        animatorSet.playTogether(ObjectAnimator.ofFloat(neverHintView, "translationX", 0, neverHintViewDistanceX));

        // A duration of 0 applies every end value at once instead of animating.
        animatorSet.setDuration(0);
        animatorSet.start();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(view);
        Window dialogWindow = getWindow();
        dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        dialogWindow.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Override
    public void onClick(View v) {
        // The useView branch below does nothing, so taps there do not close the dialog.
        if (v.getId() == R.id.whole_view) {
            dissmissDialog();
        } else if (v.getId() == R.id.useView) {

        } else if (v.getId() == R.id.neverHintView) {
            // Only the flag and its indicator change here; the preference is written when the
            // dialog closes.
            isSelectNeverHint = !isSelectNeverHint;
            neverHintViewUIChange(isSelectNeverHint);
        }
    }

    /**
     * Shows the checked icon with one text colour when selected, and the unchecked icon with
     * another when not.
     */
    private void neverHintViewUIChange(boolean iselect) {
        if (iselect) {
            neverHintImage.setBackgroundResource(R.mipmap.icon_gou_tips);
            neverHintText.setTextColor(getContext().getResources().getColor(R.color.C_0DFC5E));
        } else {
            neverHintImage.setBackgroundResource(R.mipmap.icon_nogou_tips);
            neverHintText.setTextColor(getContext().getResources().getColor(R.color.C_979797));
        }
    }

    private void dissmissDialog() {
        Log.e(TAG, "dissmissDialog: isSelectNeverHint ="+isSelectNeverHint );
        // Saved before the slide-out starts, so the choice does not depend on the animation
        // finishing.
        if(isSelectNeverHint) {
            SharedPreferencesUtils.saveNeverHintGesture(getContext());
        }

        AnimatorSet animatorSet = new AnimatorSet();
        // Slides useView down by its own height, the reverse of the slide-in in
        // onWindowFocusChanged.
        animatorSet.playTogether(ObjectAnimator.ofFloat(useView, "translationY", 0, useView.getHeight()));
        animatorSet.setDuration(200);
        animatorSet.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                useView.setVisibility(View.GONE);
                dismiss();
            }
        });
        animatorSet.start();
    }
}

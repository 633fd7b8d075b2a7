/*
 * Draws a camera header bar with two groups: a left group (back button, gimbal battery, phone
 * battery) and a right group (shooting parameters, shooting-mode icon, following-mode icon).
 * onCreateView binds every child view, wires the clicks and draws the first state from the
 * userInfo of the Atom2Account singleton. changeTopViewLayoutUI and changeTopViewFollowingModelUI
 * redraw from that shared state, and the shooting-mode redraw can also write corrected values back
 * into it. Clicks go to an optional TopLayoutLisener. derecitonChange turns both groups for 0, 90
 * or 270 degrees using zero-length animators, and onLayout replays it on every layout pass.
 */
package com.brilevex.atom2.layout;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.atom2.R;
import com.brilevex.atom2.activity.Atom2bluetoothConnectDialogActivity;
import com.brilevex.atom2.communication.Communication;
import com.brilevex.atom2.customview.PhoneBatteryView;
import com.brilevex.atom2.customview.YuntaiBatteryView;
import com.brilevex.atom2.utils.DataLoadsUtils;
import com.brilevex.common.utils.DateUtils;
import com.brilevex.common.model.atom2.Atom2Account;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Implements OnClickListener itself so that the three right-group views share one onClick, which
 * tells them apart by view id.
 */
public class TopLayout extends AbsLinearView implements View.OnClickListener {

/**
 * The constructors only delegate; all view lookup and listener wiring happens in onCreateView.
 */
public TopLayout(Context context) {
        super(context);
        }

public TopLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        }

public TopLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        }

/**
 * The left container is rotated and moved as one unit in derecitonChange, while its three children
 * get their own counter-rotation.
 */
private View topLeftLayoutView;
private ImageView backHome;
private YuntaiBatteryView bleElectric;
private PhoneBatteryView phoneElectric;

/**
 * The right container holds the parameter block and both mode icons, and is likewise rotated as
 * one unit.
 */
private View topRightLayoutView;
private View showParameterView;
private View countDownView;
/**
 * Shows the countdown label from the countdown list with its last character removed.
 */
private TextView cunntDownText;
private TextView pamater1;
private TextView pamater2;
private ImageView infinityIcom;
private ImageView intervalView;
private ImageView shootingModelClick;
private ImageView followingModelClick;

@Override
public int setContentResID() {
        return R.layout.atom2_top_layout;
        }

/**
 * Every findViewById must run before the two change methods at the end, because they read these
 * fields and would hit null otherwise.
 */
@Override
public void onCreateView() {
        topLeftLayoutView = this.findViewById(R.id.topLeftLayoutView);
        backHome = this.findViewById(R.id.backHome);
        bleElectric = this.findViewById(R.id.bleElectric);
        bleElectric.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
        // Debounce: a tap within 500 ms of the last accepted tap is dropped, and only accepted
        // taps update the timestamp. Example: taps at 1000, 1300 and 1600 ms open the dialog at
        // 1000 and 1600 only. Math.abs also drops a tap if the clock reads less than 500 ms before
        // the stored time.
        if(Math.abs(System.currentTimeMillis()-lastClickEnterBleActivityTime)<500){
        return;
        }
        lastClickEnterBleActivityTime=System.currentTimeMillis();
        // Opens the Bluetooth connect dialog activity from the gimbal battery icon.
        context.startActivity(new Intent(context, Atom2bluetoothConnectDialogActivity.class));
        }
        });
        phoneElectric = this.findViewById(R.id.phoneElectric);

        backHome.setOnClickListener(new OnClickListener() {
@Override
public void onClick(View v) {
                // The listener is optional, so a tap before setTopLayoutLisener does nothing.
                if (topLayoutLisener!=null){
        topLayoutLisener.topLayoutBackHome();
                }
        }
        });

        topRightLayoutView = this.findViewById(R.id.topRightLayoutView);
        showParameterView = this.findViewById(R.id.showParameterView);
        countDownView = this.findViewById(R.id.countDownView);
        cunntDownText = this.findViewById(R.id.cunntDownText);
        pamater1 = this.findViewById(R.id.pamater1);
        pamater2 = this.findViewById(R.id.pamater2);
        intervalView = this.findViewById(R.id.intervalView);
        infinityIcom = this.findViewById(R.id.infinityIcom);
        shootingModelClick = this.findViewById(R.id.shootingModelClick);
        followingModelClick = this.findViewById(R.id.followingModelClick);

        showParameterView.setOnClickListener(this);
        shootingModelClick.setOnClickListener(this);
        followingModelClick.setOnClickListener(this);

        // First draw: both batteries and mode icons are filled from the current account state.
        showPhoneBattery();
        changeTopViewLayoutUI(Atom2Account.getInstance().userInfo.currentShootingModel);
        changeTopViewFollowingModelUI(Atom2Account.getInstance().userInfo.currentFollowingModel);
        }

/**
 * Passes the connection flag straight to the gimbal battery view.
 */
public void bleStauteChange(boolean bleStatus){
        bleElectric.setConnect(bleStatus);
        }

/**
 * The argument is ignored; the whole parameter block is redrawn from the account's current
 * shooting model, and showParameter2 does the same.
 */
public void showParameter1(String parameter){
        changeTopViewLayoutUI(Atom2Account.getInstance().userInfo.currentShootingModel);
        }

public void showParameter2(String parameter){
        changeTopViewLayoutUI(Atom2Account.getInstance().userInfo.currentShootingModel);
        }

/**
 * Visibilities are first reset to one default set, so each case only hides what its mode doesn't
 * use and nothing carries over from the mode shown before. A model value outside 0 to 7 keeps
 * these defaults and leaves the mode icon unchanged.
 */
public void changeTopViewLayoutUI(int shootingModel){
        countDownView.setVisibility(GONE);
        pamater1.setVisibility(VISIBLE);
        pamater2.setVisibility(VISIBLE);
        showParameterView.setVisibility(VISIBLE);
        intervalView.setVisibility(VISIBLE);
        infinityIcom.setVisibility(GONE);
        switch (shootingModel) {
        // Mode 0 hides the whole parameter block and only swaps the icon.
        case 0:
        showParameterView.setVisibility(GONE);
        shootingModelClick.setBackgroundResource(R.mipmap.icon_night_home);
        break;
        // Mode 2 rebuilds the picture-format list from DNG support first, because the bounds check
        // and lookup below index into that list.
        case 2:
        pamater1.setVisibility(GONE);
        shootingModelClick.setBackgroundResource(R.mipmap.icon_photo_home);
        DataLoadsUtils.getInstance().setPictureFormatList(Atom2Account.getInstance().userInfo.camera2Parameters.isSupportDNGFormat());
        // A pictureCountDown of 0 hides the interval icon and the countdown. Any other value
        // indexes the countdown list and drops the label's last character, so a 3-character label
        // shows its first 2.
        if(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown==0){
        intervalView.setVisibility(View.GONE);
        countDownView.setVisibility(View.GONE);
        }else{
        countDownView.setVisibility(View.VISIBLE);
        String text =DataLoadsUtils.getInstance().getCountDownList(this.getContext()).get(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureCountDown);
        cunntDownText.setText(text.substring(0,text.length()-1));
        }
        // Keeps the stored format index inside the rebuilt list. Example: with index 2 and a list
        // of 2 entries, 2 > 1, so the index is reset to 0 and written back to the shared account
        // state before the lookup.
        if (Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat > DataLoadsUtils.getInstance().getPictureFormatList().size()-1){
        Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat = 0;
        }
        pamater2.setText(DataLoadsUtils.getInstance().getPictureFormatList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.pictureFormat));
        break;
        // Mode 1 shows only the panorama angle, looked up by its stored index.
        case 1:
        pamater2.setVisibility(GONE);
        intervalView.setVisibility(GONE);
        shootingModelClick.setBackgroundResource(R.mipmap.icon_quanjing_home);
        pamater1.setText(DataLoadsUtils.getInstance().getAngleList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.panoramaAngle));
        break;
        // Modes 4 and 5 differ only in their icon. A duration index of 0 shows the infinity icon
        // instead of text, and any other index shows the time text from getDelayShowText without
        // the track list.
        case 4:
        pamater2.setVisibility(GONE);
        intervalView.setVisibility(GONE);
        if(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg==0){
        pamater1.setVisibility(GONE);
        infinityIcom.setVisibility(VISIBLE);
        }else {
        infinityIcom.setVisibility(GONE);
        pamater1.setText(getDelayShowText(false));
        }
        shootingModelClick.setBackgroundResource(R.mipmap.icon_time_home);
        break;
        case 5:
        pamater2.setVisibility(GONE);
        intervalView.setVisibility(GONE);
        if(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg==0){
        pamater1.setVisibility(GONE);
        infinityIcom.setVisibility(VISIBLE);
        }else {
        infinityIcom.setVisibility(GONE);
        pamater1.setText(getDelayShowText(false));
        }
        shootingModelClick.setBackgroundResource(R.mipmap.icon_movetime_home);
        break;
// Mode 6 always shows time text, built from the track duration list rather than the plain delay
// list.
case 6:
pamater2.setVisibility(GONE);
intervalView.setVisibility(GONE);
        infinityIcom.setVisibility(GONE);
        shootingModelClick.setBackgroundResource(R.mipmap.icon_tracktime_home);
        pamater1.setText(getDelayShowText(true));
        break;
        // Mode 7 shows only the slow-motion speed label at the stored index.
        case 7:
        pamater2.setVisibility(GONE);
        intervalView.setVisibility(GONE);
        shootingModelClick.setBackgroundResource(R.mipmap.icon_slow_home);
        pamater1.setText(DataLoadsUtils.getInstance().getSpeedList(getContext()).get(Atom2Account.getInstance().userInfo.shootingModelParameter.slowSpeed));
        break;
        // Mode 3 looks up the stored resolution in the freshly rebuilt list. If it isn't found,
        // supportedIndex stays 0, so the first entry is used, and that choice is written back to
        // both shootingModelParameter and cameraParameter. An empty list makes get(0) throw.
        case 3:
        shootingModelClick.setBackgroundResource(R.mipmap.icon_video_home);
        DataLoadsUtils.getInstance().setResolutionList();
        List<String> supportedVideoKeys = new ArrayList<>();
        supportedVideoKeys.addAll(DataLoadsUtils.getInstance().getResolutionList());
        int supportedIndex = 0;
        for (int i = 0; i < supportedVideoKeys.size(); i++) {
        if(Objects.equals(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution, supportedVideoKeys.get(i))){
        supportedIndex=i;
        break;
        }
        }
        Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution = supportedVideoKeys.get(supportedIndex);
        Atom2Account.getInstance().userInfo.cameraParameter.setResolutionsIndex(
        Atom2Account.getInstance().userInfo.currentShootingModel,
        supportedVideoKeys.get(supportedIndex)
        );
        pamater1.setText(Atom2Account.getInstance().userInfo.shootingModelParameter.videoResulution);
        // The FPS label is taken by stored index, with no bounds check like the one done for
        // picture format.
        pamater2.setText(DataLoadsUtils.getInstance().getFPSList().get(Atom2Account.getInstance().userInfo.shootingModelParameter.videoFPS));
        break;
        }
        }

/**
 * Maps following modes 0 to 5 to icons. Any other value leaves the previous icon in place.
 */
public void changeTopViewFollowingModelUI(int followingModel){
        switch (followingModel){
        case 0:
        followingModelClick.setBackgroundResource(R.mipmap.icon_levelfollow_home);

        break;
        case 1:
        followingModelClick.setBackgroundResource(R.mipmap.icon_fullfollow_home);
        break;
        case 2:
        followingModelClick.setBackgroundResource(R.mipmap.icon_lock_home);
        break;
        case 3:
        followingModelClick.setBackgroundResource(R.mipmap.icon_quicklevelfollow_home);
        break;
        case 4:
        followingModelClick.setBackgroundResource(R.mipmap.icon_quickfullfollow_home);
        break;  
        case 5:
        followingModelClick.setBackgroundResource(R.mipmap.icon_quickfollow_home);
        break;
        }
        }

/**
 * Builds "total>result". The total is the chosen duration-list value taken as minutes and turned
 * into milliseconds. That total is divided by the interval-list value, then by 30, then multiplied
 * by 1000, with integer division at each step. Example: a duration of 10 and an interval of 2000
 * give 600000 ms, then 600000/2000 = 300, 300/30 = 10, and 10*1000 = 10000 ms. An interval of 2100
 * gives 285/30 = 9, so 9000 ms.
 */
private String getDelayShowText(boolean isTeackTime){
        int intervalshoot = DataLoadsUtils.getInstance().getDelayIntervalListInteger().get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayInterval);
        int durationgTime = isTeackTime?DataLoadsUtils.getInstance().getDelayDurationListInterger(true).get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingTrackDelayDurationg)
        :DataLoadsUtils.getInstance().getDelayDurationListInterger(false).get(Atom2Account.getInstance().userInfo.shootingModelParameter.shootingDelayDurationg);
        int allTimeLength = durationgTime * 60 *1000;
        long perTime = ((allTimeLength/intervalshoot)/30)*1000;
        return DateUtils.formatetimeHMS(allTimeLength)+">"+DateUtils.formatetimeHMS(perTime);
        }

@Override
protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        derecitonChange(currentDegress);
        }

@Override
public void derecitonChange(int degress) {
        this.currentDegress = degress;
        int leftWidth = topLeftLayoutView.getWidth();
        int leftHeight = topLeftLayoutView.getHeight();
        // Both containers need non-zero width and height, because the translations below are
        // computed from them.
        if (leftWidth!=0&&leftHeight!=0){
            int rightWidth = topRightLayoutView.getWidth();
            int rightHeight = topRightLayoutView.getHeight();
            if (rightWidth!=0&&rightHeight!=0){
                AnimatorSet animSet = new AnimatorSet();
                // Only 0, 90 and 270 are handled. Any other value starts an empty AnimatorSet,
                // which leaves the current transform unchanged.
                switch (degress){
                case 0:
                      animSet.playTogether
                              (
                                      ObjectAnimator.ofFloat(topLeftLayoutView, "rotation", 0),
                                      ObjectAnimator.ofFloat(topLeftLayoutView, "translationX", 0),
                                      ObjectAnimator.ofFloat(topLeftLayoutView, "translationY", 0),
                                      ObjectAnimator.ofFloat(backHome, "rotation", 0),
                                      ObjectAnimator.ofFloat(bleElectric, "rotation", 0),
                                      ObjectAnimator.ofFloat(phoneElectric, "rotation", 0),

                                      ObjectAnimator.ofFloat(topRightLayoutView, "rotation", 0),
                                      ObjectAnimator.ofFloat(topRightLayoutView, "translationX", 0),
                                      ObjectAnimator.ofFloat(topRightLayoutView, "translationY", 0),
                                      ObjectAnimator.ofFloat(pamater1, "rotation", 0),
                                      ObjectAnimator.ofFloat(countDownView, "rotation", 0),
                                      ObjectAnimator.ofFloat(pamater2, "rotation", 0),
                                      ObjectAnimator.ofFloat(infinityIcom, "rotation", 0),
                                      ObjectAnimator.ofFloat(shootingModelClick, "rotation", 0),
                                      ObjectAnimator.ofFloat(followingModelClick, "rotation", 0)
                              );

                    break;
                // Rotating by -270 turns the left box upright about its centre, which moves its
                // top edge by h/2-w/2. Shifting Y by w/2-h/2 brings it back. Example: a parent
                // 1080 wide and a 300x100 box give translationX 1080-200 = 880 and translationY
                // 150-50 = 100. Its children turn 180, and the right group moves to the left edge
                // with a 20dp margin.
                case 90:
                     animSet.playTogether
                             (
                                     ObjectAnimator.ofFloat(topLeftLayoutView, "rotation", -270),
                                     ObjectAnimator.ofFloat(topLeftLayoutView, "translationX", 0,
                                             getWidth()-(leftWidth/2+leftHeight/2)
                                     ),
                                     ObjectAnimator.ofFloat(topLeftLayoutView, "translationY", 0, leftWidth/2-leftHeight/2),
                                     ObjectAnimator.ofFloat(backHome, "rotation", 180),
                                     ObjectAnimator.ofFloat(bleElectric, "rotation", 180),
                                     ObjectAnimator.ofFloat(phoneElectric, "rotation", 180),

                                     ObjectAnimator.ofFloat(topRightLayoutView, "rotation", -90),
                                     ObjectAnimator.ofFloat(topRightLayoutView, "translationX", 0, -( getWidth()-(rightWidth/2+rightHeight/2+dp2px(20)))),
                                     ObjectAnimator.ofFloat(topRightLayoutView, "translationY", 0, rightWidth/2-rightHeight/2),
                                     ObjectAnimator.ofFloat(pamater1, "rotation", 0),
                                     ObjectAnimator.ofFloat(countDownView, "rotation", 0),
                                     ObjectAnimator.ofFloat(pamater2, "rotation", 0),
                                     ObjectAnimator.ofFloat(infinityIcom, "rotation", 0),
                                     ObjectAnimator.ofFloat(shootingModelClick, "rotation", 0),
                                     ObjectAnimator.ofFloat(followingModelClick, "rotation", 0)
                             );

                    break;
                // Same rotations as 90, but both groups stay near their own side. The left box is
                // shifted by -(w/2-h/2) in X, and the right group's children turn 180 instead of
                // the left group's.
                case 270:
                    animSet.playTogether(
                            ObjectAnimator.ofFloat(topLeftLayoutView, "rotation", -270),
                            ObjectAnimator.ofFloat(topLeftLayoutView, "translationX", 0, -(leftWidth/2-leftHeight/2)),
                            ObjectAnimator.ofFloat(topLeftLayoutView, "translationY", 0, (leftWidth/2-leftHeight/2)),
                            ObjectAnimator.ofFloat(backHome, "rotation", 0),
                            ObjectAnimator.ofFloat(bleElectric, "rotation", 0),
                            ObjectAnimator.ofFloat(phoneElectric, "rotation", 0),

                            ObjectAnimator.ofFloat(topRightLayoutView, "rotation", -90),
                            ObjectAnimator.ofFloat(topRightLayoutView, "translationX", 0, (rightWidth/2-rightHeight/2)),
                            ObjectAnimator.ofFloat(topRightLayoutView, "translationY", 0, (rightWidth/2-rightHeight/2)),
                            ObjectAnimator.ofFloat(pamater1, "rotation", 180),
                            ObjectAnimator.ofFloat(countDownView, "rotation", 180),
                            ObjectAnimator.ofFloat(pamater2, "rotation", 180),
                            ObjectAnimator.ofFloat(infinityIcom, "rotation", 180),
                            ObjectAnimator.ofFloat(shootingModelClick, "rotation", 180),
                            ObjectAnimator.ofFloat(followingModelClick, "rotation", 180)
                    );
                    break;
                }
                // A zero duration applies the final values at once, so this acts as a direct
                // transform rather than a visible animation.
                animSet.setDuration(0);
                animSet.start();
            }
        }
        }

/**
 * The null check covers calls made before onCreateView has bound the view; the level and charging
 * status both come from Communication.
 */
public void showPhoneBattery(){
        if (phoneElectric!=null){
        phoneElectric.setCurentProgress(Communication.getInstance().getPhoneleve(),Communication.getInstance().getPhonelevestatus());
        }
        }

/**
 * Same guard for the gimbal battery, which only takes a level.
 */
public void showYuntaiBattery(){
        if (bleElectric!=null){
        bleElectric.setCurentProgress(Communication.getInstance().getYuntaiBatteryLevel());
        }
        }

@Override
public void onClick(View v) {
        if (v.getId() == R.id.shootingModelClick) {
        if (topLayoutLisener!=null){
        topLayoutLisener.topLayoutShowShootingModelView();
        }
        }else if (v.getId() == R.id.followingModelClick) {
        if (topLayoutLisener!=null){
        topLayoutLisener.topLayoutShowFollowingModelView();
        }
        }else if (v.getId() == R.id.showParameterView) {
        if (topLayoutLisener!=null){
        topLayoutLisener.topLayoutClickPamaraterItemView();
        }
        }
        }

/**
 *  防止连续点击蓝牙按钮重复打开蓝牙连接界面
 */
private long lastClickEnterBleActivityTime;

/**
 * Single receiver for all four header actions, and may be null.
 */
private TopLayoutLisener topLayoutLisener;

/**
 * A new listener replaces the old one, and passing null stops all callbacks.
 */
public void setTopLayoutLisener(TopLayoutLisener topLayoutLisener) {
        this.topLayoutLisener = topLayoutLisener;
        }

/**
 * The callbacks are fired by the shooting-mode icon, the following-mode icon, the parameter block
 * and the back button, in that order.
 */
public interface TopLayoutLisener{
        public void topLayoutShowShootingModelView();
        public void topLayoutShowFollowingModelView();

        public void topLayoutClickPamaraterItemView();

        public void topLayoutBackHome();
        }

}

/*
 * Shows a footer menu of four track-mode icons and turns each tap into a byte code for a listener
 * the caller supplies. The caller first passes a listener through showMenu. onCreateView finds the
 * icons in absView, adds them to the inherited widgetList and sends their taps to onClick, which
 * checks the listener and the shared Bluetooth flag before reporting the code. onDirectionChange
 * hands the same widgetList to an orientation helper.
 */
package com.brilevex.snoppam1.view;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.utils.CameraDisplayAnimotion;
import com.brilevex.snoppam1.utils.YunTaiHelper;
import com.brilevex.snoppam1.view.base.BaseMenuView;

public class FooterMenuTrackModeView extends BaseMenuView implements View.OnClickListener {
    public ImageView TrackView;
    public ImageView pantrackView;
    public ImageView omnitrackView;
    public ImageView headlockView;
    private byte MODE_TRACK;
    /**
     * Stays null until showMenu runs, and while it is null every tap is ignored.
     */
    public FooterMenuTrackModeView.OnTrackModeListener onTrackModeListener;

    public FooterMenuTrackModeView(Context context) {
        super(context);
    }

    public FooterMenuTrackModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FooterMenuTrackModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onCreateView() {
        // Each icon is added to widgetList and gets this view as its click listener, so
        // orientation updates and taps cover all four.
        pantrackView = (ImageView) absView.findViewById(R.id.view_footer_trackmode_pantrack_image);
        omnitrackView = (ImageView) absView.findViewById(R.id.view_footer_trackmode_omnitrack_image);
        headlockView = (ImageView) absView.findViewById(R.id.view_footer_trackmode_headlock_image);
        TrackView = (ImageView) absView.findViewById(R.id.view_footer_trackmode_physicaltrack_image);
        widgetList.add(pantrackView);
        widgetList.add(omnitrackView);
        widgetList.add(headlockView);
        widgetList.add(TrackView);

        pantrackView.setOnClickListener(this);
        omnitrackView.setOnClickListener(this);
        headlockView.setOnClickListener(this);
        TrackView.setOnClickListener(this);
    }

    @Override
    public int setContentResID() {
        return R.layout.view_footer_trackmode;
    }

    @Override
    public void onDirectionChange(Activity activity, int orientation) {
        CameraDisplayAnimotion.updateUiToOrientationChange(orientation, widgetList);
    }

    @Override
    public void onClick(View v) {
        // This is checked before the Bluetooth state, so with no listener a tap shows no toast
        // either.
        if (onTrackModeListener == null) {
            return;
        }
        // When the YunTaiHelper singleton reports no Bluetooth connection, the tap only shows a
        // notice and no code is sent.
        if (!YunTaiHelper.getInstance().isBluetoothConnect) {
            ToastUtils.show(context,context.getString(R.string.sp_bleunconnected));
            return;
        }
        // Maps icon ids to codes: pan 4, omni 6, head lock 3, physical 16. Only the first three
        // also show a short toast, and any other id sends nothing.
        switch (v.getId()) {
            case R.id.view_footer_trackmode_pantrack_image:
                onTrackModeListener.onTrack((byte) 4);
                ToastUtils.showShort(context, R.string.sp_horizontal_follow);
                break;
            case R.id.view_footer_trackmode_omnitrack_image:
                onTrackModeListener.onTrack((byte) 6);
                ToastUtils.showShort(context, R.string.sp_all_follow);
                break;
            case R.id.view_footer_trackmode_headlock_image:
                onTrackModeListener.onTrack((byte) 3);
                ToastUtils.showShort(context, R.string.sp_lock_follow);
                break;
            case R.id.view_footer_trackmode_physicaltrack_image:
                onTrackModeListener.onTrack((byte) 16);
                break;
            default:
                break;
        }
    }


    /**
     * Stores the mode and listener without touching the icons; taps reach the listener only after
     * this has been called.
     */
    public void showMenu(byte trackMode, FooterMenuTrackModeView.OnTrackModeListener onTrackModeListener) {
        this.MODE_TRACK = trackMode;
        this.onTrackModeListener = onTrackModeListener;
    }

    /**
     * Callers subclass this and implement onTrack to receive the code of the tapped icon.
     */
    public static abstract class OnTrackModeListener {
        public abstract void onTrack(byte trackMode);

    }
}

/*
 * A footer row of three shoot mode buttons that reports the chosen mode as a byte to a listener.
 * showMenu stores the listener, and taps do nothing until it is set. If the gimbal's Bluetooth is
 * not connected, a tap shows a toast instead. The buttons send 9, 8 and 7, the same values that
 * FooterMenuParamModeView.showMenu branches on.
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

public class FooterMenuShootModeView extends BaseMenuView implements View.OnClickListener {
    /**
     * Each button is registered in widgetList so it follows orientation changes.
     */
    private ImageView shootView, delayedView, panoramView;

    public FooterMenuShootModeView(Context context) {
        super(context);
    }

    public FooterMenuShootModeView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public FooterMenuShootModeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initData() {
        super.initData();
    }

    @Override
    public void onCreateView() {
        shootView = absView.findViewById(R.id.view_footer_shootmode_shoot_image);
        delayedView = absView.findViewById(R.id.view_footer_shootmode_delayed_image);
        panoramView = absView.findViewById(R.id.view_footer_shootmode_panorama_image);

        widgetList.add(shootView);
        widgetList.add(delayedView);
        widgetList.add(panoramView);

        shootView.setOnClickListener(this);
        delayedView.setOnClickListener(this);
        panoramView.setOnClickListener(this);
    }

    @Override
    public int setContentResID() {
        return R.layout.view_footer_shootmode;
    }

    @Override
    public void onDirectionChange(Activity context, int defaultOrientation) {
        CameraDisplayAnimotion.updateUiToOrientationChange(defaultOrientation, widgetList);
    }

    @Override
    public void onClick(View v) {
        // Without a listener the tap is dropped silently, and this check comes before the
        // Bluetooth check, so no toast appears either.
        if (onShootModeListener == null) return;
        if (!YunTaiHelper.getInstance().isBluetoothConnect) {
            ToastUtils.show(context, context.getString(R.string.sp_bleunconnected));
            return;
        }
        int id = v.getId();
        // Shoot sends 9, delayed sends 8 and panorama sends 7.
        if (id == R.id.view_footer_shootmode_shoot_image) {
            onShootModeListener.onMode((byte) 9);
        } else if (id == R.id.view_footer_shootmode_delayed_image) {
            onShootModeListener.onMode((byte) 8);
        } else if (id == R.id.view_footer_shootmode_panorama_image) {
            onShootModeListener.onMode((byte) 7);
        }
    }

    /**
     * Stored only; nothing in this class reads it.
     */
    private byte MODE_VIDEO = 0;

    /**
     * Has to be called before taps take effect, since it supplies the listener.
     */
    public void showMenu(byte MODE_VIDEO, OnShootModeListener onShootModeListener) {
        this.MODE_VIDEO = MODE_VIDEO;
        this.onShootModeListener = onShootModeListener;
    }

    public OnShootModeListener onShootModeListener;

    /**
     * Callers subclass this and implement onMode to receive the chosen mode byte.
     */
    public static abstract class OnShootModeListener {
        public abstract void onMode(byte mode);
    }
}

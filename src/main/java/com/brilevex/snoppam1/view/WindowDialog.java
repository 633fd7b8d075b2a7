/*
 * Shows a small overlay box about the Bluetooth connection state on top of the app, through the
 * WindowManager. One shared instance keeps the WindowManager and layout params. show inflates a
 * new box and adds it, update rewrites the current box and schedules its removal, and hide removes
 * it. The showing flag and mLayout together track whether a box is attached.
 */
package com.brilevex.snoppam1.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilevex.common.control.AppManager;
import com.brilevex.snoppam1.R;

public class WindowDialog {

    private WindowManager mWindowManager;
    private WindowManager.LayoutParams params;
    private View mLayout;
    private Activity context;
    private AppManager activityManager = AppManager.getInstance();
    private TextView title_tv, bottom_tv;
    private ProgressBar center_pb;
    private ImageView center_img;

    /**
     * Created on the first getInstance call and kept. Later calls return it and ignore their
     * Activity argument, so the first Activity is used for inflating views and reading strings.
     */
    private static WindowDialog windowDialog;
    private boolean showing = false ;

    public static synchronized WindowDialog getInstance(Activity context) {
        if (windowDialog == null) {
            windowDialog = new WindowDialog(context);
        }
        return windowDialog;
    }

    private WindowDialog(Activity context) {
        this.context = context;
        mWindowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        params = new WindowManager.LayoutParams();
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        // Not focusable and not touchable, so the box never takes input and touches pass to
        // whatever lies beneath; the screen stays on while it is attached.
        params.flags = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE;
        params.format = PixelFormat.TRANSLUCENT;
        params.type = WindowManager.LayoutParams.TYPE_TOAST;
        params.setTitle("Toast");
    }

    public void show(final String msg, final boolean success) {
        // A box that is already attached is removed first, so at most one box is on screen after
        // show.
        if(showing){
            hide();
        }
        // An empty msg returns without showing anything, before any new views are inflated.
        if (TextUtils.isEmpty(msg) || mWindowManager == null || params == null || showing) {
            return;
        }
        mLayout = View.inflate(context, R.layout.window_layout, null);
        title_tv = (TextView) mLayout.findViewById(R.id.title_tv);
        bottom_tv = (TextView) mLayout.findViewById(R.id.bottom_tv);
        center_img = (ImageView) mLayout.findViewById(R.id.center_img);
        center_pb = (ProgressBar) mLayout.findViewById(R.id.center_pb);
        // success shows the success title and image; otherwise a progress bar and bottom text made
        // of the reconnect string followed by msg.
        if (success) {
            title_tv.setText(context.getString(R.string.sp_connect_success));
            center_img.setVisibility(View.VISIBLE);
            center_pb.setVisibility(View.GONE);
            bottom_tv.setVisibility(View.GONE);
        } else {
            title_tv.setText(context.getString(R.string.sp_connected_devices));
            center_img.setVisibility(View.GONE);
            center_pb.setVisibility(View.VISIBLE);
            bottom_tv.setVisibility(View.VISIBLE);
            bottom_tv.setText(context.getString(R.string.sp_ble_reconnect)+msg);
        }
        showing = true ;
        mWindowManager.addView(mLayout, params);
    }

    public void hide() {
         // Guarded by mLayout, so a second call, or a call before any show, does nothing instead
         // of removing a view that is not attached.
         if (mWindowManager != null && mLayout != null && params != null) {
            mWindowManager.removeView(mLayout);
            mLayout = null;
            showing=false ;
         }
    }

    public void update(final String msg, final boolean success) {
        // Does nothing when no box is attached; it never adds one.
        if (mWindowManager != null && mLayout != null && params != null) {
            if (success) {
                title_tv.setText(context.getString(R.string.sp_connect_success));
                center_img.setVisibility(View.VISIBLE);
                center_pb.setVisibility(View.GONE);
                bottom_tv.setVisibility(View.GONE);
            } else {
                title_tv.setText(context.getString(R.string.sp_connected_devices));
                center_img.setVisibility(View.GONE);
                center_pb.setVisibility(View.VISIBLE);
                bottom_tv.setVisibility(View.VISIBLE);
                // Unlike show, the failure text here is msg alone, with no reconnect prefix.
                bottom_tv.setText(msg);
            }
            mWindowManager.updateViewLayout(mLayout, params);
            // Every update removes that box 3000 ms later unless it was already replaced. The
            // Handler binds to the calling thread's Looper.
            final View shownLayout = mLayout;
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mLayout == shownLayout) {
                        hide();
                    }
                }
            }, 3000);
        }
    }
}

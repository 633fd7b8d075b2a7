/*
 * Base for the app's dialogs. show() opens the window non-focusable, hides the navigation bar and
 * then clears the non-focusable flag. After that, any system UI visibility change reapplies
 * immersive flags. Exceptions from show and dismiss are swallowed. Subclasses get a dp-to-px
 * helper and an empty derecitonChange hook to override for rotation.
 */
package com.brilevex.atom2.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.List;

public class BaseDialog extends Dialog {
    protected List<View> viewList = new ArrayList<>();
    /**
     * Screen angle in degrees. Subclasses set it in their constructors and in derecitonChange and
     * read it to pick a layout.
     */
    protected int currentDegress;
    public BaseDialog(Context context) {
        super(context);
        viewList = new ArrayList<>();
    }

    public BaseDialog(Context context, int themeResId) {
        super(context, themeResId);
        viewList = new ArrayList<>();
    }

    protected BaseDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
        viewList = new ArrayList<>();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void show() {
        // The order matters: the window appears non-focusable, the navigation-bar flag is applied
        // to it, and only then does clearFocusNotAle make it focusable again.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // A failing super.show() is ignored, and the navigation and focus steps below still run.
        try {
            super.show();
        } catch (Exception e) {
        }
        hideNavigationBar(getWindow());
        clearFocusNotAle(getWindow());
    }

    @Override
    public void dismiss() {
        // A failing dismiss, for example on a window that is already gone, is ignored.
        try {
            super.dismiss();
        } catch (Exception e) {
        }
    }

    private void hideNavigationBar(final Window  window) {
        // Only the navigation bar is hidden at first. The listener below replaces this with the
        // full immersive set whenever visibility changes, using a fixed value on versions older
        // than KITKAT.
        window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        // re-apply the immersive flags whenever the system UI visibility changes
        window.getDecorView().setOnSystemUiVisibilityChangeListener
                (new View.OnSystemUiVisibilityChangeListener() {
                    @Override
                    public void onSystemUiVisibilityChange(int visibility) {
                        // Note that system bars will only be "visible" if none of the
                        // LOW_PROFILE, HIDE_NAVIGATION, or FULLSCREEN flags are set.
                        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ?
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY : 1799;
                        window.getDecorView().setSystemUiVisibility(flag);
                    }
                });
    }

    /**
     * Converts dp to pixels with the screen density; at density 2, 20 dp gives 40 px.
     */
    public float dp2px(float value) {
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                value,
                getContext().getResources().getDisplayMetrics()
        );
    }

    private void clearFocusNotAle(Window window) {
        window.clearFlags(
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * 方向改变时候的View 旋转
     * @param currentDegress
     */
    public void derecitonChange(int currentDegress){

    }
}

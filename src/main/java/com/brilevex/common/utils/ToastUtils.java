/*
 * Static Android Toast helpers. A public isShow flag silences the six duration-based overloads.
 * showImageToast builds a centered toast with an icon from a layout, and show(Context, String)
 * reuses one cached toast, so repeated messages replace its text instead of queueing new toasts.
 */
package com.brilevex.common.utils;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilevex.common.R;

public class ToastUtils {

    /**
     * Cached for show(Context, String) only. It is built from the application context, so it
     * outlives any single activity.
     */
    private static Toast toast;
    /**
     * When false, only the showShort, showLong and duration-taking show overloads are silenced;
     * showImageToast and show(Context, String) ignore it.
     */
    public static boolean isShow = true;

    /** Hide the default constructor，the class can not be instantiated */
    private ToastUtils(){
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * Show short time toast
     *
     * @param message
     */
    public static void showShort(Context context, CharSequence message) {
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show short time toast
     *
     * @param message
     */
    public static void showShort(Context context, int message) {
        // The int is a string resource id, passed to the resource overload of makeText.
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show long time toast
     *
     * @param message
     */
    public static void showLong(Context context, CharSequence message) {
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * Show long time toast
     *
     * @param message
     */
    public static void showLong(Context context, int message) {
        if (isShow)
            Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }


    /**
     * Show toast by custom durarion
     *
     * @param message
     * @param duration
     */
    public static void show(Context context, CharSequence message, int duration) {
        // The duration goes to makeText unchanged, so it should be LENGTH_SHORT or LENGTH_LONG.
        if (isShow)
            Toast.makeText(context, message, duration).show();
    }

    /**
     * Show toast by custom durarion
     *
     * @param message
     * @param duration
     */
    public static void show(Context context, int message, int duration) {
        if (isShow)
            Toast.makeText(context, message, duration).show();
    }

    public static void showImageToast(Context context, int iconId, String message){
        View view= View.inflate(context, R.layout.toast_xml, null);
        TextView tv= (TextView) view.findViewById(R.id.text);
        ImageView iv= (ImageView) view.findViewById(R.id.iv);
        // A null or empty message hides the text row, but the icon is still shown.
        if(TextUtils.isEmpty(message)){
            tv.setVisibility(View.GONE);
        }else{
            tv.setVisibility(View.VISIBLE);
        }
        iv.setImageResource(iconId);
        tv.setText(message);
        // A fresh toast is made on every call, so calls in quick succession queue up.
        Toast toast=new Toast(context);
        toast.setGravity(Gravity.CENTER, 0, 0);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.setView(view);
        toast.show();
    }

    public static void show(Context context, String message) {
        if (context == null)
            return;
        // Null or empty text returns without showing anything.
        if (message == null || "".equals(message))
            return;
        // The first call creates the toast; later calls change its text and show it again.
        if (toast == null) {
            toast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
        } else {
            toast.setText(message);
        }
        toast.show();
    }
}

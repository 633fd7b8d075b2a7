/*
 * A non-cancelable dialog works like the adjustment wait dialog, but it shows caller-supplied
 * text. After a success or failure result, it hides itself 2 s later through a Handler. initDialog
 * must run before the other methods. hideDialog keeps the window attached so showDialog can bring
 * it back. dismissDialog removes the window.
 */
package com.brilevex.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brilevex.common.R;

public class KylinUpdateDialog {
    private Dialog adjustDialog;
    private CenterTextView adjustDescribe;
    private ProgressBar adjustProgress;
    private ImageView adjustResult;
    /**
     * Created with the object and bound to the creating thread's looper, which runs the delayed
     * hides; construction fails on a thread without a looper.
     */
    private Handler handler = new Handler();
    public static final int ADJUST_WAIT = 0;
    public static final int ADJUST_SUCCESS = 1;
    public static final int ADJUST_FALUT=3;
    public void initDialog(Context context) {
        adjustDialog=new Dialog(context,R.style.NoDialogTitle);
        adjustDialog.setCancelable(false);
        adjustDialog.setContentView(R.layout.dialog_update_tip);
        adjustDescribe = adjustDialog.findViewById(R.id.tv_adjust_describe_common);
        adjustProgress = adjustDialog.findViewById(R.id.pb_adjust_wait);
        adjustResult = adjustDialog.findViewById(R.id.iv_adjust_result);

    }
    public void showDialog(){
        adjustDialog.show();
    }
    public void hideDialog(){
        // hide() only makes the window invisible, unlike dismissDialog.
        adjustDialog.hide();
    }
    public void dismissDialog(){
        adjustDialog.dismiss();
    }
    public boolean Isshow(){
        return  adjustDialog.isShowing();
    }

    public void changeAdjustDialogState(int state, String respon){
        switch (state) {
            case ADJUST_WAIT:
                // respon is shown as given, whatever the state.
                adjustDescribe.setText(respon);
                adjustProgress.setVisibility(View.VISIBLE);
                adjustResult.setVisibility(View.GONE);
                break;
            case ADJUST_SUCCESS:
                adjustProgress.setVisibility(View.GONE);
                adjustResult.setVisibility(View.VISIBLE);
                adjustResult.setImageResource(R.mipmap.suceess);
                adjustDescribe.setText(respon);
                // Nothing removes this pending task. A wait state set within the 2 s is therefore
                // hidden too, and an initDialog in that time leaves the new dialog hidden.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adjustDialog.hide();
                    }
                }, 2000);
                break;
            case ADJUST_FALUT:
                adjustProgress.setVisibility(View.GONE);
                adjustResult.setVisibility(View.VISIBLE);
                adjustResult.setImageResource(R.mipmap.flaut);
                adjustDescribe.setText(respon);
                // Same timed hide as success; only the icon differs.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        adjustDialog.hide();
                    }
                }, 2000);
                break;
            // Other values, including 2, leave the views and any pending hide as they are.
            default:
                break;
        }
    }

}

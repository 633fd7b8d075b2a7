/*
 * A non-cancelable dialog shows the progress of an adjustment as a message and switches between a
 * spinner and a result icon. initDialog must run first: it builds the dialog and caches the three
 * views that changeAdjustDialogState later changes. showDialog and hideDialog open and close the
 * window. A failure state closes the window itself, while success leaves it open.
 */
package com.brilevex.common.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brilevex.common.R;

public class AdjustWaitDialog {
    private Dialog adjustDialog;
    private CenterTextView adjustDescribe;
    private ProgressBar adjustProgress;
    private ImageView adjustResult;

    public static final int ADJUST_WAIT = 0;
    public static final int ADJUST_SUCCESS = 1;
    public static final int ADJUST_FALUT=3;
    public void initDialog(Context context) {
        adjustDialog=new Dialog(context,R.style.NoDialogTitle);
        // Back presses and outside touches cannot close it, so it closes only through hideDialog
        // or the failure state.
        adjustDialog.setCancelable(false);
        adjustDialog.setContentView(R.layout.dialog_adjust_state_common);
        // These lookups search the inflated layout; calling any other method before initDialog
        // hits null fields.
        adjustDescribe = adjustDialog.findViewById(R.id.tv_adjust_describe_common);
        adjustProgress = adjustDialog.findViewById(R.id.pb_adjust_wait);
        adjustResult = adjustDialog.findViewById(R.id.iv_adjust_result);

    }
    public void showDialog(){
        adjustDialog.show();
    }
    /**
     * Hiding removes the window, but showDialog can show it again without calling initDialog.
     */
    public void hideDialog(){
        adjustDialog.dismiss();
    }


    public void changeAdjustDialogState(int state){
        switch (state) {
            case ADJUST_WAIT:
                // Restores the spinner and hides the icon, so a dialog reused after a result looks
                // like a wait again.
                adjustDescribe.setText(R.string.sp_adjust_wait_describe);
                adjustProgress.setVisibility(View.VISIBLE);
                adjustResult.setVisibility(View.GONE);
                break;
            case ADJUST_SUCCESS:
                adjustProgress.setVisibility(View.GONE);
                adjustResult.setVisibility(View.VISIBLE);
                adjustResult.setImageResource(R.mipmap.suceess);
                adjustDescribe.setText(R.string.sp_adjust_success);
                break;
            case ADJUST_FALUT:
                adjustProgress.setVisibility(View.GONE);
                adjustResult.setVisibility(View.VISIBLE);
                adjustResult.setImageResource(R.mipmap.flaut);
                adjustDescribe.setText(R.string.sp_adjust_faultt);
                // The failure icon and text stay set, so a later showDialog opens with them until
                // the state is changed.
                hideDialog();
                break;
            // Any other value, including 2, leaves the views unchanged.
            default:
                break;
        }
    }

}

/*
 * Wraps a title-less Dialog that first shows a wait spinner and then a success or failure icon
 * with optional text. Callers show it with showDialog and drive it through
 * changeAdjustDialogState. The wait state keeps it non-cancelable, while each result state makes
 * it cancelable and hides it 1500 ms later through hideDialog. hide dismisses it at once instead.
 */
package com.brilevex.snoppam1.view;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.brilevex.snoppam1.R;
import com.brilevex.common.widget.CenterTextView;

import java.util.ArrayList;

/**
 * v云台校准效果对话框
 */
public class StateDialoog {

    private Context context;

    public static final int ADJUST_WAIT = 0;

    public static final int ADJUST_SUCCESS = 1;

    public static final int ADJUST_FALUT = 3;

    public static final int BLANK_FAIL = 4;

    public static final int BLANK_SUCCESS = 5;


    private LinearLayout hint_dialog_ll;
    private Dialog adjustDialog;
    private CenterTextView adjust_describe_tv;
    private ProgressBar adjust_wait_pb;
    private ImageView adjust_result_iv;


    /**
     * Same setup as the one-argument constructor, and also appends the dialog's hint_dialog_ll
     * container to the caller's list; the other constructor leaves hint_dialog_ll null.
     */
    public StateDialoog(Context context,ArrayList<View> arrayList) {
        this.context = context;
        adjustDialog = new Dialog(context, R.style.NoDialogTitle);
        // The back key cannot close it until a result state sets it cancelable.
        adjustDialog.setCancelable(false);
        adjustDialog.setContentView(R.layout.dialog_state);
        adjust_describe_tv = (CenterTextView) adjustDialog.findViewById(R.id.adjust_describe_tv);
        adjust_wait_pb = (ProgressBar) adjustDialog.findViewById(R.id.adjust_wait_pb);
        adjust_result_iv = (ImageView) adjustDialog.findViewById(R.id.adjust_result_iv);
        hint_dialog_ll = (LinearLayout) adjustDialog.findViewById(R.id.hint_dialog_ll);
        arrayList.add(hint_dialog_ll);
    }

    public StateDialoog(Context context) {
        this.context = context;
        adjustDialog = new Dialog(context, R.style.NoDialogTitle);
        adjustDialog.setCancelable(false);
        adjustDialog.setContentView(R.layout.dialog_state);
        adjust_describe_tv = (CenterTextView) adjustDialog.findViewById(R.id.adjust_describe_tv);
        adjust_wait_pb = (ProgressBar) adjustDialog.findViewById(R.id.adjust_wait_pb);
        adjust_result_iv = (ImageView) adjustDialog.findViewById(R.id.adjust_result_iv);
    }

    /**
     * 显示
     */
    public void showDialog() {
        adjustDialog.show();
    }

    /**
     * 隐藏Dialog
     */
    public  void  hide(){
        // dismiss removes the dialog right away. The delayed hideDialog only calls Dialog.hide, so
        // showDialog can show the same dialog again.
        adjustDialog.dismiss();
    }

    /**
     * 延迟隐藏校准dialog
     */
    public void hideDialog() {
        // new Handler() binds to the calling thread's Looper, so this must run on a thread that
        // has one, normally the UI thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                adjustDialog.hide();
            }
        }, 1500);
    }

    /**
     * 改变弹出框内容
     *
     * @param state
     * @param des
     */
    public void changeAdjustDialogState(int state, String des) {
        // Only the visibility of the spinner, icon and text and the cancelable flag change; this
        // method never shows the dialog. An unknown state changes nothing but the optional text.
        switch (state) {
            case ADJUST_WAIT:
                adjust_describe_tv.setText(context.getString(R.string.sp_adjust_wait_describe));
                adjust_describe_tv.setVisibility(View.VISIBLE);
                adjust_wait_pb.setVisibility(View.VISIBLE);
                adjust_result_iv.setVisibility(View.GONE);
                adjustDialog.setCancelable(false);
                break;
            case ADJUST_SUCCESS:
                adjust_wait_pb.setVisibility(View.GONE);
                adjust_result_iv.setVisibility(View.VISIBLE);
                adjust_result_iv.setImageResource(R.mipmap.suceess);
                adjust_describe_tv.setText(context.getString(R.string.sp_adjust_success));
                adjust_describe_tv.setVisibility(View.VISIBLE);
                adjustDialog.setCancelable(true);
                hideDialog();
                break;
            case ADJUST_FALUT:
                adjust_wait_pb.setVisibility(View.GONE);
                adjust_result_iv.setVisibility(View.VISIBLE);
                adjust_result_iv.setImageResource(R.mipmap.flaut);
                adjust_describe_tv.setText(context.getString(R.string.sp_adjust_faultt));
                adjust_describe_tv.setVisibility(View.VISIBLE);
                adjustDialog.setCancelable(true);
                hideDialog();
                break;
            // The BLANK states show only the icon, with the text hidden.
            case BLANK_FAIL:
                adjust_wait_pb.setVisibility(View.GONE);
                adjust_result_iv.setVisibility(View.VISIBLE);
                adjust_result_iv.setImageResource(R.mipmap.flaut);
                adjust_describe_tv.setVisibility(View.GONE);
                adjustDialog.setCancelable(true);
                hideDialog();
                break;
            case BLANK_SUCCESS:
                adjust_wait_pb.setVisibility(View.GONE);
                adjust_result_iv.setVisibility(View.VISIBLE);
                adjust_result_iv.setImageResource(R.mipmap.suceess);
                adjust_describe_tv.setVisibility(View.GONE);
                adjustDialog.setCancelable(true);
                hideDialog();
                break;
            default:
                break;
        }
        // A non-empty des replaces the state's default text; for example, ADJUST_SUCCESS with des
        // "Done" shows Done. In BLANK states the text stays hidden anyway.
        if (!TextUtils.isEmpty(des)) {
            adjust_describe_tv.setText(des);
        }
    }

}

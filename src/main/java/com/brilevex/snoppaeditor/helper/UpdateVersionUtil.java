/*
 * Shows one firmware-update prompt at a time and, when the user accepts, opens M2SettingsActivity
 * with an "update" extra of 2. A single static Dialog reference records the prompt that is open.
 * It is cleared on dismissal, and findActivity lets a later call replace a prompt whose activity
 * has finished. The forced flag chooses between cancel-and-accept choices and a single action with
 * the back key disabled.
 */
package com.brilevex.snoppaeditor.helper;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.activity.M2SettingsActivity;
import com.brilevex.snoppaeditor.myutils.utilstool;

public class UpdateVersionUtil {
    private static String TAG = "UpdateVersionUtil";
    private static Dialog dialog;

    /**
     * @param forced 强制更新
     */
    public static void showFirmwareUpdateDialog(final Context context, String version, boolean forced) {
        // A call while a dialog is open is ignored, including its version text and forced flag.
        // A dialog whose hosting activity is gone is dropped so a new one can be shown.
        if (dialog != null) {
            Activity owner = findActivity(dialog.getContext());
            // An owner of null, meaning the dialog's context chain reaches no Activity, also
            // returns, so such a dialog keeps blocking new prompts until it is dismissed.
            if (owner == null || !(owner.isFinishing() || owner.isDestroyed()))
                return;
            dialog = null;
        }
        // The defaults allow the back key but not outside touches; the forced branch below then
        // turns off the back key too.
        dialog = new Dialog(context, R.style.NoDialogTitle);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(false);
        // 通过返回键关闭时也清空引用，否则之后无法再次弹出
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                // Compares with the dialog that fired, so that a stale dialog's later dismissal
                // does not clear the reference to the dialog that replaced it.
                if (dialog == d) {
                    dialog = null;
                }
            }
        });
        if (!dialog.isShowing()) {
            utilstool.dialogSetHideBottomUIMenu(dialog);
            dialog.show();
        }
        View view = LayoutInflater.from(context).inflate(R.layout.firmware_update_dialog, null);
        dialog.setContentView(view);
        TextView btn_ok = (TextView) view.findViewById(R.id.btn_update_id_ok);
        TextView btn_cancel = (TextView) view.findViewById(R.id.btn_update_id_cancel);
        final TextView tv_tip = (TextView) view.findViewById(R.id.tv_update_tip);
        final TextView tv_title = (TextView) view.findViewById(R.id.tv_update_title);
        LinearLayout ll_container = (LinearLayout) view.findViewById(R.id.ll_decide_update_container);
        TextView tv_forced = (TextView) view.findViewById(R.id.tv_forced_updates);

        tv_tip.setText(R.string.has_new_version);
        tv_title.setText(version);
        if (forced) {
            ll_container.setVisibility(View.GONE);
            tv_forced.setVisibility(View.VISIBLE);
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
        } else {
            ll_container.setVisibility(View.VISIBLE);
            tv_forced.setVisibility(View.GONE);
        }
        btn_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.btn_update_id_ok) {
                    // startActivity runs on the passed context with no FLAG_ACTIVITY_NEW_TASK, so
                    // the context should be an Activity.
                    Intent intent = new Intent(context, M2SettingsActivity.class);
                    intent.putExtra("update", 2);
                    context.startActivity(intent);
                }
                dialog.dismiss();
                dialog = null;
            }
        });
        btn_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                dialog = null;
            }
        });
        tv_forced.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.tv_forced_updates) {
                    Intent intent = new Intent(context, M2SettingsActivity.class);
                    intent.putExtra("update", 2);
                    context.startActivity(intent);
                }
                dialog.dismiss();
                dialog = null;
            }
        });
    }

    private static Activity findActivity(Context c) {
        // Unwraps ContextWrapper layers until an Activity appears. A themed wrapper around an
        // activity yields that activity after one step, while the application context ends in a
        // base that is not a wrapper and gives null.
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity)
                return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }
}

/*
 * Shows a full-screen, non-cancelable dialog that closes itself 150 ms after being created and
 * then calls back to its listener. The constructor inflates the layout, displays the dialog,
 * registers the dismiss callback and posts a delayed message to a handler. onCreate installs the
 * inflated view on the full-screen window when show() first runs. The handler holds the dialog
 * only weakly and dismisses it when the message arrives, which triggers the listener.
 */
package com.brilevex.atom2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brilevex.atom2.R;

import java.lang.ref.WeakReference;

public class ExitNullDialog extends BaseDialog {
    private static final String TAG = "TakingPictureDialog";
    private static final int MSG_DISSSMISS_DIALOG = 1;


    private View previewdialog;
    private ExitNullDialogLisener exitNullDialogLisener;
    private MyHandler mHandler;

    public interface ExitNullDialogLisener {
        void dissmiss();
    }

    /**
     * The handler is created with the calling thread's Looper, so this constructor needs a thread
     * with a Looper, and the delayed dismissal runs on that thread.
     */
    public ExitNullDialog(Context context, ExitNullDialogLisener exitNullDialogLisener) {
        super(context, R.style.NoDialogTitlAndTransparent);
        this.exitNullDialogLisener = exitNullDialogLisener;
        mHandler = new MyHandler(this);
        // Must be inflated before show() below, because show() runs onCreate, which sets this view
        // as the content.
        previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_exitnulldialog_layout, null);
        setCanceledOnTouchOutside(false);
        setCancelable(false);
        show();
        // Registered after show(), which still works because the dialog cannot close before the
        // 150 ms message is handled.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                if( ExitNullDialog.this.exitNullDialogLisener != null ){
                    ExitNullDialog.this.exitNullDialogLisener.dissmiss();
                }
            }
        });
        // Schedules the only close in this class; since the dialog cannot be cancelled by touch or
        // back, this message is what ends it.
        mHandler.sendEmptyMessageDelayed(MSG_DISSSMISS_DIALOG, 150);
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requested before setContentView, as Android requires window features to be set before
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(previewdialog);
        getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }



    /**
     * Static with a weak reference, so a pending message does not keep a closed dialog from being
     * garbage collected; if it has been collected the message is ignored.
     */
    private static class MyHandler extends Handler {
        private WeakReference<ExitNullDialog> weakReference;

        MyHandler(ExitNullDialog dialog) {
            weakReference = new WeakReference<>(dialog);
        }

        @Override
        public void handleMessage(Message msg) {
            ExitNullDialog dialog = weakReference.get();
            if (dialog == null || dialog.mHandler == null) {
                return;
            }
            Log.d(TAG, "handleMessage: msg.what =" + msg.what);
            switch (msg.what) {
                case MSG_DISSSMISS_DIALOG:
                    dialog.dismiss();
                    break;
                default:
                    break;
            }
        }
    }
}

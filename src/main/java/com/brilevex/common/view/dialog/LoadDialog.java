/*
 * Builds and shows a loading or tips dialog that can also listen for broadcast intents while it is
 * open. A Builder takes optional texts, a listener, broadcast actions from addWait4Signal and a
 * timeout; createDialog then shows the dialog and dismissDialog closes it. The receiver for those
 * actions is unregistered on dismiss or on cancel, and the shared isUnRegister flag guards both
 * paths. Listener callbacks report creation, dismissal and each matching broadcast.
 */
package com.brilevex.common.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilevex.common.R;
import com.brilevex.common.utils.Logger;

import java.util.ArrayList;
import java.util.List;

public class LoadDialog extends Dialog {
    private static final String TAG = LoadDialog.class.getSimpleName();

    public LoadDialog(Context context) {
        super(context);
    }

    public LoadDialog(Context context, int theme) {
        super(context, theme);
    }

    protected LoadDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static class Builder {
        private final int MSG_DISMISS = 1;
        public Context context;
        public LayoutInflater inflater;
        public View view;
        public LoadDialog loadDialog;
        /**
         * initView reads this only once, during construction, so changing this public field
         * afterwards does not reach the dialog.
         */
        public boolean isCancelable = false;
        public TextView titleView, messageView;
        public ProgressBar progressView;
        public ImageView tipsImage;
        public String titleText, messageText;
        private OnLoadDialogListener onListener;
        /**
         * These actions become the receiver's filter only when createDialog runs, so they must be
         * added before that call.
         */
        private List<String> actionList = new ArrayList<>();
        private BroadcastReceiver receiver;
        /**
         * Set by whichever of dismissDialog or the cancel listener runs first, so those two paths
         * unregister the receiver at most once.
         */
        private boolean isUnRegister = false;
        private Handler timeoutHandler;
        private Runnable timeoutRunnable;

        public static Builder createBuilder(Context context) {
            return new Builder(context, false);
        }

        public static Builder createBuilder(Context context, boolean cancelable) {
            return new Builder(context, cancelable);
        }

        public Builder(Context context, boolean cancelable) {
            super();
            this.context = context;
            this.isCancelable = cancelable;
            loadDialog = new LoadDialog(context, R.style.NoDialogTitle);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.loading_dialog, null);
            initView();
        }

        // 默认点击空白区不可取消"loadingdialog"
        private void initView() {
            loadDialog.setContentView(view);
            loadDialog.setCancelable(isCancelable);
            loadDialog.setCanceledOnTouchOutside(isCancelable);
            titleView = view.findViewById(R.id.load_dialog_title_text);
            messageView = view.findViewById(R.id.load_dialog_message_text);
            tipsImage = view.findViewById(R.id.load_dialog_tips_image);
            progressView = view.findViewById(R.id.load_dialog_progress_view);
        }

        public Builder setOnLoadDialogListener(OnLoadDialogListener listener) {
            onListener = listener;
            return this;
        }

        public Builder setTipsRes(String title, String message, int res) {
            // A null or empty title or message falls back to string resources. A res of zero or
            // below leaves the current image unchanged. titleText and messageText are not touched.
            if (TextUtils.isEmpty(title)) {
                titleView.setText(context.getString(R.string.sp_media_diglog_title));
            } else {
                titleView.setText(title);
            }
            if (TextUtils.isEmpty(message)) {
                messageView.setText(context.getString(R.string.dialog_tips_message));
            } else {
                messageView.setText(message);
            }
            if (res > 0) {
                tipsImage.setImageResource(res);
            }
            return this;
        }

        /**
         * showTipsImage and showLoadImage swap which of the two views is visible. They act on the
         * inflated view directly, so they work before or after createDialog.
         */
        public Builder showTipsImage() {
            progressView.setVisibility(View.GONE);
            tipsImage.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder showLoadImage() {
            tipsImage.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            return this;
        }

        public Builder createDialog() {
            // A receiver is registered only if actions were added. It reads onListener when each
            // intent arrives, so a listener set after this call still receives signals.
            if (actionList != null && !actionList.isEmpty()) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (onListener != null) onListener.onSignal(intent);
                    }
                };
                context.registerReceiver(receiver, getIntentFilter());
                // Cancelling with the back key, or by touching outside when cancelable, does not
                // go through dismissDialog, so the receiver is unregistered here instead.
                loadDialog.setOnCancelListener(new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (!isUnRegister) {
                            context.unregisterReceiver(receiver);
                            isUnRegister = true;
                        }
                    }
                });
            }
            loadDialog.create();
            loadDialog.show();
            // onCreate fires after show, so the dialog is already on screen when it runs.
            if (onListener != null) {
                onListener.onCreate();
            }
            return this;
        }

        public Builder dismissDialog() {
            // The pending timeout is removed first, so it cannot run dismissDialog again after a
            // manual dismiss.
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
            try {
                loadDialog.dismiss();
                // onDismiss is skipped when dismiss throws IllegalArgumentException. It is called
                // again on every later call to this method.
                if (onListener != null) {
                    onListener.onDismiss();
                }
            } catch (IllegalArgumentException iae) {
                iae.printStackTrace();
            }
            try {
                // Failures while unregistering are caught. The flag is set either way, so later
                // calls do not try to unregister again.
                if (!isUnRegister) {
                    context.unregisterReceiver(receiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            isUnRegister = true;
            return this;
        }

        /**
         * time is in milliseconds. The timeout goes through dismissDialog, so the listener hears
         * onDismiss, not onTimeout. The handler keeps this builder alive until the task runs or
         * dismissDialog removes it.
         */
        public void timeoutDismiss(Handler handler, int time) {
            if (handler == null) {
                Logger.w(TAG, "timeoutDismiss:handler null");
                return;
            }
            // Only the latest runnable is stored. If this method is called twice, dismissDialog
            // removes only the second runnable, and the first still runs.
            timeoutHandler = handler;
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    dismissDialog();
                }
            };
            handler.postDelayed(timeoutRunnable, time);
        }


        public void addWait4Signal(String action) {
            actionList.add(action);
        }

        private IntentFilter getIntentFilter() {
            IntentFilter intentFilter = new IntentFilter();
            for (String action : actionList) {
                intentFilter.addAction(action);
            }
            return intentFilter;
        }
    }

    /**
     * All four callbacks are abstract, so every listener must implement each one, including
     * onTimeout, which this builder never calls. onSignal runs on the main thread, because the
     * receiver is registered without a handler.
     */
    public static abstract class OnLoadDialogListener {
        public abstract void onCreate();

        public abstract void onDismiss();

        public abstract void onTimeout();

        public abstract void onSignal(Intent intent);
    }
}

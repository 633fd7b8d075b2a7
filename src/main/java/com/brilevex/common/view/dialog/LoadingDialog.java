/*
 * A simpler builder than LoadDialog.Builder, with the same loading layout and the same title,
 * message and image controls but no broadcast listening. The dialog it builds and shows is a
 * LoadDialog instance, not this class. createDialog shows it and dismissDialog closes it and
 * reports onDismiss. The timeout dismisses directly and reports onTimeout instead.
 */
package com.brilevex.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilevex.common.R;

public class LoadingDialog extends Dialog {
    /**
     * Uses LoadDialog's class name, so warnings from this class are logged under that tag.
     */
    private static final String TAG = LoadDialog.class.getSimpleName();

    public LoadingDialog(Context context) {
        super(context);
    }

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }

    protected LoadingDialog(Context context, boolean cancelable, OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {
        private final int MSG_DISMISS = 1;
        public Context context;
        public LayoutInflater inflater;
        public View view;
        /**
         * Typed and constructed as LoadDialog, so this builder never uses the LoadingDialog
         * constructors above.
         */
        public LoadDialog loadDialog;
        public boolean isCancelable = false;
        public TextView titleView, messageView;
        public ProgressBar progressView;
        public ImageView tipsImage;
        public String titleText, messageText;
        private OnLoadDialogListener onListener;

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
            // isCancelable is read only here, during construction, so changing the public field
            // later does not reach the dialog.
            loadDialog.setCancelable(isCancelable);
            loadDialog.setCanceledOnTouchOutside(isCancelable);
            titleView = view.findViewById(R.id.load_dialog_title_text);
            messageView = view.findViewById(R.id.load_dialog_message_text);
            tipsImage = view.findViewById(R.id.load_dialog_tips_image);
            progressView = view.findViewById(R.id.load_dialog_progress_view);
        }

        public LoadingDialog.Builder setOnLoadDialogListener(OnLoadDialogListener listener) {
            onListener = listener;
            return this;
        }

        public LoadingDialog.Builder setTipsRes(String title, String message, int res) {
            // A null or empty text falls back to the string resources. A res of zero or below
            // keeps the current image.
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

        public LoadingDialog.Builder showTipsImage() {
            progressView.setVisibility(View.GONE);
            tipsImage.setVisibility(View.VISIBLE);
            return this;
        }

        public LoadingDialog.Builder showLoadImage() {
            tipsImage.setVisibility(View.GONE);
            progressView.setVisibility(View.VISIBLE);
            return this;
        }

        /**
         * There is no receiver or cancel handling here. onCreate runs after the dialog is shown.
         */
        public LoadingDialog.Builder createDialog() {
            loadDialog.create();
            loadDialog.show();
            if (onListener != null) {
                onListener.onCreate();
            }
            return this;
        }

        public LoadingDialog.Builder dismissDialog() {
            // There is no try/catch, so an exception from dismiss reaches the caller and onDismiss
            // is skipped. Repeated calls report onDismiss each time.
            loadDialog.dismiss();
            if (onListener != null) {
                onListener.onDismiss();
            }
            return this;
        }

        public void timeoutDismiss(Handler handler, int time) {
            if (handler == null) {
                Log.w(TAG, "timeoutDismiss:handler null");
                return;
            }
            // The runnable is not stored, so dismissDialog cannot cancel it. After a manual
            // dismiss it still runs, dismisses again and fires onTimeout. time is in milliseconds.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDialog.dismiss();
                    if (onListener != null) {
                        onListener.onTimeout();
                    }
                }
            }, time);
        }
    }

    /**
     * A separate type from LoadDialog.OnLoadDialogListener, with no onSignal, so a listener of one
     * type cannot be passed to the other's builder.
     */
    public static abstract class OnLoadDialogListener {
        public abstract void onCreate();

        public abstract void onDismiss();

        public abstract void onTimeout();
    }
}

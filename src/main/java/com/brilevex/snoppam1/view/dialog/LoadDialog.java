/*
 * Loading or tips dialog with a builder that owns the dialog and its views. The builder
 * constructor inflates the layout and applies cancelability. Callers then chain setTipsRes,
 * showTipsImage or showLoadImage, and createDialog. The dialog is closed with dismissDialog or
 * with timeoutDismiss on a Handler. An optional listener is told about creation, dismissal and
 * timeout, but only through these builder methods.
 */
package com.brilevex.snoppam1.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brilevex.snoppam1.R;
import com.brilevex.common.utils.Logger;

public class LoadDialog extends Dialog {
    private static final String TAG = LoadDialog.class.getSimpleName();

    public LoadDialog(Context context) {
        super(context);
    }

    public LoadDialog(Context context, int theme) {
        super(context, theme);
    }

    protected LoadDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static class Builder {
        public boolean isCancelable = false;
        public Context context;
        public LoadDialog loadDialog;
        public LayoutInflater inflater;
        public View view;
        public TextView titleView;
        public TextView messageView;
        public ProgressBar progressView;
        public ImageView tipsImage;
        public String titleText;
        public String messageText;
        private OnLoadDialogListener onListener;
        private final int MSG_DISMISS = 1;

        /**
         * The layout is inflated with no parent and handed to the dialog in initView, so every
         * view reference is valid as soon as the builder exists.
         */
        public Builder(Context context, boolean isCancelab) {
            this.context=context;
            this.isCancelable=isCancelab;
            loadDialog = new LoadDialog(context, R.style.NoDialogTitle);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.loading_dialog, null);
            initView();
        }

        public static Builder createBuilder(Context context) {
            return new Builder(context, false);
        }

        public static Builder createBuilder(Context context, boolean isCancel) {
            return new Builder(context, isCancel);
        }

        /**
         * The cancelable flag controls both back-key cancelling and touching outside the dialog,
         * so a builder made with false can only be closed from code.
         */
        private void initView() {
            loadDialog.setContentView(view);
            loadDialog.setCancelable(isCancelable);
            loadDialog.setCanceledOnTouchOutside(isCancelable);
            titleView = view.findViewById(R.id.load_dialog_title_text);
            messageView = view.findViewById(R.id.load_dialog_message_text);
            tipsImage = view.findViewById(R.id.load_dialog_tips_image);
            progressView = view.findViewById(R.id.load_dialog_progress_view);
        }

        /**
         * Set this before createDialog, because createDialog reports onCreate only to a listener
         * that is already set.
         */
        public Builder setOnLoadDialogListener(OnLoadDialogListener onListener) {
            this.onListener = onListener;
            return this;
        }

        /**
         * An empty or null title or message falls back to a string resource. Only a positive image
         * id is applied, so passing 0 keeps whatever image the layout defines.
         */
        public Builder setTipsRes(String title, String message, int tipsImageRes) {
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
            if (tipsImageRes > 0) {
                tipsImage.setImageResource(tipsImageRes);
            }
            return this;
        }

        /**
         * Hides the progress bar and shows the tips image; showLoadImage does the reverse, so
         * exactly one of the two is visible after either call.
         */
        public Builder showTipsImage() {
            progressView.setVisibility(ProgressBar.GONE);
            tipsImage.setVisibility(ImageView.VISIBLE);
            return this;
        }

        public Builder showLoadImage() {
            tipsImage.setVisibility(ImageView.GONE);
            progressView.setVisibility(ProgressBar.VISIBLE);
            return this;
        }

        /**
         * The dialog is created and shown before onCreate is reported, so the listener sees a
         * visible dialog.
         */
        public Builder createDialog() {
            loadDialog.create();
            loadDialog.show();
            if(onListener!=null){
                onListener.onCreate();
            }
            return this;
        }

        /**
         * onDismiss fires only on this path. Back-key cancelling and timeoutDismiss close the
         * dialog without reporting onDismiss.
         */
        public Builder dismissDialog() {
            loadDialog.dismiss();
            if(onListener!=null){
                onListener.onDismiss();
            }
            return this;
        }

        /**
         * Posts a delayed close on the given handler; for example, 3000 closes the dialog after
         * about three seconds on the handler's thread and then reports onTimeout. Nothing cancels
         * the posted task, so it still runs and reports onTimeout even if the dialog was already
         * dismissed. A null handler only logs a warning.
         */
        public void timeoutDismiss(Handler handler, final int millis) {
            if(handler==null){
                Logger.w(TAG,"timeoutDismiss:handler null");
                return;
            }
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    loadDialog.dismiss();
                    if(onListener!=null){
                        onListener.onTimeout();
                    }
                }
            }, millis);
        }
    }

    /**
     * Callback set for the builder's lifecycle; every method must be implemented, even if empty.
     */
    public static abstract class OnLoadDialogListener {
        /***
         * create callback
         */
        public abstract void onCreate();

        /**
         * call back when closed
         */
        public abstract void onDismiss();

        /***
         * call back when Timeout
         */
        public abstract void onTimeout();
    }

}

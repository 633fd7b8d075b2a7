/*
 * Builds a tips dialog with a message and two text actions, continue and cancel, that either can
 * or cannot be cancelled. The Builder inflates the layout and binds the three text views in its
 * constructor. The text setters and setTipsDialogListener can therefore be called in any order
 * before createDialog shows it. dismissDialog closes it, and nothing here closes it on a click.
 */
package com.brilevex.common.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevex.common.R;

public class TipsDialog extends Dialog {
    private static final String TAG = TipsDialog.class.getSimpleName();

    public TipsDialog(Context context) {
        super(context);
    }

    public TipsDialog(Context context, int theme) {
        super(context, theme);
    }

    protected TipsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {
        public boolean isCancelable = false;

        public Context context;
        public TipsDialog tipsDialog;
        public LayoutInflater inflater;
        public View view;
        public TextView messageView;
        public TextView continueView;
        public TextView cancelView;

        public String messageText;
        public String continueText;
        public String cancelText;

        public String titleText;
        public TextView titleView;

        /**
         * isCancelable governs both the back key and a touch outside the dialog.
         */
        public Builder(Context context, boolean isCancelable) {
            this.context = context;
            this.isCancelable = isCancelable;
            tipsDialog = new TipsDialog(context, R.style.NoDialogTitle);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.alter_tips_dialog, null);
            initView();
        }

        /**
         * Same as the constructor plus a message; an empty message keeps the layout's text.
         */
        public static Builder createBuilder(Context context, String messageText, boolean isCancelable) {
            return new Builder(context, isCancelable).setMessageText(messageText);
        }

        private void initView() {
            tipsDialog.setContentView(view);
            tipsDialog.setCancelable(isCancelable);
            tipsDialog.setCanceledOnTouchOutside(isCancelable);
            this.messageView = view
                    .findViewById(R.id.alter_tips_dialog_message_text);
            this.continueView = view
                    .findViewById(R.id.alter_tips_dialog_continue_text);
            this.cancelView = view
                    .findViewById(R.id.alter_tips_dialog_cancel_text);

        }

        /**
         * A null or empty value changes neither the field nor the view, so the layout default or
         * an earlier value stays.
         */
        public Builder setMessageText(String messageText) {
            if (!TextUtils.isEmpty(messageText)) {
                this.messageText = messageText;
                messageView.setText(messageText);
            }
            return this;
        }

        public Builder setContinueText(String continueText) {
            if (!TextUtils.isEmpty(continueText)) {
                this.continueText = continueText;
                continueView.setText(continueText);
            }
            return this;
        }

        public Builder setCancelText(String cancelText) {
            if (!TextUtils.isEmpty(cancelText)) {
                this.cancelText = cancelText;
                cancelView.setText(cancelText);
            }
            return this;
        }

        /**
         * Sets message, cancel and then continue text; any empty argument leaves that view's
         * current text unchanged.
         */
        public Builder setTipsRes(String tips,String cTxt,String cancel) {
            setMessageText(tips);
            setCancelText(cancel);
            setContinueText(cTxt);
            return this;
        }

        /**
         * Neither click closes the dialog by itself; the listeners have to call dismissDialog when
         * closing is wanted.
         */
        public Builder setTipsDialogListener(final View.OnClickListener right, final View.OnClickListener cancel) {
            continueView.setOnClickListener(right);
            cancelView.setOnClickListener(cancel);
            return this;
        }

        /**
         * Only shows the dialog; content and listeners were already applied to the views.
         */
        public Builder createDialog() {
            tipsDialog.show();
            return this;
        }

        public Builder dismissDialog() {
            tipsDialog.dismiss();
            return this;
        }
    }
}

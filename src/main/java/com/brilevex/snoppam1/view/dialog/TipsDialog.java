/*
 * Two-button prompt dialog built through a builder that inflates the layout, applies cancelability
 * and keeps the message, continue and cancel text views. Setters change text only for non-empty
 * input, so anything left empty keeps the layout's text. Click handlers are attached as given, and
 * the dialog closes only through cancelling, when allowed, or dismissDialog.
 */
package com.brilevex.snoppam1.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.brilevex.snoppam1.R;

/**
 * TipsDialog
 *
 */
public class TipsDialog extends Dialog {
    private static final String TAG=TipsDialog.class.getSimpleName();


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
        public TextView titleView;
        public TextView messageView;
        public TextView continueView;
        public TextView cancelView;
        public String titleText;
        public String messageText;
        public String continueText;
        public String cancelText;

        /**
         * The dialog, layout and view references are all ready once this returns, so setters and
         * listeners may be chained in any order before createDialog.
         */
        public Builder(Context context, boolean isCance){
            this.context=context;
            this.isCancelable=isCance;
            tipsDialog=new TipsDialog(context, R.style.NoDialogTitle);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view=inflater.inflate(R.layout.alter_tips_dialog, null);
            initView();
        }



        /**
         * Shortcut that builds and sets the message in one call; an empty message leaves the
         * layout's text.
         */
        public static Builder createBuilder(Context context,String message,boolean isCancelable){
            return new Builder(context,isCancelable).setMessageText(message);
        }


        /**
         * The cancelable flag applies to both the back key and touches outside, so false keeps the
         * dialog open until code dismisses it.
         */
        private void initView(){
            tipsDialog.setContentView(view);
            tipsDialog.setCancelable(isCancelable);
            tipsDialog.setCanceledOnTouchOutside(isCancelable);
            messageView=view.findViewById(R.id.alter_tips_dialog_message_text);
            continueView=view.findViewById(R.id.alter_tips_dialog_continue_text);
            cancelView=view.findViewById(R.id.alter_tips_dialog_cancel_text);
        }


        /**
         * Empty or null input is ignored, leaving both the stored field and the view unchanged.
         */
        public Builder setMessageText(String str){
            if (!TextUtils.isEmpty(str)) {
                this.messageText = str;
                messageView.setText(messageText);
            }
            return this;
        }


        public Builder setContinueText(String str){
            if (!TextUtils.isEmpty(str)) {
                this.continueText = str;
                continueView.setText(continueText);
            }
            return this;
        }


        public Builder setCancelText(String str){
            if (!TextUtils.isEmpty(str)) {
                this.cancelText = str;
                cancelView.setText(cancelText);
            }
            return this;
        }


        /**
         * Each part goes through its own setter, so any empty argument keeps the current text and
         * the others are still applied.
         */
        public Builder setTipsRes(String messageText, String continueText, String cancelTitle){
            setMessageText(messageText);
            setCancelText(cancelTitle);
            setContinueText(continueText);
            return this;
        }


        /**
         * The handlers are attached directly and neither closes the dialog, so callers must call
         * dismissDialog themselves. Passing null removes a button's handler.
         */
        public Builder setTipsDialogListener(View.OnClickListener continueListener, View.OnClickListener cancelListener){
            continueView.setOnClickListener(continueListener);
            cancelView.setOnClickListener(cancelListener);

            return this;
        }

        /**
         * Only show is called here; Dialog.show creates the dialog first if it has not been
         * created.
         */
        public Builder createDialog(){
            tipsDialog.show();
            return this;
        }


        public Builder dismissDialog() {
            tipsDialog.dismiss();
            return this;
        }
    }


}

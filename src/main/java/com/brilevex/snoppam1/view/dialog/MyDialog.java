/*
 * Fixed-layout message dialog with a title, centred content, a single confirm button and a pair of
 * OK and cancel buttons. The constructor inflates the layout once and keeps references to its
 * views. The setters then change text or attach click handlers. Confirm and cancel always close
 * the dialog after running the caller's handler, while OK runs only the handler that was given.
 */
package com.brilevex.snoppam1.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.brilevex.snoppam1.R;
import com.brilevex.common.widget.CenterTextView;

public class MyDialog extends Dialog {


    private TextView dialog_title;
    private CenterTextView dialog_content;
    private TextView dialog_confirm;
    private LinearLayout dialog_choose_ll;
    private TextView dialog_ok;
    private TextView dialog_cancel;

    public MyDialog(Context context) {
        super(context, R.style.NoDialogTitle);
        initDialog(context);
    }

    /**
     * The layout is inflated without a parent and set as the content view here, so the setters
     * below can be used right after construction.
     */
    private void initDialog(Context context) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.dialog_base_layout, null);
        dialog_title = inflate.findViewById(R.id.dialog_title);
        dialog_content = inflate.findViewById(R.id.dialog_content);
        dialog_confirm = inflate.findViewById(R.id.dialog_confirm);
        dialog_choose_ll = inflate.findViewById(R.id.dialog_choose_ll);
        dialog_cancel = inflate.findViewById(R.id.dialog_cancel);
        dialog_ok = inflate.findViewById(R.id.dialog_ok);
        setContentView(inflate);
    }

    public void setDialog_title(String title) {
        dialog_title.setText(title);
    }

    public void setDialog_content(String content) {
        dialog_content.setText(content);
    }


    public void setConfrimText(String s) {
        dialog_confirm.setText(s);
    }


    /**
     * Wraps the handler so that the dialog is dismissed after it runs; passing null still leaves a
     * confirm button that just closes the dialog.
     */
    public void setOnConfrimClickListener(View.OnClickListener onConfrimClickListener) {

        dialog_confirm.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onConfrimClickListener != null) {
                    onConfrimClickListener.onClick(v);
                }
                dismiss();
            }
        });


    }

    /**
     * Same wrapping as confirm: the optional handler runs first, then the dialog is always
     * dismissed.
     */
    public void setOnCancelClickListener(View.OnClickListener onCancelClickListener) {

        dialog_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (onCancelClickListener != null) {
                    onCancelClickListener.onClick(v);
                }
                dismiss();
            }
        });

    }


    /**
     * The handler is attached directly, so clicking OK does not dismiss the dialog unless the
     * handler does. Passing null removes any previous handler.
     */
    public void setOnOkClickListener(View.OnClickListener onOkClickListener) {

        dialog_ok.setOnClickListener(onOkClickListener);

    }
}

/*
 * Presents the squeeze_progress_dialog layout as a themed dialog. The two-argument constructor
 * inflates the view, onCreate installs it as content, and getDialogView exposes that same view so
 * callers can update its children.
 */
package com.brilevex.snoppaeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class SqueezeProgressDialog extends Dialog {


    Context context;


    private View previewdialog;

    /**
     * Leaves the context and the view unset, so only the themed constructor yields a usable dialog
     * view.
     */
    public SqueezeProgressDialog(Context context) {
        super(context);
    }


    public SqueezeProgressDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

        previewdialog = LayoutInflater.from(context).inflate(R.layout.squeeze_progress_dialog, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(previewdialog);

    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public View getDialogView() {

        return previewdialog;
    }

}

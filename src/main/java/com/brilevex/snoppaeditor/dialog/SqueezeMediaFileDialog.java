/*
 * Presents the squeezepreviewtrackdialog layout as a themed dialog. The two-argument constructor
 * inflates it, onCreate sets it as content, and getDialogView lets callers reach child views even
 * before the dialog is created.
 */
package com.brilevex.snoppaeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class SqueezeMediaFileDialog extends Dialog {


    Context context;


    private View exitdialogView;

    public SqueezeMediaFileDialog(Context context) {
        super(context);
    }


    public SqueezeMediaFileDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

        exitdialogView = LayoutInflater.from(context).inflate(R.layout.squeezepreviewtrackdialog, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(exitdialogView);

    }

    /**
     * Delegates to Dialog's window lookup, which only sees the inflated children once onCreate has
     * installed them.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public View getDialogView() {

        return exitdialogView;
    }

}

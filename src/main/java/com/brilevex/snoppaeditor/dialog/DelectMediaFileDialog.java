/*
 * Presents the delectpreviewtrackdialog layout as a themed dialog. The two-argument constructor
 * inflates the layout and onCreate installs it as content, while getDialogView exposes that view
 * so callers can reach its children before the dialog is shown.
 */
package com.brilevex.snoppaeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class DelectMediaFileDialog extends Dialog {


    Context context;


    private View exitdialogView;

    public DelectMediaFileDialog(Context context) {
        super(context);
    }


    public DelectMediaFileDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

        exitdialogView = LayoutInflater.from(context).inflate(R.layout.delectpreviewtrackdialog, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(exitdialogView);

    }

    /**
     * Delegates to Dialog, which searches the window and so finds the inflated children only after
     * onCreate has run.
     */
    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public View getDialogView() {

        return exitdialogView;
    }

}

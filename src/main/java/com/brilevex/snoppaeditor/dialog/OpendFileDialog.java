/*
 * Presents the opensdcarddialog layout as a themed dialog. The two-argument constructor inflates
 * it, onCreate sets it as content, and getDialogView returns the same view so callers can wire up
 * its children.
 */
package com.brilevex.snoppaeditor.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import com.brilevex.snoppaeditor.R;

public class OpendFileDialog extends Dialog {


    Context context;

    private View view;

    /**
     * This form stores no context and inflates no view, so getDialogView returns null for it.
     */
    public OpendFileDialog(Context context) {
        super(context);
    }


    public OpendFileDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;

        view = LayoutInflater.from(context).inflate(R.layout.opensdcarddialog, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(view);

    }

    @Override
    public View findViewById(int id) {
        return super.findViewById(id);
    }

    public View getDialogView() {

        return view;
    }

}

/*
 * Shows a full-screen loading dialog that cannot be cancelled, as soon as it is constructed, and
 * runs a LoadingView animation until the dialog is dismissed.
 */
package com.brilevex.atom2.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.LoadingView;

public class  DelectExecutingDialog extends BaseDialog {
	Context context;
	private View previewdialog;
	private LoadingView delecting;
	
	public DelectExecutingDialog(Context context , int theme){
		super(context, theme);
		this.context = context;
		// The layout is inflated before show(), because show() triggers onCreate, which installs
		// this view as the content.
		previewdialog = LayoutInflater.from(context).inflate(R.layout.atom2_delect_executingdialog ,null);
		delecting = previewdialog.findViewById(R.id.delecting);
		setCanceledOnTouchOutside(false);
		setCancelable(false);
		show();
		delecting.start();
		// Stops the animation whenever the dialog closes, however it is dismissed.
		setOnDismissListener(new OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				delecting.stop();
			}
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		// This must come before setContentView, or Android throws when the feature is requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(previewdialog);
		// Stretches the window over the whole screen and hides the status bar.
		getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN ,WindowManager.LayoutParams.FLAG_FULLSCREEN);

	}


	
}

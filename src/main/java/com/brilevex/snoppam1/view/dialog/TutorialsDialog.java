/*
 * Tutorial chooser dialog whose builder inflates a layout with three entries, each of which opens
 * a different activity and then dismisses the dialog. The builder constructor wires up all click
 * handling. createDialog shows the dialog and then resizes its window in proportion to the display
 * size stored in Common.Config.
 */
package com.brilevex.snoppam1.view.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.brilevex.common.Common;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.activity.QuickStartActivity;
import com.brilevex.snoppam1.activity.SettingAboutBrilevex;
import com.brilevex.snoppam1.activity.SettingOperatingGuideActivity;

public class TutorialsDialog extends Dialog {
    private static final String TAG = TutorialsDialog.class.getSimpleName();


    public TutorialsDialog(Context context) {
        super(context);
    }

    public TutorialsDialog(Context context, int theme) {
        super(context, theme);
    }

    protected TutorialsDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }


    public static class Builder {
        public boolean isCancelable;
        public Context context;
        public TutorialsDialog tutorialsDialog;
        public LayoutInflater inflater;
        public View view;
        public TextView learnMoreView;
        public TextView fullTutorialView;
        public Button quickTutorialView;



        /**
         * All views and click handlers are set up here, so createDialog is the only call needed
         * after construction.
         */
        public Builder(Context context, boolean isCance) {
            this.context = context;
            this.isCancelable = isCance;
            tutorialsDialog = new TutorialsDialog(context, R.style.NoDialogTitle);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.alter_tutorials_dialog, null);
            initView();
        }


        public static Builder createBuilder(Context context) {
            return new Builder(context, false);
        }


        /**
         * Back-key cancelling is always enabled, while touching outside follows isCancelable;
         * createBuilder passes false, so that dialog closes on back but not on an outside tap.
         */
        private void initView() {
            tutorialsDialog.setContentView(view);
            tutorialsDialog.setCancelable(true);
            tutorialsDialog.setCanceledOnTouchOutside(isCancelable);
            learnMoreView = view.findViewById(R.id.alter_tutorials_dialog_more_text);
            fullTutorialView = view.findViewById(R.id.alter_tutorials_dialog_full_text);
            quickTutorialView = view.findViewById(R.id.alter_tutorials_dialog_quick_btn);


            // Each entry starts its activity from the builder's context before dismissing, so the
            // new screen opens while the dialog is closing.
            learnMoreView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context,SettingAboutBrilevex.class));
                    dismissDialog();
                }
            });

            fullTutorialView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context,SettingOperatingGuideActivity.class));
                    dismissDialog();
                }
            });

            quickTutorialView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    context.startActivity(new Intent(context,QuickStartActivity.class));
                    dismissDialog();
                }
            });

        }






        /**
         * The window attributes are changed after show, when the dialog window is attached and can
         * take the new size.
         */
        public Builder createDialog() {
            tutorialsDialog.create();

            tutorialsDialog.show();




            WindowManager.LayoutParams layoutParams = tutorialsDialog.getWindow().getAttributes();
            // Width is the display width divided by 1.2 and truncated by intValue; for example,
            // 1080 gives 900. Height uses 1.3, so 1920 gives about 1476.9, which becomes 1476.
            layoutParams.width = new Float(Common.Config.displayWidth/1.2).intValue();
            layoutParams.height =new Float(Common.Config.displayHeight/1.3).intValue();
            tutorialsDialog.getWindow().setAttributes(layoutParams);

            return this;
        }


        /**
         * Also called from each entry's click handler after its activity starts.
         */
        public Builder dismissDialog() {
            tutorialsDialog.dismiss();

            return this;
        }
    }


}

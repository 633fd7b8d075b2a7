package com.brilevex.kylin.view;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.brilevex.kylin.R;

//电机强度提示Dialog
public class StrengthDialog extends Dialog {

    public StrengthDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    public static class Builder {
        public Context context;
        public StrengthDialog strengthDialog;
        public View view;
        public Button btnSure;

        public static Builder createBuilder(Context context) {
            return new Builder(context);
        }

        public Builder(Context context) {
            this.context = context;
            strengthDialog = new StrengthDialog(context, R.style.NoDialogTitle);
            view = LayoutInflater.from(context).inflate(R.layout.dialog_strength_tips, null);
            strengthDialog.setContentView(view);
            strengthDialog.setCanceledOnTouchOutside(false);
            btnSure = (Button) view.findViewById(R.id.btn_sure);
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dismissDialog();
                }
            });
        }

        public Builder createDialog() {
            strengthDialog.show();
            return this;
        }

        public Builder dismissDialog() {
            strengthDialog.dismiss();
            return this;
        }
    }
}

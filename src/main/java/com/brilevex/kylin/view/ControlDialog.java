/*
 * Shows a full-screen guide dialog with a language-specific picture and one button, all driven by
 * the nested Builder. The Builder's constructor creates the dialog and fills in its view,
 * createDialog shows it and stretches its window, the button calls the listener given to
 * setOnDismissListener, and dismissDialog closes it. Nothing here closes the dialog on its own, so
 * the caller has to call dismissDialog, for example from that listener.
 */
package com.brilevex.kylin.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.brilevex.kylin.R;

import java.util.Locale;

//定制Dialog
public class ControlDialog extends Dialog {
    private static final String TAG = ControlDialog.class.getSimpleName();
    Context context;

    public ControlDialog(Context context) {
        super(context);
    }

    public ControlDialog(Context context, int themeResId) {
        super(context, themeResId);
    }

    protected ControlDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {

        /**
         * Held by this Builder only; each Builder keeps its own listener.
         */
        onDismissListener onDismissListener;
        public Button btnSure;
        public ImageView imageView;
        public Context context;
        public ControlDialog controlDialog;
        public LayoutInflater inflater;
        public View view;
        public boolean isCancelable;
        String btnText;


        /**
         * @return 创建Builder的方法
         */
        public static Builder createBuilder(Context context) {
            return new Builder(context, false);
        }

        /**
         * Everything is built here, so the view and button exist right after construction and can
         * be changed before createDialog.
         */
        public Builder(Context context, boolean isCancelable) {
            this.context = context;
            this.isCancelable = isCancelable;
            controlDialog = new ControlDialog(context, R.style.NoDialogTitle);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.dialog_control_guide, null);
            view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_FULLSCREEN);
            btnText = context.getString(R.string.sp_iknew);
            initView();
        }

        private void initView() {
            controlDialog.setContentView(view);
            // Back press and outside touches are ignored whatever isCancelable holds.
            controlDialog.setCancelable(false);
            controlDialog.setCanceledOnTouchOutside(false);
            btnSure = (Button) view.findViewById(R.id.btn_sure);
            imageView = (ImageView) view.findViewById(R.id.image);
            btnSure.setText(btnText);

            // Picks the tip image by language code; any other language keeps whatever image the
            // layout sets.
            String lang = Locale.getDefault().getLanguage();
            if ("zh".equals(lang)) {
                imageView.setImageResource(R.mipmap.photo_tips);
            } else if ("en".equals(lang)) {
                imageView.setImageResource(R.mipmap.photo_tips_en);
            } else if ("ja".equals(lang)) {
                imageView.setImageResource(R.mipmap.photo_tips_ja);
            }
            // The listener is read at click time, so one set after construction still applies; the
            // click itself does not dismiss.
            btnSure.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (onDismissListener != null) {
                        onDismissListener.onDismiss();
                    }
                }
            });
        }

        public Builder createDialog() {
            // Returns the same Builder so calls can chain, e.g. createDialog() and later
            // dismissDialog().
            controlDialog.create();
            controlDialog.show();
            /**
             *  让Dialog的大小可以随着布局设置的大小变化
             */
            WindowManager.LayoutParams attributes = controlDialog.getWindow().getAttributes();
            attributes.width = ViewGroup.LayoutParams.MATCH_PARENT;
            attributes.height = ViewGroup.LayoutParams.MATCH_PARENT;
            controlDialog.getWindow().setAttributes(attributes);
            return this;
        }

        public Builder dismissDialog() {
            controlDialog.dismiss();
            return this;
        }

        /**
         * Replaces any earlier listener; with null a button press does nothing.
         */
        public void setOnDismissListener(ControlDialog.Builder.onDismissListener dismissListener) {
            onDismissListener = dismissListener;
        }

        /**
         * An abstract class rather than an interface, so callers must subclass it and cannot pass
         * a lambda.
         */
        public static abstract class onDismissListener {
            public abstract void onDismiss();
        }

    }

}

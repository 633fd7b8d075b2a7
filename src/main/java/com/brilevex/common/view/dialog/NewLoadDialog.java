/*
 * Shows a modal loading dialog whose percentage label creeps up on a timer to a random ceiling
 * between 90 and 97, then runs quickly past 100 before closing. Everything goes through the nested
 * Builder. Its constructor inflates the layout and starts the creep timer. The optional setters
 * and addWait4Signal must be called before createDialog, which registers a broadcast receiver for
 * the collected actions and shows the dialog. dismissDialog, cancellation or timeoutDismiss end
 * the dialog and report through OnLoadDialogListener, all sharing the builder's progress, timers
 * and unregister flag.
 */
package com.brilevex.common.view.dialog;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilevex.common.R;
import com.brilevex.common.utils.Logger;
import com.brilevex.atom2.utils.RxTimer;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class NewLoadDialog extends Dialog {
    private static final String TAG = NewLoadDialog.class.getSimpleName();

    public NewLoadDialog(Context context) {
        super(context);
    }

    public NewLoadDialog(Context context, int theme) {
        super(context, theme);
    }

    protected NewLoadDialog(Context context, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);
    }

    public static class Builder {
        /**
         * Also decides in initView whether the back key and a touch outside can cancel the dialog.
         */
        public boolean isCancelable = false;

        public Context context;
        public NewLoadDialog loadDialog;
        public LayoutInflater inflater;
        public View view;
        public TextView messageView;
        public TextView load_dialog_text_view;
        /**
         * True picks the slow 500 ms creep tick and false picks 120 ms; both createBuilder
         * overloads pass true.
         */
        private boolean level;
        public RxTimer rxTimer;

        /**
         * Percentage shown in the label, shared by the creep timer and the finishing timer in
         * dismissDialog.
         */
        private int progress;
        private int maxProgress;
        private Random random;
        public RxTimer missRxTimer;
        /**
         * Step added on each finishing tick; it grows by one per tick, so the finishing run speeds
         * up.
         */
        private int addSpeed;
        private final int MSG_DISMISS = 1;
        public ImageView tipsImage;

        private List<String> actionList = new ArrayList<>();
        private BroadcastReceiver receiver;
        /**
         * Set after the first dismissDialog so later calls skip unregistering the receiver.
         */
        private boolean isUnRegister = false;
        private OnLoadDialogListener onListener;
        /**
         * Kept so dismissDialog can withdraw a timeout that has not fired yet.
         */
        private Handler timeoutHandler;
        private Runnable timeoutRunnable;


        public Builder(Context context, boolean isCancelable, boolean level) {
            this.context = context;
            this.isCancelable = isCancelable;
            this.level = level;
            loadDialog = new NewLoadDialog(context, R.style.NoDialogTitle);
            inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.newloading_dialog, null);
            initView();
        }

        public static Builder createBuilder(Context context) {
            return new Builder(context, false, true);
        }

        public static Builder createBuilder(Context context, boolean isCancelable) {
            return new Builder(context, isCancelable, true);
        }

        /**
         * Starts the creep timer right away, so counting begins while the caller is still
         * configuring the builder, before createDialog shows anything.
         */
        private void initView() {
            loadDialog.setContentView(view);
            loadDialog.setCancelable(isCancelable);
            loadDialog.setCanceledOnTouchOutside(isCancelable);
            this.messageView = view
                    .findViewById(R.id.load_dialog_message_text);
            this.load_dialog_text_view = view
                    .findViewById(R.id.load_dialog_text_view);
            this.tipsImage = view
                    .findViewById(R.id.load_dialog_tips_image);
            progress = 0;
            random = new Random();
            // nextInt(8) returns 0 to 7, so the ceiling is 90 to 97.
            maxProgress = random.nextInt(8) + 90;
            rxTimer = new RxTimer();
            rxTimer.interval(level ? 500 : 120, new RxTimer.RxAction() {
                @Override
                public void action(long number) {
                    // Adds 0 to 3 per tick. At 500 ms this averages 3 percent a second, so
                    // reaching 90 takes about 30 seconds.
                    progress += random.nextInt(4);
                    // Example: at 94 with a ceiling of 95, a step of 3 gives 97. That is clamped
                    // to 95 and the timer stops, so the label holds there until dismissal.
                    if (progress > maxProgress) {
                        progress = maxProgress;
                        rxTimer.cancel();
                    }
                    setProgress(progress);
                }
            }, TAG);
        }

        private void setProgress(int progress) {
            if (load_dialog_text_view != null) {
                load_dialog_text_view.setText(progress + "%");
            }
        }

        public Builder setOnLoadDialogListener(OnLoadDialogListener listener) {
            this.onListener = listener;
            return this;
        }

        /**
         * A null or empty tips falls back to the default string resource; an rid of zero or less
         * keeps the layout's image.
         */
        public Builder setTipsRes(String title, String tips, int rid) {
            if (TextUtils.isEmpty(tips)) {
                messageView.setText(context.getString(R.string.dialog_tips_message));
            } else {
                messageView.setText(tips);
            }
            if (rid > 0) {
                tipsImage.setImageResource(rid);
            }
            return this;
        }

        /**
         * The receiver is built only when addWait4Signal was called before this, and each matching
         * broadcast is forwarded to onSignal. onCreate fires after show, so set the listener
         * before this call.
         */
        public Builder createDialog() {
            if (actionList != null && !actionList.isEmpty()) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        if (onListener != null) {
                            onListener.onSignal(intent);
                        }
                    }
                };
                context.registerReceiver(receiver, getIntentFilter());
            }
            // When cancelable, the back key or an outside touch stops the creep timer and takes
            // the normal close path, so onDismiss and unregistering still happen.
            loadDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (rxTimer != null) {
                        rxTimer.cancel();
                    }
                    dismissDialog(false);
                }
            });
            loadDialog.create();
            loadDialog.show();
            if (onListener != null) {
                onListener.onCreate();
            }
            return this;
        }

        /**
         * False closes at once; true first plays the finishing run and closes when it passes 100.
         */
        public Builder dismissDialog(boolean hasTransit) {
            // Withdraws the pending timeout so it cannot fire for a dialog that is already
            // closing.
            if (timeoutHandler != null) {
                timeoutHandler.removeCallbacks(timeoutRunnable);
            }
            if (!hasTransit) {
                try {
                    loadDialog.dismiss();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (onListener != null) {
                    onListener.onDismiss();
                }
            } else {
                try {
                    if (rxTimer != null) {
                        rxTimer.cancel();
                    }
                    if (missRxTimer != null) {
                        missRxTimer.cancel();
                    }
                    // Resetting the step to zero makes each finishing run start slow.
                    addSpeed = 0;
                    // Example from 40: steps of 1, 2, 3 and so on give 41, 43, 46, 50, 55, 61, 68,
                    // 76, 85, 95, 106. At 106 the timer stops and the dialog closes after eleven
                    // 20 ms ticks, about 220 ms. The last label shown is 95, because values of 100
                    // or more are never displayed.
                    if (progress <= maxProgress) {
                        missRxTimer = new RxTimer();
                        missRxTimer.interval(20, new RxTimer.RxAction() {
                            @Override
                            public void action(long number) {
                                addSpeed++;
                                progress = progress + addSpeed;
                                if (progress < 100) {
                                    setProgress(progress);
                                } else {
                                    missRxTimer.cancel();
                                    try {
                                        loadDialog.dismiss();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (onListener != null) {
                                        onListener.onDismiss();
                                    }
                                }
                            }
                        }, TAG);
                    } else {
                        // Progress is already above the ceiling, as after an earlier finishing
                        // run, so the dialog closes immediately.
                        try {
                            loadDialog.dismiss();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (onListener != null) {
                            onListener.onDismiss();
                        }
                    }
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Runs on both branches, straight away even while the finishing run is still
            // animating; any exception from unregistering is printed and swallowed.
            try {
                if (!isUnRegister) {
                    context.unregisterReceiver(receiver);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Set even if unregistering threw, so no later call tries again.
            isUnRegister = true;
            return this;
        }

        /**
         * After time ms the listener hears onTimeout and closes the dialog itself; without a
         * listener the dialog closes without the finishing animation. A null handler only logs a
         * warning.
         */
        public void timeoutDismiss(Handler handler, int time) {
            if (handler == null) {
                Logger.w(TAG, "timeoutDismiss:handler null");
                return;
            }
            timeoutHandler = handler;
            timeoutRunnable = new Runnable() {
                @Override
                public void run() {
                    if (onListener != null) {
                        onListener.onTimeout();
                    } else {
                        dismissDialog(false);
                    }
                }
            };
            // The delay counts from this call, not from createDialog.
            handler.postDelayed(timeoutRunnable, time);
        }

        /**
         * register a broadcast action that is passed on to onSignal
         */
        public void addWait4Signal(String action) {
            // Only takes effect before createDialog, which reads the list once to build the
            // filter.
            actionList.add(action);
        }

        /**
         * One filter that matches every collected action.
         */
        private IntentFilter getIntentFilter() {
            IntentFilter filter = new IntentFilter();
            for (String action : actionList) {
                filter.addAction(action);
            }
            return filter;
        }
    }

    /**
     * onCreate follows show and onDismiss follows each close. onSignal gets each matching
     * broadcast. onTimeout replaces the automatic close when the timeoutDismiss delay passes, so
     * an implementation must close the dialog itself.
     */
    public static abstract class OnLoadDialogListener {
        public abstract void onCreate();

        public abstract void onTimeout();

        public abstract void onDismiss();

        public abstract void onSignal(Intent intent);
    }
}

/*
 * A SwitchCompat tells its listener whether each check change followed a touch. On touch release,
 * onTouchEvent sets fromUser. The overridden setChecked passes that flag to the listener and then
 * clears it. A main-thread task posted at the same time clears the flag after 500 ms if no check
 * change used it. Only the listener given to setOnCheckedChangeListenter gets the flag.
 */
package com.brilevex.common.widget;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class DistinguishSwitch extends SwitchCompat {
    /**
     * True from a touch release until the next setChecked with a listener, or until the 500 ms
     * task runs.
     */
    private boolean fromUser;
    private OnCheckChangeDistinguishListener listener;

    public DistinguishSwitch(Context context) {
        super(context);
    }

    public DistinguishSwitch(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DistinguishSwitch(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnCheckedChangeListenter(OnCheckChangeDistinguishListener listener) {
        this.listener=listener;
    }
    /**
     * Also runs for programmatic calls and for calls that don't change the state. The listener
     * fires in both cases, with fromUser false unless a recent release set it.
     */
    @Override
    public void setChecked(boolean checked) {
        super.setChecked(checked);
        if (listener!=null){
            listener.onCheckedChanged(this,checked,fromUser);
            // The flag is cleared only when a listener is set; without one, only the delayed task
            // clears it.
            fromUser=false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction()==MotionEvent.ACTION_UP){
            // Treat the next check change as user-initiated; clear the flag after 500 ms if none follows
            new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (fromUser){
                        fromUser=false;
                    }
                }
            },500);

            // Set before the event goes to the superclass, so the toggle that the release causes
            // already sees true.
            fromUser=true;
        }
        return super.onTouchEvent(event);
    }

    public interface OnCheckChangeDistinguishListener{
        void onCheckedChanged(CompoundButton buttonView, boolean isChecked, boolean fromUser);
    }
}

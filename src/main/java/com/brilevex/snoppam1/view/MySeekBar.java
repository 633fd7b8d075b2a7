package com.brilevex.snoppam1.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar reporting the start, each step and the end of a drag to one listener.
 */
public class MySeekBar extends SeekBar {

    public interface OnMyScrollChangeListener {
        void onStartChange(int mx);

        void onStopChange(int mx);

        void onScrollChange(int mx);
    }

    public MySeekBar(Context context) {
        super(context);
    }

    public MySeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnMyScrollChangeListener(final OnMyScrollChangeListener listener) {
        setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser) {
                    listener.onScrollChange(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartChange(seekBar.getProgress());
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopChange(seekBar.getProgress());
            }
        });
    }
}

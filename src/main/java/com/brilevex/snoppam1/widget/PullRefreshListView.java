package com.brilevex.snoppam1.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * A list that refreshes when pulled down from its top. Its pull hint is the list's header, so the
 * adapter's first row sits at list position 1.
 */
public class PullRefreshListView extends ListView {
    private static final int PULL_DISTANCE = 120;

    public interface OnRefreshListener {
        void onRefresh();
    }

    private final TextView headerView;
    private OnRefreshListener onRefreshListener;
    private float downY = -1;
    private boolean refreshing = false;

    public PullRefreshListView(Context context) {
        this(context, null);
    }

    public PullRefreshListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        headerView = new TextView(context);
        headerView.setGravity(Gravity.CENTER);
        headerView.setText("Pull to refresh");
        headerView.setPadding(0, 0, 0, 0);
        addHeaderView(headerView, null, false);
    }

    public void setOnRefreshListener(OnRefreshListener listener) {
        onRefreshListener = listener;
    }

    public void onRefreshComplete() {
        refreshing = false;
        headerView.setText("Pull to refresh");
        headerView.setPadding(0, 0, 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downY = getFirstVisiblePosition() == 0 ? ev.getY() : -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (downY >= 0 && !refreshing) {
                    int pulled = (int) (ev.getY() - downY);
                    headerView.setPadding(0, Math.max(0, pulled / 2), 0, 0);
                    headerView.setText(pulled > PULL_DISTANCE ? "Release to refresh" : "Pull to refresh");
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (downY >= 0 && !refreshing && ev.getY() - downY > PULL_DISTANCE) {
                    refreshing = true;
                    headerView.setText("Refreshing");
                    if (onRefreshListener != null) {
                        onRefreshListener.onRefresh();
                    }
                } else if (!refreshing) {
                    headerView.setPadding(0, 0, 0, 0);
                }
                downY = -1;
                break;
        }
        return super.onTouchEvent(ev);
    }
}

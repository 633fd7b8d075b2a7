/*
 * Sticky-header grid that stores the last scroll state passed to onScrollStateChanged, so other
 * code can read it later with getScrollState. The onScroll and dispatchTouchEvent overrides only
 * call the parent.
 */
package com.brilevex.snoppaeditor.myview.loadimageutils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;

import com.brilevex.common.view.gridheaders.TrustyGridGridView;

/*
 * 自定义的有StickyHeaders的GridView
 * 添加了滑动状态的记录
 *
 */
public class MyTrustyGridGridView extends TrustyGridGridView {


    /**
     * Holds an AbsListView scroll state constant; the starting value 0 matches SCROLL_STATE_IDLE.
     */
    public int scrollstate = 0;

    public MyTrustyGridGridView(Context context) {
        super(context);
    }

    public MyTrustyGridGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MyTrustyGridGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        super.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        super.onScrollStateChanged(view, scrollState);
        // Stored after the parent has handled the change, so the parent's own handling runs before
        // the new state is recorded.
        this.scrollstate = scrollState;
    }


    /*
     * 滑动状态的记录
     */
    public int getScrollState() {
        return this.scrollstate;
    }


    /**
     * 事件分发
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        return super.dispatchTouchEvent(ev);
    }


}

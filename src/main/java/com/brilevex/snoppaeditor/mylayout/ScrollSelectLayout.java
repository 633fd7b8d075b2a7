/*
 * Shows a string picker between left and right arrow buttons. Each arrow has an icon and a wider
 * tap view that both act the same. setData fills the picker and a local copy of the items. That
 * copy's size marks the last position, where the right arrow is disabled; at position 0 the left
 * arrow is disabled instead. Selections made by scrolling or arrow taps pass through the picker's
 * listener, which updates the arrows and forwards the event to this layout's OnSelectedListener.
 * onCreateView must run before setData or setSelectedPosition, since both use pickview.
 */
package com.brilevex.snoppaeditor.mylayout;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.util.ArrayList;
import java.util.List;

public class ScrollSelectLayout extends BaseMenuView implements View.OnClickListener {

    private ImageView scroll_left;
    private View scroll_left_view;
    private StringScrollPicker pickview;
    private ImageView scroll_right;
    private View scroll_right_view;
    private List<String> PickList_List;

    public ScrollSelectLayout(Context context) {
        super(context);
    }

    public ScrollSelectLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ScrollSelectLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDirectionChange(Activity activity, int direction) {

    }

    @Override
    public void initData() {
        // The list starts empty, so positions checked before setData are compared against a size
        // of 0.
        PickList_List = new ArrayList<>();
    }


    public void setData(List<String> list) {
        if (list == null) return;
        if (PickList_List == null) PickList_List = new ArrayList<>();
        // PickList_List is replaced by the items, and its size decides which position counts as the
        // right end. The picker itself receives only list.
        PickList_List.clear();
        PickList_List.addAll(list);
        pickview.setData(list);
    }


    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    OnSelectedListener listener;

    /**
     * Both arrows are first reset to enabled with normal icons, then the arrow at the reached end
     * is disabled. With 3 items, position 2 disables only the right arrow. With a single item,
     * position 0 disables only the left one, because the checks are else-if.
     */
    public void setSelectedPosition(int position) {
        pickview.setSelectedPosition(position);
        scroll_left.setClickable(true);
        scroll_left_view.setClickable(true);
        scroll_right.setClickable(true);
        scroll_right_view.setClickable(true);
        scroll_left.setImageResource(R.drawable.left_icon);
        scroll_right.setImageResource(R.drawable.right_icon);
        if (position == 0) {
            scroll_left.setClickable(false);
            scroll_left_view.setClickable(false);
            scroll_left.setImageResource(R.mipmap.icon_left_pressed);
        } else if (position == PickList_List.size() - 1) {
            scroll_right.setClickable(false);
            scroll_right_view.setClickable(false);
            scroll_right.setImageResource(R.mipmap.icon_right_pressed);
        }
    }

    /**
     * Time in nanoseconds of the last arrow tap that was handled, used to throttle onClick.
     */
    private long clickTime = 0;

    @Override
    public void onCreateView() {
        scroll_left = (ImageView) absView.findViewById(R.id.scroll_left);
        scroll_left_view = absView.findViewById(R.id.scroll_left_view);
        pickview = (StringScrollPicker) absView.findViewById(R.id.pickview);
        scroll_right = (ImageView) absView.findViewById(R.id.scroll_right);
        scroll_right_view = absView.findViewById(R.id.scroll_right_view);
        scroll_left.setOnClickListener(this);
        scroll_left_view.setOnClickListener(this);
        scroll_right.setOnClickListener(this);
        scroll_right_view.setOnClickListener(this);
        // This mirrors setSelectedPosition's arrow update, so scroll-driven and programmatic
        // selection leave the arrows in the same state.
        pickview.setOnSelectedListener(new ScrollPickerView.OnSelectedListener() {
            @Override
            public void onSelected(ScrollPickerView View, int position) {
                scroll_left.setClickable(true);
                scroll_left_view.setClickable(true);
                scroll_right.setClickable(true);
                scroll_right_view.setClickable(true);
                scroll_left.setImageResource(R.drawable.left_icon);
                scroll_right.setImageResource(R.drawable.right_icon);
                if (position == 0) {
                    scroll_left.setClickable(false);
                    scroll_left_view.setClickable(false);
                    scroll_left.setImageResource(R.mipmap.icon_left_pressed);
                } else if (position == PickList_List.size() - 1) {
                    scroll_right.setClickable(false);
                    scroll_right_view.setClickable(false);
                    scroll_right.setImageResource(R.mipmap.icon_right_pressed);
                }
                // The outer listener is called only after the arrows are updated, so it sees
                // consistent button states.
                if (listener != null) listener.onSelected(View, position);
            }
        });
    }

    @Override
    public void onClick(View v) {
        // Taps less than one second (10^9 ns) after the last handled tap are dropped, which keeps
        // quick repeated taps from skipping several items.
        if (System.nanoTime() - clickTime < 1000 * 1000 * 1000) {
            return;
        }
        clickTime = System.nanoTime();
        int viewId = v.getId();
        // The icon and its surrounding view share one action, which is why setSelectedPosition
        // disables both when an end is reached.
        if (viewId == R.id.scroll_left || viewId == R.id.scroll_left_view) {
            pickview.selectLast(true);
        } else if (viewId == R.id.scroll_right || viewId == R.id.scroll_right_view) {
            pickview.selectNext(true);
        }
    }

    /**
     * Same signature as the picker's own listener, so events pass through unchanged.
     */
    public interface OnSelectedListener {
        void onSelected(ScrollPickerView View, int position);
    }

    @Override
    public int setContentResID() {
        return R.layout.scrollselectlayout;
    }


}

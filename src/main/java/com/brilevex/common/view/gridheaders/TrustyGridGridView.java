package com.brilevex.common.view.gridheaders;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * 带分组头的 GridView：适配器里 getHeaderId 相同的相邻项排在一个整行宽的头下面，每组最后一行不足时补空格。
 * 点击、长按回调里的 position 是适配器里的项位置（不含头和空格）。头可以吸顶（默认）。
 */
public class TrustyGridGridView extends GridView implements AbsListView.OnScrollListener {

    private static final int KIND_HEADER = -1;
    private static final int KIND_FILLER = -2;

    private int mColumns;
    private boolean mAreHeadersSticky = true;
    private TrustyGridSimpleAdapter mAdapter;
    private Wrapper mWrapper;
    private OnItemClickListener mOnItemClickListener;
    private OnItemLongClickListener mOnItemLongClickListener;
    private View mStickyHeader;

    public TrustyGridGridView(Context context) {
        this(context, null);
    }

    public TrustyGridGridView(Context context, AttributeSet attrs) {
        this(context, attrs, android.R.attr.gridViewStyle);
    }

    public TrustyGridGridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setClipChildren(false);
        super.setOnScrollListener(this);
    }

    public void setAreHeadersSticky(boolean sticky) {
        mAreHeadersSticky = sticky;
        invalidate();
    }

    public boolean areHeadersSticky() {
        return mAreHeadersSticky;
    }

    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mColumns = numColumns;
        if (mWrapper != null) {
            mWrapper.rebuild();
        }
    }

    private int columns() {
        return mColumns > 0 ? mColumns : Math.max(1, getNumColumns());
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (mWrapper != null && mWrapper.mBuiltColumns != columns()) {
            mWrapper.rebuild();
        }
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null && mWrapper != null) {
            mAdapter.unregisterDataSetObserver(mWrapper.mObserver);
        }
        if (adapter instanceof TrustyGridSimpleAdapter) {
            mAdapter = (TrustyGridSimpleAdapter) adapter;
            mWrapper = new Wrapper();
            mAdapter.registerDataSetObserver(mWrapper.mObserver);
            mWrapper.rebuild();
            super.setAdapter(mWrapper);
        } else {
            mAdapter = null;
            mWrapper = null;
            super.setAdapter(adapter);
        }
        mStickyHeader = null;
    }

    /**
     * 网格中的位置对应的适配器项位置；头和空格返回 -1
     */
    public int getItemPosition(int gridPosition) {
        if (mWrapper == null) {
            return gridPosition;
        }
        if (gridPosition < 0 || gridPosition >= mWrapper.mKinds.size()) {
            return -1;
        }
        int kind = mWrapper.mKinds.get(gridPosition);
        return kind >= 0 ? kind : -1;
    }

    @Override
    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
        super.setOnItemClickListener(listener == null ? null : new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                int item = getItemPosition(position);
                if (item >= 0) {
                    mOnItemClickListener.onItemClick(parent, view, item, id);
                }
            }
        });
    }

    @Override
    public void setOnItemLongClickListener(OnItemLongClickListener listener) {
        mOnItemLongClickListener = listener;
        super.setOnItemLongClickListener(listener == null ? null : new OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                int item = getItemPosition(position);
                return item >= 0 && mOnItemLongClickListener.onItemLongClick(parent, view, item, id);
            }
        });
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (!mAreHeadersSticky || mWrapper == null || getChildCount() == 0) {
            return;
        }
        int first = getFirstVisiblePosition();
        View firstChild = getChildAt(0);
        if (mWrapper.mKinds.get(first) == KIND_HEADER && firstChild.getTop() >= getPaddingTop()) {
            return;
        }
        int section = mWrapper.mSectionOf.get(first);
        mStickyHeader = mAdapter.getHeaderView(mWrapper.mSectionStart.get(section), mStickyHeader, this);
        int width = getWidth() - getPaddingLeft() - getPaddingRight();
        mStickyHeader.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
        mStickyHeader.layout(0, 0, width, mStickyHeader.getMeasuredHeight());
        // 下一组的头顶上来时把吸顶的头推上去
        int top = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            int kind = mWrapper.mKinds.get(first + i);
            if (kind == KIND_HEADER && mWrapper.mSectionOf.get(first + i) != section) {
                int childTop = getChildAt(i).getTop();
                if (childTop < top + mStickyHeader.getMeasuredHeight()) {
                    top = childTop - mStickyHeader.getMeasuredHeight();
                }
                break;
            }
        }
        canvas.save();
        canvas.translate(getPaddingLeft(), top);
        mStickyHeader.draw(canvas);
        canvas.restore();
    }

    /**
     * 把适配器的项排成网格：每组一行头（头占第一格，其余为空格），项后补空格凑满一行
     */
    private class Wrapper extends BaseAdapter {
        // 每个网格位置：>=0 为适配器项位置，KIND_HEADER 头，KIND_FILLER 空格
        final List<Integer> mKinds = new ArrayList<>();
        final List<Integer> mSectionOf = new ArrayList<>();
        final List<Integer> mSectionStart = new ArrayList<>();
        private View mLastRealView;
        int mBuiltColumns;

        final DataSetObserver mObserver = new DataSetObserver() {
            @Override
            public void onChanged() {
                rebuild();
            }

            @Override
            public void onInvalidated() {
                rebuild();
            }
        };

        void rebuild() {
            mKinds.clear();
            mSectionOf.clear();
            mSectionStart.clear();
            int columns = columns();
            mBuiltColumns = columns;
            int count = mAdapter.getCount();
            int i = 0;
            while (i < count) {
                int section = mSectionStart.size();
                long headerId = mAdapter.getHeaderId(i);
                mSectionStart.add(i);
                add(KIND_HEADER, section);
                for (int c = 1; c < columns; c++) {
                    add(KIND_FILLER, section);
                }
                int inRow = 0;
                while (i < count && mAdapter.getHeaderId(i) == headerId) {
                    add(i, section);
                    i++;
                    inRow = (inRow + 1) % columns;
                }
                while (inRow != 0 && inRow < columns) {
                    add(KIND_FILLER, section);
                    inRow = (inRow + 1) % columns;
                }
            }
            notifyDataSetChanged();
        }

        private void add(int kind, int section) {
            mKinds.add(kind);
            mSectionOf.add(section);
        }

        @Override
        public int getCount() {
            return mKinds.size();
        }

        @Override
        public Object getItem(int position) {
            int kind = mKinds.get(position);
            return kind >= 0 ? mAdapter.getItem(kind) : null;
        }

        @Override
        public long getItemId(int position) {
            int kind = mKinds.get(position);
            return kind >= 0 ? mAdapter.getItemId(kind) : kind;
        }

        @Override
        public boolean hasStableIds() {
            return false;
        }

        @Override
        public boolean areAllItemsEnabled() {
            return false;
        }

        @Override
        public boolean isEnabled(int position) {
            int kind = mKinds.get(position);
            return kind >= 0 && mAdapter.isEnabled(kind);
        }

        @Override
        public int getViewTypeCount() {
            return mAdapter.getViewTypeCount() + 2;
        }

        @Override
        public int getItemViewType(int position) {
            int kind = mKinds.get(position);
            if (kind == KIND_HEADER) {
                return mAdapter.getViewTypeCount();
            } else if (kind == KIND_FILLER) {
                return mAdapter.getViewTypeCount() + 1;
            }
            return mAdapter.getItemViewType(kind);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            int kind = mKinds.get(position);
            if (kind == KIND_HEADER) {
                HeaderHolder holder = convertView instanceof HeaderHolder ? (HeaderHolder) convertView : new HeaderHolder(getContext());
                View header = mAdapter.getHeaderView(mSectionStart.get(mSectionOf.get(position)), holder.getChildCount() > 0 ? holder.getChildAt(0) : null, holder);
                if (holder.getChildCount() == 0 || holder.getChildAt(0) != header) {
                    holder.removeAllViews();
                    holder.addView(header);
                }
                mLastRealView = holder;
                return holder;
            } else if (kind == KIND_FILLER) {
                Filler filler = convertView instanceof Filler ? (Filler) convertView : new Filler(getContext());
                filler.mReference = mLastRealView;
                return filler;
            }
            View view = mAdapter.getView(kind, convertView, parent);
            mLastRealView = view;
            return view;
        }
    }

    /**
     * 头的容器：占一格，但让头按整个网格的宽度排版和绘制
     */
    private class HeaderHolder extends FrameLayout {
        HeaderHolder(Context context) {
            super(context);
            setClipChildren(false);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = TrustyGridGridView.this.getWidth() - TrustyGridGridView.this.getPaddingLeft() - TrustyGridGridView.this.getPaddingRight();
            int cellWidth = MeasureSpec.getSize(widthMeasureSpec);
            if (width <= 0) {
                width = cellWidth;
            }
            int height = 0;
            if (getChildCount() > 0) {
                View header = getChildAt(0);
                header.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = header.getMeasuredHeight();
            }
            setMeasuredDimension(cellWidth, height);
        }

        @Override
        protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
            if (getChildCount() > 0) {
                View header = getChildAt(0);
                header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());
            }
        }
    }

    /**
     * 空格：高度与同一行前面的格子相同，行高才一致
     */
    private static class Filler extends View {
        View mReference;

        Filler(Context context) {
            super(context);
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int height = mReference != null ? mReference.getMeasuredHeight() : 0;
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
        }
    }
}

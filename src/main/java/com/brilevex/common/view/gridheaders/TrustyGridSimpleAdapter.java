package com.brilevex.common.view.gridheaders;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;

/**
 * TrustyGridGridView 的适配器：相邻且 getHeaderId 相同的项归在同一个头下面
 */
public interface TrustyGridSimpleAdapter extends ListAdapter {

    /**
     * 第 position 项所属分组的 id
     */
    long getHeaderId(int position);

    /**
     * 第 position 项所属分组的头
     */
    View getHeaderView(int position, View convertView, ViewGroup parent);
}

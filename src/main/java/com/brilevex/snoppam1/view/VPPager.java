/*
 * Builds one page view from item_viewpager_file when constructed and exposes it as rootView. The
 * only behaviour wired up is a tap on the play icon, which shows a toast with the page position
 * for 3000 ms.
 */
package com.brilevex.snoppam1.view;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.VideoView;

import com.brilevex.common.utils.ToastUtils;
import com.brilevex.snoppam1.R;

import java.util.List;

public class VPPager {
    private Context context;
    private List myList;
    private int position;

    private ImageView iv_preview;
    private ImageView iv_play_start;
    private VideoView vv_play;

    public View rootView;

    public VPPager(Context context, List list, int position) {
        this.context = context;
        this.myList = list;
        this.position = position;

        rootView = initView();

    }

    private View initView() {
        // Inflated with no parent, so a pager or other container must add rootView itself.
        View view = View.inflate(context, R.layout.item_viewpager_file, null);
        iv_preview = (ImageView) view.findViewById(R.id.iv_preview);
        iv_play_start = (ImageView) view.findViewById(R.id.iv_play_start);
        vv_play = (VideoView) view.findViewById(R.id.vv_play);

        iv_play_start.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ToastUtils.show(context, "播放" + position, 3000);

            }
        });
        return view;
    }


}

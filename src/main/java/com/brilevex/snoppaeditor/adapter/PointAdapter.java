/*
 * Shows a strip of point tiles that always ends with one add slot, which is seeded by the
 * constructor and rebuilt by resetPoint. addPoint inserts at the front, so the add slot stays at
 * the last index, and onBindViewHolder treats that last index as the add button. Delete mode
 * (delecStatu) shows a delete icon on each point tile and blocks image clicks, and it is switched
 * off by adding, by resetting, or once removals leave only the add slot. The degress value swaps
 * tile width and height for 90 and 270. Removing or resetting points recycles their bitmaps, so a
 * bitmap must not be used again after its point leaves the list.
 */
package com.brilevex.snoppaeditor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.myutils.TimeLapseAddPoint;
import com.brilevex.snoppaeditor.myutils.UtilFunction;

import java.util.ArrayList;
import java.util.List;

public class PointAdapter extends RecyclerView.Adapter<PointAdapter.MyViewHolder> {
    /**
     * The last element is always the add-slot entry; real points sit before it, newest first.
     */
    private List<TimeLapseAddPoint> pointList = new ArrayList<>();
    private Context context;
    private ClickItenListener clickItenListener;
    /**
     * Only 90 and 270 change the layout; any other value gives the portrait tile size.
     */
    private int degress = 0;  //角度:0、90、180、270
    private boolean delecStatu;


    public int getDegress() {
        return degress;
    }

    public void setDegress(int degress) {
        this.degress = degress;
        // Redraws every tile, because each tile's size depends on this value.
        notifyDataSetChanged();
    }
    public boolean isDelecStatu() {
        return delecStatu;
    }

    public void setDelecStatu(boolean delecStatu) {
        this.delecStatu = delecStatu;
        notifyDataSetChanged();
    }
    public interface ClickItenListener{
        void onItemDelectClick(int index);
        void onItemImageClick();
        void onItemAddPoint();  //添加角度位置
    }

    /**
     * Starts with just the add-slot entry, so getItemCount is 1 before any point is added.
     */
    public PointAdapter(Context context) {
        this.context = context;

        if (null == pointList) {
            pointList = new ArrayList<>();
        }
        pointList.clear();
        delecStatu = false;
        pointList.add(new TimeLapseAddPoint());
    }

    public void addPoint(TimeLapseAddPoint timeLapseAddPoint) {
        // Inserting at index 0 keeps the add slot last and puts the newest point first; adding
        // also leaves delete mode.
        pointList.add(0, timeLapseAddPoint);
        delecStatu = false;
        notifyDataSetChanged();
    }
    public void resetPoint() {
        int size = pointList.size();
        // Stops before the last index, so the trailing add slot is skipped when bitmaps are
        // recycled.
        for (int i=0; i<size-1; i++) {
            try {
                if(pointList.get(i).getPictureBitmap()!=null){
                    pointList.get(i).getPictureBitmap().recycle();
                }
            } catch (Exception e) {

            }
        }
        pointList.clear();
        delecStatu = false;
        TimeLapseAddPoint timeLapseAddPoint = new TimeLapseAddPoint();
        // Puts back the single add-slot entry that onBindViewHolder expects at the end.
        pointList.add(timeLapseAddPoint);
        notifyDataSetChanged();
    }

    public void removePoint(int index) {
        if(pointList.get(index).getPictureBitmap()==null){
            pointList.remove(index);
        }else{
            try {
                // Removes the entry and recycles the bitmap it held in one step.
                pointList.remove(index).getPictureBitmap().recycle();
            } catch (Exception e) {

            }
        }
        notifyDataSetChanged();
        // A size below 2 means only the add slot is left, so there is nothing to delete and delete
        // mode turns off.
        if (pointList.size() < 2) {
            delecStatu = false;
        }
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {

        View view = View.inflate(viewGroup.getContext(), R.layout.yuntaipiontlayout, null);
        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MyViewHolder myViewHolder, final int i) {
        // For 90 or 270 the tile is 60 dp wide by 45 dp high; otherwise it is 45 dp wide by 60 dp
        // high, converted to pixels for the current screen.
        LinearLayout.LayoutParams  longParams = (LinearLayout.LayoutParams)myViewHolder.point_view.getLayoutParams();
        if( degress == 90 || degress == 270){
            longParams.width = UtilFunction.dip2px(context,60);
            longParams.height = UtilFunction.dip2px(context,45);
        }else{
            longParams.width = UtilFunction.dip2px(context,45);
            longParams.height = UtilFunction.dip2px(context,60);
        }
        myViewHolder.point_view.setLayoutParams(longParams);
        // The last index is the add slot: it shows only the add icon and reports taps through
        // onItemAddPoint.
        if (i == pointList.size() - 1) {
            myViewHolder.picture_image.setVisibility(View.GONE);
            myViewHolder.delect_point_image.setVisibility(View.GONE);
            myViewHolder.add_point_image.setVisibility(View.VISIBLE);
            myViewHolder.add_point_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (null != clickItenListener) {
                        clickItenListener.onItemAddPoint();
                    }
                }
            });
        } else {
            myViewHolder.picture_image.setVisibility(View.VISIBLE);
            myViewHolder.add_point_image.setVisibility(View.GONE);
            // A point without a bitmap shows the default drawable.
            if(pointList.get(i).getPictureBitmap()==null){
                myViewHolder.picture_image.setImageResource(R.drawable.bg_adjust_b);
            }else{
                myViewHolder.picture_image.setImageBitmap(pointList.get(i).getPictureBitmap());
            }
            if (delecStatu) {
                myViewHolder.delect_point_image.setVisibility(View.VISIBLE);
            } else {
                myViewHolder.delect_point_image.setVisibility(View.GONE);
            }
            myViewHolder.picture_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // In delete mode, taps on a point's image are ignored.
                    if (!delecStatu) {
                        if (null != clickItenListener) {
                            clickItenListener.onItemImageClick();
                        }
                    }
                }
            });
            myViewHolder.delect_point_image.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Removal only happens when a listener is set; the listener is then told the
                    // bound index that was removed.
                    if (null != clickItenListener) {
                        removePoint(i);
                        clickItenListener.onItemDelectClick(i);
                    }
                }
            });

        }
    }

    @Override
    public int getItemCount() {
        return pointList.size();
    }

    public void setClickItenListener(ClickItenListener clickItenListener) {
        this.clickItenListener = clickItenListener;
    }

    /**
     * Holds the four views of one tile; which of them are visible depends on whether the tile is a
     * point or the add slot.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView picture_image;
        ImageView delect_point_image;
        ImageView add_point_image;
        View point_view;

        public MyViewHolder(View itemView) {
            super(itemView);
            picture_image = (ImageView) itemView.findViewById(R.id.point);
            add_point_image = (ImageView) itemView.findViewById(R.id.add_point);
            delect_point_image = (ImageView) itemView.findViewById(R.id.delect);
            point_view = (View) itemView.findViewById(R.id.point_view);

        }
    }
}

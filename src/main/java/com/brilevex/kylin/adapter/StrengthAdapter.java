/*
 * RecyclerView adapter for a fixed set of four strength rows, each showing one of four strength
 * images, with single selection. Binding always draws a row in its unselected images; a tap paints
 * the tapped row as selected directly, asks every other row to rebind, which clears any earlier
 * highlight, and then reports the index to the listener. curPosition and isCheck carry the
 * selection across taps.
 */
package com.brilevex.kylin.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.brilevex.kylin.R;

import java.util.ArrayList;
import java.util.List;

public class StrengthAdapter extends RecyclerView.Adapter<StrengthAdapter.ViewHolder> {
    private OnItemClickListener onItemClickListener;
    private Context context;
    private View view;
    private LayoutInflater inflater;
    /**
     * Index of the last tapped row, -1 before any tap.
     */
    int curPosition = -1;
    /**
     * Four placeholder entries; only the count matters, as it fixes getItemCount at 4 and bounds
     * the rebind loop in the click handler.
     */
    List list = null;
    /**
     * True after a tap selects a row; cleared when the selected row is tapped again.
     */
    boolean isCheck = false;

    public StrengthAdapter(Context context) {
        this.context = context;
        this.list = new ArrayList();
        list.add(1);
        list.add(1);
        list.add(1);
        list.add(1);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        view = inflater.inflate(R.layout.item_strength, parent, false);
        ViewHolder viewHolder = new ViewHolder(view);
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        switch (position){
            case 0:
                holder.strength.setBackgroundResource(R.mipmap.strength1);
                holder.strengthNum.setText("");
                break;
            case 1:
                holder.strength.setBackgroundResource(R.mipmap.strength2);
                holder.strengthNum.setText("");

                break;
            case 2:
                holder.strength.setBackgroundResource(R.mipmap.strength3);
                holder.strengthNum.setText("");

                break;
            case 3:
                holder.strength.setBackgroundResource(R.mipmap.strength4);
                holder.strengthNum.setText("");

                break;
            default:
                holder.strength.setBackgroundResource(R.mipmap.strength1);
                break;
        }
        // Every bind resets the check icon and row background to unselected, so a highlight lasts
        // only until that row is next rebound.
        holder.iconChoice.setBackgroundResource(R.mipmap.icon_choice1);
        holder.itemView.setBackgroundResource(R.mipmap.strengh_item_gb2);
            holder.itemView.setTag(position);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Trace: tapping row 1 sets isCheck true; tapping row 1 again queues its
                    // rebind and clears isCheck, so after layout the row is drawn unselected even
                    // though it is painted selected below. Tapping row 2 instead keeps isCheck
                    // true.
                    if(isCheck) {
                        if(curPosition == position){
                            notifyItemChanged(position);
                            isCheck = false;
                        }
                    }else{
                        isCheck = true;
                    }
                    curPosition = position;
                    // Rebinds every row except the tapped one; for example, tapping row 2 queues
                    // rows 0, 1 and 3, which clears the old highlight.
                    for(int a=0;a<=list.size()-1;a++){
                        if(a!=position){
                            notifyItemChanged(a);
                        }
                    }
                    holder.itemView.setBackgroundResource(R.mipmap.strengh_item_gb1);
                    holder.iconChoice.setBackgroundResource(R.mipmap.icon_choice);
                    // The listener fires on every tap, including a re-tap that deselects the row.
                    if (onItemClickListener != null) {
                        onItemClickListener.onItem(position);
                    }

                }
            });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void setOnItemClickListener(OnItemClickListener onItemClickListener) {
        this.onItemClickListener = onItemClickListener;
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        protected ImageView strength,iconChoice;
        View view;
        TextView strengthNum;

        public ViewHolder(View itemView) {
            super(itemView);
            view = itemView;
            strength = (ImageView) this.view.findViewById(R.id.img_strength);
            iconChoice = (ImageView) this.view.findViewById(R.id.icon_choice);
            strengthNum = (TextView) this.view.findViewById(R.id.strength_num);
        }
    }

    public static abstract class OnItemClickListener {
        public abstract void onItem(int position);
    }
}

/*
 * Supplies a ViewPager with seven fixed image pages. The constructor fills a list of drawable IDs,
 * and instantiateItem inflates one layout per position, shows that entry in its ImageView and adds
 * the view to the container. The inflated view is itself the key object, so isViewFromObject
 * compares by identity and destroyItem removes that same view.
 */
package com.brilevex.Brilevex.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.brilevex.Brilevex.R;

import java.util.ArrayList;
import java.util.List;

public class HomePageAdapter extends PagerAdapter {

    private Context mContext;

    private List<Integer> datas;
    public HomePageAdapter(Context mContext){
        this.mContext = mContext;
        if (datas == null){
            datas = new ArrayList<>();
        }
        datas.clear();
        // Positions 0 and 5 share a drawable, as do 1 and 6, so getCount returns 7 with five
        // distinct IDs.
        datas.add(R.mipmap.m1_viewpager);
        datas.add(R.mipmap.pic_atomb);
        datas.add(R.mipmap.pic_atom);
        datas.add(R.mipmap.kylin_viewpager);
        datas.add(R.mipmap.kylinpro_viewpager);
        datas.add(R.mipmap.m1_viewpager);
        datas.add(R.mipmap.pic_atomb);
    }

    @Override
    public int getCount() {
        return datas.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object o) {
        return view == o;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = View.inflate(mContext,R.layout.home_page_adapter_layout,null);
        ImageView imageView = view.findViewById(R.id.pageImage);
        imageView.setImageResource(datas.get(position));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }



    @Override
    public int getItemPosition(@NonNull Object object) {
        // POSITION_NONE makes the ViewPager destroy and re-create every page when
        // notifyDataSetChanged is called, instead of keeping the current views.
        return POSITION_NONE;
    }
}

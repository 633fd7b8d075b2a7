/*
 * Builds one page per element of myList: instantiateItem creates a VPPager for the position,
 * attaches its rootView to the container and returns that same view as the page key. Because the
 * key is the view itself, isViewFromObject is an identity check and destroyItem can cast the key
 * back to a View to remove it.
 */
package com.brilevex.snoppam1.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import com.brilevex.snoppam1.view.VPPager;

import java.util.List;

public class AdapterViewPagervedio extends PagerAdapter {
    private Context context;
    private List myList;

    public AdapterViewPagervedio(Context context, List myList) {
        this.context = context;
        this.myList = myList;
    }


    @Override
    public int getCount() {
        return myList.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        VPPager vpPager = new VPPager(context, myList, position);
        container.addView(vpPager.rootView);
        return vpPager.rootView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }


    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (object);
    }

}

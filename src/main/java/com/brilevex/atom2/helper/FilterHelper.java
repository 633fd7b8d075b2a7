/*
 * Passes filter selection and strength changes from callers to a GL surface view. When the view is
 * missing or has no current filter, it logs and returns instead. The static canAdjustFilter
 * answers for an index without any view, by building an adjuster for the filter that
 * AtomFilterTools returns for that index.
 */
package com.brilevex.atom2.helper;

import android.content.Context;
import android.util.Log;

import com.brilevex.atom2.encoder.ControlView;
import com.brilevex.atom2.encoder.MyGLSurfaceView;
import com.brilevex.atom2.filter.makeup.AtomFilterTools;

public class FilterHelper {
    private static final String TAG = "FilterHelper";
    private MyGLSurfaceView mGLSurfaceView;
    private ControlView mControlView;
    private Context mContext;

    public FilterHelper(MyGLSurfaceView mGLSurfaceView,ControlView mControlView, Context mContext) {
        this.mGLSurfaceView = mGLSurfaceView;
        this.mControlView = mControlView;
        this.mContext = mContext;
    }

    public void changeFilter(int filterIndex) {
        if (mGLSurfaceView == null) {
            Log.e(TAG, "changeFilter: mGLSurfaceView = "+mGLSurfaceView);
            return;
        }
        if (mGLSurfaceView.getCurrentFilterType() == null) {
            Log.e(TAG, "changeFilter: getCurrentFilterType = null");
            return;
        }
        Log.d(TAG, "changeFilter: filterIndex = "+filterIndex);

        // Indices past the last filter type fall back to the first: with five types, index 5
        // selects type 0.
        if (filterIndex > AtomFilterTools.atom2Types.length-1) {
            filterIndex = 0;
        }
        mGLSurfaceView.onFilterChanged(AtomFilterTools.atom2Types[filterIndex]);

    }


    public void adjustFilter(int progress) {
        if (mGLSurfaceView == null) {
            Log.e(TAG, "adjustFilter: mGLSurfaceView = null");
            return;
        }
        // progress is passed on unchanged, with no range check here.
        mGLSurfaceView.adjustFilter(progress);
    }

    public boolean canAdjustFilter() {

        if (mGLSurfaceView == null) {
            Log.e(TAG, "canAdjustFilter: mGLSurfaceView = null");
            return false;
        }
        return  mGLSurfaceView.canAdjustFilter();
    }

    public static boolean canAdjustFilter(int filterIndex) {
        // Needs no view instance, so callers can ask about a filter before it is applied.
        return  new AtomFilterTools.FilterAdjuster(AtomFilterTools.getFilterByIndex(filterIndex)).canAdjust();
    }
}

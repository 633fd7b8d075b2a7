/*
 * Draws each camera frame through one of a ring of filters from FilterTools.types and supports
 * swiping between neighbouring filters. It keeps three live filters: the one at currentIndex and
 * its left and right neighbours, which wrap around the ends of the ring. onDrawFrame reads
 * direction and offset from the MyGLSurfaceView and uses scissor rectangles to show two filters
 * side by side, split at the offset. Once the view is locked and its scroller has finished, the
 * filters rotate if a switch was requested, the listener gets the new type, and the view's swipe
 * state is reset. The constructor only creates the filters, so init() and onSizeChange() must run
 * on the GL thread before the first onDrawFrame.
 */
package com.brilevex.common.utils;

import android.opengl.GLES20;

import com.brilevex.atom2.filter.GPUImageFilter;
import com.brilevex.atom2.utils.FilterType;
import com.brilevex.common.view.MyGLSurfaceView;

public class SlideSwitchFilter {

    /**
     * Index into FilterTools.types, kept in 0..length-1 by the wrap-around helpers below; the two
     * neighbour indexes are always derived from it.
     */
    private int currentIndex=0;//当前滤镜位置

    /**
     * After init(), a replaced filter is destroyed, and its new replacement is initialized and
     * sized at once so it can be drawn in the next frame.
     */
    private GPUImageFilter currentFilter;//当前滤镜
    private GPUImageFilter rightFilter;//右边滤镜
    private GPUImageFilter leftFilter;//左边滤镜
    private MyGLSurfaceView myGLSurfaceView;//SurfaceView
    /**
     * May stay null; every call site checks it before notifying.
     */
    private OnFilterChangeListener mListener;

    /**
     * Last surface size from onSizeChange, reused for the viewport, the scissor strips and every
     * filter created later; it is 0 before the first call.
     */
    private int  width;
    private int height;

    /**
     * initFilter runs before the view is stored, which works because it needs only currentIndex
     * and FilterTools.
     */
    public SlideSwitchFilter(MyGLSurfaceView myGLSurfaceView){
        initFilter();
        this.myGLSurfaceView=myGLSurfaceView;
    }


    /**
     * 初始化滤镜
     */
    public void init() {
        currentFilter.init();
        rightFilter.init();
        leftFilter.init();

    }


    /**
     * 根据当前位置滤镜的位置，初始化左右两个滤镜
     */
    private void initFilter(){
        currentFilter= FilterTools.getFilterByIndex(getCurrentIndex());
        rightFilter=FilterTools.getFilterByIndex(getRightIndex());
        leftFilter=FilterTools.getFilterByIndex(getLeftIndex());
    }


    /**
     * Direction 0 with offset 0 draws the current filter alone, and 1 or -1 take the split paths.
     * Direction 0 with a non-zero offset matches no branch, so nothing is drawn that frame.
     */
    public void onDrawFrame(int textureId){
        if (myGLSurfaceView.getDerection()==0&&myGLSurfaceView.getOffset()==0)currentFilter.onDraw(textureId);
        else if (myGLSurfaceView.getDerection()==1)onDrawSlideLeft(textureId);
        else if (myGLSurfaceView.getDerection()==-1)onDrawSildeRight(textureId);
    }

    /**
     * Stores the size first, so filters created later by a swipe or setFilter get the same output
     * size.
     */
    public void onSizeChange(int width,int height){
        this.width=width;
        this.height=height;
        onFilterSizeChange(width,height);
    }


    private void onFilterSizeChange(int width,int height){
        currentFilter.onOutputSizeChanged(width,height);
        rightFilter.onOutputSizeChanged(width,height);
        leftFilter.onOutputSizeChanged(width,height);
    }


    /**
     * 方向为1时绘制：左边滤镜与当前滤镜按offset拼接，动画结束后按需切换滤镜
     * @param textureId
     */
    private void onDrawSlideLeft(int textureId){

        // While locked, computeScrollOffset stays true until the scroller ends, and each frame
        // copies its current X into the view's offset. Once it returns false, the else branch
        // draws one final frame and settles the swipe.
        if(myGLSurfaceView.isLocked()&&myGLSurfaceView.getScroller().computeScrollOffset()){
            //释放手指后位置调整动画

            myGLSurfaceView.setOffset(myGLSurfaceView.getScroller().getCurrX());

            drawSlideLeft(textureId);

        }else{

            drawSlideLeft(textureId);


            // The split frame is still drawn while unlocked, at whatever offset the view holds;
            // the rotate and reset step runs only when locked.
            if(myGLSurfaceView.isLocked()){
                if(myGLSurfaceView.isNeedSwitch()){
                    // The left filter is the one that moves in, so it becomes current and
                    // currentIndex goes down by one.
                    reCreateRightFilter();
                    if (mListener!=null){
                        // Read after the rotation, so the listener gets the type of the new
                        // current filter.
                        mListener.onFilterChange(FilterTools.types[getCurrentIndex()]);
                    }
                }
                // Clearing offset, lock and direction together sends the next onDrawFrame down the
                // plain single-filter path.
                myGLSurfaceView.setOffset(0);
                myGLSurfaceView.setLocked(false);
                myGLSurfaceView.setDerection(0);
            }
        }



    }


    /**
     * 方向为-1时绘制：当前滤镜与右边滤镜按offset拼接，动画结束后按需切换滤镜
     * @param textureId
     */
    private void onDrawSildeRight(int textureId){
        if(myGLSurfaceView.isLocked()&&myGLSurfaceView.getScroller().computeScrollOffset()){
            //释放手指后位置调整动画

            myGLSurfaceView.setOffset(myGLSurfaceView.getScroller().getCurrX());

            drawSildeRight(textureId);

        }else{

            drawSildeRight(textureId);


            if(myGLSurfaceView.isLocked()){
                if(myGLSurfaceView.isNeedSwitch()){
                    // The right filter is the one that moves in, so it becomes current and
                    // currentIndex goes up by one.
                    reCreateLeftFilter();
                    if (mListener!=null){
                        mListener.onFilterChange(FilterTools.types[getCurrentIndex()]);
                    }
                }
                myGLSurfaceView.setOffset(0);
                myGLSurfaceView.setLocked(false);
                myGLSurfaceView.setDerection(0);
            }
        }
    }


    /**
     * 向左边划
     * @param textureId
     */
    private void drawSlideLeft(int textureId){

        // Both filters draw the same texture over the full viewport, and the scissor keeps each
        // one inside its own vertical strip. Example: width 1080 and offset 300 give the left
        // filter x 0..300 and the current filter x 300..1080.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(0,0,myGLSurfaceView.getOffset(),height);
        leftFilter.onDraw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(myGLSurfaceView.getOffset(),0,width-myGLSurfaceView.getOffset(),height);
        currentFilter.onDraw(textureId);
        // Scissor is switched off after each draw, so later GL drawing is not clipped.
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

    }


    /**
     * 向右边划
     * @param textureId
     */
    private  void drawSildeRight(int textureId){

        // Mirror of drawSlideLeft, where the offset is measured from the right edge. Example:
        // width 1080 and offset 300 give the current filter x 0..780 and the right filter x
        // 780..1080.
        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(0,0,width-myGLSurfaceView.getOffset(),height);
        currentFilter.onDraw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

        GLES20.glViewport(0, 0, width, height);
        GLES20.glEnable(GLES20.GL_SCISSOR_TEST);
        GLES20.glScissor(width-myGLSurfaceView.getOffset(),0,myGLSurfaceView.getOffset(),height);
        rightFilter.onDraw(textureId);
        GLES20.glDisable(GLES20.GL_SCISSOR_TEST);

    }



    /**
     * 向左边滑动后，重新创建右侧滤镜
     */
    private void reCreateLeftFilter(){
        // The index moves first, so getRightIndex below gives the neighbour of the new current
        // filter. Example: 5 types and index 4 becomes 0, so the new right filter is index 1.
        increaseCurrentIndex();
        //销毁左边滤镜
        leftFilter.destroy();

        //原当前滤镜变为左边滤镜
        leftFilter = currentFilter;

        //原右边滤镜变为当前滤镜
        currentFilter = rightFilter;

        //创建新的右边滤镜
        rightFilter = FilterTools.getFilterByIndex(getRightIndex());
        rightFilter.init();
        rightFilter.onOutputSizeChanged(width,height);

        //记得修改标志位
        myGLSurfaceView.setNeedSwitch(false);
    }


    /**
     * 向右边滑动后，重新创建左侧滤镜
     */
    private void reCreateRightFilter(){
        // Same rotation in the other direction. Example: 5 types and index 0 becomes 4, so the new
        // left filter is index 3.
        decreaseCurrentIndex();
        rightFilter.destroy();
        rightFilter = currentFilter;
        currentFilter = leftFilter;
        leftFilter = FilterTools.getFilterByIndex(getLeftIndex());
        leftFilter.init();
        leftFilter.onOutputSizeChanged(width,height);
        myGLSurfaceView.setNeedSwitch(false);
    }

    /**
     * 当前滤镜位置，循环
     * @return
     */
    private int getCurrentIndex(){
        return currentIndex;
    }

    /**
     * 当前滤镜左边滤镜位置，循环
     * @return
     */
    private  int getLeftIndex(){
        // Wraps below zero. Example: 5 types and index 0 gives 4.
        int index=currentIndex-1;
        return index<0?FilterTools.types.length-1:index;
    }

    /**
     * 当前滤镜右边滤镜位置，循环
     * @return
     */
    private  int getRightIndex(){
        // Wraps past the end. Example: 5 types and index 4 gives 0.
        int index=currentIndex+1;
        return index>FilterTools.types.length-1?0:index;
    }

    /**
     * 当前滤镜位置：++
     * 循环
     */
    private void increaseCurrentIndex(){
        // Must stay in step with getRightIndex, so that after rotating, the filter that moved in
        // sits at the new index.
        currentIndex++;
        if(currentIndex>FilterTools.types.length-1){
            currentIndex=0;
        }
    }

    /**
     * 当前滤镜位置：--
     * 循环
     */
    private void decreaseCurrentIndex(){
        currentIndex--;
        if(currentIndex<0){
            currentIndex=FilterTools.types.length-1;
        }
    }

    /**
     * Jumps straight to a filter type and rebuilds all three filters around it. If the type yields
     * no filter or a negative index, it returns before touching any state.
     */
    public void setFilter(final FilterType filterType){
        GPUImageFilter filter=FilterTools.getFilterByType(filterType);
        if(filter==null){
            return ;
        }
        int index=FilterTools.getIndexByType(filterType);
        if(index<0){
            return ;
        }

        // The old filter is held until the new one is initialized and sized, then destroyed.
        GPUImageFilter currentFilter1=currentFilter;

        currentFilter=filter;
        currentIndex=index;

        currentFilter.init();
        currentFilter.onOutputSizeChanged(width,height);


        if(currentFilter1!=null){
            currentFilter1.destroy();
        }


        GPUImageFilter leftFilter1=leftFilter;
        GPUImageFilter rightFilter1=rightFilter;

        // Computed from the index set above, so the neighbours surround the chosen type.
        leftFilter=FilterTools.getFilterByIndex(getLeftIndex());
        rightFilter=FilterTools.getFilterByIndex(getRightIndex());

        if(leftFilter1!=null){
            leftFilter1.destroy();
        }
        if(rightFilter1!=null){
            rightFilter1.destroy();
        }

        leftFilter.init();
        rightFilter.init();

        leftFilter.onOutputSizeChanged(width,height);
        rightFilter.onOutputSizeChanged(width,height);

        // Gets the type that was passed in, not a value read back from types.
        if (mListener!=null){
            mListener.onFilterChange(filterType);
        }
    }


    public interface OnFilterChangeListener{
        void onFilterChange(FilterType type);
    }

    /**
     * 在外部设置屏幕滤镜监听
     * @param listener
     */
    public void setOnFilterChangeListener(OnFilterChangeListener listener){
        this.mListener=listener;
    }


}

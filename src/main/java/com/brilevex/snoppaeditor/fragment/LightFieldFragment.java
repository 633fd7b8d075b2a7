/*
 * Bottom-panel fragment with a scroll picker of light-field counts; picking a value writes it to
 * the user's lightFieldCount camera parameter. The scroller width, background and picker layout
 * switch between two states depending on whether M2YunTaiHelper reports isBtRealConnect, and the
 * switch is reapplied on orientation and connection changes. A cursor arrow toggles the scroller,
 * and its visibility follows the recording state. Moving the picker gives a short vibration.
 */
package com.brilevex.snoppaeditor.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.annotation.Nullable;

import com.brilevex.common.model.atom.AtomAcount;
import com.brilevex.common.utils.CameraParametersUtils;
import com.brilevex.snoppaeditor.R;
import com.brilevex.snoppaeditor.helper.AppControlModel;
import com.brilevex.snoppaeditor.helper.M2YunTaiHelper;
import com.brilevex.snoppaeditor.mylayout.MyScrollerView;
import com.brilevex.snoppaeditor.myutils.BottomMenuPictureUtils;
import com.brilevex.snoppaeditor.myutils.UtilFunction;
import com.brilevex.snoppaeditor.myview.ScrollPickerView;
import com.brilevex.snoppaeditor.myview.StringScrollPicker;

import java.util.ArrayList;
import java.util.List;

public class LightFieldFragment extends BaseFragmnet implements View.OnClickListener,ScrollPickerView.OnMoveSelectedListener {


    private ImageView iv_light_field_cursor;
    private View iv_light_field_cursor_view;
    private MyScrollerView myscrollerview;
    private StringScrollPicker scroll_picker_light_field;
    private View whole_view;
    /**
     * Set once onCreateView has found the views; changOrientation and setConnectChangeUI do
     * nothing before that because they touch those views.
     */
    private boolean hasinitview;
    private Vibrator vibrator;

    @Override
    public void setMyScrollerViewTouchEvent(MotionEvent e, boolean isSelect) {

        if (myscrollerview != null) {

            // Forwards the touch together with the current snapped orientation from the base
            // class.
            myscrollerview.onTouchEvent(e, degress, isSelect);

        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        vibrator=(Vibrator) getActivity().getSystemService(Activity.VIBRATOR_SERVICE);
        View view = inflater.inflate(R.layout.lifhtfieldfragment, null);
        whole_view=view.findViewById(R.id.whole_view);
        myscrollerview = view.findViewById(R.id.myscrollerview);
        iv_light_field_cursor = view.findViewById(R.id.iv_light_field_cursor);
        iv_light_field_cursor_view = view.findViewById(R.id.iv_light_field_cursor_view);
        // The cursor is hidden while the bottom scroller is visible. Otherwise it follows
        // isShowCursorView, which keeps any recording state set before the view existed.
        if( AppControlModel.getInstance().bottomScrollVisible){
            iv_light_field_cursor_view.setVisibility(View.INVISIBLE);
        }else{
            iv_light_field_cursor_view.setVisibility(isShowCursorView? View.VISIBLE:View.INVISIBLE);
        }
        scroll_picker_light_field = view.findViewById(R.id.scroll_picker_light_field);
        hasinitview = true;
        scroll_picker_light_field.setOnMoveSelectedListener(this);
        iv_light_field_cursor.setOnClickListener(this);
        iv_light_field_cursor_view.setOnClickListener(this);
        initScrollPicker();
        setScrollerViewVisibleListener();
        if(M2YunTaiHelper.getInstance().isBtRealConnect()){
            changeViewSize(true);
            changeScrollViewState(true);
        }else{
            changeViewSize(false);
            changeScrollViewState(false);
        }
        return view;
    }

    @Override
    public void starRecoder() {
        // Recording hides the cursor. The flag is stored even without a view, so a later
        // onCreateView or setCursorViewVisible respects it.
        if(iv_light_field_cursor_view!=null) {
            isShowCursorView = false;
            iv_light_field_cursor_view.setVisibility(View.INVISIBLE);
        } else{
            isShowCursorView = false;
        }
    }

    @Override
    public void stopRecoder() {
        if(iv_light_field_cursor_view!=null) {
            isShowCursorView = true;
            iv_light_field_cursor_view.setVisibility(View.VISIBLE);
        }  else{
            isShowCursorView = true;
        }
    }

    @Override
    public void setCursorViewVisible(boolean isShow) {
        if(iv_light_field_cursor_view == null){
            return;
        }
        // The cursor shows only when the caller asks for it and no recording is in progress.
        if(isShow && isShowCursorView){
            iv_light_field_cursor_view.setVisibility(View.VISIBLE);
        }else{
            iv_light_field_cursor_view.setVisibility(View.INVISIBLE);
        }
    }


    private Dialog lightFildSaveDialg;
    private void showLightFildSaveDialg(){
        // Returns early while a previous dialog is still showing, so it is not rebuilt.
        if(lightFildSaveDialg!=null&&lightFildSaveDialg.isShowing()){
            return;
        }
        lightFildSaveDialg=new Dialog(getActivity(), R.style.NoDialogTitlAndTransparent);
        lightFildSaveDialg.setCancelable(false);
        lightFildSaveDialg.setCanceledOnTouchOutside(false);
        lightFildSaveDialg.setContentView(R.layout.lightfildsavedialog);
        final Button btn_change_focus=lightFildSaveDialg.findViewById(R.id.btn_change_focus);
        final ImageView iv_change_focus=lightFildSaveDialg.findViewById(R.id.iv_change_focus);
        iv_change_focus.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                BottomMenuPictureUtils.getInstance().changeFocusPicture(iv_change_focus,event);
                // Returning true consumes every touch on the image, so all movement reaches
                // changeFocusPicture.
                return true;
            }
        });
        btn_change_focus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BottomMenuPictureUtils.getInstance().clearAndSaveFocusPictureVector(getActivity());
            }
        });
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        // Both cursor views toggle the same scroller.
        if (i == R.id.iv_light_field_cursor || i == R.id.iv_light_field_cursor_view) {
            myscrollerview.setScroller();

        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (vibrator != null) {
            vibrator.cancel();
        }

    }
    private List<String> lightFieldList = new ArrayList<>();
    private void initScrollPicker() {

        lightFieldList.clear();

        // Values depend on whether the maximum focal length is 0: 6/9/12 if it is, and 10/20/30
        // otherwise.
        if (AtomAcount.getInstance().userInfo.camera2Parameters.getMax_focal_length() == 0) {

            lightFieldList.add("6");
            lightFieldList.add("9");
            lightFieldList.add("12");

            } else {

            lightFieldList.add("10");
            lightFieldList.add("20");
            lightFieldList.add("30");

        }
        scroll_picker_light_field.setData(lightFieldList);
        scroll_picker_light_field.setOnSelectedListener(lightFieldSelectedListener);
        int lightFieldCount = AtomAcount.getInstance().userInfo.HcameraParameter.lightFieldCount;
        // The saved count is matched as a string; a value not in the list selects the first entry.
        // For example, a saved 9 with a non-zero focal length gives -1, so "10" is selected.
        int lightFieldIndex = lightFieldList.indexOf(String.valueOf(lightFieldCount));
        if (lightFieldIndex == -1) {
            lightFieldIndex = 0;
        }
        scroll_picker_light_field.setSelectedPosition(lightFieldIndex);
    }
    private ScrollPickerView.OnSelectedListener lightFieldSelectedListener = new ScrollPickerView.OnSelectedListener() {

        @Override
        public void onSelected(ScrollPickerView scrollPickerView, int position) {
            // The position indexes lightFieldList, and the string is parsed back into the stored
            // integer.
            AtomAcount.getInstance().userInfo.HcameraParameter.lightFieldCount = Integer.valueOf(lightFieldList.get(position));

        }
    };
    private void setScrollerViewVisibleListener() {
        myscrollerview.setOnMyScrollerViewVisibleListener(new MyScrollerView.OnMyScrollerViewVisibleListener() {
            @Override
            public void ScrollerViewVisible(boolean isVisible) {
                if (isVisible) {
                    // The arrow points down while the scroller is open and up while it is closed.
                    iv_light_field_cursor.setImageResource(R.mipmap.icon_down);
                } else {
                    iv_light_field_cursor.setImageResource(R.mipmap.icon_up);
                }

                // Broadcasts visibility under the "bottomscrollerviewvisible" action with a
                // "visible" extra, so other components can react.
                getActivity().sendBroadcast(new Intent("bottomscrollerviewvisible").putExtra("visible", isVisible));
            }
        });

    }
    @Override
    public void changOrientation(int orien) {
        if(!hasinitview){
            return;
        }
        // Rechecks the connection on each orientation change and reapplies width, background and
        // picker layout.
        boolean isConnect=M2YunTaiHelper.getInstance().isBtRealConnect();
        changeViewSize(isConnect);
        changeScrollViewState(isConnect);
    }
    @Override
    public void fragmentSetScrollerGone(boolean isGone) {
        if(myscrollerview==null){
            return;
        }
        myscrollerview.setScrollerGone(isGone);
    }
    private boolean isShowCursorView=true;
    @Override
    public void setConnectChangeUI(boolean connect){

        if(!hasinitview){
            return;
        }
        changeViewSize(connect);
        changeScrollViewState(connect);
    }

    private void changeScrollViewState(boolean isConnect) {
        // Connected shows 5 items centred on slot 2; disconnected shows 7 centred on slot 3. The
        // centre is the middle slot in both cases.
        if (isConnect) {
            scroll_picker_light_field.setVisibleItemCount(5);
            scroll_picker_light_field.setCenterPosition(2);
        } else {
            scroll_picker_light_field.setVisibleItemCount(7);
            scroll_picker_light_field.setCenterPosition(3);
        }

    }
    private void changeViewSize(boolean isConnect){
        RelativeLayout.LayoutParams param = (RelativeLayout.LayoutParams) myscrollerview.getLayoutParams();
        if(isConnect){
            // Connected gives a fixed 320 dp. Disconnected passes the screen width through dip2px,
            // treating it as a dp value.
            param.width = UtilFunction.dip2px(getActivity(), 320);
            whole_view.setBackgroundResource(R.drawable.bg_adjust_a);
        }else{
            int s=CameraParametersUtils.getIntance().getScreenSize().getWidth();
            param.width = UtilFunction.dip2px(getActivity(), s);
            whole_view.setBackgroundResource(R.drawable.bg_adjust_b);

        }
        myscrollerview.setLayoutParams(param);
    }
    /**
     * Vibrator pattern: wait 1 ms, then vibrate 20 ms; the -1 repeat index below plays it once.
     */
    long[] pattern = {1,20};
    @Override
    public void onMoveSelected(ScrollPickerView scrollPickerView, int position, boolean hasVibrate) {

        // No vibration when the picker reports hasVibrate as true.
        if(hasVibrate) return;
        vibrator.vibrate(pattern,-1);
    }
}

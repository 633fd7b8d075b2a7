/*
 * Shows the camera header bar of five buttons and a shared drop-down list (assistView inside
 * assistLayout) that holds either the grid-line choices or the frame-size choices. The grid and hz
 * buttons toggle the list, each time building a fresh adapter from the lists last passed to
 * setCameraData. Picking an item saves it on M1Account, reports it to the OnHeaderMenuListener and
 * closes the list. The media library, settings and bluetooth buttons close the list and forward
 * the click. onDirectionChange resizes the list for the given orientation value and hands the
 * buttons and the list to CameraDisplayAnimotion.
 */
package com.brilevex.snoppam1.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.brilevex.common.m1.M1Account;
import com.brilevex.common.model.m1.CameraSize;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.adapter.TopFpsAdapter;
import com.brilevex.snoppam1.adapter.TopLineAdapter;
import com.brilevex.snoppam1.utils.CameraDisplayAnimotion;
import com.brilevex.snoppam1.utils.DisplayUtil;
import com.brilevex.snoppam1.view.base.AbsLinearView;

import java.util.ArrayList;

public class CameraHeaderMenuView extends AbsLinearView implements View.OnClickListener {

    private ListView assistView;
    public ImageView mediolibBtn, gridBtn, hzBtn, setBtn , bluetoothBtn;
    private ArrayList<String> topLineData;
    private TopLineAdapter topLineAdapter;
    private TopFpsAdapter topFpsAdapter;
    private ArrayList<CameraSize> topFpsData;
    /**
     * The five header buttons in the order onCreateView adds them; passed to
     * CameraDisplayAnimotion on each orientation change.
     */
    private ArrayList<View> viewList;
    private OnHeaderMenuListener onHeaderMenuListener = null;
    /**
     * Time of the last accepted click in ms, used to drop clicks that come less than 200 ms apart.
     */
    public long ON_CLICK_LAST = 0 ;
    private LinearLayout assistLayout;

    public CameraHeaderMenuView(Context context) {
        super(context);
    }

    public CameraHeaderMenuView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CameraHeaderMenuView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void initData() {
        // onCreateView adds the buttons to viewList, so it depends on this list already existing.
        viewList = new ArrayList<>();
        topLineData = new ArrayList<>();
        topLineData.clear();
        topFpsData = new ArrayList<>();
        topFpsData.clear();
    }

    @Override
    public void onCreateView() {
        assistLayout = (LinearLayout) absView.findViewById(R.id.view_camera_header_menu_assist_layout);
        assistView = (ListView) absView.findViewById(R.id.view_camera_header_menu_assist_view);
        mediolibBtn = (ImageView) absView.findViewById(R.id.view_camera_header_menu_btn_mediolib);
        gridBtn = (ImageView) absView.findViewById(R.id.view_camera_header_menu_btn_grid);
        hzBtn = (ImageView) absView.findViewById(R.id.view_camera_header_menu_btn_hz);
        setBtn = (ImageView) absView.findViewById(R.id.view_camera_header_menu_btn_set);
        bluetoothBtn = (ImageView) absView.findViewById(R.id.view_camera_header_menu_btn_bluetooth);
        mediolibBtn.setOnClickListener(this);
        gridBtn.setOnClickListener(this);
        hzBtn.setOnClickListener(this);
        setBtn.setOnClickListener(this);
        bluetoothBtn.setOnClickListener(this);
        viewList.add(mediolibBtn);
        viewList.add(gridBtn);
        viewList.add(hzBtn);
        viewList.add(setBtn);
        viewList.add(bluetoothBtn);
    }

    @Override
    public void onDirectionChange(Activity activity, int changeUi) {
        Point windowPoint = DisplayUtil.getWindowPoint(activity);
        // The container's height is windowPoint.x for every changeUi value.
        LinearLayout.LayoutParams headerlayoutParam = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,windowPoint.x);
        assistLayout.setLayoutParams(headerlayoutParam);
        LinearLayout.LayoutParams layoutParams;
        // Values 3 and 4 size the list like its container, and 4 also adds a 160 dp left margin.
        // Every other value gives the list a fixed 160 dp height.
        if(changeUi == 3){
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,windowPoint.x);
        }else if(changeUi == 4){
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,windowPoint.x);
            layoutParams.setMargins(DisplayUtil.dip2px(activity,160),0,0,0);
        }else{
            layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,DisplayUtil.dip2px(activity,160));
        }
        assistView.setLayoutParams(layoutParams);
        CameraDisplayAnimotion.updateUiToOrientationChange(changeUi,viewList);
        CameraDisplayAnimotion.topListAnimotion(activity,changeUi,assistView);
    }

    /**
     * Only stores the references. The lists are read when the grid or hz menu is next opened,
     * because each opening builds its adapter from these fields.
     */
    public void setCameraData(ArrayList<String> topLineData,ArrayList<CameraSize> topFpsData){
        this.topFpsData = topFpsData;
        this.topLineData = topLineData;
    }

    public void setOnHeaderMenuListener(OnHeaderMenuListener onHeaderMenuListener) {
        this.onHeaderMenuListener = onHeaderMenuListener;
    }

    @Override
    public int setContentResID() {
        return R.layout.view_camera_header_menu;
    }

    @Override
    public void onClick(View v) {
        // ignore clicks that follow too quickly
        if((System.currentTimeMillis() - ON_CLICK_LAST) < 200){
            return;
        }
        // Updated only for accepted clicks. Clicks at 1000, 1150 and 1210 ms keep the first, drop
        // the second (150 ms later) and accept the third (210 ms after the last accepted one).
        ON_CLICK_LAST = System.currentTimeMillis();
        int id = v.getId();
        if(id == R.id.view_camera_header_menu_btn_mediolib){
            assistView.setVisibility(View.GONE);
            assistLayout.setVisibility(View.GONE);
            if(onHeaderMenuListener != null){
                onHeaderMenuListener.onMediolibClickListener();
            }
        }else if(id == R.id.view_camera_header_menu_btn_bluetooth){
            assistView.setVisibility(View.GONE);
            assistLayout.setVisibility(View.GONE);
            if(onHeaderMenuListener != null){
                onHeaderMenuListener.onBluetoothClickListener();
            }
        }else if(id == R.id.view_camera_header_menu_btn_grid){
            // A second press while the list is open only closes it. Because hz shares the same
            // list, pressing hz while the grid choices are shown also just closes it.
            if(assistView.getVisibility() == View.VISIBLE){
                assistView.setVisibility(View.GONE);
                assistLayout.setVisibility(View.GONE);
                return;
            }
            assistView.setVisibility(View.VISIBLE);
            assistLayout.setVisibility(View.VISIBLE);
            // A new adapter and item listener replace whatever the hz branch installed, so the
            // list shows only the grid choices.
            topLineAdapter = new TopLineAdapter(topLineData,context);
            assistView.setAdapter(topLineAdapter);
            assistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Saves the chosen entry on the account, then redraws the rows, and passes the
                    // row position rather than the entry to the listener.
                    M1Account.getInstance().updataCameraProfileTipGrid(topLineAdapter.getItem(position));
                    topLineAdapter.notifyDataSetChanged();
                    if(onHeaderMenuListener != null){
                        onHeaderMenuListener.onCameraGridLineChanged(position);
                    }
                    assistView.setVisibility(View.GONE);
                    assistLayout.setVisibility(View.GONE);
                }
            });
        }else if(id == R.id.view_camera_header_menu_btn_hz){
            if(assistView.getVisibility() == View.VISIBLE){
                assistView.setVisibility(View.GONE);
                assistLayout.setVisibility(View.GONE);
                return;
            }
            assistView.setVisibility(View.VISIBLE);
            assistLayout.setVisibility(View.VISIBLE);
            topFpsAdapter = new TopFpsAdapter(topFpsData,context);
            assistView.setAdapter(topFpsAdapter);
            assistView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // Unlike the grid branch, the listener receives the chosen CameraSize itself
                    // rather than its position.
                    M1Account.getInstance().updataCameraHZ(topFpsAdapter.getItem(position));
                    topFpsAdapter.notifyDataSetChanged();
                    if(onHeaderMenuListener != null){
                        onHeaderMenuListener.onHzClickListener(topFpsAdapter.getItem(position));
                    }
                    assistView.setVisibility(View.GONE);
                    assistLayout.setVisibility(View.GONE);
                }
            });
        }else if(id == R.id.view_camera_header_menu_btn_set){
            assistView.setVisibility(View.GONE);
            assistLayout.setVisibility(View.GONE);
            if(onHeaderMenuListener != null){
                onHeaderMenuListener.onSetClickListener();
            }
        }
    }

    public void updataBluetoothImageRes(int id){
        this.bluetoothBtn.setImageResource(id);
    }

    /**
     * Refreshes the hz adapter if one has been built, and closes the list if it is open, whichever
     * choices it is showing.
     */
    public void topFpsDataChangeNotify(){
        if(topFpsAdapter != null){
            topFpsAdapter.notifyDataSetChanged();
        }
        if(assistView.getVisibility() == View.VISIBLE){
            assistView.setVisibility(View.GONE);
            assistLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Host callbacks: onCameraGridLineChanged gets the list position and onHzClickListener gets
     * the chosen CameraSize.
     */
    public static abstract class OnHeaderMenuListener{
        public abstract void onMediolibClickListener();
        public abstract void onCameraGridLineChanged(int type);
        public abstract void onHzClickListener(CameraSize type);
        public abstract void onSetClickListener();
        public abstract void onBluetoothClickListener();

    }


}

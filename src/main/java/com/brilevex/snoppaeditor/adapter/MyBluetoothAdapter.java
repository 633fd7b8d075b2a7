/*
 * Feeds a Bluetooth device list that mixes title rows and device rows, drawing each row from a
 * recycled layout. Entries arrive through addData, and single-entry adds also record two flags:
 * whether any entry is neither connected nor bonded, and whether a title entry was added. getView
 * reads those flags, together with connectingPosition, to pick the title wording and each device's
 * status label. clearList empties the list and resets both flags without a redraw, while
 * setConnectingPosition and addData redraw straight away.
 */
package com.brilevex.snoppaeditor.adapter;

import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.brilevex.snoppaeditor.R;
import com.brilevex.atom2.model.BluetoothParameter;
import com.brilevex.snoppaeditor.myview.AutoFitTextView;
import com.brilevex.snoppaeditor.myview.DottedLine;

import java.util.ArrayList;
import java.util.List;

//蓝牙连接显示适配器
public class MyBluetoothAdapter extends BaseAdapter {
    private static final String TAG = "MyBluetoothAdapter";
    /**
     * Entries in display order, with title entries mixed in among devices; the position given to
     * getView indexes straight into this list.
     */
    private List<BluetoothParameter> mList = new ArrayList<BluetoothParameter>() ;
    private Context mContext ;
    /**
     * Set by a single-entry addData when that entry is neither connected nor bonded; cleared only
     * by clearList or setHasNewDevice, and it chooses the title row's wording.
     */
    private boolean hasNewDevice ;
    private boolean hasNewDeviceTitle ;
    /**
     * List index of the device being connected, compared against the position in getView; -1 (or
     * any negative) means no device is connecting.
     */
    private int connectingPosition = -1;   //正在连接的设备
    /**
     * Redraws at once so the connecting label moves to the new index and leaves the old one.
     */
    public void setConnectingPosition(int connectingPosition) {
        this.connectingPosition = connectingPosition;
        notifyDataSetChanged();
    }

    public boolean hasNewDeviceTitle() {
        return hasNewDeviceTitle;
    }

    public boolean hasNewDevice() {
        return hasNewDevice;
    }

    /**
     * No redraw here, so title text only changes the next time rows are bound.
     */
    public void setHasNewDevice(boolean hasNewDevice) {
        this.hasNewDevice = hasNewDevice;
    }

    public MyBluetoothAdapter(Context mContext) {
        this.mContext = mContext;
        hasNewDevice = false ;
        hasNewDeviceTitle = false;
    }

    /**
     * Does not call notifyDataSetChanged, so the visible rows stay until a later add or redraw.
     */
    public void clearList(){
        Log.d(TAG, "clearList: ");
        mList.clear();
        hasNewDevice = false ;
        hasNewDeviceTitle = false;
    }

    public int getCount() {
        return mList.size() ;
    }

    /**
     * Returns the live list itself; changes made through it skip the flag updates and the redraw.
     */
    public List<BluetoothParameter> getList() {
        return mList;
    }

    public Object getItem(int position) {
        return mList.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // An empty list has no entry to ask, so the check returns false instead of reading index
        // 0.
        if(mList.size() == 0){
            return false;
        }
        return !mList.get(position).isTitle() ; //标题不可点击
    }

    /**
     * The bulk add only appends and redraws; it does not touch hasNewDevice or hasNewDeviceTitle.
     */
    public void addData(List<BluetoothParameter> mList) {
        this.mList.addAll(mList) ;
        notifyDataSetChanged();
    }

    public void addData(BluetoothParameter bluetoothParameter) {
        // An entry counts as new when it is neither connected nor in the BOND_BONDED pair state;
        // for example, a bonded but disconnected device leaves the flag unchanged.
        if (!bluetoothParameter.isConnect() && bluetoothParameter.getPairstate() != android.bluetooth.BluetoothDevice.BOND_BONDED) {
            hasNewDevice = true ; //有新设备
        }
        if(bluetoothParameter.isTitle()){
            hasNewDeviceTitle = true;
        }
        this.mList.add(bluetoothParameter) ;
        notifyDataSetChanged();
    }

    /**
     * A recycled row keeps its ViewHolder in the view tag, so only a fresh inflate looks its
     * children up again.
     */
    public View getView(final int position, View view, ViewGroup parent) {
        ViewHolder viewHolder;
        if (view == null) {
            view = View.inflate(mContext, R.layout.m2_view_item_bluetooth, null);
            viewHolder = new ViewHolder(view);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        final BluetoothParameter bluetoothParameter = mList.get(position);

        if(bluetoothParameter.isTitle()){//如果是标题
            viewHolder.ll_list_title.setVisibility(View.VISIBLE);
            viewHolder.ll_list_iem.setVisibility(View.GONE);
            //标题第一个时候不显示分割线
            if(position == 0){
                viewHolder.title_dotted_line.setVisibility(View.GONE);
            } else {
                viewHolder.title_dotted_line.setVisibility(View.VISIBLE);
            }
            if(hasNewDevice){
                viewHolder.af_tv_list_title.setText(mContext.getString(R.string.m2_new_device_list));
            }else{
                viewHolder.af_tv_list_title.setText(mContext.getString(R.string.m2_new_ble_connect_tips));
            }

        }else{
            viewHolder.ll_list_iem.setVisibility(View.VISIBLE);
            viewHolder.ll_list_title.setVisibility(View.GONE);

            // 显示名称
            String bleName = (bluetoothParameter.getBluetoothDevice()!=null?bluetoothParameter.getBluetoothDevice().getName():null);
            if(bleName == null){
                bleName = "";
            }else{
                // Keeps only the text after the last "SP:" marker; for example "Cam SP:Remote1"
                // shows as "Remote1", and a name without the marker is shown unchanged.
                bleName = bleName.contains("SP:") ? bleName.substring(bleName.lastIndexOf("SP:")+3) : bleName;
            }

            viewHolder.bluehandlename.setText(bleName) ;

            // 判断是否连接中
            if(bluetoothParameter.isConnect()){
                viewHolder.connect_state.setVisibility(View.VISIBLE);
                viewHolder.connect_state.setText(mContext.getString(R.string.m2_blue_hasconnect));
            }else{

                int pairstate = bluetoothParameter.getPairstate();

                // 要判断各种状态
                if (connectingPosition >= 0) {//连接组件中的ble序号

                    // 判断是否正在连接
                    if(connectingPosition == position){
                        viewHolder.connect_state.setVisibility(View.VISIBLE);
                        viewHolder.connect_state.setText(mContext.getString(R.string.m2_connecting));
                    } else {

                        // 不是在连接中的设备判断是否已经配对, 已配对设备显示文字(蓝牙Ble设备的连接状态)
                        if (pairstate == android.bluetooth.BluetoothDevice.BOND_BONDED) {
                            viewHolder.connect_state.setVisibility(View.VISIBLE);
                            viewHolder.connect_state.setText(mContext.getString(R.string.m2_blue_no_connect));
                        } else { // 不是已配对也不是连接中,隐藏状态
                            viewHolder.connect_state.setVisibility(View.GONE);
                        }
                    }
                } else {

                    // 不是在连接中的设备判断是否已经配对
                    if(pairstate == android.bluetooth.BluetoothDevice.BOND_BONDED){
                        viewHolder.connect_state.setVisibility(View.VISIBLE);
                        viewHolder.connect_state.setText(mContext.getString(R.string.m2_blue_no_connect));
                    } else { // 不是已配对也不是连接中,隐藏状态
                        viewHolder.connect_state.setVisibility(View.GONE);
                    }
                }
            }

        }

        return view;
    }


    /**
     * Caches a row's child views, looked up once per inflated layout, and holds both the title
     * part and the device part, which getView toggles between.
     */
    public class ViewHolder {

        final View root;
        final AutoFitTextView bluehandlename ; //蓝牙遥控名称
        final AutoFitTextView connect_state ;  //连接状态
        final AutoFitTextView af_tv_list_title; //标题
        final LinearLayout ll_list_title;  //标题
        final LinearLayout ll_list_iem; //蓝牙item
        final DottedLine title_dotted_line; //标题分割线

        ViewHolder(View root) {
            connect_state = (AutoFitTextView) root.findViewById(R.id.m2_connect_state);
            bluehandlename = (AutoFitTextView) root.findViewById(R.id.view_item_bluetooth_name_view);
            af_tv_list_title = (AutoFitTextView) root.findViewById(R.id.af_tv_list_title);
            ll_list_title = root.findViewById(R.id.ll_list_title);
            ll_list_iem = root.findViewById(R.id.ll_list_iem);
            title_dotted_line = root.findViewById(R.id.title_dotted_line); //标题分割线
            this.root = root;

        }

    }

}

/*
 * Lists Bluetooth devices in rows that are either a section title or a device, both drawn from one
 * reused layout by toggling which part is visible. Single-item `addData` also records whether an
 * unconnected, unbonded device or a title row has been added. `hasNewDevice` chooses the title
 * text. `connectingPosition` marks one row as connecting, and rows redraw when it or the data
 * changes through `addData`. `clearList` resets the list and both flags but requests no redraw, so
 * the caller has to trigger one. Title rows are reported as disabled so they cannot be clicked.
 */
package com.brilevex.atom2.adapter;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brilevex.atom2.R;
import com.brilevex.atom2.customview.AutoFitTextView;
import com.brilevex.atom2.model.BluetoothParameter;

import java.util.ArrayList;
import java.util.List;

public class MyBluetoothAdapter extends BaseAdapter {

    private static final String TAG = "MyBluetoothAdapter";
    /**
     * `getList` returns this list itself, so changes made through it bypass the flags and
     * `notifyDataSetChanged`.
     */
    private List<BluetoothParameter> mList = new ArrayList<BluetoothParameter>();

    private Context mContext;
    /**
     * Set by single-item `addData`; cleared only by `clearList` or `setHasNewDevice(false)`.
     */
    private boolean hasNewDevice;
    /**
     * Becomes true once any title row is added through single-item `addData`.
     */
    private boolean hasNewDeviceTitle;
    /**
     * -1 means no row is connecting; a value that matches a row's position shows "connecting" on
     * that row.
     */
    private int connectingPosition = -1;

    public MyBluetoothAdapter(Context mContext) {
        this.mContext = mContext;
        this.hasNewDevice = false;
        this.hasNewDeviceTitle = false;
    }

    /**
     * Pass -1 to clear the connecting mark; the list redraws at once.
     */
    public void setConnectingPosition(int connectingPosition) {
        this.connectingPosition = connectingPosition;
        notifyDataSetChanged();
    }

    public boolean hasNewDeviceTitle() {
        return this.hasNewDeviceTitle;
    }

    public boolean hasNewDevice() {
        return this.hasNewDevice;
    }

    public void setHasNewDevice(boolean hasNewDevice) {
        this.hasNewDevice = hasNewDevice;
    }

    /**
     * No redraw is requested here, so the view keeps showing old rows until data is added or the
     * caller notifies.
     */
    public void clearList() {
        Log.d(TAG, "clearList: ");
        mList.clear();
        this.hasNewDevice = false;
        this.hasNewDeviceTitle = false;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    public List<BluetoothParameter> getList() {
        return mList;
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // With an empty list every position is disabled; otherwise title rows are disabled and
        // device rows are enabled.
        if (mList.size() == 0) {
            return false;
        } else {
            if (mList.get(position).isTitle()) {
                return false;
            } else {
                return true;
            }
        }
    }

    /**
     * The bulk add appends without updating `hasNewDevice` or `hasNewDeviceTitle`, unlike the
     * single-item add.
     */
    public void addData(List<BluetoothParameter> newMList) {
        mList.addAll(newMList);
        notifyDataSetChanged();
    }

    public void addData(BluetoothParameter bluetoothParameter) {
        // A device sets `hasNewDevice` only if it is neither connected nor bonded; e.g. an
        // unconnected device in state `BOND_NONE` sets it, while a connected device never does.
        if (!bluetoothParameter.isConnect()) {
            if (bluetoothParameter.getPairstate() != BluetoothDevice.BOND_BONDED)
                hasNewDevice = true;
        }

        if (bluetoothParameter.isTitle()) {
            hasNewDeviceTitle = true;
        }

        // Added after the flags are updated, so the redraw already uses the new title text.
        mList.add(bluetoothParameter);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        //复用的视图
        ViewHolder viewHolder;
        if (convertView == null) {
            //没有缓存的视图
            convertView = View.inflate(mContext, R.layout.atom2_view_item_bluetooth, null);
            viewHolder = new ViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            //有缓存视图
            viewHolder = (ViewHolder) convertView.getTag();
        }
        BluetoothParameter item = mList.get(position);
        if (item.isTitle()) {
            viewHolder.ll_list_title.setVisibility(View.VISIBLE);
            viewHolder.ll_list_iem.setVisibility(View.GONE);
            // The separator line is hidden only when the title is the first row, so a title at the
            // top has no line above it.
            if (position == 0) {
                viewHolder.title_dotted_line.setVisibility(View.GONE);
            } else {
                viewHolder.title_dotted_line.setVisibility(View.VISIBLE);
            }
            // The flag is read at draw time, so a title added before any new device switches text
            // on the next redraw once one arrives.
            if (hasNewDevice) {
                viewHolder.af_tv_list_title.setText(mContext.getString(R.string.new_device_list));
            } else {
                viewHolder.af_tv_list_title.setText(mContext.getString(R.string.new_ble_connect_tips));
            }
        } else {
            viewHolder.ll_list_iem.setVisibility(View.VISIBLE);
            viewHolder.ll_list_title.setVisibility(View.GONE);
            // Stays null when the row has no device or the device reports no name, and then
            // becomes an empty string.
            String name = null;
            if (item.getBluetoothDevice() != null) {
                name = item.getBluetoothDevice().getName();
            }

            if (name == null) {
                name = "";
            } else {
                // Everything after the last "SP:" is kept, for example "X SP:AB" gives "AB". If
                // "SP:" is absent, the whole name is kept.
                int index = name.lastIndexOf("SP:");
                if (index >= 0) {
                    name = name.substring(index + 3);
                }
            }
            viewHolder.bluehandlename.setText(name);
            // a recycled row may have hidden the state label
            viewHolder.connect_state.setVisibility(View.VISIBLE);
            // A connected row always shows the connected text, whatever `connectingPosition` is.
            if (item.isConnect()) {
                //已配对，已连接
                viewHolder.connect_state.setText(mContext.getString(R.string.blue_hasconnect));
            } else {
                //设备没有连接
                int pairState = item.getPairstate();
                // While a connect is in progress, e.g. `connectingPosition` 2: row 2 shows
                // "connecting", other bonded rows show "not connected", and other unbonded rows
                // hide the label.
                if (connectingPosition >= 0) {
                    if (connectingPosition == position) {
                        viewHolder.connect_state.setVisibility(View.VISIBLE);
                        viewHolder.connect_state.setText(mContext.getString(R.string.connecting));
                    } else {
                        if (pairState == BluetoothDevice.BOND_BONDED) {
                            viewHolder.connect_state.setText(mContext.getString(R.string.blue_no_connect));
                        } else {
                            viewHolder.connect_state.setVisibility(View.GONE);
                        }
                    }
                } else {
                    // With no connect in progress, bonded but unconnected rows show "not
                    // connected" and unbonded rows hide the label.
                    if (pairState == BluetoothDevice.BOND_BONDED) {
                        //配对完成，但未连接
                        viewHolder.connect_state.setText(mContext.getString(R.string.blue_no_connect));
                    } else {
                        viewHolder.connect_state.setVisibility(View.GONE);
                    }
                }
            }
        }
        return convertView;
    }

    /**
     * Holds the looked-up child views of one inflated row, both the title part and the device
     * part, so `getView` can switch and fill them without searching again.
     */
    public class ViewHolder {
        final View root;
        final AutoFitTextView connect_state;
        final AutoFitTextView bluehandlename;
        final AutoFitTextView af_tv_list_title;
        final LinearLayout ll_list_title;
        final LinearLayout ll_list_iem;
        final ImageView title_dotted_line;

        ViewHolder(View root) {
            connect_state = (AutoFitTextView) root.findViewById(R.id.m2_connect_state);
            bluehandlename = (AutoFitTextView) root.findViewById(R.id.view_item_bluetooth_name_view);
            af_tv_list_title = root.findViewById(R.id.af_tv_list_title);
            ll_list_title = root.findViewById(R.id.ll_list_title);
            ll_list_iem = root.findViewById(R.id.ll_list_iem);
            title_dotted_line = root.findViewById(R.id.title_dotted_line);
            this.root = root;
        }
    }

}

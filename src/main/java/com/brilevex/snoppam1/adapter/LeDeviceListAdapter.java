/*
 * Lists Bluetooth devices held as BluetoothModel objects in an internal list that callers fill
 * through updateDevice, addDevice and clearDevice, each of which refreshes the list view. getView
 * reuses rows through a ViewHolder and compares each device address with the address saved under
 * the connected_blue_address preference. When that address matches while YunTaiHelper reports a
 * match, the row's texts are hidden; other named devices show their name and address.
 */
package com.brilevex.snoppam1.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.common.utils.PreferenceUtils;
import com.brilevex.snoppam1.R;
import com.brilevex.snoppam1.utils.YunTaiHelper;

import java.util.ArrayList;
import java.util.List;

public class LeDeviceListAdapter extends BaseAdapter {
    private ArrayList<BluetoothModel> mLeDevices;
    private LayoutInflater mInflator;
    private Activity mActivity;
    private boolean connectState;
    private String hideAddress;
    private String connectDeviceAddress;
    private String TAG = "LeDeviceListAdapter";
    private int clickId;

    public LeDeviceListAdapter(Activity activity) {
        super();
        this.mActivity = activity;
        mLeDevices = new ArrayList<>();
        mInflator = activity.getLayoutInflater();
    }

    /**
     * Copies the entries into the adapter's own list, so the caller's list can change afterwards
     * without affecting it; the argument must not be the list from getDevices, since clear would
     * empty it before addAll runs.
     */
    public void updateDevice(ArrayList<BluetoothModel> mLeDevices) {
        this.mLeDevices.clear();
        this.mLeDevices.addAll(mLeDevices);
        notifyDataSetChanged();
    }

    public void addDevice(BluetoothModel device) {
        this.mLeDevices.add(device);
        notifyDataSetChanged();
    }

    public void clearDevice() {
        this.mLeDevices.clear();
        notifyDataSetChanged();
    }

    public void updateBluetoothConnectState(String address) {
        this.connectDeviceAddress = address;
    }

    public BluetoothModel getDevice(int position) {
        return mLeDevices.get(position);
    }

    public int getCount() {
        if (null != mLeDevices) {
            return mLeDevices.size();
        } else return 0;
    }

    public BluetoothModel getItem(int i) {
        if (null != mLeDevices) {
            return mLeDevices.get(i);
        } else return null;

    }

    public long getItemId(int i) {
        return i;
    }

    public View getView(int i, View view, ViewGroup viewGroup) {
        ViewHolder viewHolder;
        // General ListView optimization code.
        if (view == null) {
            viewHolder = new ViewHolder();
            view = mInflator.inflate(R.layout.list_device, null);
            viewHolder.deviceName = (TextView) view.findViewById(R.id.tv_bluetooth_name);
            viewHolder.connectState = (TextView) view.findViewById(R.id.tv_connect_state);
            viewHolder.deviceAddress = (TextView) view.findViewById(R.id.tv_bluetooth_address);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        BluetoothModel device = mLeDevices.get(i);
        String addressCache = device.getDeviceAddress();
        // The two fallbacks differ, so a device with no address never matches an absent saved
        // address: a null device address becomes "-2", a missing preference becomes "-1", and
        // equals returns false.
        if (addressCache == null) {
            addressCache = "-2";
        }
        String m1Address = PreferenceUtils.getString(mActivity, "connected_blue_address");
        if (m1Address == null) {
            m1Address = "-1";
        }
        // Both conditions must hold to hide the row's texts; a matching saved address alone is not
        // enough if YunTaiHelper reports no match.
        if (addressCache.equals(m1Address) && YunTaiHelper.getInstance().isBluetoothMatch()) {
            viewHolder.connectState.setVisibility(View.GONE);
            viewHolder.deviceName.setVisibility(View.GONE);
            viewHolder.deviceAddress.setVisibility(View.GONE);
        } else {
            // A device with an empty or null name leaves the row's views as they were, so a
            // recycled row keeps the visibility and text it already had.
            if (!TextUtils.isEmpty(device.getDeviceName())) {
                viewHolder.connectState.setVisibility(View.VISIBLE);
                viewHolder.deviceName.setVisibility(View.VISIBLE);
                viewHolder.deviceAddress.setVisibility(View.VISIBLE);
                viewHolder.connectState.setText("");
                viewHolder.deviceName.setText(device.getDeviceName());
                viewHolder.deviceAddress.setText(device.getDeviceAddress());
            }
        }
        return view;
    }

    /**
     * Returns the internal list itself; changes made through it do not refresh the view until one
     * of the update methods runs.
     */
    public List<BluetoothModel> getDevices() {
        return mLeDevices;
    }

    private class ViewHolder {
        TextView deviceName;
        TextView deviceAddress;
        TextView connectState;
    }
}

/*
 * Receives BLE scan results and fills a LeDeviceListAdapter with devices whose advertised name
 * starts with "SP:". It keeps one entry per address and stores the name without that prefix. Batch
 * results and scan failures are only logged and add nothing to the list.
 */
package com.brilevex.snoppam1.control;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.text.TextUtils;

import com.brilevex.common.model.m1.BluetoothModel;
import com.brilevex.snoppam1.adapter.LeDeviceListAdapter;
import com.brilevex.common.utils.Logger;

import java.util.Iterator;
import java.util.List;

 public class SpBleDeviceScanCallback extends ScanCallback {

    private static final String TAG = "SpBleDeviceScanCallback";

    private LeDeviceListAdapter mLeDeviceListAdapter;

    public SpBleDeviceScanCallback(LeDeviceListAdapter mLeDeviceListAdapter){
        this.mLeDeviceListAdapter = mLeDeviceListAdapter;
    }

    @Override
    public void onScanResult(int callbackType, ScanResult result) {
        // Results of other callback types, such as first-match or match-lost reports, are ignored.
        if (callbackType == ScanSettings.CALLBACK_TYPE_ALL_MATCHES) {
            BluetoothDevice device = result.getDevice();
            String device_name = device.getName();
            String device_address = device.getAddress();
            // Devices without a name or an address are skipped, so startsWith never sees null.
            if (!TextUtils.isEmpty(device_name) && !TextUtils.isEmpty(device_address)){
                if (device_name.startsWith("SP:")){
                    // Each advertisement is reported again: a device already listed is not added twice.
                    for (BluetoothModel model : mLeDeviceListAdapter.getDevices()) {
                        if (device_address.equals(model.getDeviceAddress())) return;
                    }
                    // The name is stored without its three-character prefix, so "SP:Cam01" becomes
                    // "Cam01" under its address.
                    mLeDeviceListAdapter.addDevice(new BluetoothModel().setData(device_address, device_name.substring(3, device_name.length())));
                }
            }
        }
    }

    /**
     * Called when the scan settings set a report delay; each result's address is logged, and
     * nothing is added to the adapter.
     */
    @Override
    public void onBatchScanResults(List<ScanResult> results) {
        //批量返回扫描结果
        Logger.d(TAG, "onBatchScanResults 批量数据返回");
        super.onBatchScanResults(results);
        Logger.d(TAG, "results size = " + results.size());
        Iterator iterator = results.iterator();
        //遍历数据
        while(iterator.hasNext()) {
            ScanResult result = (ScanResult) iterator.next();
            Logger.d(TAG, "onBatchScanResults = " + result.getDevice().getAddress());
        }

    }

    @Override
    public void onScanFailed(int errorCode) {
        super.onScanFailed(errorCode);
        Logger.d(TAG, "onScanFailed 搜索蓝牙失败 ");
    }
}

// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the hand keypoint module's detector (HandKeypointImpl implements it).
package com.huawei.hms.mlkit.handkeypoint.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

import java.util.List;

public interface IRemoteHKPDelegate extends IInterface {

    int initialize(IObjectWrapper context, HandKeypointOptionsParcel options) throws RemoteException;

    List<HandKeypointParcel> detect(HandKeypointFrameParcel frame, HandKeypointOptionsParcel options) throws RemoteException;

    int destroy() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteHKPDelegate {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the gesture module's detector.
package com.huawei.hms.mlkit.gesture.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import com.huawei.hms.feature.dynamic.IObjectWrapper;

import java.util.List;

public interface IRemoteGestureDelegate extends IInterface {

    int initialize(IObjectWrapper context, GestureOptionsParcel options) throws RemoteException;

    List<GestureParcel> detect(GestureFrameParcel frame, GestureOptionsParcel options) throws RemoteException;

    int destroy() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteGestureDelegate {
        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

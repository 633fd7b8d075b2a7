// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the gesture module's entry point, which makes its delegate.
package com.huawei.hms.mlkit.gesture.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteGestureCreator extends IInterface {

    IRemoteGestureDelegate newRemoteGestureDelegate() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteGestureCreator {
        public static IRemoteGestureCreator asInterface(IBinder binder) {
            return binder instanceof IRemoteGestureCreator ? (IRemoteGestureCreator) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

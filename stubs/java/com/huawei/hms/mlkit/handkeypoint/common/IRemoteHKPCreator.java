// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the hand keypoint module's entry point, which makes its delegate.
package com.huawei.hms.mlkit.handkeypoint.common;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface IRemoteHKPCreator extends IInterface {

    IRemoteHKPDelegate newRemoteHandKeypointDelegate() throws RemoteException;

    abstract class Stub extends Binder implements IRemoteHKPCreator {
        public static IRemoteHKPCreator asInterface(IBinder binder) {
            return binder instanceof IRemoteHKPCreator ? (IRemoteHKPCreator) binder : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}

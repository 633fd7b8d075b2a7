// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the gesture module's creator, found by the class name RemoteGestureInitializer gives.
package com.huawei.hms.mlkit.gesture;

import com.huawei.hms.mlkit.gesture.common.IRemoteGestureCreator;
import com.huawei.hms.mlkit.gesture.common.IRemoteGestureDelegate;

public class GestureCreator extends IRemoteGestureCreator.Stub {
    @Override
    public IRemoteGestureDelegate newRemoteGestureDelegate() {
        return GestureImpl.getInstance();
    }
}

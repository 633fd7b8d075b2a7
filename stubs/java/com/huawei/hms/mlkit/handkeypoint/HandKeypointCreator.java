// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// the hand keypoint module's creator, found by the class name RemoteHandKeypointInitializer gives.
package com.huawei.hms.mlkit.handkeypoint;

import com.huawei.hms.mlkit.handkeypoint.common.IRemoteHKPCreator;
import com.huawei.hms.mlkit.handkeypoint.common.IRemoteHKPDelegate;

public class HandKeypointCreator extends IRemoteHKPCreator.Stub {
    @Override
    public IRemoteHKPDelegate newRemoteHandKeypointDelegate() {
        return HandKeypointImpl.getInstance();
    }
}

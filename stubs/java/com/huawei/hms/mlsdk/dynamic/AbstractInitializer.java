// Stands in for the vendor's hand-gesture SDK (HMS ML Kit), which no registry here serves:
// loads a module: its creator class (built in here) is made by name and asked for the delegate.
package com.huawei.hms.mlsdk.dynamic;

import android.content.Context;
import android.os.IBinder;
import android.os.IInterface;
import android.util.Log;

public abstract class AbstractInitializer implements IInitializer {
    private Context context;
    private IInterface delegate;

    public void initial(Context context) {
        this.context = context == null ? null : context.getApplicationContext();
    }

    public abstract IInterface generateDynamicDelegateBridge(IBinder binder) throws Exception;

    @Override
    public synchronized IInterface getDynamicDelegate() {
        if (delegate == null) {
            try {
                IBinder creator = (IBinder) Class.forName(getCreatorClass()).getDeclaredConstructor().newInstance();
                delegate = generateDynamicDelegateBridge(creator);
            } catch (Exception e) {
                Log.e("AbstractInitializer", getModuleName() + " could not be loaded: " + e);
            }
        }
        return delegate;
    }

    @Override
    public Context getDynamicContext() {
        return context;
    }

    @Override
    public synchronized void release() {
        delegate = null;
    }
}

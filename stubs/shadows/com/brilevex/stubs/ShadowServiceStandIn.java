/*
 * Stands in for the system's service manager (Robolectric's ContextImpl only records service
 * intents): startService and bindService of one of the app's own services (those in the manifest)
 * create it (onCreate) and call onStartCommand / onBind with the intent, and the binder reaches the
 * connection's onServiceConnected, each posted to the main looper as the system does. unbindService
 * calls onUnbind once the last connection has gone; stopService, stopSelf and that last unbind end
 * the service (onDestroy) when it is neither started nor bound any more. Intents for other
 * packages' services go on to Robolectric's recording. Services of an earlier test's application
 * are forgotten.
 */
package com.brilevex.stubs;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@Implements(className = ShadowContextImpl.CLASS_NAME, isInAndroidSdk = false)
public class ShadowServiceStandIn extends ShadowContextImpl {
    private static final Map<ComponentName, Running> running = new HashMap<>();
    private static Application owner;

    private static final class Running {
        final ComponentName name;
        Service service;
        boolean started;
        int startId;
        Intent bindIntent;
        IBinder binder;
        final List<ServiceConnection> connections = new ArrayList<>();

        Running(ComponentName name) {
            this.name = name;
        }
    }

    /** The app's own service the intent names, or null. */
    private static ComponentName own(Intent intent) {
        Application app = RuntimeEnvironment.getApplication();
        ResolveInfo info = app.getPackageManager().resolveService(intent, 0);
        if (info == null || info.serviceInfo == null || !app.getPackageName().equals(info.serviceInfo.packageName)) {
            return null;
        }
        return new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
    }

    private static synchronized Running record(ComponentName name, boolean create) {
        if (owner != RuntimeEnvironment.getApplication()) {
            owner = RuntimeEnvironment.getApplication();
            running.clear();
        }
        Running r = running.get(name);
        if (r == null && create) {
            r = new Running(name);
            running.put(name, r);
        }
        return r;
    }

    private static void post(Runnable task) {
        new Handler(Looper.getMainLooper()).post(task);
    }

    /** Creates the service once, on first use, on the main looper (the starts and binds queued behind find it). */
    private static void ensureCreated(Running r, Intent intent) {
        if (r.service == null) {
            try {
                Class<? extends Service> type = Class.forName(r.name.getClassName()).asSubclass(Service.class);
                r.service = Robolectric.buildService(type, intent).get();
                r.service.onCreate();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    /** Ends the service if nothing keeps it any more. */
    private static void destroyIfUnused(Running r) {
        synchronized (ShadowServiceStandIn.class) {
            if (r.started || !r.connections.isEmpty() || running.get(r.name) != r) {
                return;
            }
            running.remove(r.name);
        }
        if (r.service != null) {
            r.service.onDestroy();
        }
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        ComponentName name = own(intent);
        if (name == null) {
            return super.startService(intent);
        }
        Running r = record(name, true);
        r.started = true;
        Intent copy = new Intent(intent);
        post(() -> {
            ensureCreated(r, copy);
            r.service.onStartCommand(copy, 0, ++r.startId);
        });
        return name;
    }

    @Implementation
    @Override
    protected boolean stopService(Intent intent) {
        ComponentName name = own(intent);
        if (name == null) {
            return super.stopService(intent);
        }
        Running r = record(name, false);
        if (r == null || !r.started) {
            return false;
        }
        r.started = false;
        post(() -> destroyIfUnused(r));
        return true;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        ComponentName name = own(intent);
        if (name == null) {
            return super.bindService(intent, connection, flags);
        }
        Running r = record(name, true);
        r.connections.add(connection);
        Intent copy = new Intent(intent);
        post(() -> {
            if (!r.connections.contains(connection)) {
                return;
            }
            ensureCreated(r, copy);
            if (r.bindIntent == null) {
                r.bindIntent = copy;
                r.binder = r.service.onBind(copy);
            }
            connection.onServiceConnected(name, r.binder);
        });
        return true;
    }

    @Implementation
    @Override
    protected void unbindService(ServiceConnection connection) {
        Running found = null;
        synchronized (ShadowServiceStandIn.class) {
            for (Running r : running.values()) {
                if (r.connections.contains(connection)) {
                    found = r;
                }
            }
        }
        if (found == null) {
            super.unbindService(connection);
            return;
        }
        Running r = found;
        r.connections.remove(connection);
        if (r.connections.isEmpty()) {
            post(() -> {
                if (r.connections.isEmpty() && r.bindIntent != null) {
                    r.service.onUnbind(r.bindIntent);
                    r.bindIntent = null;
                    r.binder = null;
                }
                destroyIfUnused(r);
            });
        }
    }

    /** Service.stopSelf: a started service of the app ends as stopService ends it. */
    @Implements(Service.class)
    public static class Self extends ShadowService {
        @RealObject
        private Service self;

        @Implementation
        @Override
        protected void stopSelf() {
            super.stopSelf();
            Running r = record(new ComponentName(self, self.getClass()), false);
            if (r != null && r.service == self && r.started) {
                r.started = false;
                post(() -> destroyIfUnused(r));
            }
        }
    }
}

package net.elnolor;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import static org.robolectric.Shadows.shadowOf;

/**
 * The device's part that Robolectric leaves out: a started or bound service of this app is created
 * once and gets each start intent in onStartCommand, on the main looper, as Android does. The
 * intent is copied when it is sent, as Android parcels it then. Registered in robolectric.properties.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowDeviceServices extends ShadowContextImpl {
    private static final Map<String, Service> services = new HashMap<>();
    private static Object application;
    /**
     * Counts across every service and every application, so no two starts get the same startId.
     */
    private static int startId;

    /** The running instance of a service class, or null when nothing started or bound it. */
    @SuppressWarnings("unchecked")
    public static <T extends Service> T running(Class<T> cls) {
        // A service created under an earlier test's application is not reported.
        return application == RuntimeEnvironment.getApplication() ? (T) services.get(cls.getName()) : null;
    }

    /**
     * Ends the running services, as the device does when the app's process ends, so that their
     * threads stop working for an application that is gone (AppTest calls it after each test).
     */
    public static void destroyAll() {
        // Each service gets onDestroy before the map is emptied. The next start or bind creates a
        // fresh instance.
        for (Service service : services.values()) {
            service.onDestroy();
        }
        services.clear();
    }

    private static Service serviceFor(Intent intent) {
        ComponentName component = intent.getComponent();
        // Implicit intents and other packages' components get no service. Only the super call
        // records them.
        if (component == null || !component.getPackageName().equals(RuntimeEnvironment.getApplication().getPackageName())) {
            return null;
        }
        // When a new test's application appears, the previous test's services are dropped without
        // onDestroy.
        if (application != RuntimeEnvironment.getApplication()) {
            services.clear();
            application = RuntimeEnvironment.getApplication();
        }
        Service service = services.get(component.getClassName());
        if (service == null) {
            try {
                Class<? extends Service> cls = Class.forName(component.getClassName()).asSubclass(Service.class);
                // The service is created with the first intent that reaches it, whether a start or
                // a bind, so onCreate runs once per application.
                service = Robolectric.buildService(cls, intent).create().get();
            } catch (ClassNotFoundException e) {
                // A component class that cannot be loaded is treated like another package's
                // component.
                return null;
            }
            services.put(component.getClassName(), service);
        }
        return service;
    }

    @Implementation
    @Override
    protected ComponentName startService(Intent intent) {
        // The copy is made before super records it, so the caller's later changes never reach the
        // service.
        final Intent copy = new Intent(intent);
        ComponentName result = super.startService(copy);
        // Posted to the main looper, so onStartCommand runs only when that looper runs, after
        // startService has returned.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Service service = serviceFor(copy);
                if (service != null) {
                    // Flags 0 mark a plain start, not a redelivery or a retry.
                    service.onStartCommand(copy, 0, ++startId);
                }
            }
        });
        return result;
    }

    @Implementation
    @Override
    protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
        Service service = serviceFor(intent);
        if (service != null) {
            IBinder binder = service.onBind(intent);
            // The binder the service itself returned is registered, so super's bind hands that
            // binder to the connection.
            shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), binder);
        }
        // Super records the bind even when no service was created.
        return super.bindService(intent, connection, flags);
    }
}

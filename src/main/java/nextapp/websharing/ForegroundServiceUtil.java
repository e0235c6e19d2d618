package nextapp.websharing;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Utility to present a compatibility layer for Service.startForeground(), which may not
 * exist on every platform version.
 *
 */
public class ForegroundServiceUtil {

    public static boolean START_FOREGROUND_SUPPORT = false;
    private static Method START_FOREGROUND_METHOD = null;
    
    /*
     * Detect the presence of Service.startForeground, and cache a reference to the method.
     */
    static {
        boolean detectedForegroundSupport  = false;
        Method detectedForegroundMethod = null;
        try {
            detectedForegroundMethod = Service.class.getMethod("startForeground",
                    Integer.TYPE, Notification.class);
            detectedForegroundSupport = true;
        } catch (IllegalArgumentException e) {
            // Should not occur.
        } catch (SecurityException e) {
            // Should not occur.
        } catch (NoSuchMethodException e) {
            // Method not available on this platform.
        }

        // START_FOREGROUND_SUPPORT is true only when the lookup succeeded, so startForeground
        // never invokes a null method.
        if (detectedForegroundSupport) {
            START_FOREGROUND_SUPPORT = true;
            START_FOREGROUND_METHOD = detectedForegroundMethod;
        } else {
            START_FOREGROUND_SUPPORT = false;
            START_FOREGROUND_METHOD = null;
        }
    }
    
    /**
     * Places the service in the foreground with the given notification; on platforms without
     * startForeground it falls back to setForeground plus a plain notify under the same id.
     */
    public static void startForeground(Service service, int id, Notification notification) {
        if (START_FOREGROUND_SUPPORT) {
            try {
                // Uses reflection in order to properly place service into foreground mode.
                // Reflection failures, including an exception thrown by startForeground itself,
                // are only logged, so the caller is never told the service stayed in the
                // background.
                START_FOREGROUND_METHOD.invoke(service, id, notification);
            } catch (IllegalArgumentException e) {
                Log.d("WebSharing", "Reflection exception, should not occur.", e);
            } catch (IllegalAccessException e) {
                Log.d("WebSharing", "Reflection exception, should not occur.", e);
            } catch (InvocationTargetException e) {
                Log.d("WebSharing", "Reflection exception, should not occur.", e);
            }

        } else {
            // Fallback when startForeground() is unavailable.
            NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // setForeground alone shows nothing, so the notification is posted separately with the
            // same id.
            service.setForeground(true);
            notificationManager.notify(id, notification);
        }
    }
}

// Replacement for com.lxj.xpopup.util.XPermission (XPopup library, not served here): asks for the
// permissions of the named groups (CAMERA, MICROPHONE, STORAGE; other names are taken as permission
// names) through the activity's result registry, then calls onGranted or onDenied.
// STORAGE needs nothing from Android 10 on (gallery writes go through MediaStore).
package com.lxj.xpopup.util;

import android.Manifest;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Unlike XPopup's own XPermission, which asks through a transparent permission activity of its
 * own, this stub registers a one-off launcher on the activity result registry. The context passed
 * to create must therefore be, or wrap, a ComponentActivity. With any other context it calls
 * onDenied without asking, though only when some permission is still missing. Only the latest
 * create call is kept as the shared instance.
 */
public class XPermission {
    private static XPermission instance;
    private Context context;
    private final List<String> permissions = new ArrayList<>();
    private SimpleCallback callback;

    public interface SimpleCallback {
        void onGranted();

        void onDenied();
    }

    private XPermission(Context context, String... groups) {
        this.context = context;
        for (String group : groups) {
            switch (group) {
                case "CAMERA":
                    permissions.add(Manifest.permission.CAMERA);
                    break;
                case "MICROPHONE":
                    permissions.add(Manifest.permission.RECORD_AUDIO);
                    break;
                case "STORAGE":
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                        permissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                        permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                    }
                    break;
                default:
                    permissions.add(group);
            }
        }
    }

    public static XPermission create(Context context, String... permissionGroups) {
        instance = new XPermission(context, permissionGroups);
        return instance;
    }

    public static XPermission getInstance() {
        return instance;
    }

    public XPermission callback(SimpleCallback callback) {
        this.callback = callback;
        return this;
    }

    public void releaseContext() {
        context = null;
    }

    public void request() {
        if (context == null) return;
        final List<String> missing = new ArrayList<>();
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                missing.add(permission);
            }
        }
        if (missing.isEmpty()) {
            if (callback != null) callback.onGranted();
            return;
        }
        ComponentActivity activity = findActivity(context);
        if (activity == null) {
            if (callback != null) callback.onDenied();
            return;
        }
        final AtomicReference<ActivityResultLauncher<String[]>> launcher = new AtomicReference<>();
        launcher.set(activity.getActivityResultRegistry().register("XPermission" + System.nanoTime(),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> result) -> {
                    launcher.get().unregister();
                    boolean granted = true;
                    for (String permission : missing) {
                        if (!Boolean.TRUE.equals(result.get(permission))) granted = false;
                    }
                    if (callback == null) return;
                    if (granted) callback.onGranted();
                    else callback.onDenied();
                }));
        launcher.get().launch(missing.toArray(new String[0]));
    }

    private static ComponentActivity findActivity(Context context) {
        while (context instanceof ContextWrapper) {
            if (context instanceof ComponentActivity) return (ComponentActivity) context;
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }
}

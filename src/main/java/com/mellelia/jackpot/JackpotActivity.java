/*
 * Runs the Unity player activity and forwards its lifecycle events by reflection to static methods
 * on callback classes: a default class plus any class whose meta-data key maps to the proxy marker
 * string. A meta-data flag can replace the Unity view with JackpotUnityPlayer. Runtime permission
 * results and the return from the settings screen are routed to the PermissionRequest singleton.
 * The permission last answered is kept across state save and restore. The InstanceHolder methods
 * delegate to an InstanceHolderImpl that the first forwarded call creates, so they rely on
 * onCreate having run first.
 */
package com.mellelia.jackpot;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Set;

public class JackpotActivity extends UnityPlayerActivity implements InstanceHolder {
    public static final int REQUEST_GOOGLE_PLAY_SERVICES = 20000;
    /**
     * FIRST marks the initial ask and FINAL the retry after an explanation;
     * onRequestPermissionsResult treats a denial with rationale differently for each.
     */
    public static final int REQUEST_PERMISSION_FINAL = 10002;
    public static final int REQUEST_PERMISSION_FIRST = 10001;
    public static final int REQUEST_SETTINGS = 10003;
    private static final String STATE_PERMISSION = "permission";
    /**
     * Built once by getActivityClasses and reused for every forwarded lifecycle call.
     */
    private ArrayList<Class> mActivityClasses;
    private InstanceHolderImpl mInstanceHolderImpl;
    /**
     * Permission from the latest result that was not granted; onActivityResult re-checks it after
     * the settings screen returns, and instance state keeps it if the activity is recreated
     * meanwhile.
     */
    private String mPermission;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.d("onCreate(Bundle)");
        super.onCreate(savedInstanceState);
        // Forwarding runs after super.onCreate has set up the player, and before the optional
        // player swap below.
        invokeMethod("onCreate", new Class[]{Bundle.class}, new Object[]{savedInstanceState});
        PackageManager pm = getPackageManager();
        try {
            // GET_META_DATA asks for meta-data; without it metaData is null and the custom player
            // is never chosen.
            ApplicationInfo appInfo = pm.getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            Bundle metaData = appInfo.metaData;
            boolean useJpUnityPlayer = metaData != null && metaData.getBoolean("com.mellelia.jackpot.UseJackpotUnityPlayer");
            if (useJpUnityPlayer) {
                // Replaces the player and view made by the superclass; requestFocus sends input to
                // the new view.
                this.mUnityPlayer = new JackpotUnityPlayer(this);
                setContentView(this.mUnityPlayer);
                this.mUnityPlayer.requestFocus();
            }
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(e.getMessage(), e);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d("onNewIntent(Intent)");
        super.onNewIntent(intent);
        invokeMethod("onNewIntent", new Class[]{Intent.class}, new Object[]{intent});
    }

    @Override
    protected void onResume() {
        Log.d("onResume()");
        super.onResume();
        invokeMethod("onResume", new Class[0], new Object[0]);
    }

    @Override
    protected void onStop() {
        Log.d("onStop()");
        super.onStop();
        invokeMethod("onStop", new Class[0], new Object[0]);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putString(STATE_PERMISSION, this.mPermission);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        this.mPermission = savedInstanceState.getString(STATE_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_FIRST:
            case REQUEST_PERMISSION_FINAL:
                // Only the first result counts, e.g. grantResults {GRANTED} is granted even if
                // later entries are denied.
                boolean permissionGranted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionGranted) {
                    PermissionRequest.getInstance().handlePermissionGranted();
                    return;
                }
                // An interrupted request answers with empty arrays: it ends as denied.
                if (permissions.length == 0) {
                    PermissionRequest.getInstance().handlePermissionDenied();
                    return;
                }
                this.mPermission = permissions[0];
                // True means the user denied without choosing not to be asked again; false after a
                // denial means further prompts are blocked, so the flow falls through to the
                // settings explanation.
                boolean needExplain = ActivityCompat.shouldShowRequestPermissionRationale(this, this.mPermission);
                if (needExplain) {
                    // First denial with rationale asks for a normal explanation; a denial on the
                    // final retry ends the flow as denied.
                    if (requestCode == REQUEST_PERMISSION_FIRST) {
                        PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.Normal, this.mPermission);
                        return;
                    } else if (requestCode == REQUEST_PERMISSION_FINAL) {
                        PermissionRequest.getInstance().handlePermissionDenied();
                        return;
                    } else {
                        return;
                    }
                }
                PermissionRequest.getInstance().handlePermissionNeedExplain(PermissionExplainType.OpenSettings, this.mPermission);
                return;
            default:
                // Request codes this activity does not own go to the superclass unchanged.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_SETTINGS) {
            // The settings screen returns no grant result, so the stored permission is checked
            // directly.
            int permissionStatus = PermissionChecker.checkSelfPermission(getApplicationContext(), this.mPermission);
            if (permissionStatus != PermissionChecker.PERMISSION_GRANTED) {
                PermissionRequest.getInstance().handlePermissionDenied();
            } else {
                PermissionRequest.getInstance().handlePermissionGranted();
            }
        }
    }

    @Override
    public void set(String key, Object valueObj) {
        this.mInstanceHolderImpl.set(key, valueObj);
    }

    @Override
    public Object get(String key) {
        return this.mInstanceHolderImpl.get(key);
    }

    @Override
    public void remove(String key) {
        this.mInstanceHolderImpl.remove(key);
    }

    protected Class[] getDefaultClasses() {
        return new Class[]{JackpotActivityCallback.class};
    }

    /**
     * Default classes come first, then meta-data classes in the order the Bundle's key set yields
     * them.
     */
    private List<Class> getActivityClasses() {
        if (this.mActivityClasses != null) {
            return this.mActivityClasses;
        }
        // Copied into an ArrayList because the list from Arrays.asList has a fixed size and cannot
        // take the added classes.
        this.mActivityClasses = new ArrayList<>(Arrays.asList(getDefaultClasses()));
        ApplicationInfo appInfo = null;
        try {
            appInfo = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            Log.d(e.getMessage());
        }
        // If meta-data cannot be read, only the defaults are cached, and later calls do not retry.
        if (appInfo == null || appInfo.metaData == null) {
            return this.mActivityClasses;
        }
        // Meta-data entries whose value is the proxy marker name additional callback classes
        Set<String> keyNames = appInfo.metaData.keySet();
        for (String keyName : keyNames) {
            Object value = appInfo.metaData.get(keyName);
            if ((value instanceof String) && "com.mellelia.jackpot.JackpotActivityProxy".equals(value)) {
                try {
                    // The meta-data key must be a fully qualified class name; a class that cannot
                    // be found is logged and skipped.
                    Class<?> cls = Class.forName(keyName);
                    this.mActivityClasses.add(cls);
                } catch (ClassNotFoundException e) {
                    Log.d(e.getLocalizedMessage(), e);
                }
            }
        }
        return this.mActivityClasses;
    }

    /**
     * For each callback class, finds a public method with exactly these parameter types and
     * invokes it with a null receiver, so callbacks are static. Classes lacking the method are
     * skipped. Any failure inside a callback is rethrown as a RuntimeException, which stops the
     * remaining classes for that event.
     */
    private void invokeMethod(String methodName, Class<?>[] parameterTypes, Object[] args) {
        Method method;
        // Created here because onCreate's forwarding is the first call to reach this method.
        if (this.mInstanceHolderImpl == null) {
            this.mInstanceHolderImpl = new InstanceHolderImpl();
        }
        List<Class> activityClasses = getActivityClasses();
        for (Class<?> c : activityClasses) {
            try {
                method = c.getMethod(methodName, parameterTypes);
            } catch (NoSuchMethodException e) {
                Log.d(e.getLocalizedMessage(), e);
                continue;
            }
            try {
                method.invoke(null, args);
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            } catch (IllegalArgumentException e) {
                throw new RuntimeException(e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e);
            }
        }
    }

    UnityPlayer getUnityPlayer() {
        return this.mUnityPlayer;
    }
}

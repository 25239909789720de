/*
 * Re-enables this package's three receivers when their component setting is one of the disabled
 * states, then checks each one again. ensureEnabled acts only when given this package's own
 * context running under the calling uid. It returns true only if all three receivers end in a
 * usable state.
 */
package com.android.providers.tv;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;
import android.util.Log;

final class TvProviderReceiverRepair {
    private static final String TAG = "TvProviderBoot";
    private static final String PACKAGE = "com.android.providers.tv";
    private static final String[] RECEIVERS = {
            "BootCompletedReceiver",
            "PackageChangedReceiver",
            "PackageRemovedReceiver"
    };

    private TvProviderReceiverRepair() {}

    static boolean ensureEnabled(Context context) {
        try {
            if (context == null || !PACKAGE.equals(context.getPackageName())
                    || context.getApplicationInfo().uid != Process.myUid()) {
                return false;
            }
            PackageManager packageManager = context.getPackageManager();
            if (packageManager == null) {
                return false;
            }
            boolean ready = true;
            for (String receiverName : RECEIVERS) {
                ComponentName component = new ComponentName(PACKAGE, PACKAGE + "." + receiverName);
                try {
                    int current = packageManager.getComponentEnabledSetting(component);
                    // Only explicit disabled states are changed. DEFAULT is left alone, so a
                    // receiver disabled in its manifest stays DEFAULT, then fails the ReceiverInfo
                    // check below and is reported as not ready.
                    if (needsRestore(current)) {
                        packageManager.setComponentEnabledSetting(component,
                                PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                PackageManager.DONT_KILL_APP);
                    }
                    // Re-read after the write so the check uses the stored state.
                    // MATCH_DISABLED_COMPONENTS lets getReceiverInfo return info even for a
                    // disabled receiver.
                    int effective = packageManager.getComponentEnabledSetting(component);
                    if (!healthyState(effective) || !packageManager.getReceiverInfo(component,
                            PackageManager.MATCH_DISABLED_COMPONENTS).enabled) {
                        ready = false;
                        Log.w(TAG, "self_receiver_pending name=" + receiverName + " state=" + effective);
                    }
                } catch (PackageManager.NameNotFoundException | RuntimeException exception) {
                    ready = false;
                    Log.w(TAG, "self_receiver_pending name=" + receiverName
                            + " error=" + exception.getClass().getSimpleName());
                }
            }
            return ready;
        } catch (RuntimeException exception) {
            Log.w(TAG, "self_receiver_pending error=" + exception.getClass().getSimpleName());
            return false;
        }
    }

    static boolean needsRestore(int state) {
        return state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                || state == PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
    }

    static boolean healthyState(int state) {
        return state == PackageManager.COMPONENT_ENABLED_STATE_DEFAULT
                || state == PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
    }
}

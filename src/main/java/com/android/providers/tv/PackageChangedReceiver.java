/*
 * Runs the receiver repair only when the intent's package: URI names this app; a change to any
 * other package, such as com.example.air in the receivers test, does nothing.
 */
package com.android.providers.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Repairs this package's receivers when one of its components was enabled or disabled.
 */
public class PackageChangedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (context.getPackageName().equals(intent.getData().getSchemeSpecificPart())) {
            TvProviderReceiverRepair.ensureEnabled(context);
        }
    }
}

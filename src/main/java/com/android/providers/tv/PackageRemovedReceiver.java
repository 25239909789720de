/*
 * Deletes through the content resolver rather than the database, so TvProvider.delete does the
 * work, and it notifies observers and requests a snapshot only when the removed package owned at
 * least one channel row.
 */
package com.android.providers.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.tv.TvContract.Channels;

/**
 * Deletes the channels of a removed package. TvProvider then requests the snapshot of what is left.
 */
public class PackageRemovedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        context.getContentResolver().delete(Channels.CONTENT_URI, Channels.COLUMN_PACKAGE_NAME + " = ?",
                new String[] {intent.getData().getSchemeSpecificPart()});
    }
}

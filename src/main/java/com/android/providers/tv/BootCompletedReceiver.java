/*
 * Passes every broadcast it receives to ChannelHealthSnapshot.request with the context alone; the
 * intent and its action are never read.
 */
package com.android.providers.tv;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Requests the channel-health snapshot of each boot.
 */
public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        ChannelHealthSnapshot.request(context);
    }
}

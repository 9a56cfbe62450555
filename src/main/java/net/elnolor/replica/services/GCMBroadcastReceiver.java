/*
 * Passes every broadcast it receives, with its context and intent, to
 * DeviceMessagingHelper.onMessage and does nothing else.
 */
package net.elnolor.replica.services;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import net.elnolor.replica.DeviceMessagingHelper;

public class GCMBroadcastReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        DeviceMessagingHelper.onMessage(context, intent);
    }

}

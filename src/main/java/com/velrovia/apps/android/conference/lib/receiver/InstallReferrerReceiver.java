/*
 * Forwards every received broadcast intent to the analytics tracker's install-referrer logging,
 * tagged with this class's simple name, and does no other work on receipt.
 */
package com.velrovia.apps.android.conference.lib.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;

public class InstallReferrerReceiver extends BroadcastReceiver {
    private static final String TAG = InstallReferrerReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {

        AnalyticsTracker.logInstallReferrer( TAG, intent );
    }
}

/*
 * Handles broadcasts from the service notification. It always stops the service and opens
 * MenuActivity, and for the restart action it starts the service again, which re-arms the trigger
 * from the current settings.
 */
package com.dornetec.brokenscreenprank.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dornetec.brokenscreenprank.MenuActivity;
import com.dornetec.brokenscreenprank.util.Constants;

public class NotificationActionsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action= intent.getAction();

        ServiceManager.stopService(context);

        Intent menu = new Intent(context.getApplicationContext(), MenuActivity.class);
        // A receiver's context is not an activity, so the activity must be started in a new task.
        menu.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.getApplicationContext().startActivity(menu);

        // The stop has already happened, so restartService's own stop is skipped and it waits
        // until the service is gone before starting it.
        if (Constants.RESTART_SERVICE_ACTION.equals(action)) {
            ServiceManager.restartService(context);
        }
    }
}

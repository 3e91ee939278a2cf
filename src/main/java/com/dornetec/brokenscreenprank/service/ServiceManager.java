/*
 * Static helpers that start, stop and restart BrokenScreenService, each guarded by a check of
 * whether it is running. The check scans ActivityManager's list of running services for the
 * service's class name. A start is skipped while the service runs, and a stop is skipped while it
 * does not.
 */
package com.dornetec.brokenscreenprank.service;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class ServiceManager {

    private static final String TAG = ServiceManager.class.getName();

    public static void startService(Context context) {
        if (!isMyServiceRunning(context)) {
            Intent i = new Intent(context, BrokenScreenService.class);

            // On Android O and later, startForegroundService is required. The service must then
            // call startForeground, which it does in onStartCommand.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(i);
            } else {
                context.startService(i);

            }
        }
    }
    public static void stopService(Context context) {
        if (isMyServiceRunning(context)) {
            context.stopService(new Intent(context, BrokenScreenService.class));
        }
    }

    public static void restartService(Context context) {
        if (isMyServiceRunning(context)) {
            context.stopService(new Intent(context, BrokenScreenService.class));
        }

        // Polls every 10 ms until the service no longer appears in the running list. Without this
        // wait, the guard in startService could see the old instance and skip the start. The
        // calling thread is blocked during the wait.
        while (isMyServiceRunning(context)) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        startService(context);
    }

    /**
     * Verifica se o servico esta em execucao <br/>
     * Return TRUE se o servico estiver em execucao, FALSE caso contrario
     */
    private static boolean isMyServiceRunning(Context context) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        // Integer.MAX_VALUE keeps the list from being truncated before the service is found. The
        // method returns on the first entry that matches.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (BrokenScreenService.class.getName().equals(service.service.getClassName())) {
                Log.i(TAG, "Service is running");
                return true;
            }
        }
        Log.i(TAG, "Service NOT running");
        return false;
    }

}

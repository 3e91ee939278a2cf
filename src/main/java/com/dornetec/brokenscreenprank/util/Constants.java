package com.dornetec.brokenscreenprank.util;

/**
 * Some useful constants
 */
public class Constants {

    // Package name
    public static final String PACKAGE_NAME = "com.dornetec.brokenscreen";

    // The two actions that may happen in the service notification -- see NotificationActionsReceiver
    public static final String STOP_SERVICE_ACTION = PACKAGE_NAME + ".STOP_SERVICE";
    /**
     * Every action is the fixed prefix plus a suffix, so the sender and the receiver's filter must
     * use exactly these strings.
     */
    public static final String RESTART_SERVICE_ACTION = PACKAGE_NAME + ".RESTART_SERVICE";

    // Broadcast action for failures
    public static final String FAILURE_BROADCAST = PACKAGE_NAME + ".FAILURE_BROADCAST";

    // Notification channel ID for Oreo
    public static final String NOTIFICATION_CHANNEL_ID = PACKAGE_NAME + "_notifications";

    // The notification ID, used whenever the notification should be cancelled, updated, etc.
    public static final int SERVICE_NOTIFICATION_ID = 11_237_854;


}

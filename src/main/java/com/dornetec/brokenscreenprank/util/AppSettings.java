package com.dornetec.brokenscreenprank.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Easy access to the app settings, through the {@link SharedPreferences} obtained with
 * {@link PreferenceManager#getDefaultSharedPreferences}.
 */
public class AppSettings {

    /**
     * Keys constants
     */
    private static final String SELECTED_MODE = "selectedMode";
    private static final String SELECTED_TRIGGER = "selectedTrigger";

    /**
     * The number of modes available
     */
    public static final int NUM_MODES = 3;

    /**
     * Gets the modes number saved. If none is saved, returns 1.
     */
    public static int getSelectedMode(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // With nothing saved, mode 1 is returned, the mode the settings screen starts at.
        return sp.getInt(SELECTED_MODE, 1);
    }

    public static void setSelectedMode(int mode, Context c) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        prefsEditor.putInt(SELECTED_MODE, mode);
        // apply() writes to disk in the background, but a read in the same process sees the new
        // value at once.
        prefsEditor.apply();
    }

    /**
     * Gets the selected trigger. If none is saved, returns 0.
     */
    public static int getSelectedTrigger(Context c) {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
        // With nothing saved, trigger 0 is returned, which getNumberOfTouches maps to 1 touch.
        return sp.getInt(SELECTED_TRIGGER, 0);

    }
    public static void setSelectedTrigger(int trigger, Context c) {
        SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(c).edit();
        prefsEditor.putInt(SELECTED_TRIGGER, trigger);
        prefsEditor.apply();
    }


    /**
     * Gets the number of fingers based on the selected trigger
     */
    public static int getNumberOfTouches(int trigger) {
        int numberOfFingers;
        // Only 0 and 2 have their own counts; 1 and any other value, negative or out of range,
        // give 5.
        switch (trigger) {
            case 0: numberOfFingers = 1;
                break;
            case 2: numberOfFingers = 10;
                break;
            default: numberOfFingers = 5;
        }
        return numberOfFingers;
    }

    /**
     * Gets the wait time in milliseconds for the given value
     */
    public static long getWaitMillis(int trigger) {
        long waitMillis;
        // Only 4 and 5 have their own waits, 30000 and 120000 ms; every other value gives 10000
        // ms.
        switch (trigger) {
            case 4: waitMillis = 30 * 1000;
                break;
            case 5: waitMillis = 120 * 1000;
                break;
            default: waitMillis = 10 * 1000;
        }
        return waitMillis;
    }
}

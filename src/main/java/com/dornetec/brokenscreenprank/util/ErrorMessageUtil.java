/*
 * Builds two multi-line text blocks for display. The first mixes fixed lines with the running
 * device's OS release, brand, model, device name and bootloader version, read from Build. The
 * second is entirely constant.
 */
package com.dornetec.brokenscreenprank.util;

import android.os.Build;

/**
 * Holds the fake error message texts
 */
public class ErrorMessageUtil {

    // The cause of the crash (not really)
    public static String getErrorHeader() {
        // Only the Build fields vary, and they are read on each call, so the text always names the
        // device the app runs on. The block opens with a line break and has no trailing one.
        return "\n" +
                "------------------------------------\n" +
                "Device Info:\n" +
                "   OS:  Android v." + Build.VERSION.RELEASE + '\n' +
                "   Model: " + Build.BRAND + ' ' + Build.MODEL + " (" + Build.DEVICE + ")\n" +
                "   Bootloader version " + Build.BOOTLOADER + '\n' +
                "------------------------------------\n" +
                "Internal error: 0ops - corrupted memory: 0 PREEMPT SMP ARM\n" +
                "Modules linked in: texfat(P0)\n" +
                "CPU: 4   Tainted:P           0  (3.4.0-perf-gf32a042 #1)\n" +
                "pgd = ffff0000\n" +
                "PC is at ktime_get+0x41/0xf0\n" +
                "LR is at hrtimer_interrupt+0x33/0x2bb\n" +
                "pc: [<c02f29cd0>]    lr: [<c0014ff81>] psr: 50fd2201";
    }

    // The corrupted RAM addresses
    public static String getDamagedMemoryModules() {
        // Returns the same text on every call; unlike the header, it both starts and ends with a
        // line break.
        return "\n" +
                "Damaged memory modules found:\n" +
                "[0x0000f220]  [0x0000fc2d]  [0x00010003]\n" +
                "[0x00012399]  [0x00016f02]  [0x0001ab61]\n" +
                "[0x0001b417]  [0x0001dccc]  [0x0001f1b0]\n" +
                "[0x0002052b]  [0x00022rrm]  [0x00023fd7]\n" +
                "[0x00300ff1]  [0x0040f001]  [0x02b60777]\n" +
                "[0x012cd991]  [0x203f5d08]  [0xffff0ab1]\n";
    }
}

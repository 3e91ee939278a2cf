/*
 * Runs as a foreground service that, once a chosen trigger fires, covers the screen with a
 * full-screen overlay that fakes a broken or failing display. onCreate reads the trigger from
 * AppSettings. Values below 3 add an invisible 1x1 overlay that counts touches, and higher values
 * start a one-shot timer. Both paths end in showBrokenScreen, which builds the overlay for the
 * selected mode: swapping glitch images, a scripted black-flash and typed error sequence run on a
 * worker thread, or a cracked-glass image. Background threads reach the views only through
 * mHandler, which is created on the main thread in onCreate. onDestroy cancels pending work,
 * removes the overlays and releases the media players.
 */
package com.dornetec.brokenscreenprank.service;

import android.app.KeyguardManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.PixelFormat;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dornetec.brokenscreenprank.R;
import com.dornetec.brokenscreenprank.ui.CustomTextView;
import com.dornetec.brokenscreenprank.util.AppSettings;
import com.dornetec.brokenscreenprank.util.Constants;
import com.dornetec.brokenscreenprank.util.ErrorMessageUtil;
import com.dornetec.brokenscreenprank.util.NotificationCenter;

import java.util.Timer;
import java.util.TimerTask;

public class BrokenScreenService extends Service {

    /**
     * Each pattern is {delay, on} in milliseconds. Played with repeat -1, they give one vibration
     * of 100, 500 or 4000 ms.
     */
    private static final long[] SHORT_VIBRATOR_PATTERN = new long[]{0, 100};
    private static final long[] LONG_VIBRATOR_PATTERN = new long[]{0, 500};
    private static final long[] VERY_LONG_VIBRATOR_PATTERN = new long[]{0, 4000};
    private static final String TAG = BrokenScreenService.class.getSimpleName();

    private WindowManager mWindowManager;
    /**
     * Starts at 1, so the overlay appears on the clicks-th touch. With clicks = 3, the first touch
     * raises it to 2, the second to 3, and on the third the test 3 < 3 fails and the screen is
     * shown.
     */
    private int mClicks = 1;
    private int mBackCount = 0;
    private View mBrokenView;
    private Handler mHandler;
    private View mTouchDetectView;
    private MediaPlayer mBuzzPlayer;
    private MediaPlayer mGlitchPlayer;
    private CustomTextView mErrorText;
    private KeyguardManager mKeyguardManager;
    private Vibrator mVib;
    private ImageView mBrokenImageView;
    private MediaPlayer mBreakPlayer;
    private Timer mTimer;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Calling startForeground here is required because ServiceManager uses
        // startForegroundService on Android O and later. With START_STICKY the system recreates a
        // killed service, which runs onCreate again and re-arms the trigger.
        startForeground(Constants.SERVICE_NOTIFICATION_ID, NotificationCenter.generateServiceNotification(this));
        return START_STICKY;
    }

    public BrokenScreenService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();

        mWindowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        mHandler = new Handler();

        int trigger = AppSettings.getSelectedTrigger(this);
        // Triggers 0 to 2 map to a number of touches, and any higher value maps to a delay in
        // milliseconds.
        if (trigger < 3) {
            int clicks = AppSettings.getNumberOfTouches(trigger);
            startDetectingTouches(clicks);
        } else {
            startWaitingForTrigger(AppSettings.getWaitMillis(trigger));
        }

        // These are read only by later callbacks. The touch listener treats a null keyguard
        // manager as unlocked, and the timer path treats it as not locked.
        mVib = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        mKeyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
    }

    private void startDetectingTouches(final int clicks) {
        // A 1x1 window with FLAG_NOT_TOUCH_MODAL and FLAG_WATCH_OUTSIDE_TOUCH lets taps anywhere
        // else reach the apps below, while this view still receives an ACTION_OUTSIDE event for
        // each one. That lets it count taps without blocking them.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                1,
                1,
                WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                        WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP|Gravity.START;

        // Both branches overwrite the TYPE_PHONE passed to the constructor. Android O and later
        // require TYPE_APPLICATION_OVERLAY for such windows.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        } else {
            params.type = WindowManager.LayoutParams.TYPE_SYSTEM_ERROR;
        }

        mTouchDetectView = new View(this);
        mTouchDetectView.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                Log.d(TAG, "Touch event: " + event.toString());
                // Touches made while the lock screen restricts input are not counted.
                if (mKeyguardManager == null || !mKeyguardManager.inKeyguardRestrictedInputMode()) {
                    if (mClicks < clicks) {
                        mClicks++;
                    } else {
                        // Touches keep arriving after the threshold is reached, so this null check
                        // makes sure the overlay is built only once.
                        if (mBrokenView == null) {
                            showBrokenScreen();
                            mTouchDetectView.setOnClickListener(null);
                        }
                    }
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                }
                // Returning false leaves the event unconsumed.
                return false;
            }
        });
        try {
            // If the overlay cannot be added, the service stops itself instead of waiting for
            // touches that will never come.
            mWindowManager.addView(mTouchDetectView, params);
        } catch (WindowManager.BadTokenException e) {
            stopSelf();
        }
    }

    private void startWaitingForTrigger(long millis) {

        // The timer fires once on its own thread, which then ends. The work is posted to mHandler
        // because the overlay must be added on the main thread, where the handler was created.
        mTimer = new Timer();
        mTimer.schedule(new TimerTask() {
            // The flag is recomputed on every pass before it is read, so its initial value has no
            // effect.
            boolean isUnlocked = true;

            @Override
            public void run() {
                mTimer.cancel();
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (mKeyguardManager != null && mKeyguardManager.isKeyguardLocked()) { // if it is locked
                            isUnlocked = false;
                        } else {
                            isUnlocked = true;
                        }

                        // Posts itself again to check the keyguard in 3 s, so the main thread is
                        // never blocked, and shows the screen only once the device is unlocked.
                        if (!isUnlocked) {
                            Log.i(TAG, "PHONE LOCKED");
                            mHandler.postDelayed(this, 3000);
                            return;
                        }
                        showBrokenScreen();
                    }
                });
            }

        },
        millis
        );
    }

    /**
     * Runs on the main thread, either from the touch listener or from a handler post. It raises
     * the volume, inflates error_screen, configures it for the selected mode, and then adds it as
     * a window.
     */
    private void showBrokenScreen() {

        riseVolume();

        // The buzz player is created in every mode but started only in mode 1. MediaPlayer.create
        // returns null on failure, which is why its uses are null-checked.
        mBuzzPlayer = MediaPlayer.create(this, R.raw.buzz);

        WindowManager.LayoutParams params;
        // Only mode 1 leaves the window touchable so that taps can swap images. The other modes
        // add FLAG_NOT_TOUCHABLE, so touches fall through to the apps below.
        if (AppSettings.getSelectedMode(this) == 1) {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    PixelFormat.TRANSLUCENT);
        } else {
            params = new WindowManager.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH |
                            WindowManager.LayoutParams.FLAG_FULLSCREEN |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
        }

        // Replaces the TRANSLUCENT format given to the constructor.
        params.format = PixelFormat.RGBA_8888;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            params.flags |= WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            params.type = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;
        }

        mBrokenView = View.inflate(this, R.layout.error_screen, null);

        // Hides the status and navigation bars and lays the view out behind them. On KitKat and
        // later, IMMERSIVE_STICKY lets a swipe show the bars only briefly before they hide again.
        int uiOptions = View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            uiOptions |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        }
        mBrokenView.setSystemUiVisibility(uiOptions);

        mBrokenImageView = mBrokenView.findViewById(R.id.brokenScreenView);

        switch (AppSettings.getSelectedMode(this)) {
            case 1:
                safeVibrate(LONG_VIBRATOR_PATTERN, -1);
                mBrokenView.setClickable(false);
                Glide.with(this).load(getResources().getDrawable(R.drawable.glitchedscreen1)).into(mBrokenImageView);
                if (mBuzzPlayer != null) {
                    mBuzzPlayer.start();
                }
                mBrokenView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        safeVibrate(SHORT_VIBRATOR_PATTERN, -1);
                        if (mBuzzPlayer != null) {
                            if (mBuzzPlayer.isPlaying()) {
                                mBuzzPlayer.pause();
                            }
                            mBuzzPlayer.seekTo(0);
                            mBuzzPlayer.start();
                        }
                        double rand;
                        int image = 0;
                        // rand lies in [0, 7) and falls into six buckets. The last bucket covers
                        // [5, 7), so glitchedscreen6 is chosen with probability 2/7 and each of
                        // the others with 1/7. For example, rand = 6.3 selects glitchedscreen6 and
                        // rand = 2.4 selects glitchedscreen3.
                        rand = Math.random() * 7;
                        if (rand >= 0.0 && rand < 1.0) {
                            image = R.drawable.glitchedscreen1;
                        }
                        if (rand >= 1.0 && rand < 2.0) {
                            image = R.drawable.glitchedscreen2;
                        }
                        if (rand >= 2.0 && rand < 3.0) {
                            image = R.drawable.glitchedscreen3;
                        }
                        if (rand >= 3.0 && rand < 4.0) {
                            image = R.drawable.glitchedscreen4;
                        }
                        if (rand >= 4.0 && rand < 5.0) {
                            image = R.drawable.glitchedscreen5;
                        }
                        if (rand >= 5.0) {
                            image = R.drawable.glitchedscreen6;
                        }
                        mBrokenImageView.setImageResource(image);
                        // Consuming the event means the overlay takes each tap itself.
                        return true;
                    }
                });

                break;
            case 2:
                mGlitchPlayer = MediaPlayer.create(this, R.raw.glitch);
                // The worker thread times the sequence with sleeps so the main thread never
                // blocks. The background and text changes are posted through
                // changeBackgroundImage, appendErrorText and mHandler, so they run on the main
                // thread in the order they were posted.
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            mBrokenView.setClickable(false);
                            changeBackgroundImage(R.drawable.blackbackground);
                            Thread.sleep(100);
                            changeBackgroundImage(R.drawable.transparentbackground);
                            Thread.sleep(1500);
                            changeBackgroundImage(R.drawable.blackbackground);
                            mGlitchPlayer.start();
                            Thread.sleep(300);
                            changeBackgroundImage(R.drawable.transparentbackground);
                            mGlitchPlayer.pause();
                            Thread.sleep(2500);

                            // Runs 19 times (i = 1 to 19). Each flash shows black for 20 ms and
                            // then transparent for 50 ms, so the burst lasts about 1.3 s.
                            for (int i = 1; i < 20; i++) {
                                changeBackgroundImage(R.drawable.blackbackground);
                                mGlitchPlayer.start();
                                Thread.sleep(20);
                                changeBackgroundImage(R.drawable.transparentbackground);
                                mGlitchPlayer.pause();
                                Thread.sleep(50);
                            }

                            Thread.sleep(3000);
                            changeBackgroundImage(R.drawable.blackbackground);
                            mGlitchPlayer.start();
                            Thread.sleep(200);
                            changeBackgroundImage(R.drawable.transparentbackground);
                            mGlitchPlayer.pause();
                            Thread.sleep(500);
                            changeBackgroundImage(R.drawable.blackbackground);
                            mGlitchPlayer.start();
                            Thread.sleep(1000);

                            // The three error views are revealed on the main thread before any
                            // text is typed into them.
                            mHandler.post(new Runnable() {
                                @Override
                                public void run() {
                                    mBrokenView.findViewById(R.id.errorTitle).setVisibility(View.VISIBLE);
                                    mBrokenView.findViewById(R.id.errorSubtitle).setVisibility(View.VISIBLE);
                                    mBrokenView.findViewById(R.id.errorText).setVisibility(View.VISIBLE);
                                }
                            });

                            safeVibrate(VERY_LONG_VIBRATOR_PATTERN, -1);
                            // Must be assigned before the first appendErrorText call, because the
                            // runnables it posts read this field.
                            mErrorText = mBrokenView.findViewById(R.id.errorText);
                            appendErrorText(ErrorMessageUtil.getErrorHeader(), 10);
                            Thread.sleep(300);
                            appendErrorText(ErrorMessageUtil.getDamagedMemoryModules(), 5);
                            Thread.sleep(500);
                            appendErrorText("\n\nChecking system integrity: ", 0);
                            // Each dot is posted and followed by a 200 ms sleep, so five dots take
                            // 1 s to type. The ten dots below at 300 ms take 3 s.
                            appendErrorText(".....", 200);
                            appendErrorText(" FAILED", 0);
                            Thread.sleep(500);
                            appendErrorText("\nSearching recoverable sectors: ", 0);
                            appendErrorText("..........", 300);
                            appendErrorText(" NONE FOUND", 0);
                            Thread.sleep(500);
                            appendErrorText("\n\nRESTORING FACTORY SETTINGS: ", 30);
                            appendErrorText("............", 300);
                            appendErrorText(" COMPLETED", 0);
                            Thread.sleep(1000);
                            appendErrorText("\n\nDELETING ALL STORED DATA: ", 30);
                            appendErrorText("..............", 400);
                            appendErrorText(" COMPLETED", 0);
                            Thread.sleep(2000);
                            appendErrorText("\n\nALL DATA HAS BEEN ERASED FROM THIS DEVICE", 50);
                            Thread.sleep(7000);
                            appendErrorText("\n\nTHIS WAS JUST A PRANK, DON'T FORGET TO TAP ON THIS APP'S NOTIFICATION TO MAKE THIS SCREEN DISAPPEAR.", 50);
                            appendErrorText("\nPLEASE RATE IT AND SHARE IT IF YOU LIKED IT.", 50);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                break;
            case 3:
                safeVibrate(SHORT_VIBRATOR_PATTERN, -1);
                playBreakSound();
                Glide.with(this).load(getResources().getDrawable(R.drawable.brokenglass5)).into(mBrokenImageView);
                mClicks = 0;
                mBrokenView.setOnTouchListener(new View.OnTouchListener() {
                    @Override
                    public boolean onTouch(View v, MotionEvent event) {
                        safeVibrate(SHORT_VIBRATOR_PATTERN, -1);
                        return false;
                    }
                });
                break;
        }

        // Pins the overlay to portrait so the cracked or glitched image is not rotated.
        params.screenOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        try {
            mWindowManager.addView(mBrokenView, params);
        } catch (WindowManager.BadTokenException e) {
            stopSelf();
        }
    }

    /**
     * Can be called from any thread because the drawable change is posted to mHandler. Posts run
     * first in, first out, so a burst of calls shows the images in the order they were called.
     */
    private void changeBackgroundImage(final int image) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBrokenView.setBackground(getResources().getDrawable(image));
            }
        });
    }

    /**
     * Posts the text one character at a time and sleeps millis after each, so the caller blocks
     * for about length × millis. For example, "..........", 300 blocks for 3 s. It sleeps, so it
     * must not run on the main thread. With millis 0, every character is queued at once.
     */
    private void appendErrorText(final String text, long millis) {
        for (int i = 0; i < text.length(); i++) {
            final char c = text.charAt(i);
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    mErrorText.append(c + "");
                }
            });
            try {
                Thread.sleep(millis);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void changeBackgroundVisibility(final int visibility) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mBrokenView.setVisibility(visibility);
            }
        });
    }

    /**
     * Only raises the music stream to half of its maximum and never lowers it. With a maximum of
     * 15, the target is 15 / 2 = 7, so a volume of 4 becomes 7 and a volume of 10 is left alone.
     * Passing 0 as the flags shows no volume UI.
     */
    private void riseVolume() {
        try {
            AudioManager audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
            if (audioManager != null) {
                int targetVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC) / 2;
                int currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
                if (currentVolume < targetVolume) {
                    audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, targetVolume, 0);
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Unable to rise volume");
        }
    }

    private void playBreakSound() {
        // Creates a new player on each call. onDestroy releases only the last one assigned to
        // mBreakPlayer.
        mBreakPlayer = MediaPlayer.create(this, R.raw.glassbreak1);
        if (mBreakPlayer != null) {
            mBreakPlayer.start();
        }
    }

    /**
     * Cancels a trigger that has not fired yet. Exceptions from removing the windows are ignored
     * so that the players are still released and the vibration cancelled.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
        // A null token drops every pending post on this handler, including the keyguard re-check
        // that re-posts itself every 3 s.
        mHandler.removeCallbacksAndMessages(null);

        try {
            if (mTouchDetectView != null) {
                mWindowManager.removeViewImmediate(mTouchDetectView);
            }

            if (mBrokenView != null) {
                mWindowManager.removeViewImmediate(mBrokenView);
            }
        } catch (Exception ignored) {
        }

        // A player that is not released keeps holding its media resources after the service ends.
        try {
            if (mBuzzPlayer != null) {
                mBuzzPlayer.release();
            }

            if (mGlitchPlayer != null) {
                mGlitchPlayer.release();
            }

            if (mBreakPlayer != null) {
                mBreakPlayer.release();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (mVib != null) {
            mVib.cancel();
        }
    }

    /**
     * Skips vibration when no vibrator service was returned. With repeat -1 the pattern plays
     * once.
     */
    private void safeVibrate(long[] vibPattern, int repeat) {
        if (mVib != null) {
            mVib.vibrate(vibPattern, repeat);
        }
    }
}

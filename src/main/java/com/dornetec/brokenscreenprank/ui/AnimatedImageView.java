package com.dornetec.brokenscreenprank.ui;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import androidx.annotation.DrawableRes;
import androidx.appcompat.widget.AppCompatImageView;

/**
 * This class is just a custom {@link AppCompatImageView} meant for image animation
 */
public class AnimatedImageView extends AppCompatImageView {

    // Interval to change animations
    private static final long ANIMATIONS_INTERVAL = 750;

    // Interval to change frames
    private static final long FRAMES_INTERVAL = 150;

    // Animation thread to control the animation
    private Thread animationThread;

    // While this is true the animation won't stop
    private boolean shouldContinue;


    /**
     * Necessary constructors
     */
    public AnimatedImageView(Context context) {
        // Needed for creating the view in code.
        super(context);
    }

    /**
     * Used when the view is inflated from an XML layout.
     */
    public AnimatedImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Used when the layout also supplies a default style attribute.
     */
    public AnimatedImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Change the currently shown image
     *
     * @param activity Used to run on UI Thread
     * @param imageId The image resource
     */
    private void changeImage(Activity activity, @DrawableRes final int imageId){
        // Views may only be changed on the UI thread, so this can be called from a background
        // thread and still update the image.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The drawable is looked up again from the resource on each call.
                setImageDrawable(getResources().getDrawable(imageId));
            }
        });
    }
}

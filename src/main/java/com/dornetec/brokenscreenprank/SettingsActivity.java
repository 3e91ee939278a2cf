/*
 * Settings screen where the user picks a broken-screen sample with the arrows and a trigger from
 * the spinner, then confirms. Next reveals a confirmation panel and locks the inputs; back hides
 * the panel and unlocks them. OK saves the mode and trigger to AppSettings, starts the service
 * through ServiceManager and sends the task to the background. An arrow tap slides the sample out,
 * swaps the image and slides it back in. onResume finishes the screen when overlay drawing is not
 * allowed.
 */
package com.dornetec.brokenscreenprank;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.dornetec.brokenscreenprank.service.ServiceManager;
import com.dornetec.brokenscreenprank.util.AppSettings;
import com.dornetec.brokenscreenprank.util.InterstitialManager;

public class SettingsActivity extends Activity {

    Button nextButton;
    Button okButton;
    ImageButton rightButton;
    ImageButton leftButton;
    ImageView sampleView;
    Spinner triggerSpinner;
    LinearLayout confirmationLayout;
    /**
     * Starts at 1 to match the default broken_sample1. swapSelectedImage wraps it into 1..3 as
     * soon as an arrow is tapped, so OK never saves a mode outside them.
     */
    private int selectedMode = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        // Asks InterstitialManager to show its ad as this screen opens; MenuActivity loads that ad
        // before its start button appears.
        InterstitialManager.showAd (true);

        nextButton = findViewById(R.id.nextButton);
        rightButton = findViewById(R.id.rightButton);
        leftButton = findViewById(R.id.leftButton);
        sampleView = findViewById(R.id.sampleView);
        triggerSpinner = findViewById(R.id.triggerSpinner);
        confirmationLayout = findViewById(R.id.confirmationLayout);
        okButton = findViewById(R.id.okButton);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource (this, R.array.triggers, R.layout.spinner_item);
        adapter.setDropDownViewResource(R.layout.simple_spinner_dropdown_item);
        triggerSpinner.setAdapter(adapter);

        // The saved trigger is used directly as a spinner position, matching getSelectedTrigger,
        // which stores the position.
        triggerSpinner.setSelection (AppSettings.getSelectedTrigger (this));

        // The inputs stay locked while the panel is shown, so the values saved on OK are the ones
        // the user confirmed.
        nextButton.setOnClickListener( v -> {
            confirmationLayout.setVisibility(View.VISIBLE);
            nextButton.setEnabled(false);
            leftButton.setEnabled(false);
            rightButton.setEnabled(false);
            triggerSpinner.setEnabled(false);
        });

        rightButton.setOnClickListener( v -> swapSelectedImage(1 ));

        leftButton.setOnClickListener( v -> swapSelectedImage(-1));

        okButton.setOnClickListener( v -> {
            // Mode and trigger are stored before the service starts. The task then moves to the
            // back and the activity finishes, which reveals whatever was underneath.
            AppSettings.setSelectedMode (getSelectedMode(), this);
            AppSettings.setSelectedTrigger(getSelectedTrigger(), this);
            ServiceManager.startService(getApplicationContext());
            confirmationLayout.setVisibility(View.INVISIBLE);
            moveTaskToBack(true);
            finish();
        });

    }

    /**
     * selectedMode changes at once, before the image does. Example, with NUM_MODES at 3: right
     * from 3 gives 4, which wraps to 1, and left from 1 gives 0, which wraps to 3.
     */
    private void swapSelectedImage(int modeChange) {
        rightButton.setEnabled(false);
        leftButton.setEnabled(false);
        selectedMode += modeChange;
        if (selectedMode > AppSettings.NUM_MODES)
            selectedMode = 1;
        if (selectedMode < 1)
            selectedMode = AppSettings.NUM_MODES;
        // A right tap (+1) slides the sample 1000 px to the left and brings the new one in from
        // the right; a left tap mirrors this.
        TranslateAnimation slideOutAnim = new TranslateAnimation(0, -1000 * modeChange, 0, 0);
        slideOutAnim.setDuration(300);
        slideOutAnim.setAnimationListener(new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation arg0) { }

            @Override
            public void onAnimationRepeat(Animation arg0) { }

            @Override
            public void onAnimationEnd(Animation arg0)
            {
                // The image is swapped only after the slide-out ends, while the old picture is off
                // screen.
                changeImage();
                TranslateAnimation slideInAnim = new TranslateAnimation(1000 * modeChange, 0, 0, 0);
                slideInAnim.setDuration(300);
                slideInAnim.setAnimationListener(new Animation.AnimationListener()
                {
                    @Override
                    public void onAnimationStart(Animation arg0){ }

                    @Override
                    public void onAnimationRepeat(Animation arg0){ }

                    @Override
                    public void onAnimationEnd(Animation arg0)
                    {
                        // The arrows come back only here, once the slide-in has finished, so taps
                        // cannot stack animations.
                        rightButton.setEnabled(true);
                        leftButton.setEnabled(true);
                    }
                });
                sampleView.startAnimation(slideInAnim);
            }
        });
        sampleView.startAnimation(slideOutAnim);
    }

    /**
     * Maps selectedMode to its sample drawable; any other value keeps broken_sample1. Glide scales
     * the image to the view's current width and height.
     */
    private void changeImage()
    {
        int drawableResId = R.drawable.broken_sample1;
        switch (selectedMode)
        {
            case 1:
                drawableResId = R.drawable.broken_sample1;
                break;
            case 2:
                drawableResId = R.drawable.broken_sample2;
                break;
            case 3:
                drawableResId = R.drawable.broken_sample3;
                break;
        }

        Glide.with(this)
                .load(getResources().getDrawable(drawableResId))
                .apply(new RequestOptions().override(sampleView.getWidth(), sampleView.getHeight()))
                .into(sampleView);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        // Returning from the background with the overlay permission revoked shows a toast and
        // closes the screen.
        if (!MenuActivity.canDrawOverlays (this))
        {
            Toast.makeText(getApplicationContext(), R.string.overlay_permission_needed, Toast.LENGTH_SHORT).show();
            finish();
        }
        // The arrows are unlocked only while the confirmation panel is hidden, so resuming with
        // the panel open keeps them locked.
        if (confirmationLayout.getVisibility () == View.INVISIBLE)
        {
            rightButton.setEnabled(true);
            leftButton.setEnabled(true);
        }
    }

    @Override
    public void onBackPressed()
    {
        // The first back press closes the panel and unlocks every input; only a back press with
        // the panel hidden leaves the screen.
        if (confirmationLayout.getVisibility () == View.INVISIBLE)
            super.onBackPressed();
        else
        {
            confirmationLayout.setVisibility(View.INVISIBLE);
            nextButton.setEnabled(true);
            leftButton.setEnabled(true);
            rightButton.setEnabled(true);
            triggerSpinner.setEnabled(true);
        }
    }

    public int getSelectedMode()
    {
        return selectedMode;
    }
    public int getSelectedTrigger()
    {
        return triggerSpinner.getSelectedItemPosition ();
    }
}

/*
 * Robolectric tests for the settings screen, reached as a user reaches it, through
 * MenuActivityTest.launch and the Start button. Native graphics mode lets the tests decode real
 * bitmaps, so each image is identified by its centre pixel. colourOf decodes the expected drawable
 * resource, and awaitGlide reads the pixel that Glide set on a view. BrokenScreenServiceTest
 * reuses those two helpers for the overlay images.
 */
package com.dornetec.brokenscreenprank;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.Spinner;

import com.dornetec.brokenscreenprank.service.BrokenScreenService;
import com.dornetec.brokenscreenprank.util.AppSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SettingsActivityTest {

    /** The settings screen as the menu's Start button opens it. */
    static ActivityController<SettingsActivity> open() {
        MenuActivity menu = MenuActivityTest.launch(true);
        menu.findViewById(R.id.startButton).performClick();
        // Built from the intent the menu actually sent, so any extras the settings screen reads
        // come from the real menu.
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class,
                shadowOf(menu).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return settings;
    }

    /** Clicks an arrow, runs both halves of the slide and waits for Glide to set the new sample. */
    static int slide(SettingsActivity settings, int arrow) throws InterruptedException {
        View right = settings.findViewById(R.id.rightButton);
        View left = settings.findViewById(R.id.leftButton);
        ImageView sample = settings.findViewById(R.id.sampleView);
        Drawable before = sample.getDrawable();
        settings.findViewById(arrow).performClick();
        // Both arrows are disabled as soon as the slide starts. They must be enabled again after
        // 600 ms of main-looper time, which covers both halves of the slide.
        assertFalse(right.isEnabled() || left.isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(right.isEnabled() && left.isEnabled());
        // Glide decodes off the main thread, so the end of the slide does not mean the new sample
        // is set yet.
        return awaitGlide(sample, before);
    }

    /** Waits for Glide's threads to set a new image on the view; returns its centre pixel. */
    public static int awaitGlide(ImageView view, Drawable before) throws InterruptedException {
        // Polls up to 500 times, 10 ms apart (about 5 s), idling the main looper on each pass so
        // Glide's posted result is applied. The loop waits while the drawable is still the old one
        // or null; a before of null waits for any image. If the time runs out, the old image's
        // pixel is returned and the caller's assertion fails, while a still-null drawable throws.
        for (int i = 0; i < 500 && (view.getDrawable() == before || view.getDrawable() == null); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return centre(((BitmapDrawable) view.getDrawable()).getBitmap());
    }

    static int centre(Bitmap bitmap) {
        // One pixel stands for the whole image. Two drawables with the same centre colour would
        // pass for each other.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    public static int colourOf(int drawable) {
        // The expected value: the resource decoded directly, without Glide, and read at the same
        // centre point.
        return centre(BitmapFactory.decodeResource(RuntimeEnvironment.getApplication().getResources(), drawable));
    }

    @Test
    public void arrowsStepAndWrapTheMode() throws Exception {
        SettingsActivity settings = open().get();
        int[] samples = {R.drawable.broken_sample1, R.drawable.broken_sample2, R.drawable.broken_sample3};
        // The screen opens on mode 1. Right steps to 2, then 3, then wraps to 1, and each step
        // must show samples[mode - 1]; for example, mode 2 shows broken_sample2. Left from 1 then
        // wraps back to 3.
        for (int mode : new int[]{2, 3, 1}) {
            assertEquals(colourOf(samples[mode - 1]), slide(settings, R.id.rightButton));
            assertEquals(mode, settings.getSelectedMode());
        }
        assertEquals(colourOf(R.drawable.broken_sample3), slide(settings, R.id.leftButton));
        assertEquals(3, settings.getSelectedMode());
    }

    @Test
    public void spinnerOffersTheTriggersAndOpensOnTheSavedOne() {
        // Saved before the screen opens, so the spinner must start on position 4, the 30 seconds
        // entry.
        AppSettings.setSelectedTrigger(4, RuntimeEnvironment.getApplication());
        SettingsActivity settings = open().get();
        Spinner spinner = settings.findViewById(R.id.triggerSpinner);
        String[] triggers = new String[spinner.getCount()];
        for (int i = 0; i < triggers.length; i++) {
            triggers[i] = spinner.getItemAtPosition(i).toString();
        }
        assertArrayEquals(new String[]{"1 touch", "5 touches", "10 touches", "10 seconds", "30 seconds", "2 minutes"},
                triggers);
        assertEquals(4, settings.getSelectedTrigger());
        // The order AppSettings reads them in
        assertArrayEquals(new int[]{1, 5, 10}, new int[]{AppSettings.getNumberOfTouches(0),
                AppSettings.getNumberOfTouches(1), AppSettings.getNumberOfTouches(2)});
        // Positions 0 to 2 map to touch counts and 3 to 5 to waits in milliseconds (2 minutes is
        // 120000). The spinner's order and these getters must therefore change together.
        assertArrayEquals(new long[]{10_000, 30_000, 120_000}, new long[]{AppSettings.getWaitMillis(3),
                AppSettings.getWaitMillis(4), AppSettings.getWaitMillis(5)});
    }

    @Test
    public void nextLocksTheInputsAndBackUnlocksThem() {
        SettingsActivity settings = open().get();
        View confirmation = settings.findViewById(R.id.confirmationLayout);
        int[] inputs = {R.id.nextButton, R.id.leftButton, R.id.rightButton, R.id.triggerSpinner};
        // Next must show the confirmation and disable every input, so the choice cannot change
        // while it is being confirmed.
        settings.findViewById(R.id.nextButton).performClick();
        assertEquals(View.VISIBLE, confirmation.getVisibility());
        for (int input : inputs) {
            assertFalse(settings.findViewById(input).isEnabled());
        }
        // The first back only hides the confirmation and re-enables the inputs. The second back,
        // with nothing left to close, finishes the screen.
        settings.onBackPressed();
        assertEquals(View.INVISIBLE, confirmation.getVisibility());
        for (int input : inputs) {
            assertTrue(settings.findViewById(input).isEnabled());
        }
        assertFalse(settings.isFinishing());
        settings.onBackPressed();
        assertTrue(settings.isFinishing());
    }

    @Test
    public void okSavesTheChoiceAndStartsTheService() throws Exception {
        SettingsActivity settings = open().get();
        // One right slide from mode 1 gives mode 2, and spinner position 3 is 10 seconds. OK must
        // save both, start BrokenScreenService through the application and finish.
        slide(settings, R.id.rightButton);
        ((Spinner) settings.findViewById(R.id.triggerSpinner)).setSelection(3);
        settings.findViewById(R.id.nextButton).performClick();
        settings.findViewById(R.id.okButton).performClick();
        assertEquals(2, AppSettings.getSelectedMode(settings));
        assertEquals(3, AppSettings.getSelectedTrigger(settings));
        assertEquals(BrokenScreenService.class.getName(),
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService().getComponent().getClassName());
        assertTrue(settings.isFinishing());
    }

    @Test
    public void resumeWithoutThePermissionLeaves() {
        ActivityController<SettingsActivity> settings = open();
        // Revoked while the screen is paused, so the check on resume must show the toast and
        // leave.
        ShadowSettings.setCanDrawOverlays(false);
        settings.pause().resume();
        assertEquals(settings.get().getString(R.string.overlay_permission_needed), ShadowToast.getTextOfLatestToast());
        assertTrue(settings.get().isFinishing());
    }
}

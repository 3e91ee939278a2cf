/*
 * Robolectric tests for the menu screen. Each test starts from launch, which sets the overlay
 * permission that the shadow reports, resolves the manifest's launcher intent and drives
 * MenuActivity to resumed. The tests then click the menu's views and check what Robolectric
 * recorded: dialogs, started intents, results and toasts. SettingsActivityTest reuses launch to
 * reach the settings screen the way a user does.
 */
package com.dornetec.brokenscreenprank;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MenuActivityTest {

    /** The menu as the launcher opens it, resumed, with the main looper idled. */
    static MenuActivity launch(boolean canDrawOverlays) {
        // Set before the activity is built, so any permission check made during setup and the idle
        // that follows sees this value.
        ShadowSettings.setCanDrawOverlays(canDrawOverlays);
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(BuildConfig.APPLICATION_ID);
        // Fails fast if the manifest's launcher is no longer MenuActivity, instead of testing an
        // activity the launcher never opens.
        assertEquals(MenuActivity.class.getName(), launch.getComponent().getClassName());
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class, launch).setup().get();
        // Runs work posted to the main thread during setup, such as the ad library's load failure,
        // which InterstitialAd in this build always posts there, so the views already reflect it.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    @Test
    public void launcherOpensMenuWithItsViews() {
        MenuActivity menu = launch(true);
        assertNotNull(menu.findViewById(R.id.startButton));
        assertNotNull(menu.findViewById(R.id.shareButton));
        assertNotNull(menu.findViewById(R.id.moreapps));
        assertNotNull(menu.findViewById(R.id.progressBar));
    }

    @Test
    public void withoutOverlayPermissionDialogAsksForIt() {
        // Without the permission, the menu must show a dialog that cannot be cancelled, with Yes
        // placed before No in its button bar.
        MenuActivity menu = launch(false);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertFalse(shadowOf(dialog).isCancelable());
        View yes = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        ViewGroup bar = (ViewGroup) yes.getParent();
        assertTrue(bar.indexOfChild(yes) < bar.indexOfChild(dialog.getButton(AlertDialog.BUTTON_NEGATIVE)));

        // Yes must open the overlay permission screen for this package with request code 1; a
        // cancelled result must then bring the permission-needed toast.
        yes.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.IntentForResult started = shadowOf(menu).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        Intent request = started.intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        assertEquals(Uri.parse("package:" + BuildConfig.APPLICATION_ID), request.getData());
        shadowOf(menu).receiveResult(request, Activity.RESULT_CANCELED, null);
        assertEquals(menu.getString(R.string.overlay_permission_needed), ShadowToast.getTextOfLatestToast());

        // A fresh menu, because No must finish the one it was clicked on.
        menu = launch(false);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(menu.isFinishing());

        // Reset clears the dialogs left by the earlier launches, so the null below proves that a
        // permitted launch opens no dialog.
        ShadowAlertDialog.reset();
        launch(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void startButtonShowsOnceTheAdLoadFails() {
        // The ad load always fails in this build, and launch idles the posted failure, so the
        // start button must be shown and the progress bar hidden.
        MenuActivity menu = launch(true);
        assertEquals(View.VISIBLE, menu.findViewById(R.id.startButton).getVisibility());
        assertEquals(View.INVISIBLE, menu.findViewById(R.id.progressBar).getVisibility());
    }

    @Test
    public void shareSendsTheAppUrl() {
        MenuActivity menu = launch(true);
        menu.findViewById(R.id.shareButton).performClick();
        // Share goes through a chooser titled with the share string, wrapping a plain-text SEND
        // whose text is APP_URL.
        Intent chooser = shadowOf(menu).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals(menu.getText(R.string.share), chooser.getCharSequenceExtra(Intent.EXTRA_TITLE));
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        assertEquals(MenuActivity.APP_URL, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void moreAppsFallsBackToTheWebPage() {
        MenuActivity menu = launch(true);
        menu.findViewById(R.id.moreapps).performClick();
        // Robolectric does not check activities by default, so the market link counts as started
        // even though nothing here handles it.
        assertEquals("market", shadowOf(menu).getNextStartedActivity().getData().getScheme());

        // A device with a browser and no store app
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        // The browser's filter needs CATEGORY_DEFAULT, because implicit startActivity intents only
        // match filters that declare it.
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(menu.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(menu.getPackageManager()).addIntentFilterForActivity(browser, web);
        // From here on, an intent that no activity resolves throws ActivityNotFoundException, as
        // on a device. The market link therefore fails, and the click must fall back to the https
        // page that the registered browser takes.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        menu.findViewById(R.id.moreapps).performClick();
        assertEquals("https", shadowOf(menu).getNextStartedActivity().getData().getScheme());
    }

    @Test
    public void startOpensSettings() {
        MenuActivity menu = launch(true);
        menu.findViewById(R.id.startButton).performClick();
        Intent settings = shadowOf(menu).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), settings.getComponent().getClassName());
        // Building SettingsActivity from the recorded intent checks that the screen sets up from
        // exactly what Start sends.
        assertNotNull(Robolectric.buildActivity(SettingsActivity.class, settings).setup().get());
    }
}

/*
 * Main menu screen that sets up mobile ads, makes sure the app may draw over other apps, and leads
 * on to SettingsActivity. Each onResume rechecks the overlay permission through canDrawOverlays.
 * If the permission is missing, it shows a dialog the user cannot dismiss: yes opens the system
 * overlay settings, and no finishes the activity. The settings result comes back to
 * onActivityResult, which checks again and shows a toast if the permission is still denied.
 * onResume also hides the start button behind a progress bar until an interstitial ad loads or
 * fails. canDrawOverlays is public static so SettingsActivity can reuse it.
 */
package com.dornetec.brokenscreenprank;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.dornetec.brokenscreenprank.util.InterstitialManager;

public class MenuActivity extends Activity {

    private static final String TAG = MenuActivity.class.getSimpleName();
    public static final String APP_URL = "https://play.google.com/store/apps/details?id=com.dornetec.brokenscreenprank";
    /**
     * Request code that links the overlay settings screen's result back to onActivityResult.
     */
    private static final int OVERLAY_PERMISSION_REQUEST = 1;


    private ImageButton moreButton;
    private ImageButton shareButton;
    private ProgressBar mProgressBar;

    private Button mStartButton;
    /**
     * Kept so that a repeat call to showPermissionsDialog cancels the earlier dialog before it
     * builds a new one.
     */
    private AlertDialog mPermissionsDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_menu);

        // The ad SDK is initialised and test devices are registered here, before onResume loads
        // the first interstitial.
        MobileAds.initialize(this);
        RequestConfiguration cfg = new RequestConfiguration.Builder().setTestDeviceIds(InterstitialManager.getTestDeviceIds ()).build();
        MobileAds.setRequestConfiguration(cfg);

        mStartButton = findViewById (R.id.startButton);
        shareButton = findViewById (R.id.shareButton);
        moreButton = findViewById (R.id.moreapps);

        mProgressBar = findViewById (R.id.progressBar);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        // return here when the system alert window permission is granted or denied
        if (requestCode == OVERLAY_PERMISSION_REQUEST)
        {
            // resultCode is only logged; the decision rests on a fresh canDrawOverlays check
            // instead.
            Log.i (TAG, "resultCode = " + resultCode);
            // check if it's okay to draw over other apps
            boolean canDrawOverlays = MenuActivity.canDrawOverlays (this);
            if (!canDrawOverlays)
            {
                Toast.makeText (getApplicationContext(), R.string.overlay_permission_needed, Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    protected void onResume()
    {
        super.onResume();

        // Below API 23 overlay drawing needs no runtime grant, so no dialog is shown. On newer
        // levels, onResume runs again after the user returns from settings, so the dialog keeps
        // coming back until the permission is granted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
        {
            // check if it's okay to draw over other apps
            boolean canDrawOverlays = MenuActivity.canDrawOverlays (this);
            if (!canDrawOverlays)
            {
                // ask for permission to draw over other apps
                showPermissionsDialog();
            }
        }


        // The loaded and failed callbacks both show the button again, so a failed ad request does
        // not block the menu.
        toggleStartButton(false);
        InterstitialManager.loadAd (this, new AdListener()
        {
            @Override
            public void onAdFailedToLoad(int i)
            {
                super.onAdFailedToLoad(i);
                toggleStartButton(true);
            }

            @Override
            public void onAdLoaded()
            {
                super.onAdLoaded();
                toggleStartButton(true);
            }
        });

        shareButton.setEnabled(true);
        moreButton.setEnabled(true);

        // Listeners are set again on every resume; each call replaces the earlier listener, so a
        // tap never fires twice.
        mStartButton.setOnClickListener( v -> startActivity(new Intent(this, SettingsActivity.class)) );

        shareButton.setOnClickListener( v -> {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, APP_URL);
            share.setType("text/plain");
            startActivity(Intent.createChooser(share, getResources().getText(R.string.share)));
        });

        moreButton.setOnClickListener( v -> {
            // Tries the store app's market scheme first and falls back to the web page when no
            // activity can handle it.
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://developer?id=ExampleDeveloper")));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/dev?id=1234567890123456789")));
            }
        } );
    }

    /**
     * The dialog ignores back presses and outside taps, so the user must either open the overlay
     * settings or leave, because no finishes the activity.
     */
    private void showPermissionsDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder (this);
        builder.setTitle (R.string.permission_dialog_title);
        builder.setMessage (R.string.permission_dialog_message);
        builder.setPositiveButton (R.string.dialog_opt_yes, (dialogInterface, i) -> {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse ( "package:" + getApplicationContext().getPackageName()));
            startActivityForResult(intent, OVERLAY_PERMISSION_REQUEST);
        } );
        builder.setNegativeButton (R.string.dialog_opt_no, (dialogInterface, i) -> finish ());


        // BadTokenException is caught because this activity's window may already be gone; in that
        // case no dialog appears and a warning is logged.
        try {
            if (mPermissionsDialog != null) {
                mPermissionsDialog.cancel();
            }
            mPermissionsDialog = builder.create ();

            mPermissionsDialog.setCanceledOnTouchOutside (false);
            mPermissionsDialog.setCancelable (false);
            mPermissionsDialog.show ();
            // swap the positive and negative buttons
            Button b1 = mPermissionsDialog.findViewById(android.R.id.button1);
            Button b2 = mPermissionsDialog.findViewById(android.R.id.button2);
            ViewGroup parent = (ViewGroup) b1.getParent();
            int b1_index = parent.indexOfChild(b1);
            int b2_index = parent.indexOfChild(b2);
            // Example: with b2 at index 1 and b1 at index 3, both views are removed, then b1 is
            // inserted at 1 and b2 at 3. Inserting at the lower index first keeps the higher index
            // valid. When b1 already comes first, nothing moves.
            if(b1_index > b2_index) {
                // Remove views (can't add without removing first)
                parent.removeView(b1);
                parent.removeView(b2);

                // add again in swapped order
                parent.addView(b1, b2_index);
                parent.addView(b2, b1_index);
            }
        }
        catch (WindowManager.BadTokenException e) {
            Log.w (TAG, "Attempted to show dialog from closed activity");
        }
    }

    /**
     * Shows exactly one of the progress bar and the start button. INVISIBLE keeps each view's
     * layout space, so the screen does not shift.
     */
    private void toggleStartButton(boolean isEnabled) {
        if (isEnabled) {
            mProgressBar.setVisibility(View.INVISIBLE);
            mStartButton.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.VISIBLE);
            mStartButton.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Before API 23 the answer is always true, and above API 27 Settings.canDrawOverlays decides
     * alone. On 23 to 27, only a false result from it leads to the test below.
     */
    public static boolean canDrawOverlays(Context context)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            return true;
        }

        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.O_MR1) {
            return Settings.canDrawOverlays (context);
        }

        if (Settings.canDrawOverlays (context)) {
            return true;
        }

        // on API 23-27, verify by adding and removing a test overlay view
        try {
            WindowManager mgr = (WindowManager) context.getSystemService (WINDOW_SERVICE);
            if (mgr == null) {
                return false; //getSystemService might return null
            }
            View viewToAdd = new View (context);
            // A 0×0 transparent view that cannot be focused or touched is enough for the test. It
            // is removed right away, so nothing stays on screen. API 26 and 27 use
            // TYPE_APPLICATION_OVERLAY, and earlier levels use TYPE_PHONE.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams(0,
                    0,
                    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSPARENT);
            viewToAdd.setLayoutParams (params);
            mgr.addView (viewToAdd, params);
            mgr.removeView (viewToAdd);
            return true;
        } catch (Exception e) {
            e.printStackTrace ();
        }

        return false;
    }
}

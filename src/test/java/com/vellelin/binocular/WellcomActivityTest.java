/*
 * Launches the welcome activity under Robolectric, answers its storage permission request, and
 * checks the dialog that follows. Each answer is either grant or deny, and is given with or
 * without the rationale flag. When granted, a hotspot tip appears: one button opens MainActivity
 * after a delay, and the other opens Wi-Fi settings and then MainActivity on return. When denied,
 * a dialog asks the user to open the permission: it either requests again or sends the user to the
 * app's details settings, depending on the rationale flag.
 */
package com.vellelin.binocular;

import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The storage permission at the system prompt, then the hotspot tip to MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class WellcomActivityTest {
    private WellcomActivity activity;
    private ShadowActivity shadow;

    /** Launches WellcomActivity and answers the system prompt it raises. */
    private Dialog launch(boolean grant, boolean askAgainAllowed) {
        // setup runs create, start and resume, and the activity raises its permission request
        // during these.
        activity = Robolectric.buildActivity(WellcomActivity.class).setup().get();
        shadow = shadowOf(activity);
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertTrue(Arrays.asList(request.requestedPermissions).contains("android.permission.WRITE_EXTERNAL_STORAGE"));
        // The shadow records the permission prompt as a started activity. It is removed here, so
        // later reads see only what the activity itself starts.
        shadow.getNextStartedActivity(); // the system prompt
        int[] results = new int[request.requestedPermissions.length];
        // Every requested permission gets the same answer.
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Granting in the shadow application as well makes later permission checks agree with the
        // results delivered below.
        if (grant) shadowOf(activity.getApplication()).grantPermissions(request.requestedPermissions);
        for (String p : request.requestedPermissions) {
            // On a denial, Android reads true as "may ask again" and false as "denied for good",
            // and the cases below depend on that difference.
            shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(p, askAgainAllowed);
        }
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        // Runs the tasks posted to the main looper, which is when the resulting dialog shows.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /** A phone whose settings app answers only the public Wi-Fi settings action; its inner classes aren't exported. */
    static void settingsAppOnlyByAction(Activity activity) {
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.Settings$WifiSettingsActivity");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(settings);
        IntentFilter filter = new IntentFilter(Settings.ACTION_WIFI_SETTINGS);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(settings, filter);
        shadowOf(activity.getApplication()).checkActivities(true);
    }

    private static String text(Dialog dialog, int id) {
        return ((android.widget.TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void grantedShowsHotspotTipAndAlreadySetOpensMainAfterHalfASecond() {
        Dialog tip = launch(true, false);
        String message = text(tip, R.id.tv_message);
        // The message must contain both strings given here.
        assertTrue(message, message.contains("GEMINI_XXXXXXXXX") && message.contains("87654321"));
        assertEquals(activity.getString(R.string.dialog_btn_already_set), text(tip, R.id.btn_cancel));
        tip.findViewById(R.id.btn_cancel).performClick();
        // Nothing has started after 400 ms, yet MainActivity has started by 500 ms, which places
        // the delay within that window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
        assertNull(shadow.getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void toSetOpensWifiSettingsAndMainOnReturn() {
        Dialog tip = launch(true, false);
        assertEquals(activity.getString(R.string.dialog_btn_to_set), text(tip, R.id.btn_sure));
        settingsAppOnlyByAction(activity);
        tip.findViewById(R.id.btn_sure).performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
        // Coming back from settings with RESULT_OK must open MainActivity.
        shadow.receiveResult(settings, Activity.RESULT_OK, null);
        assertEquals(MainActivity.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void deniedShowsOpenPermissionDialogThatAsksAgain() {
        Dialog dialog = launch(false, true);
        assertEquals(activity.getString(R.string.dialog_msg_tip_open_right), text(dialog, R.id.tv_message));
        // The first request object is kept so a new one can be recognised by identity.
        ShadowActivity.PermissionsRequest first = shadow.getLastRequestedPermission();
        dialog.findViewById(R.id.btn_sure).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A different request object being recorded shows that the activity asked again rather
        // than opening settings.
        assertNotSame(first, shadow.getLastRequestedPermission());
    }

    @Test
    public void deniedForeverSendsToTheAppsSettings() {
        Dialog dialog = launch(false, false);
        assertEquals(activity.getString(R.string.dialog_msg_tip_open_right), text(dialog, R.id.tv_message));
        dialog.findViewById(R.id.btn_sure).performClick();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI names this app's own package, so the details screen opens for it.
        assertEquals("package:com.vellelin.binocular", settings.getDataString());
    }
}

package com.vellelin.binocular;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.vellelin.binocular.utils.SpUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.net.InetAddress;
import java.time.Duration;
import java.util.Arrays;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start: Robolectric is its host. This does the host's part and no more: a landscape
 * phone screen (robolectric.properties), a Wi-Fi address on the device hotspot's 192.168.43.x
 * subnet, the storage permission granted at the system prompt, a gallery, and the saved last device address
 * set to this machine (-Dstart.ip, 127.0.0.1 unless given). It launches WellcomActivity, starts
 * the activities the app asks for, runs the main looper for -Dstart.seconds (10) and prints what
 * the screen shows. -Dstart.tap="A,B" taps the buttons, menu items or rows whose texts begin so, in turn, as a user would.
 * Not part of the test suite: mvn test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    /**
     * The activity on screen. It is replaced when the app starts MainActivity.
     */
    private Activity top;
    private String shown = "";
    /**
     * How many toasts have already been printed.
     */
    private int toasts;

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Set before the launch, so the first screen already sees the address.
        shadowOf(info).setInetAddress(InetAddress.getByName("192.168.43.100"));
        shadowOf(wifi).setConnectionInfo(info);
        // The system's gallery, which takes the _data column as Android 11+ does; Robolectric's refuses it.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, new ContentProvider() {
            public boolean onCreate() { return true; }
            public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
            public String getType(Uri u) { return null; }
            // insert answers with a row Uri so the caller gets one back. query returns null, so
            // reads find nothing.
            public Uri insert(Uri u, ContentValues v) { return ContentUris.withAppendedId(u, 1); }
            public int delete(Uri u, String s, String[] a) { return 0; }
            public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
        });
        // Needs init before saving. The address must be saved before the launch so the first
        // screen reads it.
        SpUtil.init(app);
        SpUtil.saveLastIp(System.getProperty("start.ip", "127.0.0.1"));

        // setup() takes the activity through create, start and resume.
        top = Robolectric.buildActivity(WellcomActivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(top).getLastRequestedPermission();
        // There is no request when nothing needs asking.
        if (request != null) {
            shadowOf(top).getNextStartedActivity(); // the system prompt
            // Granted in the app first, so checkSelfPermission agrees with the answer sent next.
            shadowOf(app).grantPermissions(request.requestedPermissions);
            int[] granted = new int[request.requestedPermissions.length];
            Arrays.fill(granted, PackageManager.PERMISSION_GRANTED);
            top.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, granted);
        }
        // Two seconds for the first screen before any tap.
        run(2);
        String taps = System.getProperty("start.tap", "");
        // An empty property means no taps. Splitting "" would give one empty text, and every text
        // starts with that.
        for (String tap : taps.isEmpty() ? new String[0] : taps.split(",")) {
            View button = find(tap.trim());
            System.out.println("> tap \"" + tap.trim() + "\"" + (button == null ? ": not on screen" : ""));
            if (button != null) tap(button);
            // Two seconds after each tap let the screen change before the next one is looked for.
            run(2);
        }
        // A value that is not a number makes parseInt throw.
        run(Integer.parseInt(System.getProperty("start.seconds", "10")));
    }

    /** Runs the main looper beside the app's threads, printing each change of the screen. */
    private void run(int seconds) throws InterruptedException {
        // 20 steps of 50 ms make a second, so 10 seconds is 200 steps.
        for (int i = 0; i < seconds * 20; i++) {
            // The real sleep lets the app's own threads run. idleFor then moves the looper's clock
            // by the same 50 ms and runs what is due.
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            // Takes at most one started activity a step, and only from the current top.
            Intent next = shadowOf(top).getNextStartedActivity();
            if (next != null) startActivity(next);
            print();
        }
    }

    private void startActivity(Intent intent) {
        ComponentName component = intent.getComponent();
        // Only MainActivity is built; any other start is just printed.
        if (component != null && component.getClassName().equals(MainActivity.class.getName())) {
            // The old top is no longer watched, so its later starts go unseen.
            top = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        } else {
            System.out.println("started outside the app: " + intent);
        }
    }

    private void print() {
        // Each toast is printed once. When several come in one step, only the latest text shows.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
        StringBuilder screen = new StringBuilder("screen: " + top.getClass().getSimpleName()
                + (top.isFinishing() ? " (finished)" : "") + ":");
        texts(top.getWindow().getDecorView(), screen);
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                screen.append("\n  dialog:");
                texts(dialog.getWindow().getDecorView(), screen);
            }
        }
        // Prints only on a change, so a screen that stays the same prints once.
        if (!screen.toString().equals(shown)) {
            shown = screen.toString();
            System.out.println(shown);
        }
    }

    private static void texts(View view, StringBuilder out) {
        // A hidden view and everything inside it are left out.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.append(" [").append(((TextView) view).getText()).append("]");
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts(((ViewGroup) view).getChildAt(i), out);
        }
    }

    private View find(String text) {
        // Dialogs are searched first because they sit over the activity.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                View v = find(dialog.getWindow().getDecorView(), text);
                if (v != null) return v;
            }
        }
        return find(top.getWindow().getDecorView(), text);
    }

    private static View find(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // The first view in tree order whose text starts with the given text wins.
        if (view instanceof TextView && ((TextView) view).getText().toString().startsWith(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View v = find(((ViewGroup) view).getChildAt(i), text);
                if (v != null) return v;
            }
        }
        return null;
    }

    /** A list row is tapped through its list; anything else through the nearest clickable view. */
    private static void tap(View view) {
        // Climbs from the matched text to the first list or clickable view. If there is neither,
        // the tap does nothing.
        for (View v = view; v.getParent() instanceof View; v = (View) v.getParent()) {
            // A row goes through its list so the item click gets a position and id.
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int position = list.getPositionForView(v);
                list.performItemClick(v, position, list.getItemIdAtPosition(position));
                return;
            }
            if (v.isClickable()) {
                v.performClick();
                return;
            }
        }
    }
}

/*
 * Builds a list of permissions and checks which ones are not yet granted. If all are granted it
 * reports that at once; otherwise it asks the system through a PermissionFragment added to the
 * activity. When a rationale is due and a listener is set, that listener decides through again
 * whether to ask, and declining reports the missing permissions without asking. Every path that
 * ends in an answer goes through onResult, which sorts each listed permission into granted, denied
 * and denied forever and then calls the callback once.
 */
package com.vellelin.binocular.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Asks for runtime permissions: permission(...).rationale(...).callback(...).request(). The system's
 * answer comes back to a headless fragment, so the activity overrides nothing.
 */
public class PermissionUtils {
    private static final String GROUP_STORAGE = "android.permission-group.STORAGE";
    private static final String FRAGMENT_TAG = "PermissionUtils";
    /**
     * The fragment passes on only answers that carry this code.
     */
    private static final int REQUEST_CODE = 1;

    private Activity activity;
    /**
     * add keeps this list free of duplicates, in the order the permissions were given.
     */
    private List<String> permissions = new ArrayList<>();
    private OnRationaleListener rationaleListener;
    private FullCallback callback;

    public interface OnRationaleListener {
        void rationale(ShouldRequest shouldRequest);

        interface ShouldRequest {
            void again(boolean again);
        }
    }

    public interface FullCallback {
        void onGranted(List<String> permissionsGranted);

        void onDenied(List<String> permissionsDeniedForever, List<String> permissionsDenied);
    }

    /**
     * Permissions or groups; the storage group stands for reading and writing external storage.
     */
    public static PermissionUtils permission(Activity activity, String... permissionsOrGroups) {
        PermissionUtils utils = new PermissionUtils();
        utils.activity = activity;
        for (String p : permissionsOrGroups) {
            if (GROUP_STORAGE.equals(p)) {
                utils.add(Manifest.permission.READ_EXTERNAL_STORAGE);
                utils.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            } else {
                utils.add(p);
            }
        }
        return utils;
    }

    private void add(String permission) {
        if (!permissions.contains(permission)) permissions.add(permission);
    }

    public PermissionUtils rationale(OnRationaleListener listener) {
        rationaleListener = listener;
        return this;
    }

    public PermissionUtils callback(FullCallback callback) {
        this.callback = callback;
        return this;
    }

    public void request() {
        final List<String> needed = new ArrayList<>();
        for (String p : permissions) {
            if (ContextCompat.checkSelfPermission(activity, p) != PackageManager.PERMISSION_GRANTED) needed.add(p);
        }
        // Nothing to ask: onGranted gets a copy of the whole list, and no fragment is added.
        if (needed.isEmpty()) {
            if (callback != null) callback.onGranted(new ArrayList<>(permissions));
            return;
        }
        // A single permission that wants a rationale is enough to show it for the whole request.
        boolean showRationale = false;
        for (String p : needed) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) showRationale = true;
        }
        if (showRationale && rationaleListener != null) {
            rationaleListener.rationale(new OnRationaleListener.ShouldRequest() {
                @Override
                public void again(boolean again) {
                    if (again) {
                        startRequest(needed);
                    } else {
                        // The empty result array makes onResult fall back to the current state for
                        // every permission, so the missing ones come back as denied.
                        onResult(needed.toArray(new String[0]), new int[0]);
                    }
                }
            });
        } else {
            startRequest(needed);
        }
    }

    private void startRequest(List<String> needed) {
        // The activity has to be a FragmentActivity for the cast below.
        PermissionFragment fragment = new PermissionFragment();
        fragment.utils = this;
        ((FragmentActivity) activity).getSupportFragmentManager().beginTransaction()
                .add(fragment, FRAGMENT_TAG).commitNowAllowingStateLoss();
        // commitNow attaches the fragment before it asks, so the answer can reach its
        // onRequestPermissionsResult.
        fragment.requestPermissions(needed.toArray(new String[0]), REQUEST_CODE);
    }

    /**
     * Sorts the asked permissions by the answer; one not answered counts as it now stands.
     * Denied ones the system won't ask for again are also denied forever.
     */
    private void onResult(String[] asked, int[] grantResults) {
        List<String> granted = new ArrayList<>();
        List<String> denied = new ArrayList<>();
        List<String> deniedForever = new ArrayList<>();
        for (String p : permissions) {
            int i = indexOf(asked, p);
            // Example: asked is {CAMERA} with results {GRANTED}, and the list also holds
            // RECORD_AUDIO, which was granted earlier. CAMERA takes its answer, RECORD_AUDIO is
            // checked again, and both land in granted.
            int result = i >= 0 && i < grantResults.length ? grantResults[i]
                    : ContextCompat.checkSelfPermission(activity, p);
            if (result == PackageManager.PERMISSION_GRANTED) {
                granted.add(p);
            } else {
                denied.add(p);
                // After a denial, no rationale means the system will not show the prompt for this
                // permission again.
                if (!ActivityCompat.shouldShowRequestPermissionRationale(activity, p)) deniedForever.add(p);
            }
        }
        if (callback == null) return;
        // onGranted is called only when nothing is denied; otherwise onDenied gets both denied
        // lists and no granted list.
        if (denied.isEmpty()) {
            callback.onGranted(granted);
        } else {
            callback.onDenied(deniedForever, denied);
        }
    }

    private static int indexOf(String[] array, String value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equals(value)) return i;
        }
        return -1;
    }

    /**
     * Headless fragment that receives the system's answer and removes itself.
     */
    public static class PermissionFragment extends Fragment {
        /**
         * Set by startRequest; when it is null the answer is dropped.
         */
        PermissionUtils utils;

        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            if (getFragmentManager() != null) {
                // The fragment removes itself before passing the answer on, so no request leaves a
                // fragment behind.
                getFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
            }
            if (requestCode == REQUEST_CODE && utils != null) {
                utils.onResult(permissions, grantResults);
            }
        }
    }
}

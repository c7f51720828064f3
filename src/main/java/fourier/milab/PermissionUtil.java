/*
 * Decides how to treat a runtime permission and reports the result through one of four
 * PermissionAskListener callbacks. Below API 23, or when the permission is already granted, it
 * calls onPermissionGranted. Otherwise it calls onPermissionPreviouslyDenied if the platform says
 * to show a rationale. Failing that, a stored first-time flag separates the first request
 * (onPermissionAsk) from later refusals (onPermissionDisabled).
 */
package fourier.milab;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.core.app.ActivityCompat;

public final class PermissionUtil {

    public static boolean shouldAskPermission() {
        // Runtime permission checks apply from API level 23 onward.
        return Build.VERSION.SDK_INT >= 23;
    }

    private static boolean shouldAskPermission(Context context, String permission) {
        if (shouldAskPermission()) {
            int permissionResult = ActivityCompat.checkSelfPermission(context, permission);
            return permissionResult != PackageManager.PERMISSION_GRANTED;
        }
        return false;
    }

    public static void checkPermission(Context context, String permission, PermissionAskListener listener) {
        if (shouldAskPermission(context, permission)) {
            // context must be an Activity; any other Context makes this cast throw
            // ClassCastException.
            if (ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
                listener.onPermissionPreviouslyDenied(permission);
            } else {
                if (PreferenceUtil.isFirstTimeAskingPermission(context, permission)) {
                    // The flag is cleared before the callback, so the next check with no rationale
                    // reports onPermissionDisabled.
                    PreferenceUtil.firstTimeAskingPermission(context, permission, false);
                    listener.onPermissionAsk(permission);
                } else {
                    listener.onPermissionDisabled(permission);
                }
            }
        } else {
            listener.onPermissionGranted();
        }
    }

    /**
     * Walks the ContextWrapper chain through getBaseContext until it finds an Activity; returns
     * null for a null context or a base that is not a wrapper.
     */
    private static Activity getActivity(Context context) {
        if (context == null){
            return null;
        }
        else if (context instanceof ContextWrapper){
            if (context instanceof Activity){
                return (Activity)context;
            }
            else {
                return getActivity(((ContextWrapper) context).getBaseContext());
            }
        }
        return null;
    }

    public interface PermissionAskListener{

        /*
         * Callback to ask permission
         */
        void onPermissionAsk(String permission);

        /*
         * Callback on permission denied
         */
        void onPermissionPreviouslyDenied(String permission);

        /*
         * Callback on permission "Never show again" checked and denied
         */
        void onPermissionDisabled(String permission);

        /*
         * Callback on permission granted
         */
        void onPermissionGranted();
    }
}

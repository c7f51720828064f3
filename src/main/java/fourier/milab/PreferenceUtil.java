/*
 * Keeps a "first time asking" flag for each permission in the private "milab" preferences, keyed
 * by the permission string. A key that was never written reads as true.
 */
package fourier.milab;

import android.content.Context;

/**
 * Utility class for managing shared preferences
 */

public class PreferenceUtil {

    public static void firstTimeAskingPermission(Context context, String permission, boolean isFirstTime){
        context.getSharedPreferences("milab", Context.MODE_PRIVATE).edit().putBoolean(permission, isFirstTime).apply();
    }

    public static boolean isFirstTimeAskingPermission(Context context, String permission){
        return context.getSharedPreferences("milab", Context.MODE_PRIVATE).getBoolean(permission, true);
    }

}

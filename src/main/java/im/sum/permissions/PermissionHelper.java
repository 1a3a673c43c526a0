/*
 * Checks and requests single runtime permissions through the Context and Activity calls that exist
 * from API level 23 on.
 */
package im.sum.permissions;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionHelper {

    public static boolean isPermissionGranted(Context context, String permission) {
        // Any result other than PERMISSION_GRANTED, including a denial, gives false.
        return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the permission unless it is granted; the answer comes to the activity's
     * onRequestPermissionsResult with this request code.
     */
    public static void getPermission(Activity activity, String permission, int requestCode) {
        if (!isPermissionGranted(activity, permission)) {
            activity.requestPermissions(new String[]{permission}, requestCode);
        }
    }
}

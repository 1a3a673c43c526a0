/*
 * Gives each screen a single pending task that runs once after a permission request is granted,
 * plus access to the current account.
 */
package im.sum.chat;

import android.app.Activity;
import android.content.pm.PackageManager;

import im.sum.store.Account;
import im.sum.store.SUMApplication;

/**
 * The app's screens: a permission asked for by a screen runs its pending task once granted.
 */
public class BaseActivity extends Activity {

    /**
     * Set per instance from the runtime subclass's name.
     */
    protected final String TAG = getClass().getSimpleName();

    private Runnable onPermissionTask;

    public Account getCurrentAccount() {
        return SUMApplication.app().getCurrentAccount();
    }

    public void setOnPermissionTask(Runnable task) {
        onPermissionTask = task;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first result is checked and the request code is ignored, so a grant for any
        // request runs the task.
        if (onPermissionTask != null && grantResults.length > 0
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            Runnable task = onPermissionTask;
            // Cleared before running, so the task runs at most once and may set a new task itself.
            onPermissionTask = null;
            task.run();
        }
    }
}

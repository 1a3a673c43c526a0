/*
 * Checks that the manifest's launcher entry is LoginActivity and that it opens on the login form
 * with its sign-up button. It also checks that typed text survives being turned: first on the
 * login form, then on the phone form. The second test keeps one ActivityController through both
 * configuration changes and reads every view through controller.get(), because the activity may be
 * rebuilt on each change.
 */
package im.sum.viewer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.safeum.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    @Test
    public void launcherFromManifestShowsLoginForm() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The package manager answers from the merged manifest, so the assertion below fails if
        // another activity takes the launcher category.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        assertEquals(LoginActivity.class, launcher);

        // The same launch intent is passed on, so the activity sees what the system would give it,
        // and setup() carries it through to resumed and visible, which isShown needs.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        View login = activity.findViewById(R.id.loginButton);
        assertTrue(login.isShown());
        assertEquals(activity.getString(R.string.sign_up_button),
                ((TextView) activity.findViewById(R.id.sign_up_button)).getText().toString());
    }

    @Test
    public void turningThePhoneKeepsEachFormAndItsText() {
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class).setup();
        ((EditText) controller.get().findViewById(R.id.login_authByLogin_login)).setText("alice");
        // setQualifiers only changes the resources, and configurationChange then applies them to
        // the activity; the text is checked on whatever instance controller.get() returns
        // afterwards.
        RuntimeEnvironment.setQualifiers("+land");
        controller.configurationChange();
        assertEquals("alice", text(controller.get(), R.id.login_authByLogin_login));

        controller.get().findViewById(R.id.btn_multi).performClick();
        // Runs what the click posted to the main thread, so the phone form's etTelephone exists
        // before it is looked up.
        shadowOf(Looper.getMainLooper()).idle();
        ((EditText) controller.get().findViewById(R.id.etTelephone)).setText("+15551234567");
        RuntimeEnvironment.setQualifiers("+port");
        controller.configurationChange();
        assertEquals("+15551234567", text(controller.get(), R.id.etTelephone));
    }

    /**
     * The cast is to TextView, so EditText fields are read through this as well; an id missing
     * from the current layout ends in a NullPointerException.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

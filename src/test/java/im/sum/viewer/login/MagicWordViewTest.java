/*
 * Puts a MagicWordView into a bare Activity and checks when its next button turns on and what its
 * click starts. Even with the previous step marked correct, the word "abc" keeps the button off,
 * while a longer word turns it on. The click starts the class given to setNextClassLoad, with the
 * word and hint as extras.
 */
package im.sum.viewer.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.Button;
import android.widget.EditText;

import im.sum.data_types.api.register.PRegistrationRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MagicWordViewTest {

    @Test
    public void nextOpensSignWelcomeOnlyAfterPreviousStepAndValidFields() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MagicWordView view = new MagicWordView(activity);
        activity.setContentView(view);
        // Chooses the activity the next button starts.
        view.setNextClassLoad(SignWelcomeActivity.class);
        Button next = view.findViewById(R.id.magic_word_btn_next);

        ((EditText) view.findViewById(R.id.magic_word_et_word)).setText("abc");
        ((EditText) view.findViewById(R.id.magic_word_et_hint)).setText("my hint");
        // The hint and previous step are in order here, so the button stays off because the view
        // does not accept "abc" as a word.
        view.setCorrectPrev(true);
        assertFalse(next.isEnabled());

        ((EditText) view.findViewById(R.id.magic_word_et_word)).setText("secret word");
        assertTrue(next.isEnabled());

        next.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SignWelcomeActivity.class.getName(), started.getComponent().getClassName());
        // The word and hint travel under PRegistrationRequest's field names, so the welcome screen
        // reads them without renaming.
        assertEquals("secret word", started.getStringExtra(PRegistrationRequest.Struct.MAGICWORD));
        assertEquals("my hint", started.getStringExtra(PRegistrationRequest.Struct.MAGICWORDHINT));
    }
}

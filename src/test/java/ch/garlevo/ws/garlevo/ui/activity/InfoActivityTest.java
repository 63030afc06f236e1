/*
 * Checks, under Robolectric, that the info screen shows the build's version, the support phone
 * number and e-mail address from BuildConfig, and a non-empty privacy text, and that clicking the
 * short-help label brings up a showing help dialog.
 */
package ch.garlevo.ws.garlevo.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.BuildConfig;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import org.junit.Test;
import org.robolectric.Robolectric;

public class InfoActivityTest extends AppTest {

    @Test
    public void showsVersionAndSupportAndOpensTheHelp() {
        SettingsManager.getInstance().setFirstStart(false);
        InfoActivity activity = Robolectric.buildActivity(InfoActivity.class).setup().get();

        assertEquals("Version 2.5.1", text(activity, R.id.labelProgramVersion));
        assertTrue(text(activity, R.id.labelInfoPhoneNumber).contains(BuildConfig.SUPPORT_PHONE_NUMBER));
        assertTrue(text(activity, R.id.labelInfoEMailAddress).contains(BuildConfig.SUPPORT_EMAIL_ADDRESS));
        assertTrue(text(activity, R.id.labelInfoPrivacy).length() > 0);

        activity.findViewById(R.id.labelInfoShortHelp).performClick();
        // The help dialog is added through the fragment manager, which may commit after the click
        // returns, so the lookup is polled before the dialog is read.
        waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("HelpDialog") != null);
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialog");
        assertTrue(help.getDialog().isShowing());
    }

    /**
     * Reads the current text of the view with this id as a String; a view of another kind fails
     * the cast.
     */
    static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}

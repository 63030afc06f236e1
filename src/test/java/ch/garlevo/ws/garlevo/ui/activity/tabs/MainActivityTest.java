/*
 * Provides the launch, catalog and text helpers that the other UI tests reuse, and checks the main
 * screen on a first start. launch resolves the package's launch intent through the package
 * manager, so it also checks that the manifest's launcher is MainActivity. catalog waits until the
 * first tab's list holds a given number of journals. The test goes through the three tabs, the
 * drawer menu, the first-start help dialog and its neutral button, and the tab restored on the
 * next launch.
 */
package ch.garlevo.ws.garlevo.ui.activity.tabs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.activity.InfoActivity;
import ch.garlevo.ws.garlevo.ui.activity.SettingsActivity;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class MainActivityTest extends AppTest {

    /** Starts the launcher activity of the manifest, as the launcher does. */
    public static MainActivity launch() {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("ch.garlevo.ws.garlevo");
        // Fails early if the manifest names another activity as launcher.
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /** The list of the catalog tab once the server has answered. */
    public static ListView catalog(MainActivity activity, int journals) {
        // Fragment, view and row count appear one after another, so they are checked in one
        // condition; the count also shows the server's journals have arrived.
        waitFor(() -> catalogFragment(activity) != null && catalogFragment(activity).getView() != null
                && ((ListView) catalogFragment(activity).getView().findViewById(R.id.listView)).getCount() == journals);
        return catalogFragment(activity).getView().findViewById(R.id.listView);
    }

    public static Fragment catalogFragment(MainActivity activity) {
        // The catalog tab's fragment carries the tag f0.
        return activity.getSupportFragmentManager().findFragmentByTag("f0");
    }

    public static String text(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startsWithTabsDrawerAndWelcome() {
        MainActivity activity = launch();

        // The app's singleton has to be the very application object Robolectric created.
        assertTrue(ApplicationInstance.getInstance() == RuntimeEnvironment.getApplication());
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        assertEquals(3, tabs.getTabCount());
        assertEquals("Catalog", tabs.getTabAt(0).getText());
        assertEquals("Favorites", tabs.getTabAt(1).getText());
        assertEquals("Loaded issues", tabs.getTabAt(2).getText());
        assertEquals("Catalog", text(activity, R.id.labelToolbarTitle));

        NavigationView drawer = activity.findViewById(R.id.navigationView);
        // performIdentifierAction runs the drawer item's handler the way a tap would.
        drawer.getMenu().performIdentifierAction(R.id.menuItemInfo, 0);
        assertEquals(InfoActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals("Settings", drawer.getMenu().findItem(R.id.menuItemSettings).getTitle());

        // The first-start flag is not cleared in this test, so the help dialog is already showing
        // after launch.
        DialogFragment help = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("HelpDialog");
        AlertDialog welcome = (AlertDialog) help.getDialog();
        assertTrue(welcome.isShowing());
        // The neutral button opens the settings and clears the first-start flag.
        welcome.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertFalse(SettingsManager.getInstance().getFirstStart());

        tabs.getTabAt(2).select();
        // The toolbar title follows the tab change asynchronously, so it is awaited.
        waitFor(() -> text(activity, R.id.labelToolbarTitle).equals("Loaded issues"));
        // A second launch opens on the last selected tab, with its title.
        MainActivity next = launch();
        assertEquals("Loaded issues", text(next, R.id.labelToolbarTitle));
        assertEquals(2, ((TabLayout) next.findViewById(R.id.tabLayout)).getSelectedTabPosition());
    }
}

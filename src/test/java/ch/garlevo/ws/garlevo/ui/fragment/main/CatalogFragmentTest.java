/*
 * Checks the catalog tab of the main activity: which journals it lists for a guest, and that a
 * catalog arriving after the activity is destroyed still shows on the next launch. It also checks
 * the message shown when the server cannot be reached, and the login dialog opened when the stored
 * credentials are refused. Each test launches the activity through the static helpers of
 * MainActivityTest and reads the catalog fragment's views, and the two private helpers at the end
 * read its heading and its empty-list label.
 */
package ch.garlevo.ws.garlevo.ui.fragment.main;

import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.catalog;
import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.catalogFragment;
import static ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest.launch;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivity;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.net.Socket;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

public class CatalogFragmentTest extends AppTest {

    /**
     * Runs before every test, so each launch sees the app as already started once.
     */
    @Before
    public void notTheFirstStart() {
        SettingsManager.getInstance().setFirstStart(false);
    }

    @Test
    public void listsTheJournalsOfTheSelectedLanguagesAsGuest() {
        MainActivity activity = launch();

        ListView list = catalog(activity, 3);
        assertEquals("Tages-Wunsch", list.getItemAtPosition(0).toString());
        // Position 2 is the last of the three entries, so the list holds the first and last
        // journals in this order.
        assertEquals("La Quotidienne", list.getItemAtPosition(2).toString());
        assertEquals("3 journals", heading(activity));
    }

    @Test
    public void aCatalogThatArrivesAfterLeavingIsShownOnReturn() throws Exception {
        // While the held socket stays open the catalog request cannot finish, so it is still
        // pending when the activity is destroyed below.
        Socket hold = newsstand.hold();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // The fragment's private request future is read by reflection so the test can wait on
        // exactly that request after its activity is gone.
        Future<?> request = (Future<?>) field(catalogFragment(main.get()), "catalogRequest");

        main.pause().stop().destroy();
        hold.close();
        waitFor(request::isDone);
        // Runs whatever the finished request posted before the second launch, so the relaunched
        // tab can only show a catalog that was kept from the first one.
        idle();

        assertEquals("Tages-Wunsch", catalog(launch(), 3).getItemAtPosition(0).toString());
    }

    @Test
    public void showsTheMessageWhenTheServerIsNotAccessible() {
        newsstand.stop();
        MainActivity activity = launch();

        // Polled rather than asserted at once, because the failure is reported only after the
        // launch returns.
        waitFor(() -> "The server is not accessible.".equals(emptyLabel(activity)));
    }

    @Test
    public void opensTheLoginDialogWhenAccessIsDenied() {
        SettingsManager.getInstance().setLoginCredentials("abonnent", "wrong");
        MainActivity activity = launch();

        // The dialog fragment is added some time after launch, so the test waits for its tag
        // before casting and inspecting it.
        waitFor(() -> catalogFragment(activity).getChildFragmentManager().findFragmentByTag("login") != null);
        DialogFragment login = (DialogFragment) catalogFragment(activity).getChildFragmentManager().findFragmentByTag("login");
        assertTrue(login.getDialog().isShowing());
        assertEquals("Access denied. Please log in.", emptyLabel(activity));
    }

    private static String heading(MainActivity activity) {
        return ((TextView) catalogFragment(activity).getView().findViewById(R.id.labelHeading)).getText().toString();
    }

    private static String emptyLabel(MainActivity activity) {
        // Returns null while the fragment or its view does not exist yet, so a polling condition
        // can call this from the moment of launch without a NullPointerException.
        if (catalogFragment(activity) == null || catalogFragment(activity).getView() == null) {
            return null;
        }
        return ((TextView) catalogFragment(activity).getView().findViewById(R.id.labelEmptyListView)).getText().toString();
    }
}

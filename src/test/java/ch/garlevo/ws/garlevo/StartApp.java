/*
 * Drives the app once for a person to look at, without checking anything. It waits in real time
 * until the catalog list has rows, renders the screen as text with the selected tab in brackets,
 * then draws the whole window into a bitmap.
 */
package ch.garlevo.ws.garlevo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.MainActivityTest;

import com.google.android.material.tabs.TabLayout;

import java.io.FileOutputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command of the README (mvn -B test -Dtest=StartApp): starts the newsstand stand-in,
 * launches the app from its manifest under Robolectric, prints the main screen once the catalog
 * has loaded and writes a screenshot to target/start-screenshot.png. Not part of the test run.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp extends AppTest {

    @Test
    public void start() throws Exception {
        MainActivity activity = MainActivityTest.launch();
        // Both the fragment and its list rows must exist, because the catalog arrives from the
        // server on a worker thread. waitFor gives up with an AssertionError after twenty seconds.
        waitFor(() -> MainActivityTest.catalogFragment(activity) != null
                && ((ListView) MainActivityTest.catalogFragment(activity).getView().findViewById(R.id.listView)).getCount() > 0);
        View catalog = MainActivityTest.catalogFragment(activity).getView();

        StringBuilder screen = new StringBuilder(MainActivityTest.text(activity, R.id.labelToolbarTitle)).append('\n');
        TabLayout tabs = activity.findViewById(R.id.tabLayout);
        for (int i = 0; i < tabs.getTabCount(); i++) {
            // Example with three tabs A, B and C, with the second selected: the loop appends " A
            // ", then "[B] ", then " C  ", giving " A  [B]  C  ".
            screen.append(i == tabs.getSelectedTabPosition() ? "[" : " ").append(tabs.getTabAt(i).getText())
                    .append(i == tabs.getSelectedTabPosition() ? "] " : "  ");
        }
        screen.append('\n').append(((TextView) catalog.findViewById(R.id.labelHeading)).getText()).append('\n');
        ListView journals = catalog.findViewById(R.id.listView);
        for (int i = 0; i < journals.getCount(); i++) {
            // Each row is printed through its item's toString.
            screen.append("  ").append(journals.getItemAtPosition(i)).append('\n');
        }
        System.out.println(screen);

        View decor = activity.getWindow().getDecorView();
        // Uses the laid-out size of the decor view; a zero width or height would make createBitmap
        // throw. The native graphics mode on the class makes draw produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The path is relative, so the file lands under the working directory of the run. PNG is
        // lossless and ignores the quality value of 100.
        try (OutputStream out = new FileOutputStream("target/start-screenshot.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screenshot: target/start-screenshot.png");
    }
}

package ch.garlevo.ws.garlevo.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.NavUtils;
import androidx.core.app.TaskStackBuilder;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.ui.dialog.HelpDialog;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import timber.log.Timber;

/**
 * <p>This is the base class for all activities which show the toolbar with the logo of the application, a title and
 * the main action button, which is used to open the last issue or the table of contents of that issue.</p>
 * <p>{@link #onOptionsItemSelected(MenuItem)} is implemented for the button "home".</p>
 *
 */

public abstract class AbstractToolbarActivity
    extends AppCompatActivity
{
  // ===========================================================
  // Fields
  // ===========================================================
  // shortcuts used very often
  public ApplicationInstance applicationInstance;
  public SettingsManager settingsManagerInstance;
  // the toolbar elements
  protected Toolbar toolbar;
  private TextView labelToolbarTitle;
  private ImageButton buttonToolbarMainAction;
  // ===========================================================
  // Methods for/from SuperClass/Interfaces
  // ===========================================================

  /**
   * Called when the activity is first created. This is where you should do all of your normal static
   * set up: create views, bind data to lists, and so on. This method is passed a Bundle object
   * containing the activity's previous state, if that state was captured.
   */
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // The layout must be set before any findViewById below, and it must contain toolbar,
    // labelToolbarTitle and buttonToolbarMainAction or the following calls fail with a null
    // pointer.
    setContentView(getLayoutResourceId());

    // store instance pointers for often needed objects
    this.applicationInstance = ApplicationInstance.getInstance();
    this.settingsManagerInstance = SettingsManager.getInstance();

    // connect the application's toolbar
    this.toolbar = this.findViewById(R.id.toolbar);
    // The built-in title is emptied because the title is shown in labelToolbarTitle via
    // setToolbarTitle.
    this.toolbar.setTitle("");
    this.setSupportActionBar(this.toolbar);

    // other elements of the toolbar
    this.labelToolbarTitle = this.findViewById(R.id.labelToolbarTitle);
    this.buttonToolbarMainAction = this.findViewById(R.id.buttonToolbarMainAction);

    // react on touches on the main action button
    this.configureMainActionButton(MainAction.OPEN_LAST_ISSUE);
    this.buttonToolbarMainAction.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        AbstractToolbarActivity.this.mainActionButtonClicked();
      }
    });
  }

  /**
   * @return The constant that identifies the layout resource to set as content view.
   */
  public abstract int getLayoutResourceId();

  // ===========================================================
  // Methods
  // ===========================================================

  /**
   * Sets the title of the activity.
   */
  public void setToolbarTitle(String title) {

    Timber.d("setToolbarTitle: %1$s", title);

    this.labelToolbarTitle.setText(title);
  }

  /**
   * Assigns a new action to the main action button in the toolbar.
   */
  public void configureMainActionButton(MainAction mainAction) {

    Timber.d("configureMainActionButton: %1$s", mainAction);

    // An unlisted MainAction leaves the button's icon and description unchanged.
    switch (mainAction) {
      case OPEN_LAST_ISSUE: {
        this.buttonToolbarMainAction.setImageResource(R.drawable.play);
        this.buttonToolbarMainAction.setContentDescription(
            ApplicationInstance.getStringResource(R.string.menuItemOpenRecentIssue));
        break;
      }
      case SHOW_ARTICLE: {
        this.buttonToolbarMainAction.setImageResource(R.drawable.play);
        this.buttonToolbarMainAction.setContentDescription(
            ApplicationInstance.getStringResource(R.string.menuItemShowArticle));
        break;
      }
      case SHOW_SEARCH: {
        this.buttonToolbarMainAction.setImageResource(android.R.drawable.ic_menu_search);
        this.buttonToolbarMainAction.setContentDescription(
            ApplicationInstance.getStringResource(R.string.menuItemShowSearch));
        break;
      }
      case SHOW_TOC: {
        this.buttonToolbarMainAction.setImageResource(R.drawable.table_of_contents);
        this.buttonToolbarMainAction.setContentDescription(
            ApplicationInstance.getStringResource(R.string.menuItemShowTOC));
        break;
      }
    }
  }

  /**
   * This method is called when the main action button is clicked. By default, the table of contents of the last
   * issue is shown again using ReadIssueActivity.showIssueTableOfContents. Subclasses may override this method,
   * if another behaviour is appropriate.
   */
  public void mainActionButtonClicked() {
    ReadIssueActivity.showIssueTableOfContents(this);
  }

  /**
   * This method implements support for the icon in the action bar which allows to return to a parent activity.
   * If the "up" button is selected, this implementation returns to the parent activity, creating a new task with
   * a synthesized back stack if necessary.
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // Returns null if no parent activity is declared for this activity, which the following
        // calls do not guard against.
        Intent upIntent = NavUtils.getParentActivityIntent(this);
        if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
            // This activity is NOT part of this app's task, so create a new task
            // when navigating up, with a synthesized back stack.
            TaskStackBuilder.create(this)
                    // Add all of this activity's parents to the back stack
                    .addNextIntentWithParentStack(upIntent)
                    // Navigate up to the closest parent
                    .startActivities();
        } else {
            // This activity is part of this app's task, so simply
            // navigate up to the logical parent activity.
            upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
          NavUtils.navigateUpTo(this, upIntent);
        }
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  public void onPause() {
    super.onPause();
    // Recorded on every pause so onResume can measure how long the app stayed away.
    applicationInstance.updateAppEnteredBackground();
  }

  @Override
  public void onResume() {
    super.onResume();
    long timeInBackground;

    // on the first start, show the help
    if (settingsManagerInstance.getFirstStart()) {
      HelpDialog.newInstance().show(this.getSupportFragmentManager(), "HelpDialog");
    }

    // On a first resume the stored background time may not have been set, so the interval can be
    // large and trigger the cache clearing below.
    timeInBackground = (System.currentTimeMillis() - applicationInstance.getAppEnteredBackground());

    // after ten seconds, the in-memory cache is deleted
    if (timeInBackground > ApplicationInstance.SHORT_TIME_INTERVAL) {
      Timber.d("short interval");
      applicationInstance.clearCaches();
    }

    // after eight hours, only a log entry is written
    if (timeInBackground > ApplicationInstance.LONG_TIME_INTERVAL) {
      Timber.d("long interval");
    }
  }

  /**
   * This enum provides the possible actions of the main action button in the toolbar.
   */
  public enum MainAction {
    OPEN_LAST_ISSUE,
    SHOW_ARTICLE,
    SHOW_SEARCH,
    SHOW_TOC

  }

}

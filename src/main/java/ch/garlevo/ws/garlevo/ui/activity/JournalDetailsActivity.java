package ch.garlevo.ws.garlevo.ui.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentResultListener;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.data.journal.Journal;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.server.ServerCommunicationException;
import ch.garlevo.ws.garlevo.server.ServerUtilities;
import ch.garlevo.ws.garlevo.ui.dialog.LoadIssueDialog;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LoginDialog;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LogoutDialog;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.ListIterator;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * <p>This activity shows the issues of a journal in a {@link ListView}. Each issue is coded with icons, describing the
 * different states of the issue. A click on an issue marks it as read and opens a dialog to load the issue.</p>
 *
 */
public class JournalDetailsActivity
    extends AbstractToolbarActivity
    implements FragmentResultListener {
  // ============================================================================
  // Constants
  // ============================================================================

  private static final String KEY_JOURNAL = "journal";
  // ============================================================================
  // Fields
  // ============================================================================

  // used to show a list of issues
  private ListView listViewIssues;
  /**
   * Also serves as an accessibility announcement target; its live region is switched between none
   * and polite.
   */
  private TextView labelHeading;  // shows the number of issues
  private TextView labelEmptyListView;

  // the journal with information
  private Journal journal;

  // memorize the last position within the list
  private int listPosition;

  // some object for really asynchronous operations
  private ExecutorService executorService = Executors.newSingleThreadExecutor();
  private Handler handler = new Handler(Looper.getMainLooper());
  /**
   * Non-null while a request is pending or finished; used to avoid starting a second request while
   * one runs.
   */
  private Future issueListRequest;

  /**
   * Starts this activity to show the issues of the passed journal.
   */
  public static void start(Context context, Journal journal) {
    Intent intent = new Intent(context, JournalDetailsActivity.class);
    intent.putExtra(KEY_JOURNAL, journal);
    context.startActivity(intent);
  }

  // ============================================================================
  // Overrides for AbstractToolbarActivity
  // ============================================================================

  /**
   * Inflate the menu.
   *
   * @param menu Menu
   * @return true for success, false for failure
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.menu_activity_journal_details, menu);

    return true;
  }

  /**
   * Prepare the menu to add or remove the journal to/from the list of favorites and to draw the icon accordingly.
   *
   * @param menu Menu
   * @return true for success, false for failure
   */
  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    MenuItem menuItemToggleFavorite = menu.findItem(R.id.menuItemJournalFavorites);
    // Assumes journal is non-null, unlike onOptionsItemSelected, which checks it.
    if (this.journal.isFavorite()) {
      menuItemToggleFavorite.setIcon(R.drawable.delete_from_favorites);
      menuItemToggleFavorite.setTitle(ApplicationInstance.getStringResource(R.string.menuItemDeleteJournalFromFavorites));
    }
    else {
      menuItemToggleFavorite.setIcon(R.drawable.add_to_favorites);
      menuItemToggleFavorite.setTitle(ApplicationInstance.getStringResource(R.string.menuItemAddJournalToFavorites));
    }

    return true;
  }

  /**
   * React to the 'Journal as Favorite', 'Mark all issues read' or 'Home' commands.
   *
   * @see android.app.Activity#onOptionsItemSelected(android.view.MenuItem)
   */
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    if (item.getItemId() == android.R.id.home) {
      NavUtils.navigateUpFromSameTask(this);
      return true;
    }
    else if (item.getItemId() == R.id.menuItemJournalFavorites) {
      if (this.journal != null) {
        this.journal.toggleFavorite();

        // the icon in the action bar should change
        invalidateOptionsMenu();
      }

      return true;
    }
    else if (item.getItemId() == R.id.menuItemMarkAllIssuesRead) {
      IssueAdapter issueAdapter = (IssueAdapter) this.listViewIssues.getAdapter();
      if (issueAdapter != null) {
        for (int i = 0; i < issueAdapter.getCount(); i++) {
          // Only the in-memory issue objects are changed here; notifyDataSetChanged redraws their
          // read icons.
          issueAdapter.getItem(i).setIsRead();
        }

        // redraw the list view
        issueAdapter.notifyDataSetChanged();
      }

      return true;
    }

    return super.onOptionsItemSelected(item);
  }

  /**
   * Basic initialisation and retrieve the journal from the intent to show.
   *
   * @param savedInstanceState Bundle
   */
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // retrieve the journal, which is shown by this activity
    Bundle extras = this.getIntent().getExtras();
    // The activity expects to be started through start(), which supplies the journal extra;
    // without extras this line throws.
    this.journal = (Journal) extras.getSerializable(KEY_JOURNAL);

    // if this instance is recreated, the position is restored
    if (savedInstanceState != null) {
      // Only the scroll position survives recreation; the list itself is rebuilt in onResume from
      // the cache or the server.
      this.listPosition = savedInstanceState.getInt("listPosition");
    }
    else {
      this.listPosition = 0;
    }

    // Both login and logout results trigger a reload, because the visible issues can depend on the
    // session.
    this.getSupportFragmentManager().setFragmentResultListener(LoginDialog.REQUEST_LOGGED_IN, this, this);
    this.getSupportFragmentManager().setFragmentResultListener(LogoutDialog.REQUEST_LOGGED_OUT, this, this);

    // the toolbar has to show this item
    this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);

    // set the title
    this.setToolbarTitle(this.journal != null ? this.journal.toString() : getResources().getString(R.string.journalDetailsActivityName));

    this.listViewIssues = this.findViewById(R.id.listView);

    // set a listener for the list
    this.listViewIssues.setOnItemClickListener(new AdapterView.OnItemClickListener() {

      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // which issue has been activated?
        Issue issue = (Issue) parent.getItemAtPosition(position);
        // Marked read before the dialog opens, so the row shows read after returning.
        if (issue != null) {
          issue.setIsRead();

          // offer to load the issue of the journal
          LoadIssueDialog.newInstance(
              issue,
              JournalDetailsActivity.this.journal.getName(),
              JournalDetailsActivity.this.journal.getLanguage()).show(
                  JournalDetailsActivity.this.getSupportFragmentManager(), "LoadIssueDialog");
        }
      }
    });

    this.labelHeading = this.findViewById(R.id.labelHeading);
    this.labelEmptyListView = this.findViewById(R.id.labelEmptyListView);

    this.listViewIssues.setEmptyView(this.labelEmptyListView);
  }

  @Override
  public void onFragmentResult(String requestKey, Bundle bundle) {
    // after the user has been logged in or logged out, the list of issues is requested again
    if (requestKey.equals(LoginDialog.REQUEST_LOGGED_IN) || requestKey.equals(LogoutDialog.REQUEST_LOGGED_OUT)) {
      prepareIssueListRequest();
    }
  }

  /**
   * Remember the state of this instance for later recreation.
   */
  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putInt("listPosition", this.listPosition);
  }

  @Override
  public void onPause() {
    super.onPause();
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
    executorService.shutdown();
  }

  /**
   * Builds the content of the list.
   *
   * @see android.app.Activity#onResume()
   */
  @Override
  public void onResume() {
    super.onResume();

    if (this.journal != null) {
      // A cached list avoids a server round trip; the cache is cleared after ten seconds in the
      // background by the base class.
      ArrayList<Issue> issuesList = ApplicationInstance.getInstance().getCachedIssueList(this.journal);
      if (issuesList != null) {
        this.fillListView(issuesList);
      }
      else {
        this.prepareIssueListRequest();
      }
    }
  }

  @Override
  public int getLayoutResourceId() {
    return R.layout.activity_journal_details;
  }

  // ============================================================================
  // Additional methods
  // ============================================================================

  /**
   * Fills the list view with the passed list of issues after merging in the list of loaded issues from the database.
   */
  private void fillListView(ArrayList<Issue> issueList) {
    // read all loaded issues for the journal from the database
    ArrayList<LoadedIssue> loadedIssueList = AccessDatabase.getInstance().getLoadedIssueList(
        this.journal.getPublicationCode(),
        null);

    // update the given list of issues by replacing all entries that are available in the database with
    // the object from the database; loaded issues missing in the list are appended.
    for (LoadedIssue loadedIssue : loadedIssueList) {
      boolean alreadyAvailable = false;
      for (ListIterator<Issue> listIterator = issueList.listIterator(); listIterator.hasNext(); ) {
        Issue issue = listIterator.next();
        // Matching relies on Issue.equals accepting a LoadedIssue; the passed list is modified in
        // place, which also changes the cached list.
        if(issue.equals(loadedIssue)) {
          listIterator.set(loadedIssue);
          alreadyAvailable = true;
          break;
        }
      }

      if(!alreadyAvailable) {
        issueList.add(loadedIssue);
      }
    }

    this.labelHeading.setText(ApplicationInstance.getPluralResource(R.plurals.issue, issueList.size()));
    // Set to none so redrawing from the cache is not announced; a server result sets polite just
    // before calling this method.
    ViewCompat.setAccessibilityLiveRegion(this.labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

    IssueAdapter issueAdapter = new IssueAdapter(this, issueList);
    this.listViewIssues.setAdapter(issueAdapter);

    // late initialize the empty view
    this.labelEmptyListView.setText(getResources().getString(R.string.labelEmptyIssueList));

    // restore the list position
    this.listViewIssues.setSelection(this.listPosition);
    this.listViewIssues.setOnScrollListener(new AbsListView.OnScrollListener() {
      @Override
      public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        if (JournalDetailsActivity.this.listPosition != firstVisibleItem) {
          JournalDetailsActivity.this.listPosition = firstVisibleItem;
        }
      }

      @Override
      public void onScrollStateChanged(AbsListView absListView, int i) {
      }

    });
  }

  private void prepareIssueListRequest() {
    ViewCompat.setAccessibilityLiveRegion(this.labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
    this.labelHeading.setText(ApplicationInstance.getPluralResource(R.plurals.issue, 0));

    // Clearing the adapter and listener shows the empty view with the wait message and stops the
    // old list from overwriting listPosition.
    this.listViewIssues.setAdapter(null);
    this.listViewIssues.setOnScrollListener(null);

    ViewCompat.setAccessibilityLiveRegion(this.labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
    this.labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));

    // If a request is still running no new one is submitted; the running one will refill the list.
    if (issueListRequest == null || issueListRequest.isDone()) {
      issueListRequest = executorService.submit(() -> {
        HttpCookie sessionCookie = null;
        try {
          // Each request logs in, fetches and logs out again, so no session outlives one request.
          sessionCookie = ServerUtilities.login();

          ArrayList<Issue> issueList = ServerUtilities.getIssueList(journal.getPublicationCode(), sessionCookie);

          // log out again
          ServerUtilities.logout(sessionCookie);

          // cache the list of issues
          ApplicationInstance.getInstance().setCachedIssueList(journal, issueList);

          // Views may only be touched on the main thread, so results are posted to the main
          // looper.
          handler.post(() -> {
            ViewCompat.setAccessibilityLiveRegion(this.labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
            fillListView(issueList);
          });
        }
        catch (ServerCommunicationException ex) {
          // log out again, also when the issue list failed
          if (sessionCookie != null) {
            ServerUtilities.logout(sessionCookie);
          }
          handler.post(() -> {
            ViewCompat.setAccessibilityLiveRegion(this.labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
            labelEmptyListView.setText(ServerUtilities.getErrorMessageForReturnCode(ex.getReturnCode()));

            // show the login dialog if the authentication failed; after the state is saved the
            // dialog can't be shown, and the request runs again when the activity resumes
            if ((ex.getReturnCode() == ServerUtilities.RC_ACCESS_DENIED) && !getSupportFragmentManager().isStateSaved()) {
              LoginDialog.newInstance().show(getSupportFragmentManager(), "login");
            }
          });
        }
      });
    }
  }

  // ============================================================================
  // Inner classes
  // ============================================================================

  /**
   * <p>Encapsulates an array of {@link Issue} objects, which can be converted to a list of views for
   * presentation by an AdapterView. This is a custom implementation which allows to format only certain elements
   * of a view.</p>
   */
  public class IssueAdapter
      extends ArrayAdapter<Issue> {
    // ======================================================
    // Fields
    // ======================================================

    private Context context;
    private ArrayList<Issue> issueList;

    // ======================================================
    // Constructor
    // ======================================================

    /**
     * Creates a new instance of IssueAdapter with the list of issues to show.
     */
    public IssueAdapter(Context context, ArrayList<Issue> issueList) {
      // The list is held here rather than given to the superclass, so getCount and getItem are
      // overridden to read it.
      super(context, R.layout.list_item_issue);

      this.context = context;
      this.issueList = issueList;
    }

    // ======================================================
    // Methods of the superclass
    // ======================================================

    /**
     * Returns a view that displays the issue at the specified position with its status icon and its name.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
      EntryHolder entryHolder;
      View rowView;

      Issue issue = getItem(position);

      /*
       * When the View is not null, the View has already been created, hence only the content has to be changed.
       * This is accessed with getTag from the object that is assigned to the convert view.
       */
      if (convertView == null) {
        // Rows are inflated only when no recycled view exists; the holder avoids repeated
        // findViewById on reuse.
        rowView = LayoutInflater.from(this.context).inflate(R.layout.list_item_issue, parent, false);

        entryHolder = new EntryHolder();
        entryHolder.imageIssueStatus = rowView.findViewById(R.id.imageIssueStatus);
        entryHolder.labelIssueName = rowView.findViewById(R.id.labelIssueName);
        rowView.setTag(entryHolder);
      }
      else {
        rowView = convertView;
        entryHolder = (EntryHolder) rowView.getTag();
      }

      // The loaded state takes precedence over read and unread; a read issue gets no content
      // description.
      if(issue instanceof LoadedIssue) {
        entryHolder.imageIssueStatus.setImageResource(R.drawable.loaded);
        entryHolder.imageIssueStatus.setContentDescription(context.getResources().getString(R.string.imageLoaded));
      }
      else if(!issue.isRead()) {
        entryHolder.imageIssueStatus.setImageResource(R.drawable.unread);
        entryHolder.imageIssueStatus.setContentDescription(context.getResources().getString(R.string.imageUnread));
      }
      else {
        entryHolder.imageIssueStatus.setImageResource(R.drawable.read);
        entryHolder.imageIssueStatus.setContentDescription(null);
      }

      entryHolder.labelIssueName.setText(issue.getIssueName());

      return rowView;
    }

    @Override
    public int getCount() {
      // A null list is shown as empty instead of failing.
      return (this.issueList == null ? 0 : this.issueList.size());
    }

    @Override
    public Issue getItem(int index) {
      return (this.issueList == null ? null : this.issueList.get(index));
    }

    private class EntryHolder {
      public ImageView imageIssueStatus;
      public TextView labelIssueName;
    }
  }

}

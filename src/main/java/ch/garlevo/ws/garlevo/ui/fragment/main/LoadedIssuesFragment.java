/*
 * Lists the issues stored in the local database, reading them again on every resume and whenever a
 * delete dialog reports deleted issues. The read runs on a single background thread. Its result is
 * posted to the main thread, which fills the list, the count heading and the empty-list text. A
 * tap opens a load dialog for the issue and a long press opens a delete dialog for it. The options
 * menu offers a search across all loaded issues and a delete-all action. The first visible row is
 * tracked while scrolling and saved with the instance state.
 */
package ch.garlevo.ws.garlevo.ui.fragment.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentResultListener;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.UiHelper;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.ui.dialog.DeleteLoadedIssuesDialog;
import ch.garlevo.ws.garlevo.ui.dialog.LoadIssueDialog;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fragment shows the loaded issues in a list view.
 */
public class LoadedIssuesFragment extends Fragment implements FragmentResultListener {
    /**
     * Bundle key for the scroll position saved in onSaveInstanceState and read back in
     * onViewCreated.
     */
    private static final String KEY_LIST_POSITION = "listPosition";

    private TextView labelHeading;
    private TextView labelEmptyListView;
    private ListView listViewLoadedIssues;

    private int listPosition;

    /**
     * Handle of the last submitted database read; a new read is only submitted when this is null
     * or done.
     */
    private Future databaseRequest;

    /**
     * A single worker thread keeps database reads off the UI thread; it is shut down in onDestroy.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Brings the read result back to the main thread, where the views may be changed.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    public static LoadedIssuesFragment newInstance() {
        return new LoadedIssuesFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Wait for results from the 'DeleteLoadedIssuesDialog' dialog.
        getChildFragmentManager().setFragmentResultListener(DeleteLoadedIssuesDialog.REQUEST_ISSUES_DELETED, this, this);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // After a delete, the list is cleared and read again from the database.
        if (requestKey.equals(DeleteLoadedIssuesDialog.REQUEST_ISSUES_DELETED)) {
            prepareDatabaseRequest();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_fragment_loaded_issues, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // Re-tints the search icon each time the menu is prepared; the menu resource must contain
        // this item, since findItem's result is passed on unchecked.
        UiHelper.tintMenuIcon(getActivity(), menu.findItem(R.id.menuItemSearchInAllLoadedIssues), R.color.image);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Search in all loaded issues.
        if (item.getItemId() == R.id.menuItemSearchInAllLoadedIssues) {
            ReadIssueActivity.searchInAllLoadedIssues(getActivity());
            // Returning true marks the item as handled.
            return true;
        }

        // Delete all issues.
        if (item.getItemId() == R.id.menuItemDeleteAllLoadedIssues) {
            DeleteLoadedIssuesDialog dialog = DeleteLoadedIssuesDialog.deleteAll();
            // Shown on the child fragment manager, where onCreate registered for the deletion
            // result.
            dialog.show(getChildFragmentManager(), "DeleteLoadedIssuesDialog");
            return true;
        }

        // Unhandled items return false so other handlers can process them.
        return false;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Needed so that onCreateOptionsMenu and onOptionsItemSelected are called for this
        // fragment.
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.layout_heading_and_list_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt(KEY_LIST_POSITION);
        }
        else {
            listPosition = 0;
        }

        listViewLoadedIssues = view.findViewById(R.id.listView);

        listViewLoadedIssues.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                LoadedIssue loadedIssue = (LoadedIssue)parent.getItemAtPosition(position);
                // No dialog opens if the row holds no issue.
                if (loadedIssue != null) {
                    LoadIssueDialog dialog = LoadIssueDialog.newInstance(loadedIssue);
                    dialog.show(getChildFragmentManager(), "LoadIssueDialog");
                }
            }
        });

        listViewLoadedIssues.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                // Deletes only the pressed issue; returning true consumes the long press, so the
                // normal click and its load dialog do not fire as well.
                DeleteLoadedIssuesDialog dialog = DeleteLoadedIssuesDialog.delete((LoadedIssue)parent.getItemAtPosition(position));
                dialog.show(getChildFragmentManager(), "DeleteLoadedIssuesDialog");
                return true;
            }
        });

        labelHeading = view.findViewById(R.id.labelHeading);
        labelEmptyListView = view.findViewById(R.id.labelEmptyListView);

        // With a null or empty adapter the list view shows this label instead, which carries the
        // waiting or empty-list text.
        listViewLoadedIssues.setEmptyView(labelEmptyListView);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putInt(KEY_LIST_POSITION, listPosition);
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

    @Override
    public void onResume() {
        super.onResume();

        labelEmptyListView.setText(getResources().getString(R.string.labelEmptyLoadedIssueList));

        // Reading on every resume picks up issues added or removed while the fragment was not
        // visible.
        prepareDatabaseRequest();
    }

    /**
     * Resets the heading to zero, removes the adapter and scroll listener, and shows the
     * please-wait message. It then submits a database read unless one is still running. The label
     * needs no visibility change, because with no adapter the list view shows it as its empty
     * view.
     */
    private void prepareDatabaseRequest() {
        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        labelHeading.setText(ApplicationInstance.getPluralResource(R.plurals.issue, 0));

        listViewLoadedIssues.setAdapter(null);
        // Detached before the list refills, so clearing the adapter cannot overwrite the stored
        // position.
        listViewLoadedIssues.setOnScrollListener(null);

        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));

        if (databaseRequest == null || databaseRequest.isDone()) {
            databaseRequest = executorService.submit(() -> {
                // The database is read on the worker thread, not in the posted block.
                ArrayList<LoadedIssue> loadedIssueList = AccessDatabase.getInstance().getLoadedIssueList(null, null);

                handler.post(() -> {
                    // A fragment that left meanwhile reads the list again when it resumes.
                    if (!isAdded()) {
                        return;
                    }
                    ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
                    // The heading shows the number of rows read, with the matching plural form.
                    labelHeading.setText(ApplicationInstance.getPluralResource(R.plurals.issue, loadedIssueList.size()));

                    ArrayAdapter<LoadedIssue> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, loadedIssueList);
                    listViewLoadedIssues.setAdapter(arrayAdapter);

                    // Replaces the wait message, so an empty result reads as an empty list and not
                    // as still loading.
                    labelEmptyListView.setText(ApplicationInstance.getStringResource(R.string.labelEmptyLoadedIssueList));

                    // Placed after setAdapter, so the stored row index refers to the new rows.
                    listViewLoadedIssues.setSelection(listPosition);
                    // Keeps listPosition equal to the first visible row while the user scrolls.
                    listViewLoadedIssues.setOnScrollListener(new AbsListView.OnScrollListener() {
                        @Override
                        public void onScrollStateChanged(AbsListView view, int scrollState) {
                        }

                        @Override
                        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                            if (listPosition != firstVisibleItem) {
                                listPosition = firstVisibleItem;
                            }
                        }
                    });
                });
            });
        }
    }
}

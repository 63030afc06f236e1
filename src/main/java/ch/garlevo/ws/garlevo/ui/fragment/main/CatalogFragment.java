/*
 * Shows catalog journals as a tappable list: either only the favorites, or all journals in the
 * languages selected in the settings, chosen by a flag given at creation. On resume it uses the
 * application-wide cached journal list if there is one. Otherwise it submits a background task
 * that logs in, fetches the list, logs out, stores the list in the cache and posts it back to the
 * main thread. A login or logout result from a child dialog clears the list and fetches it again.
 * The first visible row is tracked while scrolling and saved with the instance state, so the list
 * reopens at the same place.
 */
package ch.garlevo.ws.garlevo.ui.fragment.main;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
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
import ch.garlevo.ws.garlevo.data.journal.Journal;
import ch.garlevo.ws.garlevo.server.ServerCommunicationException;
import ch.garlevo.ws.garlevo.server.ServerUtilities;
import ch.garlevo.ws.garlevo.ui.activity.JournalDetailsActivity;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LoginDialog;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LogoutDialog;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.net.HttpCookie;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * Fragment which shows the catalog in a list view.
 */
public class CatalogFragment extends Fragment implements FragmentResultListener {
    /**
     * Argument key under which newInstance stores the favorites flag that onViewCreated reads
     * back.
     */
    private static final String KEY_ONLY_FAVORITES = "onlyFavorites";

    private TextView labelHeading;
    private TextView labelEmptyListView;
    private ListView listViewJournals;

    /**
     * Index of the first visible row: updated by the scroll listener, saved in onSaveInstanceState
     * and applied with setSelection after each fill.
     */
    private int listPosition;
    private boolean onlyFavorites;

    /**
     * Handle of the last submitted catalog task; a new task is only submitted when this is null or
     * done, so triggers during a running fetch only reset the UI to the waiting state.
     */
    private Future catalogRequest;

    /**
     * A single worker thread runs the network tasks one after another; it is shut down in
     * onDestroy.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Posts work to the main looper, because results produced on the worker thread must be applied
     * to the views on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    public static CatalogFragment newInstance(boolean onlyFavorites) {
        CatalogFragment fragment = new CatalogFragment();
        Bundle bundle = new Bundle();
        bundle.putBoolean(KEY_ONLY_FAVORITES, onlyFavorites);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Wait for the login and logout results.
        getChildFragmentManager().setFragmentResultListener(LoginDialog.REQUEST_LOGGED_IN, this, this);
        getChildFragmentManager().setFragmentResultListener(LogoutDialog.REQUEST_LOGGED_OUT, this, this);
    }

    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        // Both results skip the cache and start a fresh fetch through prepareCatalogRequest.
        if (requestKey.equals(LoginDialog.REQUEST_LOGGED_IN) || requestKey.equals(LogoutDialog.REQUEST_LOGGED_OUT)) {
            prepareCatalogRequest();
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.layout_heading_and_list_view, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Requires arguments to be set, as newInstance does; otherwise getArguments() returns null
        // here.
        onlyFavorites = getArguments().getBoolean(KEY_ONLY_FAVORITES);

        // Without saved state, as on first creation, the list starts at the top.
        if (savedInstanceState != null) {
            listPosition = savedInstanceState.getInt("listPosition");
        }
        else {
            listPosition = 0;
        }

        listViewJournals = view.findViewById(R.id.listView);

        listViewJournals.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Rows hold the Journal objects handed to the ArrayAdapter in fillListView, so the
                // cast matches.
                JournalDetailsActivity.start(getContext(), (Journal)parent.getItemAtPosition(position));
            }
        });

        labelHeading = view.findViewById(R.id.labelHeading);
        labelEmptyListView = view.findViewById(R.id.labelEmptyListView);

        // When the adapter is null or empty, the list view shows this label instead; the waiting
        // and error messages are written into it.
        listViewJournals.setEmptyView(labelEmptyListView);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("listPosition", listPosition);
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
        // The cache is application-wide, so a list fetched by one instance of this fragment is
        // reused by another without a second request.
        ArrayList<Journal> journalList = ApplicationInstance.getInstance().getCachedJournalList();
        if (journalList != null) {
            fillListView(journalList);
        }
        else {
            prepareCatalogRequest();
        }
    }

    /**
     * Copies the matching journals from rawJournalList into a new list, without changing the raw
     * list, and shows them. With onlyFavorites the language filter is skipped: a favorite in an
     * unselected language appears in the favorites list but not in the full one.
     */
    private void fillListView(@NonNull ArrayList<Journal> rawJournalList) {
        ArrayList<Journal> sortedJournalList = new ArrayList<>();

        ArrayList<Locale> languageList = SettingsManager.getInstance().getSelectedJournalLanguageList();
        for (Journal journal : rawJournalList) {
            if (onlyFavorites) {
                if (journal.isFavorite()) {
                    sortedJournalList.add(journal);
                }
            }
            else if (languageList.contains(journal.getLanguage())) {
                sortedJournalList.add(journal);
            }
        }

        // The heading counts the filtered list, not the raw one; e.g. 3 favorites out of 40
        // journals gives the plural form for 3.
        labelHeading.setText(ApplicationInstance.getPluralResource(onlyFavorites ? R.plurals.favorite : R.plurals.journal, sortedJournalList.size()));
        // Reset to none after the text change; the request path sets the heading to polite just
        // before calling this method.
        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);

        ArrayAdapter<Journal> arrayAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, sortedJournalList);
        listViewJournals.setAdapter(arrayAdapter);

        if (onlyFavorites) {
            labelEmptyListView.setText(getResources().getString(R.string.labelEmptyFavoriteJournalList));
        }
        else {
            labelEmptyListView.setText(getResources().getString(R.string.labelEmptyJournalList));
        }

        // Must follow setAdapter, because the selection refers to rows of the new adapter.
        listViewJournals.setSelection(listPosition);
        // prepareCatalogRequest detaches this listener before clearing the adapter, so clearing
        // the list cannot overwrite the stored position.
        listViewJournals.setOnScrollListener(new AbsListView.OnScrollListener() {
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
    }

    /**
     * Puts the UI into a waiting state: zero count in the heading, no adapter and a please-wait
     * label. It then submits the fetch unless one is still running. It ignores the cache, so it
     * serves both the first load and the refresh after a login or logout.
     */
    private void prepareCatalogRequest() {
        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        labelHeading.setText(ApplicationInstance.getPluralResource(R.plurals.journal, 0));

        listViewJournals.setAdapter(null);
        listViewJournals.setOnScrollListener(null);

        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
        labelEmptyListView.setText(getResources().getString(R.string.messagePleaseWait));
        // Made visible explicitly because a previous successful result hid it.
        labelEmptyListView.setVisibility(View.VISIBLE);

        if (catalogRequest == null || catalogRequest.isDone()) {
            // The worker task logs in, reads the list, logs out, caches the list and then posts
            // the display step.
            catalogRequest = executorService.submit(() -> {
                HttpCookie cookie = null;
                try {
                    cookie = ServerUtilities.login();
                    ArrayList<Journal> journalList = ServerUtilities.getJournalList(cookie);
                    // The session is ended as soon as the list is read; the cookie is not kept.
                    ServerUtilities.logout(cookie);

                    // The cache is written on the worker thread before posting, so a fragment that
                    // is no longer added still finds the list on its next onResume.
                    ApplicationInstance.getInstance().setCachedJournalList(journalList);

                    // List views may only be touched on the main thread, so the result is posted
                    // to the main looper instead of being applied inside the executor task.
                    // A fragment that left meanwhile fills its list from the cache when it resumes.
                    handler.post(() -> {
                        if (!isAdded()) {
                            return;
                        }
                        ViewCompat.setAccessibilityLiveRegion(labelHeading, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
                        // Hidden before filling; if the filtered list is empty, setting the
                        // adapter lets the list view show the label again, with the empty-list
                        // text.
                        labelEmptyListView.setVisibility(View.GONE);
                        fillListView(journalList);
                    });
                }
                catch(ServerCommunicationException e) {
                    // A session that the journal list failed in is ended too.
                    if (cookie != null) {
                        ServerUtilities.logout(cookie);
                    }
                    // The error text goes into the empty-list label, which is visible from the
                    // waiting state and is announced politely.
                    handler.post(() -> {
                        ViewCompat.setAccessibilityLiveRegion(labelEmptyListView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
                        // ServerUtilities maps the return code to the message shown.
                        labelEmptyListView.setText(ServerUtilities.getErrorMessageForReturnCode(e.getReturnCode()));
                        // RC_ACCESS_DENIED: ask the user to log in.
                        if (isAdded() && e.getReturnCode() == ServerUtilities.RC_ACCESS_DENIED) {
                            // Shown on the child fragment manager, where onCreate registered for
                            // the login result, so a login result reaches onFragmentResult.
                            LoginDialog dialog = LoginDialog.newInstance();
                            dialog.show(getChildFragmentManager(), "login");
                        }
                    });
                }
            });
        }
    }
}

/*
 * Shows the table of contents of a loaded issue as an expandable list of sections and articles,
 * and lets the user search either inside the selected issue or across all loaded issues. Between
 * onResume and onPause the fragment binds to ReadIssueService and listens for its local
 * broadcasts, so a newly loaded issue or a changed article updates the list. Searches run on a
 * single background thread against AccessDatabase, and their results go back to the service on the
 * main thread. Section grouping, header and row views, and accessibility texts come from the inner
 * LoadedIssueAdapter, which regroups the issue's articles on every query.
 */
package ch.garlevo.ws.garlevo.ui.fragment.read_issue;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.BulletSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.TextChangedListener;
import ch.garlevo.ws.garlevo.ui.UiHelper;
import ch.garlevo.ws.garlevo.ui.activity.tabs.AbstractTabsActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.AbstractTabsActivityCommunicator;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity.SearchMode;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivityCommunicator;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.ReadIssueService;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

public class ArticleListFragment extends Fragment implements ServiceConnection
{

    /**
     * Bundle keys that carry the search text and the first visible list row across recreation.
     */
    private static final String KEY_SEARCH_TERM = "searchTerm";
    private static final String KEY_LIST_POSITION = "listPosition";

    /**
     * True only between a successful onServiceConnected and the next onPause or
     * onServiceDisconnected; it decides whether onPause unregisters the broadcast receiver.
     */
    private boolean                           serviceBound;
    private ReadIssueService                  readIssueService;
    private AbstractTabsActivityCommunicator  abstractTabsActivityCommunicator;
    private ReadIssueActivityCommunicator     readIssueActivityCommunicator;
    /**
     * A single worker thread, so database searches never run in parallel; it is shut down in
     * onDestroy.
     */
    private ExecutorService                   executorService  = Executors.newSingleThreadExecutor();
    /**
     * Main-thread handler that background searches use to hand their results to the UI and the
     * service.
     */
    private Handler                           handler          = new Handler(Looper.getMainLooper());
    /**
     * Latest submitted search, checked by startSearch so a new request is only submitted once this
     * one is done.
     */
    private Future                            databaseRequest;
    private TextView                          labelIssueName;
    private EditText                          editSearch;
    private ImageButton                       buttonClearSearch;
    private ExpandableListView                listViewTOC;
    private TextView                          labelEmptyArticleList;
    /**
     * First visible row, updated by the scroll listener and saved in onSaveInstanceState; a new
     * search sets it back to 0.
     */
    private int                               listPosition;

    /**
     * Reacts to the service's local broadcasts: a loaded issue clears the UI and, if the extra
     * holds an issue, shows it; a changed article only refreshes and re-scrolls the current list.
     */
    private BroadcastReceiver                 mMessageReceiver = new BroadcastReceiver()
                                                               {
                                                                   @Override
                                                                   public void onReceive(final Context context, final Intent intent)
                                                                   {
                                                                       final String intentAction = intent.getAction();
                                                                       if (intentAction.equals(ReadIssueService.BROADCAST_ISSUE_LOADED))
                                                                       {
                                                                           resetUi();
                                                                           final LoadedIssue loadedIssue = (LoadedIssue) intent
                                                                                   .getSerializableExtra(ReadIssueService.BROADCAST_ISSUE_LOADED_EXTRA_NEW_ISSUE);
                                                                           if (loadedIssue != null)
                                                                               showIssue(loadedIssue);
                                                                       }
                                                                       else if (intentAction.equals(ReadIssueService.BROADCAST_ARTICLE_CHANGED))
                                                                           updateListView();
                                                                   }
                                                               };

    /**
     * Takes no arguments, so no arguments Bundle is set.
     */
    public static ArticleListFragment newInstance()
    {
        return new ArticleListFragment();
    }

    /**
     * Keeps the hosting activity under its two communicator interfaces. Each stays null if the
     * host is not of that type. resetUi, startSearch and the click handlers call
     * readIssueActivityCommunicator without a null check, so this fragment expects a
     * ReadIssueActivity host.
     */
    @Override
    public void onAttach(final Context context)
    {
        super.onAttach(context);
        if (context instanceof AppCompatActivity)
        {
            final AppCompatActivity activity = (AppCompatActivity) context;
            if (activity instanceof AbstractTabsActivity)
                abstractTabsActivityCommunicator = (AbstractTabsActivity) activity;
            if (activity instanceof ReadIssueActivity)
                readIssueActivityCommunicator = (ReadIssueActivity) activity;
        }
        // Starts each attachment unbound; the binding itself only happens in onResume.
        serviceBound = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_article_list, container, false);
    }

    /**
     * Wires the views and their listeners. After recreation it restores the saved search text and
     * list position; otherwise it starts with an empty term and position 0.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        String searchTerm = "";
        if (savedInstanceState != null)
        {
            searchTerm = savedInstanceState.getString(KEY_SEARCH_TERM);
            listPosition = savedInstanceState.getInt(KEY_LIST_POSITION);
        }
        else
            listPosition = 0;
        labelIssueName = view.findViewById(R.id.labelIssueName);
        editSearch = view.findViewById(R.id.editSearch);
        editSearch.setText(searchTerm);
        editSearch.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(final TextView v, final int actionId, final KeyEvent event)
            {
                // Only the IME search action, as UiHelper judges it, runs a search; returning
                // false for other actions lets the default handling go on.
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_SEARCH, event))
                {
                    // Search logic
                    UiHelper.hideKeyboard(ArticleListFragment.this);
                    // A fresh search shows its results from the top.
                    listPosition = 0;
                    startSearch();
                    return true;
                }
                return false;
            }
        });
        editSearch.addTextChangedListener(new TextChangedListener<EditText>(editSearch)
        {
            @Override
            public void onTextChanged(final EditText target, final Editable s)
            {
                // Runs on every text change, so the clear button and empty-list label follow the
                // field's content.
                showOrHideSearchFieldControls();
            }
        });
        buttonClearSearch = view.findViewById(R.id.buttonClearSearch);
        buttonClearSearch.setContentDescription(ApplicationInstance.getStringResource(R.string.buttonClearSearch));
        // Clearing the field does different things by mode. Across all issues it sends QUIT_ACTION
        // to the service and empties the list. In the selected issue it searches again with the
        // now empty term, which reloads that issue without a filter.
        buttonClearSearch.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(final View v)
            {
                editSearch.setText("");
                if (readIssueActivityCommunicator.getSearchMode() == SearchMode.IN_ALL_ISSUES)
                {
                    final Intent intent = new Intent(getActivity(), ReadIssueService.class);
                    intent.setAction(ReadIssueService.QUIT_ACTION);
                    getActivity().startService(intent);
                    resetUi();
                }
                else
                    startSearch();
            }
        });
        listViewTOC = view.findViewById(R.id.listViewTOC);
        // An article tap sends it to the service with SELECT_ARTICLE_ACTION and then switches the
        // host to tab 1. The click is always consumed, even when no adapter is set.
        listViewTOC.setOnChildClickListener(new ExpandableListView.OnChildClickListener()
        {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id)
            {
                LoadedIssueAdapter loadedIssueAdapter = (LoadedIssueAdapter) parent.getExpandableListAdapter();
                if (loadedIssueAdapter != null)
                {
                    Intent intent = new Intent(getActivity(), ReadIssueService.class);
                    intent.setAction(ReadIssueService.SELECT_ARTICLE_ACTION);
                    intent.putExtra(ReadIssueService.SELECT_ARTICLE_ACTION_EXTRA_ARTICLE, loadedIssueAdapter.getChild(groupPosition, childPosition));
                    getActivity().startService(intent);
                    abstractTabsActivityCommunicator.switchFragment(1);
                }
                return true;
            }
        });
        listViewTOC.setOnScrollListener(new AbsListView.OnScrollListener()
        {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState)
            {

            }

            // Records the first visible row so onSaveInstanceState can store it.
            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
            {
                if (listPosition != firstVisibleItem)
                    listPosition = firstVisibleItem;
            }
        });
        labelEmptyArticleList = view.findViewById(R.id.labelEmptyArticleList);
        // With no adapter or an empty one, the list shows this label, whose text
        // showOrHideSearchFieldControls sets by state.
        listViewTOC.setEmptyView(labelEmptyArticleList);
    }

    /**
     * Keeps the typed search text and the scroll position; onViewCreated reads both back.
     */
    @Override
    public void onSaveInstanceState(final Bundle outState)
    {
        super.onSaveInstanceState(outState);
        outState.putString(KEY_SEARCH_TERM, editSearch.getText().toString());
        outState.putInt(KEY_LIST_POSITION, listPosition);
    }

    /**
     * Clears the list and submits a database search for the current text in the activity's search
     * mode. The term, mode and service reference are captured on the main thread before the task
     * runs. If an earlier search is still running, no task is submitted and only the list is
     * cleared.
     */
    private void startSearch()
    {
        final String searchTerm = editSearch.getText().toString();
        final SearchMode searchMode = readIssueActivityCommunicator.getSearchMode();
        // Read here, as onPause may clear the field while the search runs.
        final ReadIssueService readIssueService = this.readIssueService;
        listViewTOC.setAdapter((ExpandableListAdapter) null);                               // reset data
        // Only start new request if there's no other search request running
        if (databaseRequest == null || databaseRequest.isDone())
        {
            // Runs on the executor thread. Each branch builds a LoadedIssue and posts it to the
            // main thread; the database is never queried on the UI thread.
            databaseRequest = executorService.submit(() -> {
                switch (searchMode)
                {
                    case IN_ALL_ISSUES:
                        final ArrayList<Article> searchResultArticleList = new ArrayList<>();
                        // Every article of each issue that the database returns for the term is
                        // copied with its section replaced by the search-result label. That puts
                        // all hits in one adapter group. Each title gets a second line naming its
                        // source issue, for example "Title\nIssue name".
                        for (final LoadedIssue issue : AccessDatabase.getInstance().getLoadedIssueList(null, searchTerm))
                            for (final Article article : issue.getArticleList())
                            {
                                final String section = getResources().getString(R.string.labelArticleSectionSearchResult);
                                final String title = String.format("%1$s\n%2$s", article.getTitle(), issue.toString());
                                searchResultArticleList.add(new Article(section, title, article.getContent(), article.getLanguage(), article.getAuthor(),
                                                                        article.getHalftitle1(), article.getHalftitle2(), article.getLead()));
                            }
                        Timber.d("num of search results: %1$d", searchResultArticleList.size());

                        // Build an issue from the result
                        final Issue issueSearchResult = new Issue(LoadedIssue.PC_SEARCH_IN_ALL_ISSUES, new Date(), null, new Date());
                        final String publicationName = String.format(ApplicationInstance.getStringResource(R.string.publicationNameSearchInAllLoadedIssues), searchTerm);
                        final LoadedIssue loadedIssueSearchResult = new LoadedIssue(issueSearchResult, publicationName, searchTerm, searchResultArticleList);
                        // Post to UI/main thread
                        handler.post(() -> {
                            ApplicationInstance.getInstance().setLastSearchInAllIssues(loadedIssueSearchResult);
                            ReadIssueService.loadIssue(loadedIssueSearchResult);
                        });
                        break;
                    case IN_SELECTED_ISSUE:
                        // Needs a bound service with a current issue; otherwise this mode does
                        // nothing. The issue is reloaded by publication code and ISO date,
                        // filtered by the term.
                        if (readIssueService != null && readIssueService.getIssue() != null)
                        {
                            final LoadedIssue loadedIssue = AccessDatabase.getInstance().getLoadedIssue(readIssueService.getIssue().getPublicationCode(),
                                                                                                        readIssueService.getIssue().getPublicationDateInIsoFormat(),
                                                                                                        searchTerm);
                            // Post to UI/main thread
                            handler.post(() -> {
                                // Stored as the last opened issue, which onServiceConnected
                                // restores in this mode.
                                SettingsManager.getInstance().setLastOpenedIssue(loadedIssue);
                                ReadIssueService.loadIssue(loadedIssue);
                            });
                        }
                        break;
                }
            });
        }
    }

    /**
     * Undoes onResume's binding. The receiver is unregistered and the service reference cleared
     * only if onServiceConnected had completed.
     */
    @Override
    public void onPause()
    {
        super.onPause();
        // The binding of onResume is released even before it connects; unregistering is tied to
        // the flag, so it runs only after a successful onServiceConnected.
        ApplicationInstance.getContext().unbindService(this);
        if (serviceBound)
        {
            readIssueService = null;
            serviceBound = false;
            LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mMessageReceiver);
        }
    }

    /**
     * Shutdown lets a search that is already running finish, but later submits would be rejected;
     * onDestroy is the last point this fragment uses the executor.
     */
    @Override
    public void onDestroy()
    {
        super.onDestroy();
        executorService.shutdown();
    }

    /**
     * Clears the list first so nothing old shows while the bind is pending. It keeps the soft
     * keyboard hidden and binds with BIND_AUTO_CREATE; the list is filled once onServiceConnected
     * runs.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        resetUi();
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        ApplicationInstance.getContext().bindService(new Intent(ApplicationInstance.getContext(), ReadIssueService.class), this, Context.BIND_AUTO_CREATE);
    }

    /**
     * Stores the service, subscribes to its issue-loaded and article-changed broadcasts, and
     * restores the last result for the current mode. Across all issues that is the last search
     * result; otherwise it is the last opened issue.
     */
    @Override
    public void onServiceConnected(final ComponentName className, final IBinder service)
    {
        // A connection can arrive after the fragment was detached, in which case it is ignored and
        // serviceBound stays false.
        if (isAdded())
        {
            readIssueService = ((ReadIssueService.MyBinder) service).getService();
            serviceBound = true;
            // Register to local broadcast manager to get notified if another issue has been loaded
            final IntentFilter filter = new IntentFilter();
            filter.addAction(ReadIssueService.BROADCAST_ISSUE_LOADED);
            filter.addAction(ReadIssueService.BROADCAST_ARTICLE_CHANGED);
            LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mMessageReceiver, filter);

            // Show last search result issue in ui (if available)
            final LoadedIssue lastSearchResult;
            if (readIssueActivityCommunicator.getSearchMode() == SearchMode.IN_ALL_ISSUES)
                lastSearchResult = ApplicationInstance.getInstance().getLastSearchInAllIssues();
            else
                lastSearchResult = SettingsManager.getInstance().getLastOpenedIssue();
            if (lastSearchResult != null)
            {
                // If the service already holds an equal issue, its own instance is shown, which
                // keeps its selected article. Otherwise the stored issue is handed to the service
                // to load.
                if (readIssueService.getIssue() != null && readIssueService.getIssue().equals(lastSearchResult))
                    showIssue(readIssueService.getIssue());
                else
                    ReadIssueService.loadIssue(lastSearchResult);
            }
        }
    }

    /**
     * Clears the service reference and the flag. The receiver stays registered, and onPause then
     * skips unregistering because serviceBound is false.
     */
    @Override
    public void onServiceDisconnected(final ComponentName className)
    {
        readIssueService = null;
        serviceBound = false;
    }

    /**
     * Fills the header, search field and list for the issue. The issue's search term is copied
     * into the field, which fires the text listener. A new adapter replaces the old one, and
     * updateListView then expands groups and scrolls to the selected article.
     */
    private void showIssue(final LoadedIssue issue)
    {
        labelIssueName.setText(issue.toString());
        labelIssueName.setVisibility(View.VISIBLE);
        editSearch.setText(issue.getSearchTerm());
        editSearch.setVisibility(View.VISIBLE);
        listViewTOC.setAdapter(new LoadedIssueAdapter(getContext(), issue));
        updateListView();
    }

    /**
     * Returns to the idle state: no issue name, no adapter, and a search field shown only in the
     * search-in-all-issues mode.
     */
    private void resetUi()
    {
        labelIssueName.setVisibility(View.GONE);
        editSearch.setVisibility((readIssueActivityCommunicator.getSearchMode() == SearchMode.IN_ALL_ISSUES) ? View.VISIBLE : View.GONE);
        showOrHideSearchFieldControls();
        listViewTOC.setAdapter((ExpandableListAdapter) null);
    }

    /**
     * The clear button's visibility serves as the current state, so each branch runs only on a
     * change between empty and non-empty text. Text that is typed shows the button, switches the
     * empty label to the no-results text and expands every group. Text that is cleared hides the
     * button and picks the empty label by mode.
     */
    private void showOrHideSearchFieldControls()
    {
        if (!TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.GONE)
        {
            // Show search field controls
            buttonClearSearch.setVisibility(View.VISIBLE);
            labelEmptyArticleList.setText(getResources().getString(R.string.labelNoSearchResults));

            final LoadedIssueAdapter adapter = (LoadedIssueAdapter) listViewTOC.getExpandableListAdapter();
            if (adapter != null)
                for (int i = 0; i < adapter.getGroupCount(); i++)
                    listViewTOC.expandGroup(i);
        }
        else if (TextUtils.isEmpty(editSearch.getText()) && buttonClearSearch.getVisibility() == View.VISIBLE)
        {
            // Hide search field controls
            buttonClearSearch.setVisibility(View.GONE);
            labelEmptyArticleList.setText(readIssueActivityCommunicator.getSearchMode() == SearchMode.IN_ALL_ISSUES
                    ? getResources().getString(R.string.labelStartSearch)
                    : getResources().getString(R.string.labelNoIssue));
        }
    }

    /**
     * Refreshes the rows, then expands groups and moves the list toward the selected article. The
     * first pass expands every group if the issue has a search term, otherwise only the group with
     * the selected article. The second pass adds up rows before that article: one for each
     * collapsed group, all articles for each expanded group without it, and the article's index in
     * its own group. Example: collapsed A, expanded B with 3 articles, selected article at index 2
     * of expanded C gives 1 + 3 + 2 = 6.
     */
    private void updateListView()
    {
        LoadedIssueAdapter adapter = (LoadedIssueAdapter) listViewTOC.getExpandableListAdapter();
        if (adapter != null)
        {
            adapter.notifyDataSetChanged();
            // Scroll list appropriately
            if (readIssueService != null && readIssueService.getIssue() != null)
            {
                final LoadedIssue issue = readIssueService.getIssue();
                int totalNumOfVisibleItems = 0;
                // Expand all sections when searching, otherwise the section of the selected article
                for (int i = 0; i < adapter.getGroupCount(); i++)
                {
                    // indexOf uses Article.equals, so -1 means the selected article is not in this
                    // section.
                    int indexOfSelectedArticleInSection = adapter.getArticleListFor(i).indexOf(issue.getSelectedArticle());
                    if (issue.hasSearchTerm() || indexOfSelectedArticleInSection >= 0)
                        listViewTOC.expandGroup(i);
                }
                for (int i = 0; i < adapter.getGroupCount(); i++)
                {
                    final ArrayList<Article> articleListOfSection = adapter.getArticleListFor(i);
                    int indexOfSelectedArticleInSection = articleListOfSection.indexOf(issue.getSelectedArticle());
                    if (listViewTOC.isGroupExpanded(i))
                        if (indexOfSelectedArticleInSection >= 0)
                            // We found the selected article in the group/section that is expanded.
                            // We can break the loop. The selected article is shown in the visible area if possible
                            // thanks to the ListView.setSelection method.
                        {
                            totalNumOfVisibleItems += indexOfSelectedArticleInSection;
                            break;
                        }
                        else
                            totalNumOfVisibleItems += articleListOfSection.size();
                    else
                        totalNumOfVisibleItems += 1;
                }
                listViewTOC.setSelection(totalNumOfVisibleItems);
            }
        }
    }

    /**
     * Adapts one LoadedIssue to the expandable list: a group per section and a child per article.
     * Group and child lookups all rebuild the section map from the issue's article list, so they
     * reflect that list when they are called.
     */
    public class LoadedIssueAdapter extends BaseExpandableListAdapter
    {

        /**
         * The context supplies resources and builds the row views; the issue is also checked for
         * its selected article when each row is drawn.
         */
        private Context     context;
        private LoadedIssue issue;

        public LoadedIssueAdapter(final Context context, final LoadedIssue issue)
        {
            this.context = context;
            this.issue = issue;
        }

        /**
         * Builds a section header such as "1. Politics", numbered from one. Its content
         * description adds the expanded or collapsed state and, when expanded, the article count
         * as a quantity string. The view's tag keeps the expanded state from the last bind. Only
         * when that state has changed is the header set as a polite live region, so a toggle gets
         * announced; unchanged rebinds stay silent.
         */
        @Override
        public View getGroupView(final int groupPosition, final boolean isExpanded, final View convertView, final ViewGroup parent)
        {
            final String sectionNumber = String.format(Locale.getDefault(), "%1$d. %2$s", groupPosition + 1, getGroup(groupPosition));
            final String groupPositionText = isExpanded ? String.format("%1$s, %2$s",
                                                                        context.getResources().getString(R.string.labelListItemStateExpanded),
                                                                        context.getResources().getQuantityString(R.plurals.article,
                                                                                                                 getChildrenCount(groupPosition),
                                                                                                                 getChildrenCount(groupPosition)))
                                                        : context.getResources().getString(R.string.labelListItemStateCollapsed);

            // New headers are built in code with section padding and marked as accessibility
            // headings; a recycled view is reused as a TextView.
            TextView textView = null;
            if (convertView == null)
            {
                textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT));
                int padding = context.getResources().getDimensionPixelOffset(R.dimen.paddingTopAndBottomArticleInTOC);
                textView.setPadding(context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftSectionInTOC),
                                    padding,
                                    0,
                                    padding);
                ViewCompat.setAccessibilityHeading(textView, true);
                ViewCompat.setAccessibilityLiveRegion(textView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
            }
            else
                textView = (TextView) convertView;

            // A fresh header has no tag yet and keeps the NONE live region set at creation.
            if (textView.getTag() != null)
            {
                boolean isExpandedPrevious = (boolean) textView.getTag();
                if (isExpandedPrevious != isExpanded)
                    ViewCompat.setAccessibilityLiveRegion(textView, ViewCompat.ACCESSIBILITY_LIVE_REGION_POLITE);
                else
                    ViewCompat.setAccessibilityLiveRegion(textView, ViewCompat.ACCESSIBILITY_LIVE_REGION_NONE);
            }
            textView.setTag(isExpanded);

            textView.setText(sectionNumber);
            textView.setContentDescription(String.format("%1$s (%2$s)", sectionNumber, groupPositionText));

            return textView;
        }

        /**
         * Builds an article row. The title gets a second line from the first non-empty of half
         * title 1, half title 2 and lead. The whole text is bulleted, and the second line is
         * italic because its span starts at the title's length. The selected article's title is
         * bold and heading-colored, and its content description uses the selected-item format.
         */
        @Override
        public View getChildView(int groupPosition,
                                 int childPosition,
                                 boolean isLastChild,
                                 final View convertView,
                                 ViewGroup parent)
        {
            final TextView textView;

            if (convertView == null)
            {
                textView = new TextView(context);
                textView.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                                                       ViewGroup.LayoutParams.WRAP_CONTENT));
                int paddingLeft = context.getResources().getDimensionPixelOffset(R.dimen.paddingLeftArticleInTOC);
                int paddingVertical = context.getResources().getDimensionPixelOffset(R.dimen.paddingTopAndBottomArticleInTOC);
                textView.setPadding(paddingLeft,
                                    paddingVertical,
                                    0,
                                    paddingVertical);
            }
            else
                textView = (TextView) convertView;

            final Article article = getChild(groupPosition, childPosition);
            String articleTitle = article.getTitle();
            if (!TextUtils.isEmpty(article.getHalftitle1()))
                articleTitle += String.format("\n%1$s", article.getHalftitle1());
            else if (!TextUtils.isEmpty(article.getHalftitle2()))
                articleTitle += String.format("\n%1$s", article.getHalftitle2());
            else if (!TextUtils.isEmpty(article.getLead()))
                articleTitle += String.format("\n%1$s", article.getLead());

            // Selection is compared with Article.equals against the issue's current selected
            // article, so rows follow a selection change after notifyDataSetChanged.
            if (article.equals(issue.getSelectedArticle()))
                textView.setContentDescription(String.format(context.getResources().getString(R.string.labelListItemSelected), articleTitle));
            else
                textView.setContentDescription(articleTitle);
            SpannableString spannableString = new SpannableString(articleTitle);
            spannableString.setSpan(new BulletSpan(10), 0, spannableString.length(), 0);
            spannableString.setSpan(new StyleSpan(Typeface.ITALIC), article.getTitle().length(), spannableString.length(), 0);

            if (article.equals(issue.getSelectedArticle()))
            {
                spannableString.setSpan(new StyleSpan(Typeface.BOLD), 0, article.getTitle().length(), 0);
                spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.heading)),
                                        0,
                                        article.getTitle().length(),
                                        0);
            }
            textView.setText(spannableString);

            return textView;
        }

        /**
         * Groups follow first appearance order in the issue's article list, which the
         * LinkedHashMap keeps. A position past the last group throws from ArrayList.get.
         */
        @Override
        public String getGroup(int groupPosition)
        {
            return new ArrayList<>(getArticleListBySectionMap().keySet()).get(groupPosition);
        }

        @Override
        public int getGroupCount()
        {
            return getArticleListBySectionMap().keySet().size();
        }

        @Override
        public Article getChild(int groupPosition, int childPosition)
        {
            // Looks up the section name first, then the article at that index within its section.
            return getArticleListBySectionMap().get(getGroup(groupPosition)).get(childPosition);
        }

        @Override
        public int getChildrenCount(int groupPosition)
        {
            return getArticleListBySectionMap().get(getGroup(groupPosition)).size();
        }

        /**
         * Returns the map's own list for the section; it is rebuilt per call, so changes to it do
         * not reach the issue.
         */
        public ArrayList<Article> getArticleListFor(int groupPosition)
        {
            return getArticleListBySectionMap().get(getGroup(groupPosition));
        }

        /**
         * Groups articles by section, in the order sections first appear, and keeps article order
         * within each section. Example: sections X, Y, X give X with the first and third article,
         * then Y with the second. Repeated section names join one group.
         */
        private LinkedHashMap<String, ArrayList<Article>> getArticleListBySectionMap()
        {
            final LinkedHashMap<String, ArrayList<Article>> articleListBySectionMap = new LinkedHashMap<String, ArrayList<Article>>();
            for (final Article article : issue.getArticleList())
            {
                final String section = article.getSection();
                ArrayList<Article> articleListForThisSection = articleListBySectionMap.get(section);
                if (articleListForThisSection == null)
                {
                    articleListForThisSection = new ArrayList<Article>();
                    articleListBySectionMap.put(section, articleListForThisSection);
                }
                articleListForThisSection.add(article);
            }

            return articleListBySectionMap;
        }

        /**
         * Ids are just positions, which hasStableIds reports as stable.
         */
        @Override
        public long getChildId(int groupPosition, int childPosition)
        {
            return childPosition;
        }

        @Override
        public long getGroupId(int groupPosition)
        {
            return groupPosition;
        }

        @Override
        public boolean hasStableIds()
        {
            return true;
        }

        /**
         * Every article row can be tapped, which fires the fragment's child click listener.
         */
        @Override
        public boolean isChildSelectable(int groupPosition, int childPosition)
        {
            return true;
        }
    }

}

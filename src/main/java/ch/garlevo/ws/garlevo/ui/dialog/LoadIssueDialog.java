/*
 * Shows a wait message while a single-thread worker fetches one issue, then opens its table of
 * contents. The worker reads the stored copy from AccessDatabase and logs into the server. It
 * finds the matching issue in the server's list to learn its newest update time, and downloads and
 * stores the articles only when there is no stored copy or the server's copy is newer. The result
 * is posted to the main thread. On a server error it falls back to the stored copy; otherwise it
 * shows a login or error dialog as a child, whose fragment result either retries the load or
 * dismisses this dialog.
 */
package ch.garlevo.ws.garlevo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.server.ServerCommunicationException;
import ch.garlevo.ws.garlevo.server.ServerUtilities;
import ch.garlevo.ws.garlevo.ui.activity.tabs.ReadIssueActivity;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LoginDialog;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LogoutDialog;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.ReadIssueService;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.net.HttpCookie;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import timber.log.Timber;

/**
 * Load a single issue and display a message while loading
 */
public class LoadIssueDialog extends DialogFragment implements FragmentResultListener {

    private static final String KEY_ISSUE = "issue";
    private static final String KEY_PUBLICATION_NAME = "publicationName";
    private static final String KEY_LANGUAGE = "language";
    /**
     * Only the LoadedIssue factory stores a search term; with the Issue factory this reads back as
     * null.
     */
    private static final String KEY_SEARCH_TERM = "searchTerm";

    private Issue issue;
    private String publicationName;
    private Locale language;
    private String searchTerm;
    /**
     * A single worker thread runs load requests one after another on a background thread.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main looper, so results produced on the worker are applied on the UI thread.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The load that is running or finished, checked by requestLoadIssue so two loads do not run at
     * once.
     */
    private Future loadIssueRequest;

    /**
     * @param issue           the issue, exactly as returned by #ServerUtilities.getIssueList
     * @param publicationName the name of the journal
     * @param language        the language
     * @return a fresh instance of the dialog
     */
    public static LoadIssueDialog newInstance(Issue issue, String publicationName, Locale language) {
        LoadIssueDialog dialog = new LoadIssueDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ISSUE, issue);
        args.putString(KEY_PUBLICATION_NAME, publicationName);
        args.putSerializable(KEY_LANGUAGE, language);
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * @param loadedIssue the issue
     * @return a fresh instance of the dialog
     */
    public static LoadIssueDialog newInstance(LoadedIssue loadedIssue) {
        LoadIssueDialog dialog = new LoadIssueDialog();
        Bundle args = new Bundle();
        args.putSerializable(KEY_ISSUE, loadedIssue);
        args.putString(KEY_PUBLICATION_NAME, loadedIssue.getPublicationName());
        // The language comes from the first stored article, with German used when the issue has no
        // articles.
        Locale language = loadedIssue.getArticleList().isEmpty() ? Locale.GERMAN : loadedIssue.getArticleList().get(0).getLanguage();
        args.putSerializable(KEY_LANGUAGE, language);
        args.putString(KEY_SEARCH_TERM, loadedIssue.getSearchTerm());
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The login, logout and message dialogs are shown on the child fragment manager, so their
        // results arrive here while this fragment is at least started.
        getChildFragmentManager().setFragmentResultListener(LoginDialog.REQUEST_LOGGED_IN, this, this);
        getChildFragmentManager().setFragmentResultListener(LogoutDialog.REQUEST_LOGGED_OUT, this, this);
        getChildFragmentManager().setFragmentResultListener(SimpleMessageDialog.REQUEST_DIALOG_CLOSED, this, this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A running load still finishes; the worker thread ends after it.
        executorService.shutdown();
    }

    @Override
    public void onFragmentResult(String requestKey, Bundle result) {
        // A successful login retries the whole load. A logout or a closed error message ends this
        // dialog without opening anything.
        if (requestKey.equals(LoginDialog.REQUEST_LOGGED_IN)) {
            requestLoadIssue();
        } else if (requestKey.equals(LogoutDialog.REQUEST_LOGGED_OUT) || requestKey.equals(SimpleMessageDialog.REQUEST_DIALOG_CLOSED)) {
            dismiss();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are refilled from the arguments on each dialog creation; the worker later reads
        // and may replace issue.
        issue = (Issue) getArguments().getSerializable(KEY_ISSUE);
        publicationName = getArguments().getString(KEY_PUBLICATION_NAME);
        language = (Locale) getArguments().getSerializable(KEY_LANGUAGE);
        searchTerm = getArguments().getString(KEY_SEARCH_TERM);

        TextView textView = new TextView(getContext());
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        );
        textView.setLayoutParams(layoutParams);
        textView.setText(getResources().getString(R.string.messagePleaseWait));

        return new AlertDialog.Builder(getActivity())
                .setTitle(issue.toString())
                .setView(textView)
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    // Empty because onStart replaces the button's click handling.
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                })
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();

        AlertDialog dialog = (AlertDialog) getDialog();
        if (dialog != null) {
            android.widget.Button negativeButton = dialog.getButton(Dialog.BUTTON_NEGATIVE);
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Closes the dialog directly. A load still in progress can finish afterwards,
                    // but openLoadedIssueAndDissmissDialog then opens nothing once the fragment is
                    // no longer added.
                    dialog.dismiss();
                }
            });
            // onStart runs on every start, so the guard in requestLoadIssue decides whether a new
            // load is actually submitted.
            requestLoadIssue();
        }
    }

    private void requestLoadIssue() {
        // A new task is submitted only when none exists yet or the previous one is done; otherwise
        // the call is ignored.
        if (loadIssueRequest == null || loadIssueRequest.isDone())
            loadIssueRequest = executorService.submit(() -> {
                HttpCookie cookie = null;
                LoadedIssue loadedIssueFromDb = AccessDatabase.getInstance().getLoadedIssue(
                        issue.getPublicationCode(),
                        issue.getPublicationDateInIsoFormat(),
                        null
                );
                if (loadedIssueFromDb != null) {
                    Timber.d("issue from db: name=%1$s, lastUpdate=%2$s", loadedIssueFromDb.toString(), loadedIssueFromDb.getLastUpdateInCustomFormat());
                }
                LoadedIssue loadedIssueFromServer = null;
                try {
                    // check if there is a new one on server
                    cookie = ServerUtilities.login();
                    List<Issue> issueList = ServerUtilities.getIssueList(issue.getPublicationCode(), cookie);
                    // The loop variable shadows the field. this.issue still means the dialog's
                    // issue, and it is replaced by the equal server entry so that entry's update
                    // time is used below. When nothing matches, it stays unchanged.
                    for (Issue issue : issueList) {
                        if (issue.equals(this.issue)) {
                            this.issue = issue;
                            Timber.d("updated issue found: name=%1$s, lastUpdate=%2$s", issue.toString(), this.issue.getLastUpdateInCustomFormat());
                            break;
                        }
                    }
                    // A download happens when nothing is stored. It also happens when the server's
                    // issue has an update time and the stored copy either has none or has an
                    // earlier one. A server issue without an update time therefore never replaces
                    // a stored copy.
                    boolean updateNeeded = loadedIssueFromDb == null ||
                            (this.issue.hasLastUpdate() &&
                                    (!loadedIssueFromDb.hasLastUpdate() || this.issue.getLastUpdate().after(loadedIssueFromDb.getLastUpdate())));
                    if (updateNeeded) {
                        loadedIssueFromServer = new LoadedIssue(
                                this.issue,
                                publicationName,
                                searchTerm,
                                ServerUtilities.getArticleList(this.issue, language, cookie)
                        );
                        AccessDatabase.getInstance().addLoadedIssue(loadedIssueFromServer);
                        if (loadedIssueFromDb != null) {
                            // The player is told to quit only when an existing copy was replaced.
                            // The application context is used because this code runs on the
                            // worker.
                            final Intent readIssueService = new Intent(ApplicationInstance.getContext(), ReadIssueService.class);
                            readIssueService.setAction(ReadIssueService.QUIT_ACTION);
                            ApplicationInstance.getContext().startService(readIssueService);
                        }
                    }
                    ServerUtilities.logout(cookie);
                    // When no download was needed, the stored copy is the one opened.
                    if (loadedIssueFromServer == null) {
                        loadedIssueFromServer = loadedIssueFromDb;
                    }
                    LoadedIssue finalLoadedIssue = loadedIssueFromServer;
                    // Opening the issue touches the fragment and starts an activity, so it is
                    // posted to the main thread.
                    handler.post(() -> openLoadedIssueAndDissmissDialog(finalLoadedIssue));
                } catch (ServerCommunicationException e) {
                    // A session that a later request failed in is ended too.
                    if (cookie != null) {
                        // The cookie is non-null only if login succeeded, so a failure during
                        // login itself skips the logout.
                        ServerUtilities.logout(cookie);
                    }
                    // use loaded version if existing
                    handler.post(() -> {
                        // A stored copy is opened even when the server could not be reached.
                        if (loadedIssueFromDb != null) {
                            openLoadedIssueAndDissmissDialog(loadedIssueFromDb);
                        } else if (isAdded()) {
                            // RC_ACCESS_DENIED opens the login dialog; its result then retries or
                            // closes this dialog.
                            if (e.getReturnCode() == ServerUtilities.RC_ACCESS_DENIED) {
                                // The login dialog's REQUEST_LOGGED_IN result makes
                                // onFragmentResult run the load again.
                                LoginDialog.newInstance().show(getChildFragmentManager(), "login");
                            } else {
                                // Closing this message posts REQUEST_DIALOG_CLOSED, which
                                // dismisses this dialog too.
                                SimpleMessageDialog.newInstance(ServerUtilities.getErrorMessageForReturnCode(e.getReturnCode())).show(getChildFragmentManager(), "SimpleMessageDialog");
                            }
                        }
                    });
                }
            });
    }

    /**
     * Stores the issue as last opened before showing its contents, then closes this dialog. A
     * dialog that was closed while the load ran opens nothing.
     */
    private void openLoadedIssueAndDissmissDialog(LoadedIssue loadedIssue) {
        // Results that arrive after the fragment was removed are dropped here, so nothing is
        // opened or dismissed then.
        if (!isAdded()) {
            return;
        }
        SettingsManager.getInstance().setLastOpenedIssue(loadedIssue);
        ReadIssueActivity.showIssueTableOfContents(requireContext());
        dismiss();
    }
}

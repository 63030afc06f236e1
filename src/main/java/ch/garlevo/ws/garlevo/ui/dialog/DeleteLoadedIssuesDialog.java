/*
 * Asks the user to confirm, then deletes either one stored loaded issue or all of them. The
 * factory methods store the chosen issue in the fragment arguments, with null meaning all issues.
 * onCreateDialog reads it back to pick both the message and the action behind the Yes button.
 * After the database removal, either deletion path sends a quit action to ReadIssueService and
 * posts an empty fragment result under REQUEST_ISSUES_DELETED to the parent fragment manager
 * before dismissing.
 */
package ch.garlevo.ws.garlevo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.util.ReadIssueService;

/**
 * This dialog deletes the loaded issues.
 *
 * Initialize this dialog using deleteAll() or delete() and then show it with the Fragment manager
 */
public class DeleteLoadedIssuesDialog extends DialogFragment {

    /**
     * Argument key for the issue to delete; a null value stored under it selects deletion of all
     * loaded issues.
     */
    private static final String KEY_ISSUE = "issue";

    /**
     * Result key posted to the parent fragment manager once a deletion has run; a listener
     * registered for it there is told that the stored issues changed.
     */
    public static final String REQUEST_ISSUES_DELETED = "issuesDeleted";

    /**
     * creates an instance of the dialog
     * @return the dialog
     */
    public static DeleteLoadedIssuesDialog deleteAll() {
        // Passing null makes onCreateDialog show the delete-all message and run deleteAllIssues on
        // Yes.
        return newInstance(null);
    }

    public static DeleteLoadedIssuesDialog delete(LoadedIssue issue) {
        return newInstance(issue);
    }

    private static DeleteLoadedIssuesDialog newInstance(LoadedIssue issue) {
        DeleteLoadedIssuesDialog fragment = new DeleteLoadedIssuesDialog();
        Bundle args = new Bundle();
        // Keeping the issue in the arguments rather than a field lets it survive recreation,
        // because the framework restores fragment arguments when it rebuilds the fragment.
        args.putSerializable(KEY_ISSUE, issue);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Read on every dialog creation, so a recreated fragment offers the same choice it was
        // built with.
        final LoadedIssue issue = (LoadedIssue) getArguments().getSerializable(KEY_ISSUE);
        String message;
        if (issue != null) {
            // The issue text is flattened before being put into the formatted label: line breaks
            // become spaces and tabs are dropped, so a multi-line toString reads as one phrase
            // inside the sentence.
            message = String.format(
                    getResources().getString(R.string.labelDeleteLoadedIssue),
                    issue.toString().replace(
                            "\n",
                            " "
                    ).replace(
                            "\t",
                            ""
                    )
            );
        } else {
            message = getResources().getString(R.string.labelDeleteAllLoadedIssues);
        }
        return new AlertDialog.Builder(getActivity()).setMessage(
                message
        ).setPositiveButton(
                getResources().getString(R.string.dialogYes),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton
                    ) {
                        if (issue != null) {
                            deleteIssue(issue);
                        } else {
                            deleteAllIssues();
                        }
                    }
                }
        ).setNegativeButton(
                getResources().getString(R.string.dialogNo),
                new DialogInterface.OnClickListener() {
                    public void onClick(
                            DialogInterface dialog,
                            int whichButton
                    ) {
                        // No is the only way to leave without deleting; nothing is posted to the
                        // parent in that case.
                        dismiss();
                    }
                }
        ).create();
    }

    private void deleteIssue(LoadedIssue issue) {
        // The row is removed first, and only afterwards is the player told to quit and the parent
        // notified.
        AccessDatabase.getInstance().removeLoadedIssue(issue);
        quitDaisyPlayer();
        close();
    }

    private void deleteAllIssues() {
        AccessDatabase.getInstance().removeAllLoadedIssues();
        quitDaisyPlayer();
        close();
    }

    private void quitDaisyPlayer() {
        // Sends QUIT_ACTION to ReadIssueService through startService; it relies on getActivity
        // being non-null, which holds while the dialog's button is being handled.
        final Intent readIssueService = new Intent(getActivity(), ReadIssueService.class);
        readIssueService.setAction(ReadIssueService.QUIT_ACTION);
        getActivity().startService(readIssueService);
    }

    private void close() {
        final Bundle resultBundle = new Bundle();
        // The bundle stays empty: only the request key carries meaning for the listener.
        getParentFragmentManager().setFragmentResult(REQUEST_ISSUES_DELETED, resultBundle);
        dismiss();
    }
}

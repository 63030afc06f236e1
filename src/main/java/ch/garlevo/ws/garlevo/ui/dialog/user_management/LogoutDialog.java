/*
 * Asks for confirmation before logging out. On yes it clears the stored login credentials and
 * caches, tells ReadIssueService to quit and removes all loaded issues from the database. It then
 * publishes REQUEST_LOGGED_OUT to its parent fragment manager and closes. LoginDialog shows it as
 * a child and closes itself on that result. It cannot be cancelled, so only the two buttons close
 * it.
 */
package ch.garlevo.ws.garlevo.ui.dialog.user_management;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.ReadIssueService;
import ch.garlevo.ws.garlevo.util.SettingsManager;

/**
 * This class displays a dialog where the user can logout
 *
 */
public class LogoutDialog extends DialogFragment {

    /**
     * Key the parent fragment manager's listener uses to learn that the logout is complete.
     */
    public static final String REQUEST_LOGGED_OUT = "loggedOut";

    public static LogoutDialog newInstance() {
        return new LogoutDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        setCancelable(false);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setMessage(getResources().getString(R.string.labelLogout)).setPositiveButton(getResources().getString(R.string.dialogYes), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        logout();
                    }
                }).setNegativeButton(getResources().getString(R.string.dialogNo), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dismiss();
                    }
                });

        return builder.create();
    }

    private void logout() {

        // Credentials and caches are cleared first; the remaining steps run on the main thread in
        // the order shown.
        SettingsManager.getInstance().resetLoginCredentials();
        ApplicationInstance.getInstance().clearCaches();

        Intent readIssue = new Intent(getActivity(), ReadIssueService.class);
        readIssue.setAction(ReadIssueService.QUIT_ACTION);
        // QUIT_ACTION is sent to the reading service, unlike the STOP_ACTION the speech settings
        // dialog sends.
        getActivity().startService(readIssue);

        AccessDatabase.getInstance().removeAllLoadedIssues();

        Bundle bundle = new Bundle();
        // The bundle stays empty, because the key alone signals the logout.
        getParentFragmentManager().setFragmentResult(REQUEST_LOGGED_OUT, bundle);

        dismiss();
    }
}

/*
 * Shows the help layout in a dialog that can only be closed through its buttons. When
 * SettingsManager reports a first start, the dialog also gets a welcome title and a neutral button
 * that opens SettingsActivity. Both buttons clear the first-start flag before dismissing, so the
 * welcome variant keeps appearing until the user presses one of them once.
 */
package ch.garlevo.ws.garlevo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.activity.SettingsActivity;
import ch.garlevo.ws.garlevo.util.SettingsManager;

/**
 * This dialog shows the help text. In case the app is started the first time,
 * it also shows the welcome title and a button to open the settings.
 *
 * {@link HelpDialog} Should be initiated using the newInstance() method.
 *
 */

public class HelpDialog extends DialogFragment {

    /**
     * Taken in onAttach, which runs before onCreateDialog, so the builder code and button handlers
     * can use it.
     */
    private SettingsManager settingsManagerInstance;

    /**
     * @return an instance of the help dialog
     */
    public static HelpDialog newInstance() {
        return new HelpDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        settingsManagerInstance = SettingsManager.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back presses and outside touches no longer close the dialog, which means the first-start
        // flag is only cleared through a button.
        setCancelable(false);

        LayoutInflater layoutInflater = getActivity().getLayoutInflater();

        // Inflated with a null root because the AlertDialog supplies the parent when the view is
        // set on it.
        View view = layoutInflater.inflate(
                R.layout.dialog_help,
                null
        );

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity()).setView(view)
                .setPositiveButton(
                        getResources().getString(R.string.dialogOK),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(
                                    DialogInterface dialog,
                                    int which
                            ) {
                                // Clearing the flag here makes the next showing the plain help
                                // text, without the welcome title or settings button.
                                settingsManagerInstance.setFirstStart(false);
                                dismiss();
                            }
                        }
                );

        // The flag is read each time the dialog is built, so a recreated dialog shows the welcome
        // variant only while the flag is still set.
        if (settingsManagerInstance.getFirstStart()) {
            builder.setTitle(getResources().getString(R.string.titleWelcomeDialog));
            builder.setNeutralButton(
                    getResources().getString(R.string.settingsActivityTitle),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(
                                DialogInterface dialogInterface,
                                int i
                        ) {
                            // The flag is cleared before the settings screen starts, so leaving
                            // the first start through this button counts the same as pressing OK.
                            settingsManagerInstance.setFirstStart(false);
                            Intent intent = new Intent(
                                    getActivity(),
                                    SettingsActivity.class
                            );
                            getActivity().startActivity(intent);
                            dismiss();
                        }
                    }
            );
        }

        return builder.create();
    }
}

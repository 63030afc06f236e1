/*
 * Builds a one-button alert from a message kept in the fragment arguments, which the fragment
 * framework retains when the fragment is recreated. It reports the closing to listeners on the
 * parent fragment manager under REQUEST_DIALOG_CLOSED.
 */
package ch.garlevo.ws.garlevo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.R;

/**
 * Shows a message with an OK button. Closing it sets the fragment result "dialogClosed" on the
 * parent fragment manager.
 */
public class SimpleMessageDialog extends DialogFragment {

    /**
     * Listeners registered under this key on the parent fragment manager receive an empty result
     * bundle when the dialog goes away.
     */
    public static final String REQUEST_DIALOG_CLOSED = "dialogClosed";

    private static final String KEY_MESSAGE = "message";

    /**
     * Create dialogs through this method rather than the constructor: onCreateDialog reads the
     * message back from the arguments under KEY_MESSAGE.
     */
    public static SimpleMessageDialog newInstance(String message) {
        SimpleMessageDialog dialog = new SimpleMessageDialog();
        Bundle args = new Bundle();
        args.putString(KEY_MESSAGE, message);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // The OK button has no listener of its own; tapping it just dismisses the dialog, which
        // leads to onDismiss.
        return new AlertDialog.Builder(getActivity())
                .setMessage(getArguments().getString(KEY_MESSAGE))
                .setPositiveButton(getResources().getString(R.string.dialogOK), null)
                .create();
    }

    /**
     * Runs for the OK button, for the back key and for a dismissal from code alike, so the result
     * is sent however the dialog closes.
     */
    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {
        super.onDismiss(dialog);
        getParentFragmentManager().setFragmentResult(REQUEST_DIALOG_CLOSED, new Bundle());
    }
}

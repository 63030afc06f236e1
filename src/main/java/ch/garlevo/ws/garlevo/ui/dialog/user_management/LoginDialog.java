/*
 * Collects a user name and password and tests them on a single background thread by logging in and
 * straight out again. On success it stores the user name with the hashed password, clears caches,
 * publishes REQUEST_LOGGED_IN to the parent and closes. Server errors come back as toasts through
 * the main-thread handler. The buttons are rewired in onStart, so OK keeps the dialog open when
 * input is missing or the login fails. When credentials are stored, the negative button logs out
 * by showing LogoutDialog as a child; its REQUEST_LOGGED_OUT result closes this dialog too.
 */
package ch.garlevo.ws.garlevo.ui.dialog.user_management;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentResultListener;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.server.ServerCommunicationException;
import ch.garlevo.ws.garlevo.server.ServerUtilities;
import ch.garlevo.ws.garlevo.ui.UiHelper;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.net.HttpCookie;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * This class displays a dialog where the user can login
 *
 */
public class LoginDialog extends DialogFragment implements FragmentResultListener {

    private SettingsManager settingsManagerInstance;
    private EditText editUserName;
    private EditText editPassword;

    /**
     * A single thread, so queued login tasks run one after another.
     */
    private ExecutorService executorService = Executors.newSingleThreadExecutor();
    /**
     * Posts results back to the main thread, where toasts, the keyboard and the fragment manager
     * are handled.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * The last submitted login. It prevents a second request while one runs and is cancelled when
     * the dialog is dismissed.
     */
    private Future loginRequest;

    public static final String REQUEST_LOGGED_IN = "loggedIn";

    private static final String KEY_USER_NAME = "userName";
    private static final String KEY_PASSWORD = "password";

    public static LoginDialog newInstance() {
        return new LoginDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManagerInstance = SettingsManager.getInstance();
        // LogoutDialog is shown on the child fragment manager and publishes to its own parent
        // manager, which is this fragment's child manager, so the listener is registered there.
        getChildFragmentManager().setFragmentResultListener(LogoutDialog.REQUEST_LOGGED_OUT, this, this);
    }

    // Close dialog after logout
    @Override
    public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
        if (requestKey.equals(LogoutDialog.REQUEST_LOGGED_OUT)) {
            dismiss();
        }
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Back and outside touches do not close the dialog; only the buttons do.
        setCancelable(false);

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_login, null);

        String userName = "";
        String password = "";

        // Restore state
        if (savedInstanceState != null) {
            // After recreation, the typed user name and password are restored as they were.
            userName = savedInstanceState.getString(KEY_USER_NAME);
            password = savedInstanceState.getString(KEY_PASSWORD);
        } else {
            // On a fresh start only the user name is prefilled, since the stored credentials hold
            // the hashed password, not the typed one.
            if (settingsManagerInstance.hasLoginCredentials()) {
                SettingsManager.LoginCredentials loginCredentials = settingsManagerInstance.getLoginCredentials();
                userName = loginCredentials.getUserName();
            }
        }

        editUserName = layout.findViewById(R.id.editUserName);
        editUserName.setText(userName);

        editPassword = layout.findViewById(R.id.editPassword);
        editPassword.setText(password);

        editPassword.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (UiHelper.isDoSomeThingEditorAction(actionId, EditorInfo.IME_ACTION_DONE, event)) {
                    tryToLogin();
                }

                // Returns true for every action, so the field consumes all editor actions, not
                // only the one that starts the login.
                return true;
            }
        });

        // Empty listeners just make the buttons exist; their real handlers are set in onStart.
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.dialogOK), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                })
                .setNegativeButton(getResources().getString(R.string.dialogCancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        return builder.create();
    }

    @Override
    public void onStart() {
        super.onStart();

        // Set onclick listeners after initializing to not automatically close the alert dialog when user clicked an alert dialog button
        AlertDialog alertDialog = (AlertDialog) getDialog();
        if (alertDialog != null) {

            Button positiveButton = alertDialog.getButton(DialogInterface.BUTTON_POSITIVE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    tryToLogin();
                }
            });

            Button negativeButton = alertDialog.getButton(DialogInterface.BUTTON_NEGATIVE);

            // The label follows the credentials as they are when the dialog starts.
            if (settingsManagerInstance.hasLoginCredentials()) {
                negativeButton.setText(getResources().getString(R.string.dialogLogout));
            } else {
                negativeButton.setText(getResources().getString(R.string.dialogCancel));
            }

            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UiHelper.hideKeyboard(LoginDialog.this);

                    if (settingsManagerInstance.hasLoginCredentials()) {
                        // Logging out is confirmed in a child dialog, and this dialog stays open
                        // until that dialog reports REQUEST_LOGGED_OUT.
                        LogoutDialog.newInstance().show(getChildFragmentManager(), "logout");
                    } else {
                        dismiss();
                    }
                }
            });
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putString(KEY_USER_NAME, editUserName.getText().toString());
        outState.putString(KEY_PASSWORD, editPassword.getText().toString());
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the executor from taking new tasks; a task already running is not stopped by this
        // call.
        executorService.shutdown();
    }

    @Override
    public void onDismiss(@NonNull DialogInterface dialog) {

        // Stop the login request if exists
        if (loginRequest != null && !loginRequest.isDone()) {
            // Interrupts a running login when the dialog goes away. A blocked request may still
            // finish; its result then finds the fragment gone and is not shown.
            loginRequest.cancel(true);
        }

        super.onDismiss(dialog);
    }

    /**
     * Try to login using the given login credentials
     */
    private void tryToLogin() {

        final String userName = editUserName.getText().toString();
        final String password = editPassword.getText().toString();
        String message;

        // Input is checked on the main thread, so empty fields never start a network request.
        if (TextUtils.isEmpty(userName)) {
            message = getResources().getString(R.string.messageUserNameMissing);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            return;
        }

        if (TextUtils.isEmpty(password)) {
            message = getResources().getString(R.string.messagePasswordMissing);
            Toast.makeText(getContext(), message, Toast.LENGTH_LONG).show();
            return;
        }

        // Check if request already running
        if (loginRequest == null || loginRequest.isDone()) {

            loginRequest = executorService.submit(() -> {
                // Only the hashed form is sent to the server and stored.
                String hashedPassword = SettingsManager.LoginCredentials.hashPassword(password);
                int returnCode;

                try {
                    // Test the login
                    HttpCookie sessionCookie = ServerUtilities.login(userName, hashedPassword);
                    // The session is only needed to prove the credentials work, so it is ended at
                    // once.
                    ServerUtilities.logout(sessionCookie);

                    // Credentials are saved only after the login succeeded; a failure leaves the
                    // stored ones untouched.
                    settingsManagerInstance.setLoginCredentials(userName, hashedPassword);
                    ApplicationInstance.getInstance().clearCaches();
                    handler.post(() -> {
                        // The fragment may be gone by the time this runs, and then nothing is
                        // shown or published.
                        if (!isAdded()) {
                            return;
                        }
                        UiHelper.hideKeyboard(LoginDialog.this);

                        Bundle bundle = new Bundle();
                        getParentFragmentManager().setFragmentResult(REQUEST_LOGGED_IN, bundle);

                        dismiss();
                    });

                } catch (ServerCommunicationException e) {
                    // The server's return code selects the error message shown in the toast.
                    returnCode = e.getReturnCode();
                    handler.post(() -> {
                        if (isAdded()) {
                            Toast.makeText(getContext(), ServerUtilities.getErrorMessageForReturnCode(returnCode), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }
}

/*
 * Shows the settings screen, where a label and a button reflect whether login credentials are
 * stored, and four buttons each open a dialog: login or logout, language, article settings and
 * text-to-speech settings. The login and logout dialogs report back through fragment results keyed
 * by their request keys, and onFragmentResult then calls updateUI. updateUI also runs in every
 * onResume, so the label and button text are rebuilt from the settings manager each time the
 * screen comes back into view.
 */
package ch.garlevo.ws.garlevo.ui.activity;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.core.app.NavUtils;
import androidx.fragment.app.FragmentResultListener;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.dialog.LanguageSelectionDialog;
import ch.garlevo.ws.garlevo.ui.dialog.read_issue.ArticleSettingsDialog;
import ch.garlevo.ws.garlevo.ui.dialog.read_issue.TtsSettingsDialog;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LoginDialog;
import ch.garlevo.ws.garlevo.ui.dialog.user_management.LogoutDialog;

public class SettingsActivity extends AbstractToolbarActivity implements FragmentResultListener {
    private TextView labelUserName;
    private Button buttonLogin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Passing this activity as lifecycle owner means results are delivered only while it is at
        // least started. Both keys go to the same onFragmentResult method.
        getSupportFragmentManager().setFragmentResultListener(LoginDialog.REQUEST_LOGGED_IN, this, this);
        getSupportFragmentManager().setFragmentResultListener(LogoutDialog.REQUEST_LOGGED_OUT, this, this);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setToolbarTitle(getResources().getString(R.string.settingsActivityTitle));

        // The views are looked up once here and kept in fields, because updateUI changes their
        // text later from onResume and from fragment results.
        labelUserName = findViewById(R.id.labelUserName);

        buttonLogin = findViewById(R.id.buttonLogin);
        buttonLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The stored credentials are checked when the button is clicked, not when it was
                // labelled. The dialog shown always matches the current login state, even if the
                // button text is stale.
                if (!settingsManagerInstance.hasLoginCredentials()) {
                    // Show a login dialog where the user can enter his login credentials
                    LoginDialog loginDialog = LoginDialog.newInstance();
                    // The tag names the dialog inside the fragment manager. The result comes back
                    // through the listener registered in onCreate, not through a return value.
                    loginDialog.show(getSupportFragmentManager(), "LoginDialog");
                } else {
                    // Show a logout dialog to confirm that the user wants to logout
                    LogoutDialog logoutDialog = LogoutDialog.newInstance();
                    logoutDialog.show(getSupportFragmentManager(), "LogoutDialog");
                }
            }
        });

        Button buttonLanguageSelection = findViewById(R.id.buttonLanguageSelection);
        buttonLanguageSelection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show a dialog where the user can select a language
                LanguageSelectionDialog languageSelectionDialog = LanguageSelectionDialog.newInstance();
                languageSelectionDialog.show(getSupportFragmentManager(), "LanguageSelectionDialog");
            }
        });

        Button buttonArticleSettings = findViewById(R.id.buttonArticleSettings);
        buttonArticleSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show a dialog with the article settings
                ArticleSettingsDialog articleSettingsDialog = ArticleSettingsDialog.newInstance();
                articleSettingsDialog.show(getSupportFragmentManager(), "ArticleSettingsDialog");
            }
        });

        Button buttonSelectTTSModule = findViewById(R.id.buttonSelectTTSModule);
        buttonSelectTTSModule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Show a dialog where the user can select the TTS module
                TtsSettingsDialog ttsSettingsDialog = TtsSettingsDialog.newInstance();
                ttsSettingsDialog.show(getSupportFragmentManager(), "TtsSettingsDialog");
            }
        });
    }

    /**
     * Listens to fragment results and updates the UI after a login or logout.
     */
    @Override
    public void onFragmentResult(String requestKey, Bundle result) {

        // The result bundle is not read. Whatever the dialog changed, the new state is read back
        // from the settings manager in updateUI.
        if (requestKey.equals(LoginDialog.REQUEST_LOGGED_IN) || requestKey.equals(LogoutDialog.REQUEST_LOGGED_OUT)) {
            updateUI();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // android.R.id.home is the up arrow enabled in onCreate. Returning true marks the press as
        // handled, so the superclass does not process it too.
        if (item.getItemId() == android.R.id.home) {
            // Handle 'up' button press
            NavUtils.navigateUpFromSameTask(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // This covers the first display and any return to the screen. The views were found in
        // onCreate, so the fields are set by now.
        updateUI();
    }

    @Override
    public int getLayoutResourceId() {
        // The views looked up in onCreate must exist in this layout.
        return R.layout.activity_settings;
    }

    private void updateUI() {
        // Update the UI depending on wether the user is logged in or not
        if (!settingsManagerInstance.hasLoginCredentials()) {
            labelUserName.setText(getResources().getString(R.string.labelHasNoUserName));
            buttonLogin.setText(getResources().getString(R.string.buttonLogin));
        } else {
            // For example, with a stored user name, that name fills the placeholder in the
            // labelHasUserName format string, and the button switches to the logout text.
            labelUserName.setText(String.format(getResources().getString(R.string.labelHasUserName), settingsManagerInstance.getLoginCredentials().getUserName()));
            buttonLogin.setText(getResources().getString(R.string.buttonLogout));
        }
    }
}

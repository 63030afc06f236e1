/*
 * Shows three switches whose starting state is read from the shared SettingsManager, and writes
 * each toggle straight back to it, so nothing has to be confirmed. The display-remains-active
 * switch also publishes a fragment result with the new value, so the host can react while the
 * dialog is still open. The settings instance is fetched in onCreate, which runs before
 * onCreateDialog, so the switch listeners always find it set. The close button only dismisses,
 * since every change has already been stored.
 */
package ch.garlevo.ws.garlevo.ui.dialog.read_issue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.util.SettingsManager;

/**
 * This class displays the article setting dialog
 *
 */
public class ArticleSettingsDialog extends DialogFragment {

    /**
     * Set in onCreate; onCreateDialog and every switch listener read it, so it must be assigned
     * before the dialog is built.
     */
    private SettingsManager settingsManagerInstance;

    /**
     * Key a listener on the parent fragment manager must register for to get the
     * display-remains-active state; the boolean is stored under EXTRA_ENABLED.
     */
    public static final String REQUEST_DISPLAY_REMAINS_ACTIVE = "displayRemainsActive";
    public static final String EXTRA_ENABLED = "enabled";

    public static ArticleSettingsDialog newInstance() {
        return new ArticleSettingsDialog();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManagerInstance = SettingsManager.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_article_settings, null);

        // Auto read article
        SwitchCompat buttonAutoReadSwitch = layout.findViewById(R.id.buttonAutoRead);
        // The checked state is set before the listener is attached, so loading the stored value
        // does not fire a write-back.
        buttonAutoReadSwitch.setChecked(settingsManagerInstance.getAutoReadArticle());
        buttonAutoReadSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManagerInstance.setAutoReadArticle(isChecked);
            }
        });

        // Auto next article
        SwitchCompat buttonAutoNextSwitch = layout.findViewById(R.id.buttonAutoNextArticle);
        buttonAutoNextSwitch.setChecked(settingsManagerInstance.getAutoSelectNextArticle());
        buttonAutoNextSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManagerInstance.setAutoSelectNextArticle(isChecked);
            }
        });

        // Display remains active
        SwitchCompat buttonAutoDisplayRemainsActiveSwitch = layout.findViewById(R.id.buttonDisplayRemainsActive);
        buttonAutoDisplayRemainsActiveSwitch.setChecked(settingsManagerInstance.getDisplayRemainsActive());
        buttonAutoDisplayRemainsActiveSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                settingsManagerInstance.setDisplayRemainsActive(isChecked);
                Bundle bundle = new Bundle();
                bundle.putBoolean(EXTRA_ENABLED, isChecked);
                // Sent to the parent fragment manager on every toggle, so a listener registered
                // for this key receives each new value in turn, not only the last one.
                getParentFragmentManager().setFragmentResult(REQUEST_DISPLAY_REMAINS_ACTIVE, bundle);
            }
        });

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.menuItemArticleSettings)).setView(layout)
                .setPositiveButton(getResources().getString(R.string.dialogClose), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Dismissing is enough, because each switch already saved its value when
                        // it changed.
                        dismiss();
                    }
                });

        return builder.create();
    }
}

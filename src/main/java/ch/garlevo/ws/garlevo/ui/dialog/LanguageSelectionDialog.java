/*
 * Lets the user pick one or more journal languages from the supported list. The working selection
 * comes from SettingsManager, or from the saved instance state after recreation. Item clicks
 * toggle locales in that selection. The AlertDialog is first built with a single placeholder row;
 * onStart then installs LanguageAdapter over the supported list, checks the selected rows, and
 * takes over the button clicks. OK with an empty selection only shows a toast. Otherwise it writes
 * the selection to SettingsManager, clears the application caches and dismisses.
 */
package ch.garlevo.ws.garlevo.ui.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A dialog for editing the selected languages. Dialog is customized to show
 * list of language items with check marks. Users can choose multiple
 * languages from this list.
 *
 * {@link LanguageSelectionDialog}: Should be launched through newInstance();
 *
 */
public class LanguageSelectionDialog extends DialogFragment {

    /**
     * Bundle key under which the unconfirmed working selection is kept across recreation.
     */
    private static final String KEY_SELECTED_LANGUAGE_LIST = "selectedLanguageList";

    /**
     * The supported list's order defines the row positions, because the adapter and the click
     * handler both index into it. The selected list is the working selection that item clicks edit
     * in place.
     */
    private ArrayList<Locale> supportedLanguageList, selectedLanguageList;
    private SettingsManager settingsManagerInstance;

    /**
     * @return the instance of LanguageSelectionDialog
     */
    public static LanguageSelectionDialog newInstance() {
        return new LanguageSelectionDialog();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Available before onCreateDialog, which reads both language lists from it.
        settingsManagerInstance = SettingsManager.getInstance();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Get the supported languages from SettingsManager
        supportedLanguageList = settingsManagerInstance.getSupportedJournalLanguageList();
        // After recreation the saved working selection wins over the stored settings, so toggles
        // the user made but has not confirmed are kept.
        if (savedInstanceState != null) {
            selectedLanguageList = (ArrayList<Locale>) savedInstanceState.getSerializable(KEY_SELECTED_LANGUAGE_LIST);
        } else {
            selectedLanguageList = settingsManagerInstance.getSelectedJournalLanguageList();
        }
        // Giving the builder an item array makes AlertDialog create a ListView in multiple-choice
        // mode, which onStart needs for getListView and setItemChecked. The null checked array
        // starts every row unchecked.
        AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).setTitle(
                getResources().getString(R.string.buttonLanguageSelection)
        ).setMultiChoiceItems(
                // placeholder item, the real adapter is set in onStart
                new String[]{getResources().getString(R.string.messagePleaseWait)},
                null,
                new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialogInterface,
                            int which,
                            boolean isChecked
                    ) {
                        // which is the row position, and it maps to supportedLanguageList by the
                        // same index the adapter uses. A position outside the list or a null list
                        // makes the click do nothing.
                        Locale language;
                        try {
                            language = supportedLanguageList.get(which);
                            if (language == null) {
                                return;
                            }
                        } catch (IndexOutOfBoundsException | NullPointerException e) {
                            return;
                        }
                        // The click toggles the locale by equality. For example, with the
                        // selection [de], clicking the fr row gives [de, fr], and clicking de
                        // afterwards gives [fr].
                        if (selectedLanguageList.contains(language)) {
                            selectedLanguageList.remove(language);
                        } else {
                            selectedLanguageList.add(language);
                        }
                    }
                }
        ).setPositiveButton(
                getResources().getString(R.string.dialogOK),
                new DialogInterface.OnClickListener() {
                    // This listener is empty because onStart replaces the button's view click
                    // listener. The button only has to exist so that onStart can fetch it.
                    @Override
                    public void onClick(
                            DialogInterface dialogInterface,
                            int which
                    ) {

                    }
                }
        ).setNegativeButton(
                getResources().getString(R.string.dialogCancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(
                            DialogInterface dialog,
                            int which
                    ) {
                        dismiss();
                    }
                }
        ).create();

        return alertDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the working selection, not the stored one, so the restore in onCreateDialog brings
        // back unconfirmed changes.
        outState.putSerializable(
                KEY_SELECTED_LANGUAGE_LIST,
                selectedLanguageList
        );
    }

    @Override
    public void onStart() {
        super.onStart();

        // We need to override the onStart so the dialog is not dismissed on validation error
        AlertDialog dialog = (AlertDialog) getDialog();
        // getDialog is null when the fragment is not shown as a dialog, and then none of the setup
        // below runs.
        if (dialog != null) {
            Button positiveButton = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            // Setting the view's own click listener takes over from AlertDialog's button handling,
            // which dismisses the dialog after every click. That is what lets the empty-selection
            // case keep the dialog open.
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // An empty selection leaves the dialog open, so the settings are never written
                    // with no language.
                    if (selectedLanguageList.isEmpty()) {
                        Toast.makeText(
                                getContext(),
                                getResources().getString(R.string.messageNoLanguageSelected),
                                Toast.LENGTH_LONG
                        ).show();
                    } else {
                        // The selection is persisted and the caches are cleared before dismissing,
                        // so later reads do not reuse results built for the old languages.
                        settingsManagerInstance.setSelectedJournalLanguageList(selectedLanguageList);
                        ApplicationInstance.getInstance().clearCaches();
                        dismiss();
                    }

                }
            });
            Button negativeButton = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            // Replaced like the positive button; it closes the dialog without writing the working
            // selection to the settings.
            negativeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    dismiss();
                }
            });

            ListView listView = dialog.getListView();
            // Replaces the placeholder row with one row per supported locale.
            listView.setAdapter(
                    new LanguageAdapter(
                            getContext(),
                            supportedLanguageList
                    )
            );

            // Check already selected languages
            for (Locale language : supportedLanguageList) {
                // Each row's position is the locale's index in the supported list, the same order
                // the adapter shows. For example, with supported [de, fr, it] and selected [it],
                // only row 2 is checked.
                listView.setItemChecked(
                        supportedLanguageList.indexOf(language),
                        selectedLanguageList.contains(language)
                );
            }
        }
    }

    /**
     * The superclass is built without items, so its own storage stays empty. getCount and getItem
     * are overridden to read languageList instead, and a null list yields no rows.
     */
    private class LanguageAdapter extends ArrayAdapter<Locale> {

        private Context context;
        private List<Locale> languageList;

        public LanguageAdapter(
                Context context,
                ArrayList<Locale> languageList
        ) {
            super(
                    context,
                    R.layout.layout_single_text_view_checkbox
            );
            this.context = context;
            this.languageList = languageList;
        }

        @Override
        public View getDropDownView(
                int position,
                View convertView,
                ViewGroup parent
        ) {
            return populateView(
                    position,
                    convertView,
                    parent
            );
        }

        @Override
        public View getView(
                int position,
                View convertView,
                ViewGroup parent
        ) {
            return populateView(
                    position,
                    convertView,
                    parent
            );
        }

        private View populateView(
                int position,
                View convertView,
                ViewGroup parent
        ) {
            EntryHolder entryHolder;

            // New rows are inflated once and get an EntryHolder in their tag; recycled rows reuse
            // the holder, so findViewById is not repeated on every scroll.
            if (convertView == null) {
                convertView = LayoutInflater.from(context).inflate(
                        R.layout.layout_single_text_view_checkbox,
                        parent,
                        false
                );
                entryHolder = new EntryHolder();

                entryHolder.labelLanguage = convertView.findViewById(R.id.text1);
                convertView.setTag(entryHolder);
            } else {
                entryHolder = (EntryHolder) convertView.getTag();
            }

            Locale language = getItem(position);
            // Shows the language name as rendered in the device's default locale, for example a
            // German locale shown as "German" on an English device.
            entryHolder.labelLanguage.setText(language.getDisplayLanguage());

            return convertView;
        }

        @Override
        public int getCount() {
            if (languageList == null) {
                return 0;
            }
            return languageList.size();
        }

        @Override
        public Locale getItem(int position) {
            if (languageList == null) {
                return null;
            }
            return languageList.get(position);
        }

        /**
         * Caches the row's checkable text view for reuse through the view tag.
         */
        private class EntryHolder {
            public CheckedTextView labelLanguage;
        }
    }
}

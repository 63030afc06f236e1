/*
 * Lets the user choose a text-to-speech engine and a speech rate for German, French and Italian.
 * The engine list comes from a short-lived TextToSpeech instance. Spinner choices and seek bar
 * moves are written straight to SettingsManager and set ttsSettingsChanged. That flag is kept
 * across recreation through onSaveInstanceState. Closing by the button or the back key sends
 * STOP_ACTION to ReadIssueService only when the flag is set. Bar progress 0..200 maps to a rate of
 * 0.00..2.00 by dividing by 100.
 */
package ch.garlevo.ws.garlevo.ui.dialog.read_issue;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.SeekBar;
import android.widget.Spinner;

import androidx.fragment.app.DialogFragment;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.ReadIssueService;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import timber.log.Timber;

/**
 * This class displays a dialog where the text-to-speech settings can be changed
 *
 */
public class TtsSettingsDialog extends DialogFragment implements SeekBar.OnSeekBarChangeListener {

    private SeekBar seekBarSpeechRateGerman;
    private SeekBar seekBarSpeechRateFrench;
    private SeekBar seekBarSpeechRateItalian;
    private Spinner spinnerTtsEngineName;

    /**
     * Progress is divided by 100 to get the rate, so the bar's top end of 200 is a rate of 2.0.
     */
    private static final int MAX_SPEECH_RATE = 200;
    /**
     * One key step of 10 changes the rate by 0.1, for example from 1.00 to 1.10.
     */
    private static final int INCREMENT_SPEECH_RATE = 10;

    private SettingsManager settingsManagerInstance;
    private boolean ttsSettingsChanged;
    /**
     * True while a touch drag is running, so moves during the drag are not saved step by step; the
     * final position is saved once on release.
     */
    private boolean seekBarChangeInProgress = false;

    public static TtsSettingsDialog newInstance() {
        return new TtsSettingsDialog();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        settingsManagerInstance = SettingsManager.getInstance();

        // Restoring the flag keeps changes made before a rotation, so closing afterwards still
        // stops the reading service.
        if (savedInstanceState != null) {
            ttsSettingsChanged = savedInstanceState.getBoolean("ttsSettingsChanged");
        } else {
            ttsSettingsChanged = false;
        }

        View layout = getActivity().getLayoutInflater().inflate(R.layout.dialog_tts_settings, null);

        // TTS engine name
        spinnerTtsEngineName = layout.findViewById(R.id.spinnerTtsEngineName);
        spinnerTtsEngineName.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // The adapter holds MyTtsEngine items, so the engine's name is compared and
                // stored, not the label that is shown.
                String name = ((MyTtsEngine) parent.getItemAtPosition(position)).name;

                // Choosing the engine that is already stored changes nothing and leaves the flag
                // unset.
                if (!settingsManagerInstance.getTtsEngineName().equals(name)) {
                    settingsManagerInstance.setTtsEngineName(name);
                    ttsSettingsChanged = true;
                }
            }

            @Override
            public void onNothingSelected(AdapterView parent) {
            }
        });
        List <MyTtsEngine> ttsEngineList = new ArrayList<MyTtsEngine>();
        // This instance is created only to list the installed engines and gets no init listener;
        // it is shut down once they are listed.
        TextToSpeech tts = new TextToSpeech(ApplicationInstance.getContext(), null); // needed to get engines
        // Stays 0 when the stored name matches no installed engine, so the first engine is
        // preselected; if the spinner reports that entry, the listener stores it and marks the
        // settings changed.
        int selectIdx = 0;

        // Engines are added in list order, so index i here is also the spinner position used for
        // selectIdx.
        List<TextToSpeech.EngineInfo> engines = tts.getEngines();
        for (int i = 0; i < engines.size(); i++) {
            TextToSpeech.EngineInfo engineInfo = engines.get(i);
            ttsEngineList.add(new MyTtsEngine(engineInfo));

            if (engineInfo.name.equals(settingsManagerInstance.getTtsEngineName())) {
                selectIdx = i;
            }
        }
        // The instance was only needed for getEngines and is released right away.
        tts.shutdown();

        // Create the adapter and set the view
        ArrayAdapter<MyTtsEngine> spinnerAdapter = new ArrayAdapter<>(getContext(), android.R.layout.select_dialog_singlechoice, ttsEngineList);
        spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerTtsEngineName.setAdapter(spinnerAdapter);

        // Set after the adapter, because the position refers to the adapter's items.
        spinnerTtsEngineName.setSelection(selectIdx);

        // German speech rate
        seekBarSpeechRateGerman = layout.findViewById(R.id.seekBarSpeechRateGerman);
        initializeSeekBar(seekBarSpeechRateGerman, Locale.GERMAN);

        // French speech rate
        seekBarSpeechRateFrench = layout.findViewById(R.id.seekBarSpeechRateFrench);
        initializeSeekBar(seekBarSpeechRateFrench, Locale.FRENCH);

        // Italian speech rate
        seekBarSpeechRateItalian = layout.findViewById(R.id.seekBarSpeechRateItalian);
        initializeSeekBar(seekBarSpeechRateItalian, Locale.ITALIAN);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
                .setTitle(getResources().getString(R.string.ttsSettingsDialogTitle))
                .setView(layout)
                .setPositiveButton(getResources().getString(R.string.dialogClose), new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        close();
                    }
                })
                .setOnKeyListener(new DialogInterface.OnKeyListener() {

                    @Override
                    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                        if (keyCode == KeyEvent.KEYCODE_BACK) {
                            close();
                            return true;
                        }

                        return false;
                    }
                });
            return builder.create();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("ttsSettingsChanged", ttsSettingsChanged);
    }

    /**
     * Initialize the seek bar
     * @param speechRateSeekBar the speech rate seek bar
     * @param locale the locale
     */
    private void initializeSeekBar(SeekBar speechRateSeekBar, Locale locale) {
        // Each language has its own stored rate, read through its Locale.
        float speechRate = settingsManagerInstance.getSpeechRate(locale);
        speechRateSeekBar.setMax(MAX_SPEECH_RATE);
        speechRateSeekBar.setKeyProgressIncrement(INCREMENT_SPEECH_RATE);
        // Converts the stored rate to bar steps; for example, 1.25 becomes 125. Rounding keeps
        // the stored step, and values above 2.0 are capped by the bar maximum.
        speechRateSeekBar.setProgress(Math.round(speechRate * 100));
        // One listener serves all three bars; updateSeekBar tells them apart by view id.
        speechRateSeekBar.setOnSeekBarChangeListener(this);
        speechRateSeekBar.setContentDescription(getSeekBarContentDescription(speechRate));
    }

    /**
     * Close the dialog
     */
    private void close() {
        Timber.d("close: %1$s", ttsSettingsChanged);
        // When nothing changed, closing only dismisses and the service gets no intent.
        if (ttsSettingsChanged) {
            Intent intent = new Intent(getActivity(), ReadIssueService.class);
            intent.setAction(ReadIssueService.STOP_ACTION);
            getActivity().startService(intent);
        }

        dismiss();
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        seekBarChangeInProgress = true;
        // The spoken description is cleared during a drag; onStopTrackingTouch sets it again from
        // the final value.
        seekBar.setContentDescription(null);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The drag has ended, so the released position is saved once here.
        seekBarChangeInProgress = false;
        updateSeekBar(seekBar);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Saves only user changes made outside a drag, such as key presses. Calls from setProgress
        // during setup arrive with fromUser false, so they store nothing.
        if (fromUser && !seekBarChangeInProgress) {
            updateSeekBar(seekBar);
        }
    }

    private void updateSeekBar(SeekBar seekBar) {

        // Progress to rate, for example 125 gives 1.25 and 200 gives 2.00.
        float speechRate = seekBar.getProgress() * 0.01f;

        seekBar.setContentDescription(getSeekBarContentDescription(speechRate));

        // The view id picks the locale. An id matching none of the three stores no rate, but the
        // flag below is still set.
        if (seekBar.getId() == R.id.seekBarSpeechRateGerman) {
            settingsManagerInstance.setSpeechRate(Locale.GERMAN, speechRate);
        } else if (seekBar.getId() == R.id.seekBarSpeechRateFrench) {
            settingsManagerInstance.setSpeechRate(Locale.FRENCH, speechRate);
        } else if (seekBar.getId() == R.id.seekBarSpeechRateItalian) {
            settingsManagerInstance.setSpeechRate(Locale.ITALIAN, speechRate);
        }
        ttsSettingsChanged = true;
        Timber.d("speed changed");
    }

    private String getSeekBarText(float speechRate) {
        return String.format(Locale.getDefault(), "%.2fx", speechRate);
    }

    private String getSeekBarContentDescription(float speechRate) {
        // The rate is put into the localized format string that describes the bar.
        return String.format(getResources().getString(R.string.seekBarSpeechRateContentDescription), speechRate);
    }

    /**
     * Wraps an installed engine. toString returns the label, so the ArrayAdapter shows the label
     * while the listener reads the name.
     */
    private class MyTtsEngine {
        public String name;
        public String label;

        public MyTtsEngine(TextToSpeech.EngineInfo engineInfo){
            this.name=engineInfo.name;
            this.label=engineInfo.label;
        }

        @Override
        public String toString() {
            return label;
        }
    };

}

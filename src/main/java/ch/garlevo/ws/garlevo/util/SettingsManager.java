/*
 * Keeps the app's user settings in one private SharedPreferences file, behind a lazily created
 * singleton. Plain values are read with typed getters that fall back to the public DEFAULT_
 * constants. Lists, the last opened issue and the login credentials go through one shared Gson
 * instance and are stored as JSON strings. Every setter writes with apply(), so later reads see
 * the change at once while the disk write happens in the background. The constructor also converts
 * the older 'applicationSettings' and 'languageList' entries into the current keys and then
 * deletes them, so each conversion can only take effect while its entry still exists.
 */
package ch.garlevo.ws.garlevo.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;

import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import timber.log.Timber;

public class SettingsManager {

    public static final String SETTINGS_FILE_NAME = "garleVoSettings";

    private static final String KEY_TTS_ENGINE_NAME = "ttsEngineName";
    private static final String KEY_SELECTED_TAB_MAIN_ACTIVITY = "selectedTabMainActivity";
    private static final String KEY_FAVORITE_JOURNAL_PUBLICATION_CODE_LIST = "favoriteJournalPublicationCodeList";
    private static final String KEY_SELECTED_JOURNAL_LANGUAGE_LIST = "selectedJournalLanguageList";
    private static final String KEY_AUTO_READ_ARTICLE = "autoReadArticle";
    private static final String KEY_AUTO_SELECT_NEXT_ARTICLE = "autoSelectNextArticle";
    private static final String KEY_FONT_SIZE = "fontSize";
    private static final String KEY_LAST_OPENED_ISSUE = "lastOpenedIssue";
    private static final String KEY_SPEECH_RATE_GERMAN = "speechRateGerman";
    private static final String KEY_SPEECH_RATE_FRENCH = "speechRateFrench";
    private static final String KEY_SPEECH_RATE_ITALIAN = "speechRateItalian";
    private static final String KEY_LOGIN_CREDENTIALS = "loginCredentials";
    private static final String KEY_DISPLAY_REMAINS_ACTIVE = "displayRemainsActive";
    private static final String KEY_FIRST_START = "firstStart";


    /**
     * Created on first use. getInstance reads it without a lock, and the synchronized method
     * checks it again, so racing first calls build at most one instance.
     */
    private static SettingsManager managerInstance = null;
    private SharedPreferences settings;
    private Gson gson;

    public static SettingsManager getInstance() {
        if (managerInstance == null) {
            managerInstance = getInstanceSynchronized();
        }
        return managerInstance;
    }

    private static synchronized SettingsManager getInstanceSynchronized() {
        if (managerInstance == null) {
            managerInstance = new SettingsManager();
        }
        return managerInstance;
    }

    /**
     * ApplicationInstance must already hold a context, because the first getInstance() call reads
     * preferences through it.
     */
    private SettingsManager() {
        Context context = ApplicationInstance.getContext();

        settings = context.getSharedPreferences(SETTINGS_FILE_NAME, Context.MODE_PRIVATE);

        gson = new GsonBuilder()
                .enableComplexMapKeySerialization()
                .create();

        // Moves values from the combined JSON entry into separate keys. Each value is parsed on
        // its own, so a missing or malformed field only skips that value.
        if(settings.contains("applicationSettings")) {
            //Upgrade from previous app-version
            boolean firststart = true;
            // A missing key, a non-boolean value or an unparsable string throws JSONException, and
            // firststart then stays true.
            try {
                firststart = new JSONObject(settings.getString("applicationSettings", "")).getBoolean("firstStartOfApp");
            } catch (JSONException e) {
                //ignore
            }
            setFirstStart(firststart);

            String userName = null;
            String password = null;
            try {
                JSONObject jsonObject = new JSONObject(settings.getString("applicationSettings", ""));
                userName = jsonObject.getString("userName");
                password = jsonObject.getString("password");
            } catch (JSONException e) {
                //ignore
            }
            // The old entry holds the password as it was typed. Credentials are written only when
            // both parts are non-empty, and the password is hashed before it is stored.
            if(!TextUtils.isEmpty(userName) && !TextUtils.isEmpty(password)) {
                setLoginCredentials(userName, LoginCredentials.hashPassword(password));
            }
            ArrayList<Locale> selectedJournalLanguageList = new ArrayList<>();
            try {
                JSONObject jsonObject = new JSONObject(settings.getString("applicationSettings", ""));
                // Split on commas: "de,fr" gives [Locale("de"), Locale("fr")]. If the key is
                // missing, the list stays empty and an empty list is stored, which the getter
                // treats as "no selection yet".
                String[] languages = jsonObject.getString("selectedJournalLanguageList").split(",");
                for (String language : languages) {
                    selectedJournalLanguageList.add(new Locale(language));
                }
            } catch (JSONException e) {
                //ignore
            }
            setSelectedJournalLanguageList(selectedJournalLanguageList);

            // The entry is removed even when some fields could not be parsed, so it is never
            // converted a second time.
            SharedPreferences.Editor editor = settings.edit();
            editor.remove("applicationSettings");
            editor.apply();
        }

        // Substring checks, so "ITALIAN,GERMAN" gives [de, it]. The result is always in German,
        // French, Italian order, whatever order was stored.
        if(settings.contains("languageList")) {
            //Upgrade from previous app-version
            ArrayList<Locale> selectedJournalLanguageList = new ArrayList<>();
            String languageList = settings.getString("languageList", "");
            if (languageList.contains("GERMAN"))
                selectedJournalLanguageList.add(Locale.GERMAN);
            if (languageList.contains("FRENCH"))
                selectedJournalLanguageList.add(Locale.FRENCH);
            if (languageList.contains("ITALIAN"))
                selectedJournalLanguageList.add(Locale.ITALIAN);
            setSelectedJournalLanguageList(selectedJournalLanguageList);

            SharedPreferences.Editor editor = settings.edit();
            editor.remove("languageList");
            editor.apply();
        }
    }

    /**
     * Returns "" when the package info cannot be found.
     */
    public String getApplicationVersion() {
        String version = "";
        try {
            PackageInfo pInfo = ApplicationInstance.getContext().getPackageManager().getPackageInfo(ApplicationInstance.getContext().getPackageName(), 0);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return version;
    }

    public static final boolean DEFAULT_FIRST_START = true;

    public boolean getFirstStart() {
        return settings.getBoolean(KEY_FIRST_START, DEFAULT_FIRST_START);
    }

    public void setFirstStart(boolean value) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_FIRST_START, value);
        editor.apply();
    }

    public static final int DEFAULT_SELECTED_TAB_MAIN_ACTIVITY = 0;

    public int getSelectedTabForMainActivity() {
        return settings.getInt(KEY_SELECTED_TAB_MAIN_ACTIVITY, DEFAULT_SELECTED_TAB_MAIN_ACTIVITY);
    }

    public void setSelectedTabForMainActivity(int selectedTabMainActivity) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_SELECTED_TAB_MAIN_ACTIVITY, selectedTabMainActivity);
        editor.apply();
    }

    /**
     * Builds a new list on each call, so callers can change it without affecting anything else.
     */
    public ArrayList<Locale> getSupportedJournalLanguageList() {
        ArrayList<Locale> languagesList = new ArrayList<>();
        languagesList.add(Locale.GERMAN);
        languagesList.add(Locale.FRENCH);
        languagesList.add(Locale.ITALIAN);

        return languagesList;
    }

    /**
     * Missing key reads as "[]". An empty or null list is not stored data; it is resolved on the
     * spot and the result is not saved.
     */
    public ArrayList<Locale> getSelectedJournalLanguageList() {
        String json = settings.getString(KEY_SELECTED_JOURNAL_LANGUAGE_LIST, "[]");

        Type type = new TypeToken<List<Locale>>() {}.getType();
        List<Locale> list = gson.fromJson(json, type);

        ArrayList<Locale> selectedJournalLanguageList = (ArrayList<Locale>) list;
        if (selectedJournalLanguageList == null || selectedJournalLanguageList.isEmpty()) {
            //no selection so far - check if current language (system locale) is supported
            for (Locale locale : getSupportedJournalLanguageList()) {
                // Only the language code is compared, so a system locale of de_CH matches German
                // and returns [de].
                if (locale.getLanguage().equals(Locale.getDefault().getLanguage())) {
                    selectedJournalLanguageList = new ArrayList<>();
                    selectedJournalLanguageList.add(locale);
                    return selectedJournalLanguageList;
                }
            }
            //not supported - use all supported languages
            selectedJournalLanguageList = getSupportedJournalLanguageList();
        }

        return selectedJournalLanguageList;
    }

    public void setSelectedJournalLanguageList(ArrayList<Locale> selectedJournalLanguageList) {
        SharedPreferences.Editor editor = settings.edit();
        // An empty list is stored as "[]", which the getter later resolves from the system locale.
        String json = gson.toJson(selectedJournalLanguageList, new TypeToken<List<Locale>>() {}.getType());
        editor.putString(KEY_SELECTED_JOURNAL_LANGUAGE_LIST, json);
        editor.apply();
    }

    /**
     * A missing key reads as "[]", which gives an empty list. The null check covers a stored JSON
     * null.
     */
    public ArrayList<String> getFavoriteJournalPublicationCodeList() {
        String json = settings.getString(KEY_FAVORITE_JOURNAL_PUBLICATION_CODE_LIST, "[]");

        Type type = new TypeToken<List<String>>() {}.getType();
        List<String> list = gson.fromJson(json, type);

        ArrayList<String> favoriteJournalPublicationCodeList = (ArrayList<String>) list;
        if (favoriteJournalPublicationCodeList == null) {
            favoriteJournalPublicationCodeList = new ArrayList<>();
        }

        return favoriteJournalPublicationCodeList;
    }

    /**
     * Reads the whole list, changes it and writes the whole list back. Nothing is written when the
     * code is already present, so the list never gets duplicates through this method.
     */
    public void addToFavoriteJournalPublicationCodeList(String publicationCode) {
        ArrayList<String> favoriteJournalPublicationCodeList = getFavoriteJournalPublicationCodeList();
        if (!favoriteJournalPublicationCodeList.contains(publicationCode)) {
            favoriteJournalPublicationCodeList.add(publicationCode);
            setFavoriteJournalPublicationCodeList(favoriteJournalPublicationCodeList);
        }
    }

    /**
     * ArrayList.remove(Object) removes only the first equal entry. Nothing is written when the
     * code is absent.
     */
    public void removeFromFavoriteJournalPublicationCodeList(String publicationCode) {
        ArrayList<String> favoriteJournalPublicationCodeList = getFavoriteJournalPublicationCodeList();
        if (favoriteJournalPublicationCodeList.contains(publicationCode)) {
            favoriteJournalPublicationCodeList.remove(publicationCode);
            setFavoriteJournalPublicationCodeList(favoriteJournalPublicationCodeList);
        }
    }

    private void setFavoriteJournalPublicationCodeList(ArrayList<String> favoriteJournalPublicationCodeList) {
        SharedPreferences.Editor editor = settings.edit();
        String json = gson.toJson(favoriteJournalPublicationCodeList, new TypeToken<List<String>>() {}.getType());
        editor.putString(KEY_FAVORITE_JOURNAL_PUBLICATION_CODE_LIST, json);
        editor.apply();
    }

    public static final boolean DEFAULT_AUTO_READ_ARTICLE = true;

    public boolean getAutoReadArticle() {
        return settings.getBoolean(KEY_AUTO_READ_ARTICLE, DEFAULT_AUTO_READ_ARTICLE);
    }

    public void setAutoReadArticle(boolean autoReadArticle) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_AUTO_READ_ARTICLE, autoReadArticle);
        editor.apply();
    }

    public static final boolean DEFAULT_AUTO_SELECT_NEXT_ARTICLE = true;

    public boolean getAutoSelectNextArticle() {
        return settings.getBoolean(KEY_AUTO_SELECT_NEXT_ARTICLE, DEFAULT_AUTO_SELECT_NEXT_ARTICLE);
    }

    public void setAutoSelectNextArticle(boolean autoSelectNextArticle) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_AUTO_SELECT_NEXT_ARTICLE, autoSelectNextArticle);
        editor.apply();
    }

    public static final boolean DEFAULT_DISPLAY_REMAINS_ACTIVE = false;

    public boolean getDisplayRemainsActive() {
        return settings.getBoolean(KEY_DISPLAY_REMAINS_ACTIVE, DEFAULT_DISPLAY_REMAINS_ACTIVE);
    }

    public void setDisplayRemainsActive(boolean displayRemainsActive) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean(KEY_DISPLAY_REMAINS_ACTIVE, displayRemainsActive);
        editor.apply();
    }

    /**
     * Until a size is saved, the default follows the system font scale: at 1.0 it is 170, and at
     * 1.15 it is 170 × 1.15 = 195.5, which rounds to 196. Once a size is saved, the system scale
     * no longer matters.
     */
    public int getFontSize() {
        Resources res = ApplicationInstance.getContext().getResources();
        Configuration conf = res.getConfiguration();
        float currentFontScale = conf.fontScale;
        int defaultFontSize = 170;
        int defaultFontSizeAdjusted = Math.round(defaultFontSize * currentFontScale);

        return settings.getInt(KEY_FONT_SIZE, defaultFontSizeAdjusted);
    }

    /**
     * The limit is checked before the step of 20, so 100 goes to 80 and then stops, while 90 goes
     * to 70. Nothing is written when no step is taken.
     */
    public void decreaseFontSize() {
        int currentFontSize = getFontSize();
        int newFontSize = currentFontSize;
        if(currentFontSize > 80) {
            newFontSize = currentFontSize - 20;
            setFontSize(newFontSize);
        }
    }

    /**
     * The limit is checked before the step, so 480 goes to 500 and then stops, while 490 goes to
     * 510.
     */
    public void increaseFontSize() {
        int currentFontSize = getFontSize();
        int newFontSize = currentFontSize;
        if(currentFontSize < 500) {
            newFontSize = currentFontSize + 20;
            setFontSize(newFontSize);
        }
    }

    private void setFontSize(int fontSize) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(KEY_FONT_SIZE, fontSize);
        editor.apply();
    }

    /**
     * With nothing stored, Gson gets "" and returns null, so callers must handle null.
     */
    public LoadedIssue getLastOpenedIssue() {
        String json = settings.getString(KEY_LAST_OPENED_ISSUE, "");

        LoadedIssue loadedIssue = gson.fromJson(json, LoadedIssue.class);

        return loadedIssue;
    }

    public void setLastOpenedIssue(LoadedIssue loadedIssue) {
        SharedPreferences.Editor editor = settings.edit();
        String json = gson.toJson(loadedIssue);
        editor.putString(KEY_LAST_OPENED_ISSUE, json);
        editor.apply();
    }

    /**
     * apply() is called even when nothing was removed. An editor with no changes leaves the file
     * as it is.
     */
    public void clearLastOpenedIssue() {
        SharedPreferences.Editor editor = settings.edit();
        if (settings.contains(KEY_LAST_OPENED_ISSUE)) {
            editor.remove(KEY_LAST_OPENED_ISSUE);
        }
        editor.apply();
    }

    /**
     * Creates a temporary engine only to list the installed engines. If the stored name is null or
     * not among them, the system default engine is returned. The temporary engine is shut down
     * before returning.
     */
    public String getTtsEngineName() {
        String ttsEngineName = settings.getString(KEY_TTS_ENGINE_NAME, null);

        TextToSpeech tts = new TextToSpeech(ApplicationInstance.getContext(), null);
        boolean ttsEngineNameAvailable = false;
        List<TextToSpeech.EngineInfo>  engines = tts.getEngines();
        for(TextToSpeech.EngineInfo engine : engines){
            if (engine.name.equals(ttsEngineName)) {
                ttsEngineNameAvailable = true;
                break;
            }
        }
        if (!ttsEngineNameAvailable) {
            //ttsEngineName not (yet) available
            ttsEngineName = tts.getDefaultEngine();
        }
        tts.shutdown();

        return ttsEngineName;
    }

    public void setTtsEngineName(String ttsEngineName) {
        SharedPreferences.Editor editor = settings.edit();
        editor.putString(KEY_TTS_ENGINE_NAME, ttsEngineName);
        editor.apply();
    }
    /**
     * Chooses the key by language code alone, so fr_CH and fr both use the French key. Any other
     * language gives null.
     */
    private String getSpeechRateKey(Locale locale) {
        String speechRateKey = null;
        if (locale.getLanguage().equals(Locale.GERMAN.getLanguage())) {
            speechRateKey = KEY_SPEECH_RATE_GERMAN;
        } else if (locale.getLanguage().equals(Locale.FRENCH.getLanguage())) {
            speechRateKey = KEY_SPEECH_RATE_FRENCH;
        } else if (locale.getLanguage().equals(Locale.ITALIAN.getLanguage())) {
            speechRateKey = KEY_SPEECH_RATE_ITALIAN;
        }
        return speechRateKey;
    }

    public static final float DEFAULT_SPEECH_RATE = 1.f;

    /**
     * Languages without a key always get DEFAULT_SPEECH_RATE.
     */
    public float getSpeechRate(Locale locale) {
        float rate = DEFAULT_SPEECH_RATE;
        String speechRateKey = getSpeechRateKey(locale);
        if(speechRateKey != null) {
            rate = settings.getFloat(speechRateKey, DEFAULT_SPEECH_RATE);
        }
        return rate;
    }

    /**
     * For a language without a key, the rate is logged but not stored.
     */
    public void setSpeechRate(Locale locale, float rate) {
        Timber.d("%1$s: %2$f", locale, rate);
        String speechRateKey = getSpeechRateKey(locale);
        if(speechRateKey != null) {
            SharedPreferences.Editor editor = settings.edit();
            editor.putFloat(speechRateKey, rate);
            editor.apply();
        }
    }

    /**
     * Returns null when nothing is stored, because Gson returns null for "".
     */
    public LoginCredentials getLoginCredentials() {
        String json = settings.getString(KEY_LOGIN_CREDENTIALS, "");

        LoginCredentials loginCredentials = gson.fromJson(json, LoginCredentials.class);

        return loginCredentials;
    }

    /**
     * Depends on getLoginCredentials() returning null for an absent key.
     */
    public boolean hasLoginCredentials() {
        return (getLoginCredentials() != null);
    }

    public void setLoginCredentials(String userName, String hashedPassword) {
        LoginCredentials loginCredentials = new LoginCredentials(userName, hashedPassword);

        SharedPreferences.Editor editor = settings.edit();
        String json = gson.toJson(loginCredentials);
        editor.putString(KEY_LOGIN_CREDENTIALS, json);
        editor.apply();
    }

    /**
     * Removes the credentials and also the last opened issue, so after a reset nothing is left to
     * resume from.
     */
    public void resetLoginCredentials() {
        if (settings.contains(KEY_LOGIN_CREDENTIALS)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_LOGIN_CREDENTIALS);
            editor.apply();
        }

        if (settings.contains(KEY_LAST_OPENED_ISSUE)) {
            SharedPreferences.Editor editor = settings.edit();
            editor.remove(KEY_LAST_OPENED_ISSUE);
            editor.apply();
        }
    }

    /**
     * Gson stores this pair as JSON named after its fields. Renaming userName or hashedPassword
     * changes those names, and values saved earlier would no longer be read into the fields.
     */
    public static class LoginCredentials implements Serializable {
        @SuppressWarnings("unused")
        private static final long serialVersionUID = 1L;

        private String userName;
        private String hashedPassword;

        /**
         * Returns the SHA-1 digest as lowercase hex, using the platform default charset. The same
         * password and charset always give the same string, so stored and newly typed passwords
         * can be compared as hashes.
         */
        public static String hashPassword(String password) {
            return Hashing.sha1()
                    .hashString(password, Charset.defaultCharset())
                    .toString();
        }

        public LoginCredentials(String userName, String hashedPassword) {
            this.userName = userName;
            this.hashedPassword = hashedPassword;
        }

        public String getUserName() {
            return userName;
        }

        public String getHashedPassword() {
            return hashedPassword;
        }
    }
}

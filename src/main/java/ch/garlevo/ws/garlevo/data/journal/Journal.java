/*
 * Holds one publication's code, name, language and type, and two journals count as equal only by
 * publication code. Favorite status is not kept in the object: isFavorite and toggleFavorite read
 * and change the code list held by SettingsManager, so every Journal with the same code shares one
 * favorite state.
 */
package ch.garlevo.ws.garlevo.data.journal;

import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.io.Serializable;
import java.util.Locale;

public class Journal implements Serializable {

    private static final long serialVersionUID = 1L;

    private String publicationCode;
    private String name;
    private Locale language;
    private JournalType type;

    public Journal(String publicationCode, String name, Locale language, JournalType type) {
        super();

        this.publicationCode = publicationCode;
        this.name = name;
        this.language = language;
        this.type = type;
    }

    public String getPublicationCode() {
        return publicationCode;
    }

    public String getName() {
        return name;
    }

    public Locale getLanguage() {
        return language;
    }

    public JournalType getType() {
        return type;
    }

    /**
     * Looks the code up in the settings list on each call, so a change made through another
     * Journal instance shows at once.
     */
    public boolean isFavorite() {
        return SettingsManager.getInstance().getFavoriteJournalPublicationCodeList().contains(publicationCode);
    }

    /**
     * Reads the current state and then adds or removes the code, so two calls in a row restore the
     * starting state.
     */
    public void toggleFavorite() {
        if(isFavorite()) {
            SettingsManager.getInstance().removeFromFavoriteJournalPublicationCodeList(publicationCode);
        } else {
            SettingsManager.getInstance().addToFavoriteJournalPublicationCodeList(publicationCode);
        }
    }

    @Override
    public String toString() {
        return name;
    }

    /**
     * Hashes only the code to stay consistent with equals; a null code throws here and in equals.
     */
    @Override
    public int hashCode() {
        return publicationCode.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }

        if (obj == null) {
            return false;
        }

        if (!(obj instanceof Journal)) {
            return false;
        }

        Journal otherJournal = (Journal) obj;
        return (publicationCode.equals(otherJournal.getPublicationCode()));
    }

}

/*
 * Holds one article of an issue and renders it in three forms. `toHtml` builds a page with the
 * language attribute, the title, an optional author line, the section, an optional lead and the
 * raw content. `toPlainText` strips that HTML, and `prepareForTextToSpeech` cuts the plain text
 * into chunks of growing length. Equality and hashing use only the title and the content, so both
 * must be non-null.
 */
package ch.garlevo.ws.garlevo.data.issue.loaded;

import android.text.TextUtils;

import androidx.core.text.HtmlCompat;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;

import com.google.common.base.Splitter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

public class Article implements Serializable {
    /**
     * This is the length of the first text-to-speech chunk and the step by which the limit grows
     * for each later chunk; `prepareForTextToSpeech` also caps both values by the caller's limit.
     */
    private static final int RECOMMENDED_INITIAL_TEXT_LENGTH = 300;
    /**
     * Upper cap on the caller's limit, so that no merged chunk ever reaches this length.
     */
    private static final int RECOMMENDED_MAX_TEXT_LENGTH = 1501;

    private String section;
    private String title;
    private String content;
    private Locale language;
    private String author;
    private String halftitle1;
    private String halftitle2;
    private String lead;

    public Article(String section, String title, String content, Locale language, String author, String halftitle1, String halftitle2, String lead) {
        this.section = section;
        this.title = title;
        this.content = content;
        this.language = language;
        this.author = author;
        this.halftitle1 = halftitle1;
        this.halftitle2 = halftitle2;
        this.lead = lead;
    }

    public String getSection() {
        return section;
    }

    public String getTitle() {
        return title;
    }

    public String getContent() {
        return content;
    }

    public Locale getLanguage() {
        return language;
    }

    public String getAuthor() {
        return author;
    }

    public String getHalftitle1() {
        return halftitle1;
    }

    public String getHalftitle2() {
        return halftitle2;
    }

    public String getLead() {
        return lead;
    }

    @Override
    public String toString() {
        return this.getTitle();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.title.hashCode());
        result = prime * result + (this.content.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof Article)) {
            return false;
        }

        Article other = (Article) obj;
        return
            (this.title.equals(other.getTitle())) &&
            (this.content.equals(other.getContent()));
    }

    public String toHtml() {
        // Title, author, lead and content are inserted without escaping, so the content is treated
        // as HTML markup; the style sheet is linked by a relative `href`.
        String toReturn = String.format("<html lang=\"%1$s\">\n" +
            "<head>\n" +
            "    <link rel=\"stylesheet\" type=\"text/css\" href=\"style.css\" />\n" +
            "</head>\n" +
            "<body>\n" +
            "<h1>%2$s.</h1>\n", language.getLanguage(), title);

        if (!TextUtils.isEmpty(author)) {
            toReturn += String.format("<h2>%1$s: %2$s.</h2>\n", ApplicationInstance.getStringResource(R.string.labelArticleAuthorHTML), author);
        }
        toReturn += String.format("<h2>%1$s: %2$s.</h2>\n", ApplicationInstance.getStringResource(R.string.labelArticleSectionHTML), section);
        if (!TextUtils.isEmpty(lead)) {
            toReturn += String.format("<p>%s</p>\n", lead);
        }
        toReturn += String.format("%s\n" +
            "</body>\n" +
            "</html>", content);
        return toReturn;
    }

    public String toPlainText() {
        // The text comes from `toHtml`, so the title, author and section lines are part of it and
        // are spoken before the body.
        return HtmlCompat.fromHtml(this.toHtml(), HtmlCompat.FROM_HTML_MODE_LEGACY).toString();
    }

    public List<String> prepareForTextToSpeech(int textMaxLength) {
        // If the caller allows 4000, the start is 300 and the cap is 1501; if it allows 200, both
        // values become 200.
        int initialTextLength = Math.min(RECOMMENDED_INITIAL_TEXT_LENGTH, textMaxLength);
        textMaxLength = Math.min(RECOMMENDED_MAX_TEXT_LENGTH, textMaxLength);

        List<String> preliminarySplit = new ArrayList<>();

        // split after punctuation followed by whitespace, cutting overlong parts into fixed-length chunks
        for (String plainTextPart : this.toPlainText().split("(?<=[\\.,:]\\s)")) {
            if (plainTextPart.length() < initialTextLength) {
                preliminarySplit.add(plainTextPart);
            } else {
                // Guava's fixed-length splitter cuts at exactly `initialTextLength` characters,
                // even mid-word, and the last piece may be shorter.
                preliminarySplit.addAll(Splitter.fixedLength(initialTextLength).splitToList(plainTextPart));
            }
        }

        // merge parts into chunks whose allowed length grows with each new chunk up to textMaxLength
        List<String> finalSplit = new ArrayList<>();
        int currentMaxLength = initialTextLength;

        for (String s : preliminarySplit) {
            // The system line separator is used as a regex and replaced by a space, so merged
            // chunks read as continuous text.
            s = s.replaceAll(System.getProperty("line.separator"), " ");
            // The first part always opens the first chunk, whatever its length.
            if (finalSplit.isEmpty()) {
                finalSplit.add(s);
                continue;
            }
            String lastSection = finalSplit.get(finalSplit.size() - 1);

            // Parts are joined only while the sum stays below the current limit, and the space
            // added by the join is not counted. With a start of 300 and a cap of 1501, the limit
            // grows 300, 600, 900, 1200, 1500 as new chunks open, then stops, because 1500+300 is
            // not below 1501.
            if (lastSection.length() + s.length() < currentMaxLength) {
                finalSplit.set(finalSplit.size() - 1, String.format("%1$s %2$s", lastSection, s));
            } else {
                finalSplit.add(s);
                if (currentMaxLength + initialTextLength < textMaxLength) {
                    currentMaxLength += initialTextLength;
                }
            }
        }

        return finalSplit;
    }

    private static final long serialVersionUID = 1L;
}

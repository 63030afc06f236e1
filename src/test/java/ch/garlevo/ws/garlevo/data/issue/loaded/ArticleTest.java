/*
 * Exercises Article's conversion of HTML content into text-to-speech chunks and into a reader
 * page. Each chunk test checks that the chunks, joined with all spaces removed, give back the
 * plain text, so no words are lost or doubled.
 */
package ch.garlevo.ws.garlevo.data.issue.loaded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.garlevo.ws.garlevo.AppTest;

import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class ArticleTest extends AppTest {

    private static Article article(String author, String lead, String content) {
        return new Article("Inland", "Titel", content, Locale.GERMAN, author, null, null, lead);
    }

    /**
     * Chunking may move or drop whitespace, so comparisons ignore all of it.
     */
    private static String withoutSpaces(String text) {
        return text.replaceAll("\\s", "");
    }

    @Test
    public void splitsAtPunctuationIntoChunksThatGrowUpToTheLimit() {
        StringBuilder content = new StringBuilder("<p>");
        // 120 short sentences make the content far longer than any single chunk.
        for (int i = 0; i < 120; i++) {
            content.append("Der Satz Nummer ").append(i).append(" ist hier zu Ende. ");
        }
        Article article = article(null, null, content.append("</p><p>Neue Zeile, neuer Absatz: fertig.</p>").toString());

        List<String> chunks = article.prepareForTextToSpeech(4000);

        // The first chunk stays within 301 characters and every later one within 1501, even though
        // 4000 is allowed. A longest chunk above 900 shows that the chunks grow from one to the
        // next.
        assertTrue(chunks.get(0).length() <= 301);
        int longest = 0;
        for (String chunk : chunks) {
            assertFalse(chunk.contains("\n"));
            assertTrue(chunk.length() <= 1501);
            longest = Math.max(longest, chunk.length());
        }
        assertTrue(longest > 900);
        // The second chunk ends on a full stop, so the splits fall on punctuation.
        assertTrue(chunks.get(1).trim().endsWith("."));
        assertEquals(withoutSpaces(article.toPlainText()), withoutSpaces(String.join("", chunks)));
        // A limit of 100, below the sizes above, caps every chunk at 101 characters.
        for (String chunk : article.prepareForTextToSpeech(100)) {
            assertTrue(chunk.length() <= 101);
        }
    }

    @Test
    public void cutsAPartWithoutPunctuationIntoPiecesOfTheInitialLength() {
        // 650 characters without punctuation or spaces: the test expects three pieces with the
        // middle one exactly 300 long, so the other two share 350.
        String word = "x".repeat(650);
        Article article = article(null, null, word);

        List<String> chunks = article.prepareForTextToSpeech(4000);

        assertEquals(withoutSpaces(article.toPlainText()), withoutSpaces(String.join("", chunks)));
        assertEquals(3, chunks.size());
        assertEquals(300, chunks.get(1).length());
    }

    @Test
    public void writesAuthorAndLeadIntoTheHtmlOnlyWhenThereAreAny() {
        // The title and author get a trailing period, and the lead becomes its own paragraph
        // before the content. The lang attribute "de" comes from Locale.GERMAN.
        String full = article("Anna Muster", "Der Vorspann", "<p>Text</p>").toHtml();
        assertTrue(full.startsWith("<html lang=\"de\">"));
        assertTrue(full.contains("<h1>Titel.</h1>\n<h2>Author: Anna Muster.</h2>\n<h2>Section: Inland.</h2>\n<p>Der Vorspann</p>\n<p>Text</p>"));

        // A null author and an empty lead both drop their lines from the page.
        String plain = article(null, "", "<p>Text</p>").toHtml();
        assertTrue(plain.contains("<h1>Titel.</h1>\n<h2>Section: Inland.</h2>\n<p>Text</p>"));
        assertFalse(plain.contains("Author"));
    }
}

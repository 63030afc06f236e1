/*
 * Writes a database file by hand in a version 15 schema, with tables, views and rows. It then
 * opens AccessDatabase so the helper must upgrade it, and checks which data survive and in what
 * form: read flags, loaded issues, article fields, languages and favourites.
 */
package ch.garlevo.ws.garlevo.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import ch.garlevo.ws.garlevo.AppTest;
import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

public class SQLiteHelperTest extends AppTest {

    @Test
    public void upgradesAVersion15DatabaseToVersion19() {
        // The open database must be closed before its file can be deleted and rewritten.
        AccessDatabase.getInstance().close();
        ApplicationInstance.getContext().deleteDatabase(SQLiteHelper.DATABASE_NAME);
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                ApplicationInstance.getContext().getDatabasePath(SQLiteHelper.DATABASE_NAME), null);
        old.execSQL("CREATE TABLE journals (_id INTEGER PRIMARY KEY, publication_code TEXT, name TEXT, language TEXT, favorite INTEGER)");
        old.execSQL("CREATE TABLE issues (_id INTEGER PRIMARY KEY, journal_id INTEGER, publication_date INTEGER, load_date INTEGER)");
        old.execSQL("CREATE TABLE articles (_id INTEGER PRIMARY KEY, issues_id INTEGER, sequence_id INTEGER, section TEXT, title TEXT,"
                + " halftitle1 TEXT, halftitle2 TEXT, author TEXT, lead TEXT, content TEXT)");
        old.execSQL("CREATE VIEW issues_with_name AS SELECT i._id, j.name FROM issues i, journals j WHERE i.journal_id = j._id");
        old.execSQL("CREATE VIEW unread_journals AS SELECT * FROM journals");
        // The old articles have no language column; the test expects each article to take the
        // language of its journal, "de" or "fr". The favourite flag is 1 only for ts.
        old.execSQL("INSERT INTO journals VALUES (1, 'ts', 'Tagesschau', 'de', 1), (2, 'lc', 'Le Courrier', 'fr', 0)");
        // GregorianCalendar months start at zero, so month 2 is March, and these dates are
        // 2015-03-14 and 2015-03-13, the dates queried below.
        long loaded = new GregorianCalendar(2015, 2, 14, 12, 0).getTimeInMillis();
        long onlyRead = new GregorianCalendar(2015, 2, 13, 12, 0).getTimeInMillis();
        // Issues 10 and 12 have a nonzero load_date and come back as loaded issues. Issue 11 has
        // load_date 0 and comes back as read but not loaded, even though it has an article.
        old.execSQL("INSERT INTO issues VALUES (10, 1, ?, 1), (11, 1, ?, 0), (12, 2, ?, 5)", new Object[]{loaded, onlyRead, loaded});
        old.execSQL("INSERT INTO articles VALUES (1, 10, 0, 'Inland', 'Erster', NULL, NULL, 'Anna', 'Vorspann', '<p>Eins</p>'),"
                + " (2, 10, 1, 'Ausland', 'Zweiter', 'Halb', NULL, NULL, NULL, '<p>Zwei</p>'),"
                + " (3, 11, 0, 'Inland', 'Nie geladen', NULL, NULL, NULL, NULL, '<p>Drei</p>'),"
                + " (4, 12, 0, 'Monde', 'Premier', NULL, NULL, NULL, NULL, '<p>Un</p>')");
        // This version number is what the open call below reads to decide on an upgrade.
        old.setVersion(15);
        old.close();

        // Opening runs the upgrade from version 15 to version 19.
        AccessDatabase.getInstance().open();

        AccessDatabase database = AccessDatabase.getInstance();
        // Every old issue, whether loaded or not, counts as read after the upgrade.
        assertTrue(database.getIssueIsRead("ts", "2015-03-14"));
        assertTrue(database.getIssueIsRead("ts", "2015-03-13"));
        assertTrue(database.getIssueIsRead("lc", "2015-03-14"));
        List<LoadedIssue> issues = database.getLoadedIssueList(null, null);
        assertEquals(2, issues.size());
        LoadedIssue tagesschau = database.getLoadedIssue("ts", "2015-03-14", null);
        assertEquals("Tagesschau", tagesschau.getPublicationName());
        List<Article> articles = tagesschau.getArticleList();
        assertEquals(Arrays.asList("Erster", "Zweiter"), Arrays.asList(articles.get(0).getTitle(), articles.get(1).getTitle()));
        assertEquals(Locale.GERMAN, articles.get(0).getLanguage());
        assertEquals("Anna", articles.get(0).getAuthor());
        assertEquals("Halb", articles.get(1).getHalftitle1());
        // Le Courrier's article gets French from its journal's "fr".
        assertEquals(Locale.FRENCH, database.getLoadedIssue("lc", "2015-03-14", null).getArticleList().get(0).getLanguage());
        assertTrue(database.getLoadedIssue("ts", "2015-03-13", null) == null);
        // The favourite flag moves from the journals table into the settings, and only ts had it
        // set.
        assertEquals(Arrays.asList("ts"), SettingsManager.getInstance().getFavoriteJournalPublicationCodeList());
        // The file is opened on its own, read-only, to read the stored version directly.
        assertEquals(19, SQLiteDatabase.openDatabase(ApplicationInstance.getContext().getDatabasePath(SQLiteHelper.DATABASE_NAME).getPath(),
                null, SQLiteDatabase.OPEN_READONLY).getVersion());
        // A date that was never in the old table does not count as read.
        assertFalse(database.getIssueIsRead("lc", "2015-03-13"));
    }
}

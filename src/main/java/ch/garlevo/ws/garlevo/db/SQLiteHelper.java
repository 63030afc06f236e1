/*
 * Defines the on-device tables for read issues, loaded issues and their articles, and moves older
 * databases onto that layout. Callers build queries from the public table and column names, while
 * the versioned private constants fix the SQL each migration step runs. SQLiteOpenHelper calls
 * onCreate for an empty database and onUpgrade for an older one. onUpgrade runs the
 * configureDbVersion steps in ascending order, and each step expects the tables the previous step
 * left behind. The version 16 step also copies favorite journal codes from the old journals table
 * into SettingsManager before that table is dropped.
 */
package ch.garlevo.ws.garlevo.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import ch.garlevo.ws.garlevo.BuildConfig;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.util.SettingsManager;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import timber.log.Timber;

/**
 * Opens the local garleVo database and owns its schema. Fresh installs get the version 19 tables
 * directly; older databases are walked forward one step at a time in onUpgrade. The V16 to V19
 * constants freeze each schema step separately from the public names, so renaming a public
 * constant never changes what an old migration does.
 */
public class SQLiteHelper extends SQLiteOpenHelper {

    /**
     * Both values come from the build configuration, so raising the schema version means changing
     * the build setup and adding a matching step in onUpgrade.
     */
    public static final int DATABASE_VERSION = BuildConfig.DATABASE_VERSION;
    public static final String DATABASE_NAME = BuildConfig.DATABASE_NAME;

    private static final String V16_TABLE_READ_ISSUES = "read_issues";
    private static final String V16_READ_ISSUES_PUBLICATION_CODE = "publication_code";
    private static final String V16_READ_ISSUES_PUBLICATION_DATE = "publication_date";

    /**
     * These names match the V16 strings character for character, so rows written by the migrations
     * are the rows callers read through these constants.
     */
    public static final String TABLE_READ_ISSUES = "read_issues";
    public static final String READ_ISSUES_PUBLICATION_CODE = "publication_code";
    public static final String READ_ISSUES_PUBLICATION_DATE = "publication_date";

    /**
     * Gives the projection order callers get from a full read of read_issues: code first, then
     * date.
     */
    public static final String[] TABLE_READ_ISSUES_ALL_COLUMNS = {
            READ_ISSUES_PUBLICATION_CODE,
            READ_ISSUES_PUBLICATION_DATE
    };

    /**
     * A read is stored once per publication code and date, because the pair is the primary key;
     * inserting the same pair again hits the key.
     */
    private static final String V16_CREATE_TABLE_READ_ISSUES = "CREATE TABLE IF NOT EXISTS " +
            V16_TABLE_READ_ISSUES + "(" +
            " " + V16_READ_ISSUES_PUBLICATION_CODE + " TEXT NOT NULL," +
            " " + V16_READ_ISSUES_PUBLICATION_DATE + " TEXT NOT NULL," +
            " PRIMARY KEY( " +
            V16_READ_ISSUES_PUBLICATION_CODE + ", " +
            V16_READ_ISSUES_PUBLICATION_DATE + ")" +
            ");";

    private static final String V16_TABLE_LOADED_ISSUES = "loaded_issues";
    private static final String V16_LOADED_ISSUES_PUBLICATION_CODE = "publication_code";
    private static final String V16_LOADED_ISSUES_PUBLICATION_DATE = "publication_date";
    private static final String V16_LOADED_ISSUES_PUBLICATION_NAME = "publication_name";
    private static final String V16_LOADED_ISSUES_LANGUAGE = "language";
    private static final String V16_LOADED_ISSUES_SELECTED_ARTICLE_INDEX = "selected_article_index";

    /**
     * Unlike the V16 constants, there is no public name for the language column, because that
     * column is removed from loaded_issues in version 19.
     */
    public static final String TABLE_LOADED_ISSUES = "loaded_issues";
    public static final String LOADED_ISSUES_PUBLICATION_CODE = "publication_code";
    public static final String LOADED_ISSUES_PUBLICATION_DATE = "publication_date";
    public static final String LOADED_ISSUES_DESCRIPTION = "description";
    public static final String LOADED_ISSUES_LAST_UPDATE = "last_update";
    public static final String LOADED_ISSUES_PUBLICATION_NAME = "publication_name";
    public static final String LOADED_ISSUES_SELECTED_ARTICLE_INDEX = "selected_article_index";

    /**
     * Lists exactly the six columns left in loaded_issues after version 19, and they are copied
     * back in this same set when the table is rebuilt.
     */
    public static final String[] TABLE_LOADED_ISSUES_ALL_COLUMNS = {
            LOADED_ISSUES_PUBLICATION_CODE,
            LOADED_ISSUES_PUBLICATION_DATE,
            LOADED_ISSUES_DESCRIPTION,
            LOADED_ISSUES_LAST_UPDATE,
            LOADED_ISSUES_PUBLICATION_NAME,
            LOADED_ISSUES_SELECTED_ARTICLE_INDEX,
    };

    /**
     * The version 16 layout still carries a language column and a NOT NULL publication name;
     * version 19 removes the first and gives the second a default.
     */
    private static final String V16_CREATE_TABLE_LOADED_ISSUES = "CREATE TABLE IF NOT EXISTS " +
            V16_TABLE_LOADED_ISSUES + "(" +
            " " + V16_LOADED_ISSUES_PUBLICATION_CODE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_PUBLICATION_DATE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_PUBLICATION_NAME + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_LANGUAGE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_SELECTED_ARTICLE_INDEX + " INTEGER DEFAULT 0," +
            " PRIMARY KEY( " +
            V16_LOADED_ISSUES_PUBLICATION_CODE + ", " +
            V16_LOADED_ISSUES_PUBLICATION_DATE + ")" +
            ");";

    /**
     * Shared by the version 17 ALTER TABLE and both later CREATE statements, so all of them spell
     * the column the same way.
     */
    private static final String V17_LOADED_ISSUES_LAST_UPDATE = "last_update";

    private static final String V17_CREATE_TABLE_LOADED_ISSUES = "CREATE TABLE IF NOT EXISTS " +
            V16_TABLE_LOADED_ISSUES + "(" +
            " " + V16_LOADED_ISSUES_PUBLICATION_CODE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_PUBLICATION_DATE + " TEXT NOT NULL," +
            " " + V17_LOADED_ISSUES_LAST_UPDATE + " TEXT DEFAULT ''," +
            " " + V16_LOADED_ISSUES_PUBLICATION_NAME + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_LANGUAGE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_SELECTED_ARTICLE_INDEX + " INTEGER DEFAULT 0," +
            " PRIMARY KEY( " +
            V16_LOADED_ISSUES_PUBLICATION_CODE + ", " +
            V16_LOADED_ISSUES_PUBLICATION_DATE + ")" +
            ");";

    /**
     * Added by the version 18 step and kept at the same position in the version 19 layout.
     */
    private static final String V18_LOADED_ISSUES_DESCRIPTION = "description";

    private static final String V18_CREATE_TABLE_LOADED_ISSUES = "CREATE TABLE IF NOT EXISTS " +
            V16_TABLE_LOADED_ISSUES + "(" +
            " " + V16_LOADED_ISSUES_PUBLICATION_CODE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_PUBLICATION_DATE + " TEXT NOT NULL," +
            " " + V18_LOADED_ISSUES_DESCRIPTION + " TEXT DEFAULT ''," +
            " " + V17_LOADED_ISSUES_LAST_UPDATE + " TEXT DEFAULT ''," +
            " " + V16_LOADED_ISSUES_PUBLICATION_NAME + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_LANGUAGE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_SELECTED_ARTICLE_INDEX + " INTEGER DEFAULT 0," +
            " PRIMARY KEY( " +
            V16_LOADED_ISSUES_PUBLICATION_CODE + ", " +
            V16_LOADED_ISSUES_PUBLICATION_DATE + ")" +
            ");";

    private static final String V16_TABLE_ARTICLES = "articles";
    private static final String V16_ARTICLES_PUBLICATION_CODE = "publication_code";
    private static final String V16_ARTICLES_PUBLICATION_DATE = "publication_date";
    private static final String V16_ARTICLES_SEQUENCE_ID = "sequence_id";
    private static final String V16_ARTICLES_SECTION = "section";
    private static final String V16_ARTICLES_TITLE = "title";
    private static final String V16_ARTICLES_HALFTITLE1 = "halftitle1";
    private static final String V16_ARTICLES_HALFTITLE2 = "halftitle2";
    private static final String V16_ARTICLES_AUTHOR = "author";
    private static final String V16_ARTICLES_LEAD = "lead";
    private static final String V16_ARTICLES_CONTENT = "content";

    /**
     * Articles are keyed by publication code, date and sequence id, which ties each article to its
     * issue without the old numeric issue id.
     */
    public static final String TABLE_ARTICLES = "articles";
    public static final String ARTICLES_PUBLICATION_CODE = "publication_code";
    public static final String ARTICLES_PUBLICATION_DATE = "publication_date";
    public static final String ARTICLES_SEQUENCE_ID = "sequence_id";
    public static final String ARTICLES_LANGUAGE = "language";
    public static final String ARTICLES_TITLE = "title";
    public static final String ARTICLES_HALFTITLE1 = "halftitle1";
    public static final String ARTICLES_HALFTITLE2 = "halftitle2";
    public static final String ARTICLES_AUTHOR = "author";
    public static final String ARTICLES_LEAD = "lead";
    public static final String ARTICLES_CONTENT = "content";
    public static final String ARTICLES_SECTION = "section";

    /**
     * Includes language, which only exists in the articles table from version 19 on.
     */
    public static final String[] TABLE_ARTICLES_ALL_COLUMNS = {
            ARTICLES_PUBLICATION_CODE,
            ARTICLES_PUBLICATION_DATE,
            ARTICLES_SEQUENCE_ID,
            ARTICLES_LANGUAGE,
            ARTICLES_SECTION,
            ARTICLES_TITLE,
            ARTICLES_HALFTITLE1,
            ARTICLES_HALFTITLE2,
            ARTICLES_AUTHOR,
            ARTICLES_LEAD,
            ARTICLES_CONTENT
    };

    /**
     * Same as the version 19 articles layout except for the language column, and the primary key
     * is already code, date and sequence id.
     */
    private static final String V16_CREATE_TABLE_ARTICLES = "CREATE TABLE IF NOT EXISTS " +
            V16_TABLE_ARTICLES + "(" +
            " " + V16_ARTICLES_PUBLICATION_CODE + " TEXT NOT NULL," +
            " " + V16_ARTICLES_PUBLICATION_DATE + " TEXT NOT NULL," +
            " " + V16_ARTICLES_SEQUENCE_ID + " INTEGER NOT NULL," +
            " " + V16_ARTICLES_SECTION + " TEXT NOT NULL," +
            " " + V16_ARTICLES_TITLE + " TEXT NOT NULL," +
            " " + V16_ARTICLES_HALFTITLE1 + " TEXT," +
            " " + V16_ARTICLES_HALFTITLE2 + " TEXT," +
            " " + V16_ARTICLES_AUTHOR + " TEXT," +
            " " + V16_ARTICLES_LEAD + " TEXT," +
            " " + V16_ARTICLES_CONTENT + " TEXT NOT NULL," +
            " PRIMARY KEY( " +
            V16_ARTICLES_PUBLICATION_CODE + ", " +
            V16_ARTICLES_PUBLICATION_DATE + ", " +
            V16_ARTICLES_SEQUENCE_ID +
            ")" +
            ");";

    /**
     * The upgrade path adds this column with ALTER TABLE as TEXT DEFAULT '', while a fresh install
     * creates it as TEXT NOT NULL, so upgraded rows may hold '' where fresh rows must hold a
     * value.
     */
    private static final String V19_ARTICLES_LANGUAGE = "language";
    private static final String V19_CREATE_TABLE_ARTICLES = "CREATE TABLE IF NOT EXISTS " +
            V16_TABLE_ARTICLES + "(" +
            " " + V16_ARTICLES_PUBLICATION_CODE + " TEXT NOT NULL," +
            " " + V16_ARTICLES_PUBLICATION_DATE + " TEXT NOT NULL," +
            " " + V16_ARTICLES_SEQUENCE_ID + " INTEGER NOT NULL," +
            " " + V19_ARTICLES_LANGUAGE + " TEXT NOT NULL," +
            " " + V16_ARTICLES_SECTION + " TEXT NOT NULL," +
            " " + V16_ARTICLES_TITLE + " TEXT NOT NULL," +
            " " + V16_ARTICLES_HALFTITLE1 + " TEXT," +
            " " + V16_ARTICLES_HALFTITLE2 + " TEXT," +
            " " + V16_ARTICLES_AUTHOR + " TEXT," +
            " " + V16_ARTICLES_LEAD + " TEXT," +
            " " + V16_ARTICLES_CONTENT + " TEXT NOT NULL," +
            " PRIMARY KEY( " +
            V16_ARTICLES_PUBLICATION_CODE + ", " +
            V16_ARTICLES_PUBLICATION_DATE + ", " +
            V16_ARTICLES_SEQUENCE_ID +
            ")" +
            ");";

    /**
     * Used both by onCreate and by the version 19 rebuild, so fresh and upgraded databases end up
     * with the same loaded_issues columns.
     */
    private static final String V19_CREATE_TABLE_LOADED_ISSUES = "CREATE TABLE IF NOT EXISTS " +
            V16_TABLE_LOADED_ISSUES + "(" +
            " " + V16_LOADED_ISSUES_PUBLICATION_CODE + " TEXT NOT NULL," +
            " " + V16_LOADED_ISSUES_PUBLICATION_DATE + " TEXT NOT NULL," +
            " " + V18_LOADED_ISSUES_DESCRIPTION + " TEXT DEFAULT ''," +
            " " + V17_LOADED_ISSUES_LAST_UPDATE + " TEXT DEFAULT ''," +
            " " + V16_LOADED_ISSUES_PUBLICATION_NAME + " TEXT DEFAULT ''," +
            " " + V16_LOADED_ISSUES_SELECTED_ARTICLE_INDEX + " INTEGER DEFAULT 0," +
            " PRIMARY KEY( " +
            V16_LOADED_ISSUES_PUBLICATION_CODE + ", " +
            V16_LOADED_ISSUES_PUBLICATION_DATE + ")" +
            ");";

    /**
     * The name is inserted without quotes, for example "issues" gives DROP TABLE IF EXISTS
     * issues;, and IF EXISTS makes the statement a no-op when the table is absent.
     */
    public static String buildDropTableQuery(final String tableName) {
        return String.format(
                "DROP TABLE IF EXISTS %1$s;",
                tableName);
    }

    /**
     * Works like buildDropTableQuery but for views, and a view that is absent is silently skipped.
     */
    public static String buildDropViewQuery(final String viewName) {
        return String.format(
                "DROP VIEW IF EXISTS %1$s;",
                viewName);
    }

    /**
     * The null cursor factory gives default cursors, and the database is opened, created or
     * upgraded only on first access through SQLiteOpenHelper.
     */
    public SQLiteHelper(final Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // A new database gets the final layout at once, so none of the configureDbVersion steps
        // run on a fresh install.
        database.execSQL(V16_CREATE_TABLE_READ_ISSUES);
        database.execSQL(V19_CREATE_TABLE_LOADED_ISSUES);
        database.execSQL(V19_CREATE_TABLE_ARTICLES);
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        // SQLiteOpenHelper runs this inside a single transaction, so any exception other than the
        // per-row IllegalArgumentException caught in the steps rolls back every step and leaves
        // the stored version unchanged.
        Timber.i("onUpgrade: %1$d -> %2$d", oldVersion, newVersion);
        // The checks are independent ifs, not else-ifs, so each missing step runs in turn; for
        // example an oldVersion of 17 skips the first two blocks and runs only the 18 and 19
        // steps.
        if (oldVersion < 16) {
            configureDbVersion16(database);
        }
        if (oldVersion < 17) {
            configureDbVersion17(database);
        }
        if (oldVersion < 18) {
            configureDbVersion18(database);
        }
        if (oldVersion < 19) {
            configureDbVersion19(database);
        }
    }

    /**
     * Converts the journals, issues and articles tables into the keyed read_issues, loaded_issues
     * and articles layout. Old rows are matched by numeric ids; new rows are matched by
     * publication code plus an ISO date string.
     */
    private void configureDbVersion16(SQLiteDatabase database) {

        // IF NOT EXISTS leaves either table untouched if it already exists, so existing rows
        // survive and the inserts below add to them.
        database.execSQL(V16_CREATE_TABLE_READ_ISSUES);
        database.execSQL(V16_CREATE_TABLE_LOADED_ISSUES);

        // Maps the old issue _id to the converted Issue, but only for issues that were loaded, and
        // it is the sole link used later to rekey articles.
        final Map<Long, Issue> issueMap = new HashMap<>();
        // Joins every issue to its journal to get the publication code, display name and language
        // that the new tables store directly.
        Cursor cursor = database.rawQuery(
                "SELECT i._id as issues_id, i.load_date AS load_date,        j.publication_code as publication_code, i.publication_date as publication_date,        j.name as publication_name, j.language as language      FROM journals j, issues i " +
                        "ON j._id = i.journal_id",
                null
        );
        while (cursor.moveToNext()) {
            try {
                // The old publication_date is read as a long and handed to Date, so it is treated
                // as milliseconds since the epoch before being turned into ISO text.
                Issue issue = new Issue(
                        cursor.getString(cursor.getColumnIndexOrThrow("publication_code")),
                        new Date(cursor.getLong(cursor.getColumnIndexOrThrow("publication_date")))
                        , null, null
                );

                // Add entry to read_issues
                ContentValues issueValues = new ContentValues();
                // Every issue row from the join is recorded here, whether it was loaded or not.
                issueValues.put(READ_ISSUES_PUBLICATION_CODE, issue.getPublicationCode());
                issueValues.put(READ_ISSUES_PUBLICATION_DATE, issue.getPublicationDateInIsoFormat());
                // CONFLICT_REPLACE means that two old rows with the same code and date leave one
                // row, the last one processed.
                database.insertWithOnConflict(
                        TABLE_READ_ISSUES,
                        null,
                        issueValues,
                        SQLiteDatabase.CONFLICT_REPLACE
                );

                // A load_date of zero or less counts as not loaded: such issues get no
                // loaded_issues row and no map entry, so their articles are not carried over.
                if (cursor.getLong(cursor.getColumnIndexOrThrow("load_date")) > 0) {
                    // If loaded
                    ContentValues loadedIssueValues = new ContentValues();
                    loadedIssueValues.put(LOADED_ISSUES_PUBLICATION_CODE, issue.getPublicationCode());
                    loadedIssueValues.put(LOADED_ISSUES_PUBLICATION_DATE, issue.getPublicationDateInIsoFormat());
                    loadedIssueValues.put(
                            LOADED_ISSUES_PUBLICATION_NAME,
                            cursor.getString(cursor.getColumnIndexOrThrow("publication_name"))
                    );
                    loadedIssueValues.put(
                            V16_LOADED_ISSUES_LANGUAGE,
                            cursor.getString(cursor.getColumnIndexOrThrow("language"))
                    );
                    database.insertWithOnConflict(
                            TABLE_LOADED_ISSUES,
                            null,
                            loadedIssueValues,
                            SQLiteDatabase.CONFLICT_REPLACE
                    );
                    // Only loaded issues get a map entry, so the article copy below skips every
                    // article that belongs to an unloaded issue.
                    issueMap.put(
                            cursor.getLong(cursor.getColumnIndexOrThrow("issues_id")),
                            issue
                    );
                }
            } catch (IllegalArgumentException exception) {
                // A missing column from getColumnIndexOrThrow, or any IllegalArgumentException
                // raised while converting the row, skips only that row and the loop goes on.
                Timber.e("Convert issues: %1$s", exception.getMessage());
            }
        }
        cursor.close();

        // The issues table can go now because everything later needs is held in issueMap, but
        // journals is kept because the favorites pass below still reads it.
        database.execSQL(buildDropTableQuery("issues"));
        database.execSQL(buildDropViewQuery("issues_with_name"));

        // The rename must come before the create: V16_CREATE_TABLE_ARTICLES uses IF NOT EXISTS and
        // would do nothing while a table named articles still existed.
        database.execSQL(
                "ALTER TABLE articles RENAME TO articles_old"
        );

        database.execSQL(
                V16_CREATE_TABLE_ARTICLES
        );
        // No selection is given, so every old article is read and filtered in Java against
        // issueMap.
        cursor = database.query(
                "articles_old",
                new String[]{
                        "issues_id",
                        "sequence_id",
                        "section",
                        "title",
                        "halftitle1",
                        "halftitle2",
                        "author",
                        "lead",
                        "content"
                },
                null,
                null,
                null,
                null,
                null
        );
        while (cursor.moveToNext()) {
            try {
                long issueId = cursor.getLong(cursor.getColumnIndexOrThrow("issues_id"));
                // An article whose issues_id has no entry in issueMap belongs to an unloaded or
                // unconverted issue and is dropped along with articles_old.
                if (issueMap.containsKey(issueId)) {
                    Issue issue = issueMap.get(issueId);
                    ContentValues values = new ContentValues();
                    values.put(
                            ARTICLES_PUBLICATION_CODE,
                            issue.getPublicationCode()
                    );
                    values.put(
                            ARTICLES_PUBLICATION_DATE,
                            issue.getPublicationDateInIsoFormat()
                    );
                    // Sequence id becomes the third part of the new key, so within one issue each
                    // sequence id keeps only one row under CONFLICT_REPLACE.
                    values.put(
                            ARTICLES_SEQUENCE_ID,
                            cursor.getInt(cursor.getColumnIndexOrThrow("sequence_id"))
                    );
                    values.put(
                            ARTICLES_SECTION,
                            cursor.getString(cursor.getColumnIndexOrThrow("section"))
                    );
                    values.put(
                            ARTICLES_TITLE,
                            cursor.getString(cursor.getColumnIndexOrThrow("title"))
                    );
                    values.put(
                            ARTICLES_HALFTITLE1,
                            cursor.getString(cursor.getColumnIndexOrThrow("halftitle1"))
                    );
                    values.put(
                            ARTICLES_HALFTITLE2,
                            cursor.getString(cursor.getColumnIndexOrThrow("halftitle2"))
                    );
                    values.put(
                            ARTICLES_AUTHOR,
                            cursor.getString(cursor.getColumnIndexOrThrow("author"))
                    );
                    values.put(
                            ARTICLES_LEAD,
                            cursor.getString(cursor.getColumnIndexOrThrow("lead"))
                    );
                    values.put(
                            ARTICLES_CONTENT,
                            cursor.getString(cursor.getColumnIndexOrThrow("content"))
                    );
                    database.insertWithOnConflict(
                            TABLE_ARTICLES,
                            null,
                            values,
                            SQLiteDatabase.CONFLICT_REPLACE
                    );
                }
            } catch (IllegalArgumentException exception) {
                Timber.e("Convert articles: %1$s", exception.getMessage());
            }
        }
        cursor.close();
        // Dropped only after the cursor is closed and every row has been copied, because
        // articles_old is the last source of the article text.
        database.execSQL(buildDropTableQuery("articles_old"));


        // Favorites move from a column in the database to app settings, so they have to be read
        // before journals is dropped below.
        final SettingsManager preferenceManager = SettingsManager.getInstance();
        // Any favorite value above zero counts as a favorite.
        cursor = database.rawQuery(
                "SELECT publication_code FROM journals WHERE favorite > 0",
                null
        );
        while (cursor.moveToNext()) {
            try {
                // Adds each code separately; whether a code that is already in the list gets added
                // twice depends on SettingsManager.
                preferenceManager.addToFavoriteJournalPublicationCodeList(
                        cursor.getString(cursor.getColumnIndexOrThrow("publication_code"))
                );
            } catch (IllegalArgumentException exception) {
                Timber.e("Convert journals: %1$s", exception.getMessage());
            }
        }
        cursor.close();
        // journals is the last old table still read, so it can only be dropped after the favorites
        // loop.
        database.execSQL(buildDropTableQuery("journals"));

        database.execSQL(buildDropViewQuery("unread_journals"));
    }

    /**
     * Existing loaded_issues rows get '' for last_update through the column default, and new rows
     * get it too when no value is supplied.
     */
    private void configureDbVersion17(SQLiteDatabase database) {
        String statement = String.format(
                "ALTER TABLE '%1$s' ADD COLUMN '%2$s' TEXT DEFAULT '';",
                TABLE_LOADED_ISSUES,
                V17_LOADED_ISSUES_LAST_UPDATE
        );
        database.execSQL(statement);
    }

    /**
     * Same pattern as the version 17 step, adding description with '' as the value for rows
     * already present.
     */
    private void configureDbVersion18(SQLiteDatabase database) {
        String statement = String.format(
                "ALTER TABLE '%1$s' ADD COLUMN '%2$s' TEXT DEFAULT '';",
                TABLE_LOADED_ISSUES,
                V18_LOADED_ISSUES_DESCRIPTION
        );
        database.execSQL(statement);
    }

    /**
     * Moves language from loaded_issues onto each article, then rebuilds loaded_issues without the
     * language column.
     */
    private void configureDbVersion19(SQLiteDatabase database) {
        // Add new language column
        String statement = String.format(
                "ALTER TABLE '%1$s' ADD COLUMN '%2$s' TEXT DEFAULT '';",
                TABLE_ARTICLES,
                V19_ARTICLES_LANGUAGE
        );
        // Until the loop below fills it, every article holds '' here, and articles whose issue has
        // no loaded_issues row keep ''.
        database.execSQL(statement);

        // Fill new column using the old one
        final Cursor cursor = database.rawQuery(
                String.format(
                        "SELECT %1$s, %2$s, %3$s FROM %4$s",
                        LOADED_ISSUES_PUBLICATION_CODE,
                        LOADED_ISSUES_PUBLICATION_DATE,
                        V16_LOADED_ISSUES_LANGUAGE,
                        TABLE_LOADED_ISSUES),
                null
        );
        // Runs one UPDATE for each loaded issue. For example, a loaded issue with two articles
        // writes its language into both rows, matched on code and date.
        while (cursor.moveToNext()) {
            try {
                // The article columns are named with LOADED_ISSUES constants, which works because
                // both tables spell publication_code and publication_date the same way.
                String updateStatement = String.format(
                        "UPDATE '%1$s' SET %2$s=? WHERE %3$s=? AND %4$s=?;",
                        TABLE_ARTICLES,
                        V19_ARTICLES_LANGUAGE,
                        LOADED_ISSUES_PUBLICATION_CODE,
                        LOADED_ISSUES_PUBLICATION_DATE
                );
                // Binding the values as arguments instead of formatting them into the SQL means
                // codes, dates or languages that contain quotes cannot break the statement.
                database.execSQL(updateStatement, new Object[]{
                        cursor.getString(cursor.getColumnIndexOrThrow(V16_LOADED_ISSUES_LANGUAGE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(LOADED_ISSUES_PUBLICATION_CODE)),
                        cursor.getString(cursor.getColumnIndexOrThrow(LOADED_ISSUES_PUBLICATION_DATE))
                });
            } catch (IllegalArgumentException exception) {
                Timber.e("V19, Transfer language column to articles table: %1$s", exception.getMessage());
            }
        }
        cursor.close();

        // Now remove column language from loaded_issues.
        // For that use trick because SQLite is not able to drop an existing column by rename the old table,
        // create a new one, and fill the new table using the old one.
        database.execSQL(
          "ALTER TABLE " + TABLE_LOADED_ISSUES + " RENAME TO " + TABLE_LOADED_ISSUES + "_old"
        );
        // This create only takes effect because the rename above freed the name loaded_issues;
        // otherwise IF NOT EXISTS would leave the old table with its language column in place.
        database.execSQL(
          V19_CREATE_TABLE_LOADED_ISSUES
        );
        // Selects every column except language, so language is the one piece of data that does not
        // come across, and it was already copied onto the articles above.
        Cursor oldLoadedIssuesCursor = database.rawQuery(
                String.format(
                        "SELECT %1$s, %2$s, %3$s, %4$s, %5$s, %6$s FROM %7$s",
                        LOADED_ISSUES_PUBLICATION_CODE,
                        LOADED_ISSUES_PUBLICATION_DATE,
                        LOADED_ISSUES_DESCRIPTION,
                        LOADED_ISSUES_LAST_UPDATE,
                        LOADED_ISSUES_PUBLICATION_NAME,
                        LOADED_ISSUES_SELECTED_ARTICLE_INDEX,
                        TABLE_LOADED_ISSUES + "_old"),
                null
        );
        while (oldLoadedIssuesCursor.moveToNext()) {
            try {
                ContentValues values = new ContentValues();
                values.put(
                  LOADED_ISSUES_PUBLICATION_CODE,
                  oldLoadedIssuesCursor.getString(oldLoadedIssuesCursor.getColumnIndexOrThrow(LOADED_ISSUES_PUBLICATION_CODE))
                );
                values.put(
                  LOADED_ISSUES_PUBLICATION_DATE,
                  oldLoadedIssuesCursor.getString(oldLoadedIssuesCursor.getColumnIndexOrThrow(LOADED_ISSUES_PUBLICATION_DATE))
                );
                values.put(
                  LOADED_ISSUES_DESCRIPTION,
                  oldLoadedIssuesCursor.getString(oldLoadedIssuesCursor.getColumnIndexOrThrow(LOADED_ISSUES_DESCRIPTION))
                );
                values.put(
                  LOADED_ISSUES_LAST_UPDATE,
                  oldLoadedIssuesCursor.getString(oldLoadedIssuesCursor.getColumnIndexOrThrow(LOADED_ISSUES_LAST_UPDATE))
                );
                values.put(
                  LOADED_ISSUES_PUBLICATION_NAME,
                  oldLoadedIssuesCursor.getString(oldLoadedIssuesCursor.getColumnIndexOrThrow(LOADED_ISSUES_PUBLICATION_NAME))
                );
                // Read as an int so the copied value keeps its INTEGER type in the new table.
                values.put(
                  LOADED_ISSUES_SELECTED_ARTICLE_INDEX,
                  oldLoadedIssuesCursor.getInt(oldLoadedIssuesCursor.getColumnIndexOrThrow(LOADED_ISSUES_SELECTED_ARTICLE_INDEX))
                );
                // Rows keep their code and date key, so CONFLICT_REPLACE only matters if the new
                // table already holds the same pair.
                database.insertWithOnConflict(
                  TABLE_LOADED_ISSUES,
                  null,
                  values,
                  SQLiteDatabase.CONFLICT_REPLACE
                );
            } catch (IllegalArgumentException exception) {
                Timber.e("V19, fill loaded_issues table without language column: %1$s", exception.getMessage());
            }
        }
        oldLoadedIssuesCursor.close();
        // The old table is dropped last, after the cursor over it is closed and every row has been
        // copied.
        database.execSQL(buildDropTableQuery(TABLE_LOADED_ISSUES + "_old"));
    }
}

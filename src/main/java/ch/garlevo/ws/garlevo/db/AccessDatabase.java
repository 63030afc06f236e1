/*
 * Stores and reads downloaded issues, their articles and the set of read issues in one SQLite
 * database, reached through a single shared instance. That instance opens the writable database
 * when it is first created, and every method then works on the tables named in SQLiteHelper.
 * Issues and articles are keyed by publication code plus ISO publication date. addLoadedIssue
 * writes the articles before the issue row and numbers them with sequence ids. The readers attach
 * to each LoadedIssue its articles, filtered by an optional search string and kept in sequence
 * order, and removal deletes articles before their issue row.
 */
package ch.garlevo.ws.garlevo.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import ch.garlevo.ws.garlevo.data.issue.loaded.Article;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Locale;

import timber.log.Timber;

public class AccessDatabase {

    /**
     * Declared volatile so that a thread reading the field outside the lock sees a fully built
     * instance.
     */
    private static volatile AccessDatabase managerInstance;

    /**
     * The unlocked test skips synchronization once the instance exists. getInstanceSynchronized
     * tests again under the class lock, so two racing threads still create only one instance.
     */
    public static AccessDatabase getInstance() {
        if (managerInstance == null) {
            managerInstance = getInstanceSynchronized();
        }

        return managerInstance;
    }

    private synchronized static AccessDatabase getInstanceSynchronized() {
        if (managerInstance == null) {
            managerInstance = new AccessDatabase();
        }

        return managerInstance;
    }

    private SQLiteDatabase database;
    private SQLiteHelper dbHelper;

    /**
     * Opening in the constructor makes the instance usable as soon as getInstance returns.
     */
    private AccessDatabase() {
        open();
    }

    /**
     * Builds a new helper from the application context and opens the database for writing. A
     * second call replaces both fields, which is how the database is reopened after close.
     */
    public void open() throws SQLException {
        dbHelper = new SQLiteHelper(ApplicationInstance.getContext());
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Closing the helper closes its database, so the query methods fail until open is called
     * again.
     */
    public void close() throws SQLException {
        dbHelper.close();
    }

    /**
     * True when at least one read-issues row matches both code and date. The values are bound as
     * arguments rather than pasted into the SQL.
     */
    public boolean getIssueIsRead(String publicationCode, String publicationDate) {
        Cursor cursor = database.query(
                SQLiteHelper.TABLE_READ_ISSUES,
                SQLiteHelper.TABLE_READ_ISSUES_ALL_COLUMNS,
                String.format("%1$s = ? AND %2$s = ?",
                        SQLiteHelper.READ_ISSUES_PUBLICATION_CODE,
                        SQLiteHelper.READ_ISSUES_PUBLICATION_DATE
                ),
                new String[]{
                        publicationCode,
                        publicationDate
                },
                null,
                null,
                null
        );

        boolean result = (cursor.getCount() > 0);

        cursor.close();

        return result;
    }

    /**
     * CONFLICT_REPLACE makes a row that clashes with an existing one on a table constraint replace
     * it instead of failing. Only an insert result of -1 gives false.
     */
    public boolean setIssueIsRead(String publicationCode, String publicationDate) {
        ContentValues values = new ContentValues();

        values.put(
                SQLiteHelper.READ_ISSUES_PUBLICATION_CODE,
                publicationCode);

        values.put(
                SQLiteHelper.READ_ISSUES_PUBLICATION_DATE,
                publicationDate);

        return (database.insertWithOnConflict(
                SQLiteHelper.TABLE_READ_ISSUES,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1);
    }

    /**
     * Loads the issues of one publication code. A null code loads every issue except the
     * search-result ones stored under PC_SEARCH_IN_ALL_ISSUES, so ordinary listings never show
     * them. Each issue gets its articles from getArticleList, filtered with the same search
     * string.
     */
    public ArrayList<LoadedIssue> getLoadedIssueList(String publicationCode, String searchString) {
        Cursor cursor;

        // addLoadedIssue writes dates in ISO form, where a later date is also the larger string,
        // so descending text order lists the newest issue first; ties sort by publication name.
        String orderClause = String.format("%1$s DESC, %2$s ASC",
                SQLiteHelper.LOADED_ISSUES_PUBLICATION_DATE,
                SQLiteHelper.LOADED_ISSUES_PUBLICATION_NAME);

        if(publicationCode == null) {
            cursor = database.query(
                    SQLiteHelper.TABLE_LOADED_ISSUES,
                    SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                    String.format("%1$s != ?",
                            SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE),
                    new String[]{LoadedIssue.PC_SEARCH_IN_ALL_ISSUES},
                    null,
                    null,
                    orderClause
            );
        } else {
            cursor = database.query(
                    SQLiteHelper.TABLE_LOADED_ISSUES,
                    SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                    String.format("%1$s = ?",
                            SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE),
                    new String[]{publicationCode},
                    null,
                    null,
                    orderClause
            );
        }

        ArrayList<LoadedIssue> issueList = new ArrayList<>();

        while(cursor.moveToNext()) {
            // issue stays null, and the row is left out, when a column is missing or the
            // LoadedIssue constructor rejects the values with ParseException. The list can
            // therefore be shorter than the row count.
            LoadedIssue issue = null;
            try {
                String issuePublicationCode = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE));

                String issuePublicationDate = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_PUBLICATION_DATE));

                String issueDescription = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_DESCRIPTION));

                String issueLastUpdate = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_LAST_UPDATE));

                String issuePublicationName = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_PUBLICATION_NAME));

                issue = new LoadedIssue(
                        issuePublicationCode,
                        issuePublicationDate,
                        issueDescription,
                        issueLastUpdate,
                        issuePublicationName,
                        searchString,
                        getArticleList(issuePublicationCode, issuePublicationDate, searchString));

            } catch (IllegalArgumentException | ParseException ignored) {}

            if(issue != null) {
                issueList.add(issue);
            }
        }

        cursor.close();

        return issueList;
    }

    /**
     * Returns the issue matching code and date together with its matching articles. It returns
     * null when no row exists or reading the row throws. Code and date are taken from the
     * arguments, not read back from the row.
     */
    public LoadedIssue getLoadedIssue(String publicationCode, String publicationDate, String searchString) {
        LoadedIssue issue = null;

        Cursor cursor = database.query(
                SQLiteHelper.TABLE_LOADED_ISSUES,
                SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                String.format("%1$s = ? AND %2$s = ?",
                        SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE,
                        SQLiteHelper.LOADED_ISSUES_PUBLICATION_DATE
                ),
                new String[]{
                        publicationCode,
                        publicationDate
                },
                null,
                null,
                null
        );

        // If several rows match, only the first is read.
        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            try {
                String issueDescription = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_DESCRIPTION));

                String issueLastUpdate = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_LAST_UPDATE));

                String issuePublicationName = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_PUBLICATION_NAME));

                issue = new LoadedIssue(
                        publicationCode,
                        publicationDate,
                        issueDescription,
                        issueLastUpdate,
                        issuePublicationName,
                        searchString,
                        getArticleList(publicationCode, publicationDate, searchString));

            } catch (IllegalArgumentException | ParseException ignored) {}
        }

        cursor.close();

        return issue;
    }

    /**
     * Builds the WHERE clause from parts joined with AND and adds one argument per placeholder in
     * the same order, so whereArguments must stay aligned with the placeholders. A null or empty
     * search string leaves only the code and date filter.
     */
    private ArrayList<Article> getArticleList(String publicationCode, String publicationDate,
            String searchString) throws IllegalArgumentException {
        ArrayList<String> whereComponents = new ArrayList<>();
        ArrayList<String> whereArguments = new ArrayList<>();

        whereComponents.add(String.format(Locale.ROOT, "%1$s = ?",
                SQLiteHelper.ARTICLES_PUBLICATION_CODE));
        whereArguments.add(publicationCode);

        whereComponents.add(String.format(Locale.ROOT, "%1$s = ?",
                SQLiteHelper.ARTICLES_PUBLICATION_DATE));
        whereArguments.add(publicationDate);

        // Every whitespace-separated term must occur in the same column, and any of the four
        // columns may satisfy the search. For "alps train" the clause becomes code AND date AND
        // ((title LIKE ? AND title LIKE ?) OR … ) over title, author, lead and content. That takes
        // ten arguments: code, date, then %alps% and %train% four times.
        if(!TextUtils.isEmpty(searchString)) {
            ArrayList<String> whereSearchColumnsComponents = new ArrayList<>();

            ArrayList<String> columnList = new ArrayList<>();
            columnList.add(SQLiteHelper.ARTICLES_TITLE);
            columnList.add(SQLiteHelper.ARTICLES_AUTHOR);
            columnList.add(SQLiteHelper.ARTICLES_LEAD);
            columnList.add(SQLiteHelper.ARTICLES_CONTENT);

            for (String column : columnList) {
                ArrayList<String> whereAllSearchTermsComponents = new ArrayList<>();

                // Leading or repeated whitespace yields an empty term, which becomes "%%" and
                // matches any non-null value in that column.
                for (String term : searchString.split("\\s")) {
                    // backslash is declared as escape character so that '%' in a term matches literally
                    whereAllSearchTermsComponents.add(String.format(Locale.ROOT, "%1$s LIKE ? ESCAPE '\\'",
                            column));
                    // Backslashes are doubled before % is escaped. Escaping % first would have its
                    // added backslash doubled as well, turning the % back into a wildcard. The %
                    // on each side makes the term a substring match.
                    whereArguments.add(String.format("%%%1$s%%",
                            term.replace("\\", "\\\\").replace("%", "\\%")));
                }

                // Within one column all terms are joined with AND.
                whereSearchColumnsComponents.add(String.format(Locale.ROOT, "(%1$s)",
                        TextUtils.join(" AND ", whereAllSearchTermsComponents)));
            }

            // Parentheses around the OR of the column groups keep it from binding with the code
            // and date conditions.
            whereComponents.add(String.format(Locale.ROOT, "(%1$s)",
                    TextUtils.join(" OR ", whereSearchColumnsComponents)));
        }

        Cursor cursor = database.query(
                SQLiteHelper.TABLE_ARTICLES,
                SQLiteHelper.TABLE_ARTICLES_ALL_COLUMNS,
                TextUtils.join(" AND ", whereComponents),
                whereArguments.toArray(new String[whereArguments.size()]),
                null,
                null,
                SQLiteHelper.ARTICLES_SEQUENCE_ID + " ASC");

        ArrayList<Article> articleList = new ArrayList<>();

        while(cursor.moveToNext()) {
            // Arguments follow Article's constructor order: section, title, content, language,
            // author, both half titles, lead. The language is rebuilt as a Locale from the bare
            // language code that addLoadedIssue stores.
            articleList.add(new Article(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_SECTION)),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_TITLE)),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_CONTENT)),
                    new Locale(cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_LANGUAGE))),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_AUTHOR)),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_HALFTITLE1)),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_HALFTITLE2)),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    SQLiteHelper.ARTICLES_LEAD))
            ));
        }

        cursor.close();

        return articleList;
    }

    /**
     * Articles get sequence ids 0, 1, 2 … in list order, which getArticleList uses to read them
     * back in the same order. The issue's earlier articles are removed first. If one insert fails
     * the method returns at once, leaving earlier articles stored and the issue row unwritten.
     */
    public boolean addLoadedIssue(LoadedIssue loadedIssue) {
        int sequenceId = 0;

        // Deleting the old articles first matters when the new issue has fewer articles. Otherwise
        // stale rows would remain under the higher sequence ids and be read back with the new
        // ones.
        database.delete(
                SQLiteHelper.TABLE_ARTICLES,
                String.format("%1$s = ? AND %2$s = ?",
                        SQLiteHelper.ARTICLES_PUBLICATION_CODE,
                        SQLiteHelper.ARTICLES_PUBLICATION_DATE),
                new String[]{
                        loadedIssue.getPublicationCode(),
                        loadedIssue.getPublicationDateInIsoFormat()
                });

        for(Article article : loadedIssue.getArticleList()) {
            ContentValues values = new ContentValues();

            values.put(SQLiteHelper.ARTICLES_PUBLICATION_CODE,
                    loadedIssue.getPublicationCode());

            values.put(SQLiteHelper.ARTICLES_PUBLICATION_DATE,
                    loadedIssue.getPublicationDateInIsoFormat());

            values.put(SQLiteHelper.ARTICLES_SEQUENCE_ID,
                    sequenceId);

            // Only the Locale's language code is stored, so any country or variant is lost and
            // getArticleList restores just the language.
            values.put(SQLiteHelper.ARTICLES_LANGUAGE,
                    article.getLanguage().getLanguage());

            values.put(SQLiteHelper.ARTICLES_SECTION,
                    article.getSection());

            values.put(SQLiteHelper.ARTICLES_TITLE,
                    article.getTitle());

            values.put(SQLiteHelper.ARTICLES_HALFTITLE1,
                    article.getHalftitle1());

            values.put(SQLiteHelper.ARTICLES_HALFTITLE2,
                    article.getHalftitle2());

            values.put(SQLiteHelper.ARTICLES_AUTHOR,
                    article.getAuthor());

            values.put(SQLiteHelper.ARTICLES_LEAD,
                    article.getLead());

            values.put(SQLiteHelper.ARTICLES_CONTENT,
                    article.getContent());

            if(database.insertWithOnConflict(
                    SQLiteHelper.TABLE_ARTICLES,
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return false;
            }

            // The id advances only after a successful insert, so the ids run without gaps.
            sequenceId++;
        }

        ContentValues values = new ContentValues();

        values.put(SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE,
                loadedIssue.getPublicationCode());

        values.put(SQLiteHelper.LOADED_ISSUES_PUBLICATION_DATE,
                loadedIssue.getPublicationDateInIsoFormat());

        // An issue without a description is stored with an empty string rather than null.
        values.put(SQLiteHelper.LOADED_ISSUES_DESCRIPTION,
                (loadedIssue.hasDescription() ? loadedIssue.getDescription() : ""));

        values.put(SQLiteHelper.LOADED_ISSUES_LAST_UPDATE,
                loadedIssue.getLastUpdateInCustomFormat());

        values.put(SQLiteHelper.LOADED_ISSUES_PUBLICATION_NAME,
                loadedIssue.getPublicationName());

        // The current selection is read before the insert. When the insert replaces the existing
        // row, the reader's selected article therefore carries over; a new issue starts at 0.
        values.put(
                SQLiteHelper.LOADED_ISSUES_SELECTED_ARTICLE_INDEX,
                getSelectedArticleIndexForLoadedIssue(loadedIssue));

        return (database.insertWithOnConflict(
                SQLiteHelper.TABLE_LOADED_ISSUES,
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1);
    }

    /**
     * Reads the stored selected article index for the issue's code and date. It returns 0 when no
     * row matches or the column is missing.
     */
    public int getSelectedArticleIndexForLoadedIssue(LoadedIssue loadedIssue) {
        int selectedArticleIndex = 0;

        Cursor cursor = database.query(
                SQLiteHelper.TABLE_LOADED_ISSUES,
                SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                String.format("%1$s = ? AND %2$s = ?",
                        SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE,
                        SQLiteHelper.LOADED_ISSUES_PUBLICATION_DATE
                ),
                new String[]{
                        loadedIssue.getPublicationCode(),
                        loadedIssue.getPublicationDateInIsoFormat()
                },
                null,
                null,
                null
        );

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            try {
                selectedArticleIndex = cursor.getInt(
                        cursor.getColumnIndexOrThrow(
                                SQLiteHelper.LOADED_ISSUES_SELECTED_ARTICLE_INDEX));

            } catch (IllegalArgumentException ignored) {}
        }

        cursor.close();

        return selectedArticleIndex;
    }

    /**
     * Changes only the selection column of the matching issue row; no row is created when none
     * matches.
     */
    public boolean setSelectedArticleIndexForLoadedIssue(LoadedIssue loadedIssue, int selectedArticleIndex) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(
                SQLiteHelper.LOADED_ISSUES_SELECTED_ARTICLE_INDEX,
                selectedArticleIndex);

        return (database.update(
                SQLiteHelper.TABLE_LOADED_ISSUES,
                contentValues,
                String.format("%1$s = ? AND %2$s = ?",
                        SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE,
                        SQLiteHelper.LOADED_ISSUES_PUBLICATION_DATE
                ),
                new String[] {
                        loadedIssue.getPublicationCode(),
                        loadedIssue.getPublicationDateInIsoFormat()
                }) != -1);
    }

    /**
     * Passes the ISO date form that addLoadedIssue stores, so the keys match.
     */
    public boolean removeLoadedIssue(LoadedIssue loadedIssue) {
        return removeLoadedIssue(
                loadedIssue.getPublicationCode(),
                loadedIssue.getPublicationDateInIsoFormat());
    }

    /**
     * One argument array serves both deletes because both tables are keyed by code and date in the
     * same order. The result is true only when an issue row was removed; whether any articles were
     * deleted does not affect it.
     */
    public boolean removeLoadedIssue(final String publicationCode, final String publicationDate) {
        String where = String.format("%1$s = ? AND %2$s = ?",
                SQLiteHelper.ARTICLES_PUBLICATION_CODE,
                SQLiteHelper.ARTICLES_PUBLICATION_DATE
        );

        String[] whereArgs = new String[]{
                publicationCode,
                publicationDate
        };

        // remove the articles first, then the issue itself
        database.delete(
                SQLiteHelper.TABLE_ARTICLES,
                where,
                whereArgs
        );

        where = String.format("%1$s = ? AND %2$s = ?",
                SQLiteHelper.LOADED_ISSUES_PUBLICATION_CODE,
                SQLiteHelper.LOADED_ISSUES_PUBLICATION_DATE
        );

        return (database.delete(
                SQLiteHelper.TABLE_LOADED_ISSUES,
                where,
                whereArgs
        ) > 0);
    }

    /**
     * Passing the reserved code selects only search-result issues, and the null search string
     * skips article filtering. Each issue is then removed together with its articles by code and
     * date.
     */
    public void removeAllSpecialSearchResultLoadedIssues() {
        ArrayList<LoadedIssue> issueList = getLoadedIssueList(LoadedIssue.PC_SEARCH_IN_ALL_ISSUES, null);

        for(LoadedIssue issue : issueList) {
            Timber.d("remove search result %1$s", issue);

            removeLoadedIssue(issue);
        }
    }

    /**
     * A null where clause deletes every row; articles go first, as in removeLoadedIssue.
     */
    public void removeAllLoadedIssues() {
        // remove all articles
        database.delete(
                SQLiteHelper.TABLE_ARTICLES,
                null,
                null
        );

        // then remove all issues
        database.delete(
                SQLiteHelper.TABLE_LOADED_ISSUES,
                null,
                null
        );
    }
}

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

/**
 * Single shared instance that opens the writable database when first created.
 */
public class AccessDatabase {

    private static volatile AccessDatabase managerInstance;

    /**
     * The unsynchronized null check skips locking once the instance exists; the synchronized
     * method repeats the check so two racing callers still build only one instance.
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

    private AccessDatabase() {
        open();
    }

    public void open() throws SQLException {
        dbHelper = new SQLiteHelper(ApplicationInstance.getContext());
        database = dbHelper.getWritableDatabase();
    }

    /**
     * After this the instance is still returned by getInstance, so open must be called again
     * before further queries.
     */
    public void close() throws SQLException {
        dbHelper.close();
    }

    public boolean getIssueIsRead(String publicationCode, String publicationDate) {
        Cursor cursor = database.query(
                "read_issues",
                SQLiteHelper.TABLE_READ_ISSUES_ALL_COLUMNS,
                String.format("%1$s = ? AND %2$s = ?",
                        "publication_code",
                        "publication_date"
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

    public boolean setIssueIsRead(String publicationCode, String publicationDate) {
        ContentValues values = new ContentValues();

        values.put(
                "publication_code",
                publicationCode);

        values.put(
                "publication_date",
                publicationDate);

        // CONFLICT_REPLACE makes marking an already read issue a no-op success instead of a
        // failure.
        return (database.insertWithOnConflict(
                "read_issues",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1);
    }

    /**
     * A null publicationCode lists every issue except those stored under the "searchInAllIssues"
     * code; otherwise only issues of that code are listed. Newest dates come first, ties sorted by
     * name.
     */
    public ArrayList<LoadedIssue> getLoadedIssueList(String publicationCode, String searchString) {
        Cursor cursor;

        String orderClause = String.format("%1$s DESC, %2$s ASC",
                "publication_date",
                "publication_name");

        if(publicationCode == null) {
            cursor = database.query(
                    "loaded_issues",
                    SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                    String.format("%1$s != ?",
                            "publication_code"),
                    new String[]{"searchInAllIssues"},
                    null,
                    null,
                    orderClause
            );
        } else {
            cursor = database.query(
                    "loaded_issues",
                    SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                    String.format("%1$s = ?",
                            "publication_code"),
                    new String[]{publicationCode},
                    null,
                    null,
                    orderClause
            );
        }

        ArrayList<LoadedIssue> issueList = new ArrayList<>();

        // A row whose columns are missing or whose values fail to parse is skipped, so the list
        // can be shorter than the cursor.
        while(cursor.moveToNext()) {
            LoadedIssue issue = null;
            try {
                String issuePublicationCode = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "publication_code"));

                String issuePublicationDate = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "publication_date"));

                String issueDescription = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "description"));

                String issueLastUpdate = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "last_update"));

                String issuePublicationName = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "publication_name"));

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
     * Returns null when no row matches or when the row cannot be read or parsed.
     */
    public LoadedIssue getLoadedIssue(String publicationCode, String publicationDate, String searchString) {
        LoadedIssue issue = null;

        Cursor cursor = database.query(
                "loaded_issues",
                SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                String.format("%1$s = ? AND %2$s = ?",
                        "publication_code",
                        "publication_date"
                ),
                new String[]{
                        publicationCode,
                        publicationDate
                },
                null,
                null,
                null
        );

        if(cursor.getCount() > 0) {
            cursor.moveToFirst();

            try {
                String issueDescription = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "description"));

                String issueLastUpdate = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "last_update"));

                String issuePublicationName = cursor.getString(
                        cursor.getColumnIndexOrThrow(
                                "publication_name"));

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
     * Each search term must appear in a column (terms joined by AND), and any one column matching
     * is enough (columns joined by OR). For "a b" over title and author the clause is ((title LIKE
     * a AND title LIKE b) OR (author LIKE a AND author LIKE b)). Arguments are added in the same
     * column-then-term order as the placeholders, which the binding depends on.
     */
    private ArrayList<Article> getArticleList(String publicationCode, String publicationDate,
            String searchString) throws IllegalArgumentException {
        ArrayList<String> whereComponents = new ArrayList<>();
        ArrayList<String> whereArguments = new ArrayList<>();

        whereComponents.add(String.format(Locale.ROOT, "%1$s = ?",
                "publication_code"));
        whereArguments.add(publicationCode);

        whereComponents.add(String.format(Locale.ROOT, "%1$s = ?",
                "publication_date"));
        whereArguments.add(publicationDate);

        // An empty or null search string returns every article of the issue.
        if(!TextUtils.isEmpty(searchString)) {
            ArrayList<String> whereSearchColumnsComponents = new ArrayList<>();

            ArrayList<String> columnList = new ArrayList<>();
            columnList.add("title");
            columnList.add("author");
            columnList.add("lead");
            columnList.add("content");

            for (String column : columnList) {
                ArrayList<String> whereAllSearchTermsComponents = new ArrayList<>();

                for (String term : searchString.split("\\s")) {
                    // backslash is declared as escape character so that '%' in a term matches literally
                    whereAllSearchTermsComponents.add(String.format(Locale.ROOT, "%1$s LIKE ? ESCAPE '\\'",
                            column));
                    // Backslashes are doubled before '%' is escaped so an escape added here is not
                    // itself escaped again; the term is wrapped in '%' to match anywhere in the
                    // column.
                    whereArguments.add(String.format("%%%1$s%%",
                            term.replace("\\", "\\\\").replace("%", "\\%")));
                }

                whereSearchColumnsComponents.add(String.format(Locale.ROOT, "(%1$s)",
                        TextUtils.join(" AND ", whereAllSearchTermsComponents)));
            }

            whereComponents.add(String.format(Locale.ROOT, "(%1$s)",
                    TextUtils.join(" OR ", whereSearchColumnsComponents)));
        }

        Cursor cursor = database.query(
                "articles",
                SQLiteHelper.TABLE_ARTICLES_ALL_COLUMNS,
                TextUtils.join(" AND ", whereComponents),
                whereArguments.toArray(new String[whereArguments.size()]),
                null,
                null,
                "sequence_id ASC");

        ArrayList<Article> articleList = new ArrayList<>();

        while(cursor.moveToNext()) {
            articleList.add(new Article(
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "section")),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "title")),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "content")),
                    new Locale(cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "language"))),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "author")),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "halftitle1")),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "halftitle2")),
                    cursor.getString(
                            cursor.getColumnIndexOrThrow(
                                    "lead"))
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

        database.delete(
                "articles",
                String.format("%1$s = ? AND %2$s = ?",
                        "publication_code",
                        "publication_date"),
                new String[]{
                        loadedIssue.getPublicationCode(),
                        loadedIssue.getPublicationDateInIsoFormat()
                });

        for(Article article : loadedIssue.getArticleList()) {
            ContentValues values = new ContentValues();

            values.put("publication_code",
                    loadedIssue.getPublicationCode());

            values.put("publication_date",
                    loadedIssue.getPublicationDateInIsoFormat());

            values.put("sequence_id",
                    sequenceId);

            values.put("language",
                    article.getLanguage().getLanguage());

            values.put("section",
                    article.getSection());

            values.put("title",
                    article.getTitle());

            values.put("halftitle1",
                    article.getHalftitle1());

            values.put("halftitle2",
                    article.getHalftitle2());

            values.put("author",
                    article.getAuthor());

            values.put("lead",
                    article.getLead());

            values.put("content",
                    article.getContent());

            if(database.insertWithOnConflict(
                    "articles",
                    null,
                    values,
                    SQLiteDatabase.CONFLICT_REPLACE) == -1) {
                return false;
            }

            sequenceId++;
        }

        ContentValues values = new ContentValues();

        values.put("publication_code",
                loadedIssue.getPublicationCode());

        values.put("publication_date",
                loadedIssue.getPublicationDateInIsoFormat());

        // A missing description is stored as an empty string.
        values.put("description",
                (loadedIssue.hasDescription() ? loadedIssue.getDescription() : ""));

        values.put("last_update",
                loadedIssue.getLastUpdateInCustomFormat());

        values.put("publication_name",
                loadedIssue.getPublicationName());

        // The stored selected index is read before the issue row is replaced, so re-adding an
        // issue keeps the reader's position; a new issue starts at 0.
        values.put(
                "selected_article_index",
                getSelectedArticleIndexForLoadedIssue(loadedIssue));

        return (database.insertWithOnConflict(
                "loaded_issues",
                null,
                values,
                SQLiteDatabase.CONFLICT_REPLACE) != -1);
    }

    /**
     * Returns 0 when the issue is not stored or the column cannot be read.
     */
    public int getSelectedArticleIndexForLoadedIssue(LoadedIssue loadedIssue) {
        int selectedArticleIndex = 0;

        Cursor cursor = database.query(
                "loaded_issues",
                SQLiteHelper.TABLE_LOADED_ISSUES_ALL_COLUMNS,
                String.format("%1$s = ? AND %2$s = ?",
                        "publication_code",
                        "publication_date"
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
                                "selected_article_index"));

            } catch (IllegalArgumentException ignored) {}
        }

        cursor.close();

        return selectedArticleIndex;
    }

    public boolean setSelectedArticleIndexForLoadedIssue(LoadedIssue loadedIssue, int selectedArticleIndex) {
        ContentValues contentValues = new ContentValues();

        contentValues.put(
                "selected_article_index",
                selectedArticleIndex);

        // update returns the number of changed rows, so this is true even when no row matched.
        return (database.update(
                "loaded_issues",
                contentValues,
                String.format("%1$s = ? AND %2$s = ?",
                        "publication_code",
                        "publication_date"
                ),
                new String[] {
                        loadedIssue.getPublicationCode(),
                        loadedIssue.getPublicationDateInIsoFormat()
                }) != -1);
    }

    public boolean removeLoadedIssue(LoadedIssue loadedIssue) {
        return removeLoadedIssue(
                loadedIssue.getPublicationCode(),
                loadedIssue.getPublicationDateInIsoFormat());
    }

    /**
     * The result reflects only whether an issue row was deleted; the article delete result is
     * ignored.
     */
    public boolean removeLoadedIssue(final String publicationCode, final String publicationDate) {
        String where = String.format("%1$s = ? AND %2$s = ?",
                "publication_code",
                "publication_date"
        );

        String[] whereArgs = new String[]{
                publicationCode,
                publicationDate
        };

        // remove the articles first, then the issue itself
        database.delete(
                "articles",
                where,
                whereArgs
        );

        where = String.format("%1$s = ? AND %2$s = ?",
                "publication_code",
                "publication_date"
        );

        return (database.delete(
                "loaded_issues",
                where,
                whereArgs
        ) > 0);
    }

    /**
     * Issues stored under the "searchInAllIssues" code are removed one by one so their articles go
     * with them.
     */
    public void removeAllSpecialSearchResultLoadedIssues() {
        ArrayList<LoadedIssue> issueList = getLoadedIssueList("searchInAllIssues", null);

        for(LoadedIssue issue : issueList) {
            Timber.d("remove search result %1$s", issue);

            removeLoadedIssue(issue);
        }
    }

    public void removeAllLoadedIssues() {
        // remove all articles
        database.delete(
                "articles",
                null,
                null
        );

        // then remove all issues
        database.delete(
                "loaded_issues",
                null,
                null
        );
    }
}

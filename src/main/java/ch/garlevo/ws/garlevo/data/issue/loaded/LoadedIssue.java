/*
 * Extends an issue with a publication name, an optional search term and its list of articles, and
 * tracks which article is selected. The selected index lives in the database singleton keyed by
 * this object, not in a field. `getSelectedArticle` reads it, and each jump method finds the
 * current article through it and then writes a new index through `jumpToArticle`. A special
 * publication code marks a pseudo-issue that holds search results across all loaded issues.
 * Section navigation treats a run of adjacent articles with equal section strings as one section.
 */
package ch.garlevo.ws.garlevo.data.issue.loaded;

import android.text.TextUtils;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;

public class LoadedIssue extends Issue implements Serializable {
    /**
     * When the publication code equals this value, `toString` shows only the publication name
     * instead of the name plus the issue name.
     */
    public static final String PC_SEARCH_IN_ALL_ISSUES = "searchInAllIssues";

    private String publicationName;
    private String searchTerm;
    private ArrayList<Article> articleList;

    public LoadedIssue(Issue issue, String publicationName, String searchTerm, ArrayList<Article> articleList) {
        // The superclass fields are taken from the given issue, so the `Date` objects are the same
        // references.
        super(issue.getPublicationCode(), issue.getPublicationDate(), issue.getDescription(), issue.getLastUpdate());
        this.initialize(publicationName, searchTerm, articleList);
    }

    /**
     * A `ParseException` comes from parsing the publication date in the superclass constructor.
     */
    public LoadedIssue(String publicationCode, String publicationDate, String description, String lastUpdate, String publicationName, String searchTerm, ArrayList<Article> articleList) throws IllegalArgumentException, ParseException {
        super(publicationCode, publicationDate, description, lastUpdate);
        this.initialize(publicationName, searchTerm, articleList);
    }

    private void initialize(String publicationName, String searchTerm, ArrayList<Article> articleList) {
        this.publicationName = publicationName;
        this.searchTerm = searchTerm;
        this.articleList = articleList;
    }

    public String getPublicationName() {
        return publicationName;
    }

    public String getSearchTerm() {
        return searchTerm;
    }

    public boolean hasSearchTerm() {
        return !TextUtils.isEmpty(this.searchTerm);
    }

    public ArrayList<Article> getArticleList() {
        return articleList;
    }

    public boolean containsSearchResultsForAllLoadedIssues() {
        return super.getPublicationCode().equals(PC_SEARCH_IN_ALL_ISSUES);
    }

    @Override
    public String toString() {
        // The string resource is a format pattern with two placeholders: the publication name and
        // the localized issue name.
        return this.containsSearchResultsForAllLoadedIssues() ? publicationName : String.format(ApplicationInstance.getStringResource(R.string.labelJournalAndIssueNameWithLineBreak), publicationName, super.getIssueName());
    }

    public Article getSelectedArticle() {
        Article selectedArticle;
        try {
            // If the stored index falls outside the list, the first article is used instead, or
            // null when the list is empty.
            int selectedArticleIndex = AccessDatabase.getInstance().getSelectedArticleIndexForLoadedIssue(this);
            selectedArticle = articleList.get(selectedArticleIndex);
        } catch (IndexOutOfBoundsException outOfBounds) {
            selectedArticle = !articleList.isEmpty() ? articleList.get(0) : null;
        }
        return selectedArticle;
    }

    public boolean jumpToArticle(Article article) {
        // `indexOf` relies on `Article.equals`, so an article with a duplicate title and content
        // resolves to its first occurrence. An article not in the list returns false and writes
        // nothing.
        int index = articleList.indexOf(article);

        if (index >= 0 && index < articleList.size()) {
            return AccessDatabase.getInstance().setSelectedArticleIndexForLoadedIssue(this, index);
        }
        return false;
    }

    public boolean jumpToFirstArticle() {
        // Requires a non-empty list, because `get(0)` throws `IndexOutOfBoundsException`
        // otherwise.
        return this.jumpToArticle(this.getArticleList().get(0));
    }

    public boolean jumpToPreviousArticle() {
        // A null selection gives -1, and the first article also fails the `> 0` test, so both
        // return false.
        int currentArticleIndex = this.getArticleList().indexOf(this.getSelectedArticle());

        if (currentArticleIndex > 0) {
            return this.jumpToArticle(this.getArticleList().get(currentArticleIndex - 1));
        }
        return false;
    }

    public boolean jumpToNextArticle() {
        int currentArticleIndex = this.getArticleList().indexOf(this.getSelectedArticle());

        // Without a resolvable selection, a non-empty list falls back to the first article, and
        // this reports true whatever `jumpToArticle` returned.
        if (currentArticleIndex == -1) {
            if (this.getArticleList().isEmpty()) {
                return false;
            }
            this.jumpToArticle(this.getArticleList().get(0));
            return true;
        }
        if (currentArticleIndex < this.getArticleList().size() - 1) {
            return this.jumpToArticle(this.getArticleList().get(currentArticleIndex + 1));
        }
        return false;
    }

    public boolean jumpToPreviousSection() {
        int currentArticleIndex = this.getArticleList().indexOf(this.getSelectedArticle());

        if (currentArticleIndex == -1) {
            return false;
        }

        // find the last article of the previous section
        String currentSection = this.getArticleList().get(currentArticleIndex).getSection();
        int nextArticleIndex = -1;

        for (int i = currentArticleIndex - 1; i >=0; i--) {
            if (!currentSection.equals(this.getArticleList().get(i).getSection())) {
                nextArticleIndex = i;
                break;
            }
        }

        // The current article is in the first section, so there is nothing earlier to jump to.
        if (nextArticleIndex == -1) {
            return false;
        }

        // walk back to the first article of that section
        currentSection = this.getArticleList().get(nextArticleIndex).getSection();
        // Stays 0 when the previous section runs back to the start of the list.
        int sectionStartIndex = 0;
        for (int i = nextArticleIndex - 1; i>= 0; i--) {
            if (!currentSection.equals(this.getArticleList().get(i).getSection())) {
                sectionStartIndex = i + 1;
                break;
            }
        }

        this.jumpToArticle(this.getArticleList().get(sectionStartIndex));
        return true;
    }

    public boolean jumpToNextSection() {
        int currentArticleIndex = this.getArticleList().indexOf(this.getSelectedArticle());

        if (currentArticleIndex == -1) {
            if (this.getArticleList().isEmpty()) {
                return false;
            }
            this.jumpToArticle(this.getArticleList().get(0));
            return true;
        }

        String currentSection = this.getArticleList().get(currentArticleIndex).getSection();

        // Jumps to the first later article whose section differs, so from index 0 of A,A,B it
        // lands on index 2. In the last section it returns false.
        for (int i = currentArticleIndex + 1; i < this.getArticleList().size(); i++) {
            if (!currentSection.equals(this.getArticleList().get(i).getSection())) {
                this.jumpToArticle(this.getArticleList().get(i));
                return true;
            }
        }

        return false;
    }

    private static final long serialVersionUID = 1L;
}

/*
 * Models one issue of a publication, identified by its publication code and publication date, and
 * built either from ready `Date` values or from strings parsed with the two fixed formats below.
 * Equality and hashing use only the code and the date, so two issues that differ only in
 * description or last update count as the same. The read flag is not kept in the object: `isRead`
 * and `setIsRead` go through the database singleton, keyed by the code and the ISO date string
 * from `getPublicationDateInIsoFormat`.
 */
package ch.garlevo.ws.garlevo.data.issue;

import android.text.TextUtils;
import android.text.format.DateFormat;

import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import timber.log.Timber;

public class Issue implements Serializable {
    /**
     * `Locale.ROOT` makes parsing and formatting independent of the device locale, so the same
     * string always maps to the same date.
     */
    private static final SimpleDateFormat issueDateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.ROOT);
    /**
     * The trailing X pattern expects an ISO 8601 zone offset after the hour and minute, and
     * `getLastUpdateInCustomFormat` writes the same shape back.
     */
    private static final SimpleDateFormat lastUpdateDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mmX", Locale.ROOT);

    private String publicationCode;
    private Date publicationDate;
    private String description;
    private Date lastUpdate;

    public Issue(String publicationCode, Date publicationDate, String description, Date lastUpdate) {
        this.publicationCode = publicationCode;
        this.publicationDate = publicationDate;
        this.description = description;
        this.lastUpdate = lastUpdate;
    }

    /**
     * A bad publication date throws `ParseException` to the caller, while a bad last update is
     * only logged and leaves `lastUpdate` null.
     */
    public Issue(String publicationCode, String publicationDate, String description, String lastUpdate) throws ParseException {
        this.publicationCode = publicationCode;
        this.publicationDate = issueDateFormat.parse(publicationDate);
        this.description = description;

        // A null or empty last-update string means "no last update", and `hasLastUpdate` then
        // returns false.
        this.lastUpdate = null;
        if (!TextUtils.isEmpty(lastUpdate)) {
            try {
                this.lastUpdate = lastUpdateDateFormat.parse(lastUpdate);
            } catch (ParseException e) {
                Timber.w("lastUpdateParser failed: %1$s -- %2$s", lastUpdate, e.getMessage());
            }
        }
    }

    public String getPublicationCode() {
        return publicationCode;
    }

    public Date getPublicationDate() {
        return publicationDate;
    }

    /**
     * The result doubles as the database key for the read flag, so it must stay in the
     * `yyyy-MM-dd` form.
     */
    public String getPublicationDateInIsoFormat() {
        return issueDateFormat.format(publicationDate);
    }

    public String getIssueName() {
        // The long date follows the device locale through the application context, and a non-empty
        // description is appended after a comma.
        String date = DateFormat.getLongDateFormat(ApplicationInstance.getInstance()).format(publicationDate);
        return hasDescription() ? String.format("%1$s, %2$s", date, description) : date;
    }

    public String getDescription() {
        return description;
    }

    public boolean hasDescription() {
        return !TextUtils.isEmpty(description);
    }

    public Date getLastUpdate() {
        return lastUpdate;
    }

    public boolean hasLastUpdate() {
        return (lastUpdate != null);
    }

    /**
     * Returns an empty string when there is no last update, which the string constructor reads
     * back as null.
     */
    public String getLastUpdateInCustomFormat() {
        return hasLastUpdate() ? lastUpdateDateFormat.format(lastUpdate) : "";
    }

    @Override
    public String toString() {
        return this.getIssueName();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + (this.publicationCode.hashCode());
        result = prime * result + (this.publicationDate.hashCode());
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
        if (!(obj instanceof Issue)) {
            return false;
        }

        Issue other = (Issue) obj;
        return
            (this.publicationCode.equals(other.getPublicationCode())) &&
            (this.publicationDate.equals(other.getPublicationDate()));
    }

    /**
     * The database is looked up on every call, so the result reflects the latest call to
     * `setIsRead`.
     */
    public boolean isRead() {
        return AccessDatabase.getInstance().getIssueIsRead(this.getPublicationCode(), this.getPublicationDateInIsoFormat());
    }

    public boolean setIsRead() {
        return AccessDatabase.getInstance().setIssueIsRead(this.getPublicationCode(), this.getPublicationDateInIsoFormat());
    }

    private static final long serialVersionUID = 1L;
}

package ch.garlevo.ws.garlevo.util;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import ch.garlevo.ws.garlevo.BuildConfig;
import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.Issue;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.data.journal.Journal;
import ch.garlevo.ws.garlevo.db.AccessDatabase;

import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class that is the instance of the application, as declared in the manifest file.
 */
public class ApplicationInstance extends Application
{
    /**
     * Field that holds a long time interval, as milliseconds.
     */
    public static final long LONG_TIME_INTERVAL = 28800000;

    /**
     * Field that holds a short time interval, as milliseconds.
     */
    public static final long SHORT_TIME_INTERVAL = 10000;

    /**
     * Field that holds the application instance.
     */
    private static ApplicationInstance applicationInstance;

    /**
     * Field that holds the name of the notification channel for the player.
     */
    public static final String PLAYER_NOTIFICATION_CHANNEL_ID = String.format("%1$s.player", BuildConfig.APPLICATION_ID);

    /**
     * Field that holds when the app has entered background mode. This is stored as milliseconds in the Unix epoch.
     */
    private long appEnteredBackground = 0;

    /**
     * Field that holds the journal that has been downloaded last time the journal list has been called successfully.
     */
    private ArrayList<Journal> cachedJournalList = null;

    /**
     * Field that holds the issues that have been downloaded last time the journal's issue list has been called successfully.
     */
    private HashMap<Journal, ArrayList<Issue>> cachedJournalIssueMap = new HashMap<Journal, ArrayList<Issue>>();

    /**
     * The last search term when the user has searched in all issues.
     */
    private String searchTermAllIssues = null;

    /**
     * Cookies are disabled for every java.net connection that uses the default CookieHandler. This
     * is set before the database and TTS singletons are created.
     */
    @Override
    public void onCreate()
    {
        // Must call super.
        super.onCreate();

        // Set application instance.
        applicationInstance = this;

        // Disable cookies.
        CookieManager cookieManager = new CookieManager(null, CookiePolicy.ACCEPT_NONE);
        CookieHandler.setDefault(cookieManager);

        // Create notification channel.
        createNotificationChannel();

        // Make sure the database gets set up.
        AccessDatabase.getInstance();

        // Set up text-to-speech wrapper.
        TTSWrapper.getInstance();
    }

    /**
     * Method that returns the application instance.
     * @return The application instance.
     */
    public static ApplicationInstance getInstance()
    {
        return applicationInstance;
    }

    /**
     * Get the application context.
     * @return The application context.
     */
    public static Context getContext()
    {
        return applicationInstance;
    }

    /**
     * Return a string from the application context resources.
     * @param resourceId The resource ID.
     * @return The appropriate string.
     */
    public static String getStringResource(int resourceId)
    {
        return getContext().getResources().getString(resourceId);
    }

    /**
     * Return a plural string from the application context resources.
     * @param resourceId The resource ID.
     * @param number The number to plural string exactly.
     * @return The appropriate plural string.
     */
    public static String getPluralResource(int resourceId, int number)
    {
        // The number is passed twice: once to choose the plural form and once as the format
        // argument.
        return getContext().getResources().getQuantityString(resourceId, number, number);
    }

    /**
     * Method that creates the notification channel for the player.
     */
    private void createNotificationChannel()
    {
        // Create the NotificationChannel, but only on API 26+ because the NotificationChannel class is new and not in the support library.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            NotificationManager notificationManager = (NotificationManager)getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);

            // Create NotificationChannel().
            NotificationChannel channel = new NotificationChannel(PLAYER_NOTIFICATION_CHANNEL_ID, getResources().getString(R.string.playerNotificationChannelName), NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getResources().getString(R.string.playerNotificationChannelDescription));

            // Register channel with app.
            notificationManager.createNotificationChannel(channel);
        }
    }

    public long getAppEnteredBackground()
    {
        return appEnteredBackground;
    }

    public void updateAppEnteredBackground()
    {
        appEnteredBackground = System.currentTimeMillis();
    }

    public ArrayList<Journal> getCachedJournalList()
    {
        return cachedJournalList;
    }

    public void setCachedJournalList(ArrayList<Journal> cachedJournalList)
    {
        this.cachedJournalList = cachedJournalList;
    }

    public ArrayList<Issue> getCachedIssueList(Journal journal)
    {
        // Journal is used as a HashMap key, so the lookup depends on its equals and hashCode. The
        // result is null when nothing has been cached for that journal.
        return cachedJournalIssueMap.get(journal);
    }

    public void setCachedIssueList(Journal journal, ArrayList<Issue> cachedIssueList)
    {
        cachedJournalIssueMap.put(journal, cachedIssueList);
    }

    public void clearCaches()
    {
        cachedJournalList = null;
        cachedJournalIssueMap.clear();
    }

    /**
     * Get the last searched issue in all issues.
     * @return The last searched issue in all issues.
     */
    public LoadedIssue getLastSearchInAllIssues()
    {
        // Only the search term is kept in memory. The issue itself is read back from the database,
        // and an empty result gives null.
        if(searchTermAllIssues != null)
        {
            try
            {
                return AccessDatabase.getInstance().getLoadedIssueList(LoadedIssue.PC_SEARCH_IN_ALL_ISSUES, searchTermAllIssues).get(0);
            }
            catch (IndexOutOfBoundsException e)
            {
                return null;
            }
        }

        return null;
    }

    /**
     * Set the last search in all issues.
     * @param loadedIssue The last search in all issues.
     */
    public void setLastSearchInAllIssues(LoadedIssue loadedIssue)
    {
        // Earlier special search results are removed before the new one is stored, so that get(0)
        // finds this one.
        clearLastSearchInAllIssues();
        // loadedIssue must not be null, because its search term is read before it is stored.
        this.searchTermAllIssues = loadedIssue.getSearchTerm();
        AccessDatabase.getInstance().addLoadedIssue(loadedIssue);
    }

    /**
     * Clear the last search in all issues.
     */
    public void clearLastSearchInAllIssues()
    {
        this.searchTermAllIssues = null;
        AccessDatabase.getInstance().removeAllSpecialSearchResultLoadedIssues();
    }
}

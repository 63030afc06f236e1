package ch.garlevo.ws.garlevo.util;

import android.content.Intent;
import android.os.Handler;

import androidx.core.content.ContextCompat;

/**
 * Singleton class that implements the manager for the headset buttons.
 */
public class HeadsetHelper implements Runnable
{
    /**
     * Field that set the interval in milliseconds in which the button has to be clicked again in order to get an action triggered.
     */
    private static final int INTERVAL_IN_MILLISECONDS = 500;

    /**
     * Field that holds the manager instance.
     */
    private static HeadsetHelper managerInstance = null;

    /**
     * Field that holds how often the headset button was clicked.
     */
    private int numberOfHeadSetButtonClicks = 0;

    /**
     * Field that holds when the button was last clicked.
     */
    private long lastClicked = 0;

    /**
     * Field that holds the handler.
     */
    private Handler handler = new Handler();

    /**
     * Field that holds if the handler is running.
     */
    private boolean handlerIsRunning = false;

    /**
     * Get the manager instance.
     * @return The manager instance.
     */
    public static HeadsetHelper getInstance()
    {
        // A Double-Check is used, reduces overhead of acquiring a lock by first testing the locking criterion (the "lock hint") without actually acquiring the lock.
        if(managerInstance == null)
        {
            managerInstance = HeadsetHelper.getInstanceSynchronized();
        }

        return managerInstance;
    }

    /**
     * The concurrency-safe part of the method above.
     * @return The singleton instance.
     */
    private static synchronized HeadsetHelper getInstanceSynchronized()
    {
        if(managerInstance == null)
        {
            managerInstance = new HeadsetHelper();
        }

        return managerInstance;
    }

    /**
     * Constructor must be private for a singleton class.
     */
    private HeadsetHelper()
    {
        // Nothing to do here.
    }

    /**
     * Called when the headset button was clicked.
     */
    public void headsetButtonClicked()
    {
        // Clicks are counted until no click has come for more than 500 ms. The total count then
        // decides the action.
        numberOfHeadSetButtonClicks++;
        lastClicked = System.currentTimeMillis();

        // If the handler is not yet running, start it.
        if(!handlerIsRunning)
        {
            // The handlerIsRunning flag keeps only one polling chain alive, no matter how many
            // clicks arrive.
            handler.post(this);
            handlerIsRunning = true;
        }
    }

    @Override
    public void run()
    {
        // Check if the interval has expired.
        if(System.currentTimeMillis() - lastClicked > INTERVAL_IN_MILLISECONDS)
        {
            // Act.
            Intent intent = new Intent(ApplicationInstance.getContext(), ReadIssueService.class);

            // One click toggles play and pause, two clicks move to the next article, three clicks
            // move to the previous article. Four or more clicks do nothing, but they still reset
            // the count.
            switch (numberOfHeadSetButtonClicks)
            {
                case 1:
                    intent.setAction(ReadIssueService.PLAY_PAUSE_ACTION);
                    break;

                case 2:
                    intent.setAction(ReadIssueService.NEXT_ARTICLE_ACTION);
                    break;

                case 3:
                    intent.setAction(ReadIssueService.PREV_ARTICLE_ACTION);
                    break;

                default:
                    // Any other number of clicks triggers no action.
                    break;
            }

            // Send command to service.
            if(intent.getAction() != null)
            {
                // startForegroundService is used because the service may not be running and the
                // app may be in the background.
                ContextCompat.startForegroundService(ApplicationInstance.getContext(), intent);
            }

            // Various clearing.
            numberOfHeadSetButtonClicks = 0;
            handler.removeCallbacks(this);
            handlerIsRunning = false;
        }
        else
        {
            // If not, check again in some time.
            handler.postDelayed(this, 50);
        }
    }
}

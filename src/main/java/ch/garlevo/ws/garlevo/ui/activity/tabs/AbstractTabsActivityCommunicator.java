package ch.garlevo.ws.garlevo.ui.activity.tabs;

/**
 * An activity containing a tab layout and an adapter for the corresponding fragments needs to
 * implement this interface.
 */
public interface AbstractTabsActivityCommunicator {
    /**
     * fragmentId is the page position in the adapter, not a view or resource id.
     */
    public void switchFragment(int fragmentId);
}

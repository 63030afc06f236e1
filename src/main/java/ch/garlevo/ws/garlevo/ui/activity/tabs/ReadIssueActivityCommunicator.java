package ch.garlevo.ws.garlevo.ui.activity.tabs;

/**
 * Defines an interface so the fragments embedded in the activity can communicate with it.
 */
public interface ReadIssueActivityCommunicator {

	/**
	 * Lets fragments choose between table of contents and search results.
	 */
	ReadIssueActivity.SearchMode getSearchMode();

	/**
	 * Fragments check this before issuing playback commands.
	 */
	boolean serviceHasLoadedIssue();

}

package ch.garlevo.ws.garlevo.ui.activity.tabs;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NavUtils;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentResultListener;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.data.issue.loaded.LoadedIssue;
import ch.garlevo.ws.garlevo.db.AccessDatabase;
import ch.garlevo.ws.garlevo.ui.dialog.read_issue.ArticleSettingsDialog;
import ch.garlevo.ws.garlevo.ui.dialog.read_issue.TtsSettingsDialog;
import ch.garlevo.ws.garlevo.ui.fragment.read_issue.ArticleListFragment;
import ch.garlevo.ws.garlevo.ui.fragment.read_issue.ArticleViewFragment;
import ch.garlevo.ws.garlevo.util.ApplicationInstance;
import ch.garlevo.ws.garlevo.util.ReadIssueService;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * Shows either a table of contents of a full issue (in mode "IN_SELECTED_ISSUE"), or search
 * results of all loaded issues (in mode "IN_ALL_ISSUES").
 * <p>
 * Upon creation, one must add the extra data "searchMode" (with value "IN_SELECTED_ISSUE" or
 * "IN_ALL_ISSUES"). If not, "IN_SELECTED_ISSUE" is used as default.
 */
public class ReadIssueActivity
		extends AbstractTabsActivity
		implements FragmentResultListener, ServiceConnection, ReadIssueActivityCommunicator {

	public enum Tab {
		ARTICLE_LIST,
		ARTICLE_VIEW
	}

	/**
	 * This is used in intents launching this activity.
	 */
	public static final String KEY_SEARCH_MODE = "searchMode";
	/**
	 * True only between onServiceConnected and onPause or onServiceDisconnected; onPause always
	 * unbinds, and unregisters the receiver only when it is set, so the two must stay paired.
	 */
	private boolean serviceBound;
	private ReadIssueService readIssueService;

	private ImageButton buttonPlayPause;

	// the searchMode will be determined in "onCreate" (from the extra data of the intent holding this activity starting intent).
	private SearchMode searchMode;

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		searchMode = null;
		if (getIntent() != null && getIntent().getExtras() != null) {
			// A missing or unreadable extra leaves searchMode null and falls back to
			// IN_SELECTED_ISSUE below.
			searchMode = (SearchMode) getIntent().getExtras().getSerializable(KEY_SEARCH_MODE);
		}
		if (searchMode == null) {
			searchMode = SearchMode.IN_SELECTED_ISSUE;
		}

		// The request key must match the one used in onFragmentResult; results arrive only while
		// this activity is at least started.
		getSupportFragmentManager()
				.setFragmentResultListener(ArticleSettingsDialog.REQUEST_DISPLAY_REMAINS_ACTIVE, this, this);

		// activate the backbutton on the toolbar:
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		// set the state for "displayRemainsActive"s now (from the settings manager):
		displayRemainsActiveSettingChanged(settingsManagerInstance.getDisplayRemainsActive());

		// set up both tabs and the tab adapter:
		ArrayList<Tab> tabList = new ArrayList<>();
		tabList.add(Tab.ARTICLE_LIST);
		tabList.add(Tab.ARTICLE_VIEW);
		// Tab order fixes indices: 0 is ARTICLE_LIST and 1 is ARTICLE_VIEW, which
		// mainActionButtonClicked and tabSelected rely on.
		initializeViewPagerAndTabLayout(new TabAdapter(this, tabList), 0, true, true);

		// set up the playback control buttons:
		ImageButton buttonPrevSection = findViewById(R.id.buttonPrevSection);
		buttonPrevSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Every playback button sends its action to the service only when
				// serviceHasLoadedIssue is true, so clicks before binding or with no matching
				// issue do nothing.
				if (serviceHasLoadedIssue()) {
					Intent startServiceWithIntent = new Intent(ReadIssueActivity.this, ReadIssueService.class);
					startServiceWithIntent.setAction(ReadIssueService.PREV_SECTION_ACTION);
					startService(startServiceWithIntent);
				}
			}
		});
		ImageButton buttonPrevArticle = findViewById(R.id.buttonPrevArticle);
		buttonPrevArticle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (serviceHasLoadedIssue()) {
					Intent startServiceWithIntent = new Intent(ReadIssueActivity.this, ReadIssueService.class);
					startServiceWithIntent.setAction(ReadIssueService.PREV_ARTICLE_ACTION);
					startService(startServiceWithIntent);
				}
			}
		});
		buttonPlayPause = findViewById(R.id.buttonPlayPause);
		buttonPlayPause.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (serviceHasLoadedIssue()) {
					Intent startServiceWithIntent = new Intent(ReadIssueActivity.this, ReadIssueService.class);
					startServiceWithIntent.setAction(ReadIssueService.PLAY_PAUSE_ACTION);
					startService(startServiceWithIntent);
				}
			}
		});
		ImageButton buttonNextArticle = findViewById(R.id.buttonNextArticle);
		buttonNextArticle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (serviceHasLoadedIssue()) {
					Intent startServiceWithIntent = new Intent(ReadIssueActivity.this, ReadIssueService.class);
					startServiceWithIntent.setAction(ReadIssueService.NEXT_ARTICLE_ACTION);
					startService(startServiceWithIntent);
				}
			}
		});
		ImageButton buttonNextSection = findViewById(R.id.buttonNextSection);
		buttonNextSection.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (serviceHasLoadedIssue()) {
					Intent startServiceWithIntent = new Intent(ReadIssueActivity.this, ReadIssueService.class);
					startServiceWithIntent.setAction(ReadIssueService.NEXT_SECTION_ACTION);
					startService(startServiceWithIntent);
				}
			}
		});

	}

	public static void showIssueTableOfContents(Context context) {
		Intent activityIntent = new Intent(context, ReadIssueActivity.class);
		activityIntent.putExtra(KEY_SEARCH_MODE, SearchMode.IN_SELECTED_ISSUE);
		context.startActivity(activityIntent);
	}

	public static void searchInAllLoadedIssues(Context context) {
		Intent activityIntent = new Intent(context, ReadIssueActivity.class);
		activityIntent.putExtra(KEY_SEARCH_MODE, SearchMode.IN_ALL_ISSUES);
		context.startActivity(activityIntent);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Binding and unbinding both use the application context, so the unbind must use the
		// same context as the bindService call in onResume. A binding that has not connected yet
		// is released too.
		ApplicationInstance.getContext().unbindService(this);
		if (serviceBound) {
			readIssueService = null;
			serviceBound = false;
			// Unregister since the activity is not visible. The receiver determines the button icon.
			LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Starts from the play icon until the bound service reports its real state, so a stale
		// pause icon is never shown after returning.
		updatePlayPauseButton(false);
		// bind to the service while the activity is visible:
		ApplicationInstance.getContext().bindService(new Intent(ApplicationInstance.getContext(), ReadIssueService.class), this, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onFragmentResult(@NonNull String requestKey, @NonNull Bundle result) {
		if (requestKey.equals(ArticleSettingsDialog.REQUEST_DISPLAY_REMAINS_ACTIVE)) {
			displayRemainsActiveSettingChanged(result.getBoolean(ArticleSettingsDialog.EXTRA_ENABLED));
		}
	}

	private void displayRemainsActiveSettingChanged(boolean displayRemainsActive) {
		Timber.d("displayRemainsActiveSettingChanged: %1$s", displayRemainsActive);
		if (displayRemainsActive) {
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		} else {
			getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		}
	}

	private void updatePlayPauseButton(boolean isPlaying) {
		// we need to change the text shown on the button:
		if (isPlaying) {
			buttonPlayPause.setContentDescription(ApplicationInstance.getStringResource(R.string.buttonPause));
			buttonPlayPause.setImageResource(R.drawable.pause);
		} else {
			buttonPlayPause.setContentDescription(ApplicationInstance.getStringResource(R.string.buttonPlay));
			buttonPlayPause.setImageResource(R.drawable.play);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_activity_read_issue, menu);
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// display "menuItemDeleteIssue" only for single issue mode:
		menu.findItem(R.id.menuItemDeleteIssue).setVisible(searchMode != SearchMode.IN_ALL_ISSUES);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {

		if (menuItem.getItemId() == android.R.id.home) {
			// this will take us "up" the hierarchy to the parent activity:
			NavUtils.navigateUpFromSameTask(this);
			return true;
		}
		if (menuItem.getItemId() == R.id.menuItemArticleSettings) {
			ArticleSettingsDialog articleSettingsDialog = ArticleSettingsDialog.newInstance();
			articleSettingsDialog.show(getSupportFragmentManager(), "ArticleSettingsDialog");
		} else if (menuItem.getItemId() == R.id.menuItemSelectTTSModule) {
			TtsSettingsDialog ttsSettingsDialog = TtsSettingsDialog.newInstance();
			ttsSettingsDialog.show(getSupportFragmentManager(), "TtsSettingsDialog");
		} else if (menuItem.getItemId() == R.id.menuItemDeleteIssue || menuItem.getItemId() == R.id.menuItemStopPlayback) {
			// the delete item will only be visible if the searchMode is not "IN_ALL_ISSUES". Otherwise, simply
			// let the READ_ISSUE_SERVICE quit!
			if (menuItem.getItemId() == R.id.menuItemDeleteIssue) {
				// here, we have "IN_SELECTED_ISSUE":
				if (readIssueService != null && readIssueService.getIssue() != null) {
					// The database entry is removed before the quit action is sent, while the
					// service still holds the issue whose code and date are read here.
					AccessDatabase.getInstance().removeLoadedIssue(readIssueService.getIssue().getPublicationCode(), readIssueService.getIssue().getPublicationDateInIsoFormat());
				}
			}
			// for "stopPlayback" and "deleteIssue" we stop the service:
			Intent startServiceWithIntent = new Intent(ReadIssueActivity.this, ReadIssueService.class);
			startServiceWithIntent.setAction(ReadIssueService.QUIT_ACTION);
			startService(startServiceWithIntent);
			// Both stop and delete close the activity after asking the service to quit.
			finish();
		} else {
			return super.onOptionsItemSelected(menuItem);
		}
		return true;
	}

	@Override
	public void mainActionButtonClicked() {
		// Toggles between the two tabs; with more than two tabs any index other than 0 would jump
		// back to 0.
		if (getTabIndex() == 0) {
			switchFragment(1);
		} else {
			switchFragment(0);
		}
	}

	@Override
	public void tabSelected(int tabIndex) {
		Timber.d("tabSelected: %1$d", tabIndex);
		if (tabIndex == 0) {
			configureMainActionButton(MainAction.SHOW_ARTICLE);
		} else {
			// On the article view the action button leads back to the list, labelled as search or
			// table of contents by mode.
			configureMainActionButton(searchMode == SearchMode.IN_ALL_ISSUES ? MainAction.SHOW_SEARCH : MainAction.SHOW_TOC);
		}
	}

	@Override
	public SearchMode getSearchMode() {
		return searchMode;
	}

	@Override
	public boolean serviceHasLoadedIssue() {
		LoadedIssue loadedIssue = readIssueService != null ? readIssueService.getIssue() : null;
		if (loadedIssue == null) {
			return false;
		}
		if (searchMode == SearchMode.IN_ALL_ISSUES) {
			return loadedIssue.containsSearchResultsForAllLoadedIssues();
		}
		return true;
	}

	@Override
	public void onServiceConnected(ComponentName name, IBinder iBinder) {

		// here, we get the binder from the service:
		ReadIssueService.MyBinder myBinder = (ReadIssueService.MyBinder) iBinder;

		readIssueService = myBinder.getService();
		serviceBound = true;

		// only try to get the play pause state if we have an issue set:
		if (serviceHasLoadedIssue()) {
			// Skipped when no issue is loaded, leaving the play icon from onResume in place.
			updatePlayPauseButton(readIssueService.isPlaying());
		}

		// register broadcast receiver, but unregister when going to the background. We need this
		// to receive the isPlaying state from the TTS and update the play/pause button.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(ReadIssueService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED);
		intentFilter.addAction(ReadIssueService.BROADCAST_SHOW_MESSAGE);
		// Registered on every connection; onPause removes it while serviceBound is true, so each
		// bind in onResume gets one receiver and one unregistration.
		LocalBroadcastManager.getInstance(ReadIssueActivity.this).registerReceiver(mMessageReceiver, intentFilter);
	}

	@Override
	public void onServiceDisconnected(ComponentName name) {
		readIssueService = null;
		serviceBound = false;
	}

	@Override
	public int getLayoutResourceId() {
		return R.layout.activity_read_issue;
	}

	private class TabAdapter extends AbstractTabAdapterWithIcons {

		private ArrayList<Tab> tabList;

		public TabAdapter(@NonNull FragmentActivity fragmentActivity, ArrayList<Tab> tabList) {
			super(fragmentActivity);
			this.tabList = tabList;
		}

		@NonNull
		@Override
		public Fragment createFragment(int position) {
			// The list position maps through tabList, so reordering tabList changes which fragment
			// each page shows.
			switch (tabList.get(position)) {
				case ARTICLE_LIST: {
					return ArticleListFragment.newInstance();
				}
				case ARTICLE_VIEW: {
					return ArticleViewFragment.newInstance();
				}
			}

			// we should never get here (saves a test before returning ...)!
			return null;
		}

		@Override
		public int getItemCount() {
			return tabList.size();
		}

		@Override
		public String getFragmentName(int position) {
			switch (tabList.get(position)) {
				case ARTICLE_LIST: {
					// The list tab title depends on searchMode, which is set in onCreate before
					// the adapter is built.
					return searchMode == SearchMode.IN_ALL_ISSUES ? getResources().getString(R.string.articleListFragmentNameSearchInAllLoadedIssues) : getResources().getString(R.string.articleListFragmentNameShowIssueTableOfContents);
				}
				case ARTICLE_VIEW: {
					return getResources().getString(R.string.articleViewFragmentName);
				}
			}
			return "";
		}

		@Override
		public int getIconResource(int position) {
			// No icons are used for these tabs.
			return -1;
		}
	}

	/**
	 * Receives playback state changes and messages from the ReadIssueService.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if (intent.getAction().equals(ReadIssueService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED)) {
				// Broadcasts are ignored while unbound or without a matching issue, so the button
				// only follows playback the guard would let the user control.
				if (serviceHasLoadedIssue()) {
					updatePlayPauseButton(intent.getBooleanExtra(ReadIssueService.BROADCAST_AUDIO_PLAYBACK_STATE_CHANGED_EXTRA_IS_PLAYING, false));
				}
			} else if (intent.getAction().equals(ReadIssueService.BROADCAST_SHOW_MESSAGE)) {
				// A null message extra shows an empty toast.
				Toast.makeText(context, intent.getStringExtra(ReadIssueService.BROADCAST_SHOW_MESSAGE_EXTRA_MESSAGE), Toast.LENGTH_LONG).show();
			}

		}
	};

	public enum SearchMode {
		IN_ALL_ISSUES,
		IN_SELECTED_ISSUE,
	}
}

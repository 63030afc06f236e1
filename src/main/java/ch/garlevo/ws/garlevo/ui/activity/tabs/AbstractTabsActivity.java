package ch.garlevo.ws.garlevo.ui.activity.tabs;

import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.viewpager2.adapter.FragmentStateAdapter;
import androidx.viewpager2.widget.ViewPager2;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.activity.AbstractToolbarActivity;

import com.google.android.material.tabs.TabLayout;

import timber.log.Timber;

/**
 * Layout for activities with tabs and fragments, that implement AbstractTabsActivityCommunicator.
 */
public abstract class AbstractTabsActivity extends AbstractToolbarActivity implements AbstractTabsActivityCommunicator {

    /**
     * Marks "no index yet", so a fresh start can tell apart from a saved index of 0.
     */
    private static final int NO_TAB_SELECTED = -1;
    private static final String KEY_TAB_INDEX = "tabIndex";

    private ViewPager2 viewPager;
    private int tabIndex;

    private TabLayout tabLayout;

    /**
     * Adapter that also supplies a title and an optional icon for each position. An icon value of
     * -1 means no icon.
     */
    public abstract class AbstractTabAdapterWithIcons extends FragmentStateAdapter {

        public AbstractTabAdapterWithIcons(FragmentActivity fragmentActivity) {
            super(fragmentActivity);
        }

        public abstract String getFragmentName(int position);

        public abstract int getIconResource(int position);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");

        if (savedInstanceState != null) {
            // Restores the tab shown before recreation. A missing key falls back to
            // NO_TAB_SELECTED, and then the subclass default is used.
            tabIndex = savedInstanceState.getInt(KEY_TAB_INDEX, NO_TAB_SELECTED);
        } else {
            tabIndex = NO_TAB_SELECTED;
        }

        viewPager = findViewById(R.id.pager);
        // Page changes drive tab selection, the toolbar title, tabIndex and the tabSelected hook.
        // Swipes and programmatic switches both pass through here.
        viewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                Timber.d("onPageSelected: %1$d", position);

                // A page has been selected, select the corresponding tab
                tabLayout.selectTab(tabLayout.getTabAt(position));
                // Assumes the tab at this position exists and has text. Tabs are added before the
                // adapter is set, so every page has a tab.
                setToolbarTitle(tabLayout.getTabAt(position).getText().toString());
                tabIndex = position;
                tabSelected(tabIndex);
            }
        });

        tabLayout = findViewById(R.id.tabLayout);
        // A tab tap only moves the pager. The page callback then selects the tab, so selecting an
        // already current tab does not loop back.
        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                Timber.d("onTabSelected");

                // A tab has been selected, show the corresponding page
                switchFragment(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {}

            @Override
            public void onTabReselected(TabLayout.Tab tab) {}
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Saved so the same tab is shown again after recreation, overriding the default index.
        savedInstanceState.putInt(KEY_TAB_INDEX, tabIndex);
    }

    /**
     * Initialize viewPager and tabLayout. Must be called by subclasses.
     * @param adapter FragmentStateAdapter with number of fragments, their names and their tab icons.
     * @param defaultTabIndex defined in the subclass. Used if there is no saved tab index.
     * @param hideTabLayout Hide tab layout.
     * @param disableUserInput Disable user input. (Swiping forbidden.)
     */
    public void initializeViewPagerAndTabLayout(AbstractTabAdapterWithIcons adapter, int defaultTabIndex, boolean hideTabLayout, boolean disableUserInput) {
        // Must run after onCreate has bound viewPager and tabLayout.
        Timber.d("initializeViewPagerAndTabLayout: %1$d == %2$d", tabIndex, defaultTabIndex);

        // If this was a normal activity start without saved instance state, set the default tab index, otherwise use the saved tab index
        if (tabIndex == NO_TAB_SELECTED) {
            tabIndex = defaultTabIndex;
        }

        // Add tabs to tabLayout
        for (int i = 0; i < adapter.getItemCount(); i++) {
            TabLayout.Tab tab = tabLayout.newTab();
            tab.setText(adapter.getFragmentName(i));

            int iconResource = adapter.getIconResource(i);
            if (iconResource != -1) {
                tab.setIcon(iconResource);
            }

            tabLayout.addTab(tab);
        }

        // Hide tab layout
        tabLayout.setVisibility(hideTabLayout ? View.GONE : View.VISIBLE);
        viewPager.setAdapter(adapter);

        if (disableUserInput) {
            viewPager.setUserInputEnabled(false);
        }

        // Applies the saved or default index. If it is out of range, ViewPager2 clamps it to a
        // valid page.
        switchFragment(tabIndex);
    }

    // Returns the actual tab index.
    public int getTabIndex() {
        return this.tabIndex;
    }

    // Called after a page has been selected and the actual tab index has been set.
    // Can be used in subclass for further actions after tab selection.
    public abstract void tabSelected(int item);

    /**
     * Used from inside child fragments. Switches to the given fragment.
     * For this, we switch the viewPager page and then the corresponding tab gets selected.
     * @param id the fragment id
     */
    @Override
    public void switchFragment(int id) {
        // This only moves the pager. The matching tab, title and tabIndex are updated in
        // onPageSelected.
        viewPager.setCurrentItem(id);
    }
}

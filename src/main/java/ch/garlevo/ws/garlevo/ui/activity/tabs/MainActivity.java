/*
 * Runs the main screen: a navigation drawer plus three swipeable tab pages for catalog, favorites
 * and loaded issues. onCreate wires the drawer menu to start the settings or info activity and
 * attaches a drawer toggle to the toolbar. It then builds the tab list and passes a TabAdapter to
 * initializeViewPagerAndTabLayout, using the tab stored in settings as the default. Every page
 * selection is written back through tabSelected, so a fresh start reopens the last tab shown.
 * TabAdapter maps each position to a Tab value, and from that value to a fragment, a title and an
 * icon.
 */
package ch.garlevo.ws.garlevo.ui.activity.tabs;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import ch.garlevo.ws.garlevo.R;
import ch.garlevo.ws.garlevo.ui.activity.InfoActivity;
import ch.garlevo.ws.garlevo.ui.activity.SettingsActivity;
import ch.garlevo.ws.garlevo.ui.fragment.main.CatalogFragment;
import ch.garlevo.ws.garlevo.ui.fragment.main.LoadedIssuesFragment;

import com.google.android.material.navigation.NavigationView;

import java.util.ArrayList;

import timber.log.Timber;

/**
 * The main activity is used when the application is started. It displays the available catalog,
 * favorites and loaded issues.
 */
public class MainActivity extends AbstractTabsActivity {

    /**
     * Tab positions follow the order of the tab list, not the enum ordinals. The stored tab index
     * is such a position.
     */
    public enum Tab {CATALOG, FAVORITES, LOADED}

    private DrawerLayout drawerLayout;
    private NavigationView navigationView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Timber.d("onCreate");

        drawerLayout = findViewById(R.id.drawerLayout);
        navigationView = findViewById(R.id.navigationView);
        // Show icons as colored images
        navigationView.setItemIconTintList(null);
        navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(MenuItem item) {
                // The drawer is closed before another activity starts, so it is already shut when
                // the user returns.
                drawerLayout.closeDrawers();

                if (item.getItemId() == R.id.menuItemSettings) {
                    Intent settingsActivityIntent = new Intent(MainActivity.this, SettingsActivity.class);
                    startActivity(settingsActivityIntent);
                } else if (item.getItemId() == R.id.menuItemInfo) {
                    Intent infoActivityIntent = new Intent(MainActivity.this, InfoActivity.class);
                    startActivity(infoActivityIntent);
                }

                // Returning true for every item, including ids that match neither branch, marks
                // the item as handled.
                return true;
            }
        });

        // Set actionBarDrawerToggle
        ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar, R.string.openNavigationDrawer, R.string.closeNavigationDrawer);
        drawerLayout.addDrawerListener(actionBarDrawerToggle);
        // syncState sets the toolbar indicator to match the drawer's current open or closed state.
        actionBarDrawerToggle.syncState();

        // Prepare tab list
        ArrayList<Tab> tabList = new ArrayList<>();
        // This insertion order gives positions 0 for catalog, 1 for favorites and 2 for loaded
        // issues.
        tabList.add(Tab.CATALOG);
        tabList.add(Tab.FAVORITES);
        tabList.add(Tab.LOADED);

        // The stored tab is used only when no tab index was restored from saved state; after a
        // recreation, the saved index wins. The two false flags keep the tab layout visible and
        // swiping enabled.
        initializeViewPagerAndTabLayout(new TabAdapter(this, tabList), settingsManagerInstance.getSelectedTabForMainActivity(), false, false);
    }

    @Override
    public void onBackPressed() {
        // START is the side the navigation drawer is attached to.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            // Close navigationDrawer
            drawerLayout.closeDrawers();
        } else {
            // Close application
            super.onBackPressed();
        }
    }

    @Override
    public int getLayoutResourceId() {
        return R.layout.activity_main;
    }

    @Override
    public void tabSelected(int item) {
        // Storing the position here makes it the default tab the next time onCreate runs without
        // saved state.
        settingsManagerInstance.setSelectedTabForMainActivity(item);
    }

    private class TabAdapter extends AbstractTabAdapterWithIcons {

        private ArrayList<Tab> tabList;

        public TabAdapter(FragmentActivity fragmentActivity, ArrayList<Tab> tabList) {
            super(fragmentActivity);

            this.tabList = tabList;
        }

        @NonNull
        @Override
        public Fragment createFragment(int position) {
            // Return a new fragment to display in the tab
            switch (tabList.get(position)) {
                case CATALOG: {
                    // The catalog and favorites tabs use the same fragment class, told apart only
                    // by this boolean argument.
                    return CatalogFragment.newInstance(false);
                }
                case FAVORITES: {
                    return CatalogFragment.newInstance(true);
                }
                case LOADED: {
                    return LoadedIssuesFragment.newInstance();
                }
            }

            // Only reached for a Tab value that none of the three cases handles.
            return null;
        }

        @Override
        public int getItemCount() {
            // Return the number of tabs
            return tabList.size();
        }

        @Override
        public String getFragmentName(int position) {
            // Return the title of the tab
            switch (tabList.get(position)) {
                case CATALOG: {
                    // This title is shown on the tab. AbstractTabsActivity also copies it into the
                    // toolbar title when the page is selected.
                    return getResources().getString(R.string.catalogFragmentName);
                }
                case FAVORITES: {
                    return getResources().getString(R.string.favoritesFragmentName);
                }
                case LOADED: {
                    return getResources().getString(R.string.loadedIssuesFragmentName);
                }
            }

            return "";
        }

        @Override
        public int getIconResource(int position) {
            // Return the icon drawable of the tab
            switch (tabList.get(position)) {
                case CATALOG: {
                    return R.drawable.tab_catalog_selector;
                }
                case FAVORITES: {
                    return R.drawable.tab_favorites_selector;
                }
                case LOADED: {
                    return R.drawable.tab_loaded_selector;
                }
            }

            // Returning -1 tells initializeViewPagerAndTabLayout to leave the tab without an icon.
            return -1;
        }
    }
}

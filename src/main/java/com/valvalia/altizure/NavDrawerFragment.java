/*
 * Provides the side navigation drawer shared by the app's main screens. The host activity looks
 * this fragment up and calls setup, which stores the drawer layout, marks the current screen's
 * menu item as checked, and creates the toggle that links the toolbar icon to the drawer.
 * mDrawerToggle is assigned only in setup, so setup must run before onActivityCreated,
 * onConfigurationChanged or onOptionsItemSelected reach it. A tap on a known menu item starts the
 * matching activity and closes the drawer.
 */
package com.valvalia.altizure;

import android.app.Fragment;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

public class NavDrawerFragment extends Fragment
        implements NavigationView.OnNavigationItemSelectedListener {

    private DrawerLayout mDrawerLayout;
    private ActionBarDrawerToggle mDrawerToggle;

    public NavDrawerFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_navdrawer, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Syncs the toolbar's drawer indicator with the drawer's current open or closed state.
        mDrawerToggle.syncState();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Passes configuration changes on so the toggle can refresh its indicator.
        mDrawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * fragmentId is the NavigationView's id in the host activity's layout, and checkMenuItemId
     * names the entry shown as checked for the current screen.
     */
    public void setup(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar, int checkMenuItemId) {
        mDrawerLayout = drawerLayout;
        // set a custom shadow that overlays the main content when the drawer opens
        mDrawerLayout.setScrimColor(Color. argb( 0x40, 0, 0, 0));

        NavigationView mNavigationView = (NavigationView) getActivity().findViewById(fragmentId);
        mNavigationView.setNavigationItemSelectedListener(this);
        MenuItem checkMenuItem = mNavigationView.getMenu().findItem(checkMenuItemId);
        checkMenuItem.setCheckable(true);
        checkMenuItem.setChecked(true);

        mDrawerToggle = new ActionBarDrawerToggle(getActivity(), mDrawerLayout,
                toolbar, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                // Opening or closing the drawer asks the activity to rebuild its options menu.
                getActivity().invalidateOptionsMenu();
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                getActivity().invalidateOptionsMenu();
            }
        };
        mDrawerLayout.addDrawerListener(mDrawerToggle);
        // Starts with every drawer closed, whatever state the layout came in with.
        mDrawerLayout.closeDrawers();
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {

        switch (menuItem.getItemId()) {
            case R.id.navdrawer_menu_map:
                startMissionEditor();
                break;

            case R.id.navdrawer_menu_mission_library:
                startMissionLibrary();
                break;

            case R.id.navdrawer_menu_explore:
                startExploreActivity();
                break;

            case R.id.navdrawer_menu_about:
                startAboutActivity();
                break;

            default:
                // Unknown ids return false, so the item is not shown as selected and the drawer
                // stays open.
                return false;
        }

        // Closes the drawer after any handled item, including one that starts no new activity.
        mDrawerLayout.closeDrawers();
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the toggle handles options items here; it returns true when the item was the drawer
        // icon.
        return mDrawerToggle.onOptionsItemSelected(item);
    }


    protected void startMissionEditor() {
        // Does nothing when already on the map screen, so no duplicate of it is stacked.
        if (!(getActivity() instanceof MapActivity)) {
            Intent i = new Intent(getActivity(), MapActivity.class);
            startActivity(i);
        }
    }

    protected void startMissionLibrary() {
        if (!(getActivity() instanceof MissionLibraryActivity)) {
            Intent intent = new Intent(getActivity(), MissionLibraryActivity.class);
            startActivity(intent);
        }
    }

    protected void startExploreActivity() {
        // Unlike the two methods above, this starts a new instance even from the explore screen
        // itself; startAboutActivity below does the same.
        Intent i = new Intent(getActivity(), AltizureExploreActivity.class);
        startActivity(i);
    }

    protected void startAboutActivity() {
        Intent i = new Intent(getActivity(), AboutActivity.class);
        startActivity(i);
    }
}

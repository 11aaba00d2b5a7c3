/*
 * Shows saved missions as a grid of cards under a toolbar and a navigation drawer with the library
 * item checked. onCreate sizes the grid from the screen width and spaces the cards; onStart
 * reloads all missions from DBManager each time the screen becomes visible, so the list reflects
 * changes made elsewhere.
 */
package com.valvalia.altizure;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.util.DisplayMetrics;
import android.view.View;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valvalia.altizure.dbflow.DBManager;
import com.valvalia.altizure.dbflow.MissionModel;
import com.valvalia.altizure.widget.MissionViewAdapter;

import java.util.Collections;
import java.util.List;

public class MissionLibraryActivity extends AppCompatActivity {
    private static final String TAG = MissionLibraryActivity.class.getName();

    @Bind(R.id.mission_library_recyclerview) RecyclerView mLibraryRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mission_library);
        ButterKnife.bind(this);

        Toolbar toolbar =  (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        NavDrawerFragment navDrawerFragment = (NavDrawerFragment)
                getFragmentManager().findFragmentById(R.id.navdrawer);
        navDrawerFragment.setup(
                R.id.navdrawer, (DrawerLayout) findViewById(R.id.drawer_layout), toolbar,
                R.id.navdrawer_menu_mission_library);

        final DisplayMetrics displayMetrics = this.getResources().getDisplayMetrics();
        // One column per full 300 dp of width, never fewer than one: 1080 px at density 2.625 is
        // about 411 dp, giving 1 column; a 1280 dp wide screen gives 4.
        int spanCount = Math.max(1, (int) (displayMetrics.widthPixels / displayMetrics.density) / 300);

        mLibraryRecyclerView.setLayoutManager(new GridLayoutManager(this, spanCount));
        mLibraryRecyclerView.addItemDecoration(new RecyclerView.ItemDecoration() {
            // 10 dp converted to pixels, so spacing looks the same on every screen density.
            private int space = (int) (10 * displayMetrics.density);
            @Override
            public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
                outRect.left = space;
                outRect.right = space;
                // Each card gets 10 dp on left and right and 20 dp below, so rows are spaced twice
                // as far apart as neighboring cards.
                outRect.bottom = 2 * space;
            }
        });
        mLibraryRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    @Override
    protected void onStart() {
        super.onStart();

        List<MissionModel> missions = DBManager.readAllDBFlowMissions();
        // Reverses the list in place, so the grid shows missions in the opposite order to the one
        // DBManager returns.
        Collections.reverse(missions);
        // A new adapter is set on every onStart, replacing the previous data instead of updating
        // it.
        mLibraryRecyclerView.setAdapter(new MissionViewAdapter(missions));
    }
}

/*
 * Shows an about screen as a four-row list, each row a title over a summary line, and turns taps
 * on three rows into actions. onCreate builds two parallel string arrays in the order fixed by the
 * LIST_POS constants and hands them to AboutViewAdapter. Each AboutViewHolder maps its tapped row
 * back to one of those constants and calls an activity method that opens a web page in another app
 * or shows a license dialog. The version row has no tap action.
 */
package com.valvalia.altizure;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valvalia.altizure.decoration.SimpleDividerItemDecoration;
import com.google.android.gms.common.GoogleApiAvailability;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class AboutActivity extends AppCompatActivity {
    /**
     * Each URL is shown as a row's summary text and is also the target opened when that row is
     * tapped, so one edit changes both.
     */
    protected static final String URL_ALTIZURE_SUPPORT = "https://vendor.example/support";
    protected static final String URL_ALTIZURE_TOS = "https://vendor.example/tos";

    /**
     * Row indexes in the list; the titles and summary arrays in onCreate must keep this same
     * order, or a tap runs the action for a different row.
     */
    public static final int LIST_POS_VERSION = 0;
    public static final int LIST_POS_SUPPORT = 1;
    public static final int LIST_POS_TOS = 2;
    public static final int LIST_POS_GOOGLE_PLAY_LICENSE = 3;

    protected RecyclerView mAboutRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // The toolbar's back arrow behaves like the system back button for this screen.
        if (toolbar != null) {
            toolbar.setNavigationIcon(R.drawable.ic_navigation_arrow_left);
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Entries follow LIST_POS order: version, support, terms, license.
        String[] titles = new String[] {
                getString(R.string.about_title_app_version),
                getString(R.string.about_title_help_and_support),
                getString(R.string.about_title_altizure_tos),
                getString(R.string.about_title_google_play_license) };

        // The first summary reads "2.7.1 (Build: 61)"; the URL rows show their address, and the
        // license row shows a string resource.
        String[] summary = new String[] {
                "2.7.1" + " (Build: " + String.valueOf(61) + ")",
                URL_ALTIZURE_SUPPORT,
                URL_ALTIZURE_TOS,
                getString(R.string.about_summary_google_play_license) };

        mAboutRecyclerView = (RecyclerView) findViewById(R.id.about_recycler_view);
        mAboutRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        mAboutRecyclerView.setAdapter(new AboutViewAdapter(titles, summary));
        mAboutRecyclerView.addItemDecoration(new SimpleDividerItemDecoration(this));
        // The list content never changes after onCreate, so the fixed-size hint lets RecyclerView
        // skip re-measuring itself when items are bound.
        mAboutRecyclerView.setHasFixedSize(true);
        mAboutRecyclerView.setItemAnimator(new DefaultItemAnimator());
    }

    /**
     * The dialog has no buttons; it is closed by back or by touching outside it.
     */
    private void popupDialog(String title, String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(title)
                .setMessage(message);
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    public void showSupport() { // Show support page
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_ALTIZURE_SUPPORT));
        startActivity(browserIntent);
    }

    public void showTOS() {  // Show terms of service page
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(URL_ALTIZURE_TOS));
        startActivity(browserIntent);
    }

    public void showGooglePlayLicenseInfo() {
        // Fetches the open-source license text from Google Play services and shows it under the
        // same title as the list row.
        String info = GoogleApiAvailability.getInstance().getOpenSourceSoftwareLicenseInfo(this);
        popupDialog(getString(R.string.about_title_google_play_license), info);
    }

    /**
     * Compile-time check for row positions; SOURCE retention means the annotation does not exist
     * at run time.
     */
    @IntDef(flag=false, value={
            LIST_POS_VERSION,
            LIST_POS_SUPPORT,
            LIST_POS_TOS,
            LIST_POS_GOOGLE_PLAY_LICENSE
    })
    @Retention(RetentionPolicy.SOURCE)
    public @interface ListPos {}

    /**
     * Inner, non-static class so that its holders can call the activity's show methods directly.
     */
    public class AboutViewAdapter
            extends RecyclerView.Adapter<AboutViewHolder> {

        private final String[] mDataSetTitles;
        private final String[] mDataSetSummaries;
        private final int mLength;

        /**
         * Both arrays must have the same length, else an AssertionError is thrown; empty arrays
         * give an empty list. The arrays are copied, so later changes to the caller's arrays do
         * not reach the list.
         */
        AboutViewAdapter(@NonNull String[] dataSetTitles, @NonNull String[] dataSetSummaries) {
            mLength = dataSetTitles.length;
            if (mLength != dataSetSummaries.length) throw new AssertionError();

            mDataSetTitles = new String[mLength];
            System.arraycopy(dataSetTitles, 0, mDataSetTitles, 0, mLength);

            mDataSetSummaries = new String[mLength];
            System.arraycopy(dataSetSummaries, 0, mDataSetSummaries, 0, mLength);
        }

        @Override
        public AboutViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // The platform two-line layout supplies the text1 and text2 views that AboutViewHolder
            // looks up.
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(android.R.layout.simple_list_item_2, parent, false);
            AboutViewHolder viewHolder = new AboutViewHolder(v);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(AboutViewHolder aboutViewHolder, int position) {
            // position runs from 0 to mLength - 1, matching the LIST_POS indexes as built in
            // onCreate.
            aboutViewHolder.mTitleTextView.setText(mDataSetTitles[position]);
            aboutViewHolder.mSummaryTextView.setText(mDataSetSummaries[position]);
        }

        @Override
        public int getItemCount() {
            return mLength;
        }
    }

    /**
     * The whole row is the click target; the holder itself is the listener.
     */
    public class AboutViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        private TextView mTitleTextView;
        private TextView mSummaryTextView;

        AboutViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);

            mTitleTextView = (TextView) itemView.findViewById(android.R.id.text1);
            mTitleTextView.setTextColor(Color.WHITE);

            mSummaryTextView = (TextView) itemView.findViewById(android.R.id.text2);
            // Two minimum lines keep every row the same height whether the summary is short or
            // wraps.
            mSummaryTextView.setMinLines(2);
            mSummaryTextView.setTextColor(Color.LTGRAY);
        }

        @Override
        public void onClick(View v) {
            // Get the position of the item that was clicked.
            int pos = getLayoutPosition();
            // getLayoutPosition can be -1 (no position) while the layout is updating; that matches
            // no case below, so the tap does nothing.
            onClick(pos);
        }

        /**
         * Row 0 (version) and any unknown position fall through the switch with no action.
         */
        void onClick(int pos) {
            switch(pos) {
                case LIST_POS_SUPPORT:
                    showSupport();
                    break;

                case LIST_POS_TOS:
                    showTOS();
                    break;

                case LIST_POS_GOOGLE_PLAY_LICENSE:
                    showGooglePlayLicenseInfo();
                    break;
            }
        }
    }
}

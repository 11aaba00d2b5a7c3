package com.valvalia.altizure;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

/**
 * Abstract Activity class for activities utilizing ToolBar.
 */
public abstract class ToolBarActivity extends AppCompatActivity {

    private Toolbar mToolbar;

    /**
     * The layout must be set before setupActionBar, which looks up the toolbar inside it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentLayoutResourceId());
        setupActionBar();
    }

    /**
     * All subclasses must return resource id of main layout file.
     */
    protected abstract int getContentLayoutResourceId();

    /**
     * Initial setup of ToolBar.
     */
    protected void setupActionBar() {
        mToolbar = findViewById(getToolbarId());
        setSupportActionBar(mToolbar);
    }

    /**
     * Override when the toolbar has another id. If no view matches, getToolbar returns null.
     */
    protected int getToolbarId() {
        return R.id.toolbar;
    }

    /**
     * Getter utility for Toolbar. Each subclass can add stuff to their Toolbar through this.
     */
    public Toolbar getToolbar() {
        return mToolbar;
    }
}

/*
 * Shows a remote explore page inside a WebView, beneath a toolbar and a navigation drawer with its
 * explore item checked. All setup runs inside one try block: any Exception or Error is logged and
 * the activity finishes instead of staying half built. The back key first walks back through the
 * web page history and leaves the screen only when no history is left.
 */
package com.valvalia.altizure;

import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.valvalia.altizure.util.log.LogUtil;

/**
 * Show the explore page in a web view
 */
public class AltizureExploreActivity extends AppCompatActivity {
    private WebView mWebView;
    private static final String mAltizureUrl = "https://www.vendor.example/explore";
    private static final String TAG = AltizureExploreActivity.class.getName();

    @Bind(R.id.toolbar) Toolbar mToolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        try {
            setContentView(R.layout.activity_altizure_explore);
            // Must follow setContentView, since it looks up mToolbar in the inflated layout.
            ButterKnife.bind(this);
            setSupportActionBar(mToolbar);

            NavDrawerFragment navDrawerFragment = (NavDrawerFragment)
                    getFragmentManager().findFragmentById(R.id.navdrawer);
            navDrawerFragment.setup(
                    R.id.navdrawer, (DrawerLayout) findViewById(R.id.drawer_layout), mToolbar,
                    R.id.navdrawer_menu_explore);

            mWebView = (WebView) findViewById(R.id.altizure_explore_webview);
            // Setting a WebViewClient keeps followed links inside this WebView instead of handing
            // them to a browser app.
            mWebView.setWebChromeClient(new WebChromeClient());
            mWebView.setWebViewClient(new WebViewClient());
            // The explore page is loaded with JavaScript enabled.
            mWebView.getSettings().setJavaScriptEnabled(true);
            mWebView.loadUrl(mAltizureUrl);

        } catch(Exception | Error e) {
            LogUtil.LOGD(TAG, e.toString());
            e.printStackTrace();
            finish();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_BACK:
                    // Back steps through page history first; only on the first page does it leave
                    // the activity.
                    if (mWebView.canGoBack()) {
                        mWebView.goBack();
                    } else {
                        onBackPressed();
                    }
                    // Returning true consumes the back key so the default handling does not also
                    // run.
                    return true;
            }

        }
        return super.onKeyDown(keyCode, event);
    }

}

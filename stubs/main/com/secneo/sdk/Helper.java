// Stand-in for com.secneo.sdk.Helper, the class loader set-up that ships only in the DJI SDK's runtime
// AAR (not in the served compile-only jar): plain, not its maker's code. There are no protected DJI
// classes to load here, so install does nothing but say so.
package com.secneo.sdk;

import android.app.Application;
import android.util.Log;

public class Helper {
    private Helper() {
    }

    public static void install(Application application) {
        Log.i("Helper", "stand-in: no protected classes to install");
    }
}

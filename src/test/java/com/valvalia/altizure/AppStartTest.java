/*
 * Checks under Robolectric what app start leaves behind and how the launch screen behaves. It
 * covers the settings edition, the stored version code and the empty mission database, and the
 * soft-input mode and orientation that even a bare Activity receives. It also covers landscape on
 * xlarge screens, forwarding of results to the app's callback manager, a reopened launch screen
 * finishing once, and the RNBridge call starting MapActivityKT.
 */
package com.valvalia.altizure;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.view.WindowManager;
import com.facebook.internal.CallbackManagerImpl;
import com.reactnativenavigation.NavigationApplication;
import com.valvalia.dronecapture.library.MapActivityKT;
import com.valvalia.dronecapture.library.dbflow.DBManager;
import com.valvalia.dronecapture.library.setting.GeneralSetting;
import com.valvalia.dronecapture.library.util.PrefUtil;
import java.util.concurrent.atomic.AtomicInteger;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** App start, the launch screen, and JavaScript opening the capture screen. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Before
    public void firstLaunch() {
        // The flag is static, so it is cleared before each test to make every test begin as a
        // first launch.
        MainActivity.Opened = false;
    }

    @Test
    public void appStartSetsUpSettingsDatabaseAndActivityRules() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        assertTrue(GeneralSetting.INSTANCE.isChinaEdition());
        // App start has stored the build's version code in the preferences.
        assertEquals(BuildConfig.VERSION_CODE, PrefUtil.getInstance(RuntimeEnvironment.getApplication()).getVersionCode());
        // the mission database is open for the capture screen
        assertTrue(DBManager.readAllDBFlowMissions().isEmpty());

        // A plain Activity contains no app code, so the adjust-resize and portrait settings it
        // ends up with must be applied from the application side.
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        // softInputMode packs state and adjust bits together, and the mask keeps only the adjust
        // part.
        assertEquals(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE,
                any.getWindow().getAttributes().softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, any.getRequestedOrientation());
    }

    /**
     * The xlarge-land qualifiers simulate a large screen in landscape, and both MainActivity and a
     * plain Activity then request user landscape.
     */
    @Test
    @Config(qualifiers = "xlarge-land")
    public void largeScreensGetLandscape() {
        MainActivity launch = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, launch.getRequestedOrientation());
        Activity any = Robolectric.buildActivity(Activity.class).setup().get();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, any.getRequestedOrientation());
    }

    @Test
    public void launchScreenForwardsResultsAndGoesBackOnceAfterReopen() {
        ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, first.get().getRequestedOrientation());
        // A callback is registered under request code 4711 that records the result code. The
        // counter starts at 0 while RESULT_OK is −1, so a forwarded result is distinguishable from
        // no call.
        AtomicInteger forwarded = new AtomicInteger();
        ((CallbackManagerImpl) MainApplication.getCallbackManager()).registerCallback(4711, (resultCode, data) -> {
            forwarded.set(resultCode);
            return true;
        });
        // Calling onActivityResult on the launch screen with code 4711 has to reach the callback
        // registered above.
        first.get().onActivityResult(4711, Activity.RESULT_OK, new Intent());
        assertEquals(Activity.RESULT_OK, forwarded.get());
        assertFalse(first.get().isFinishing());

        // The first launch screen goes through its full teardown before the app is reopened.
        first.pause().stop().destroy();
        // After that teardown, the next MainActivity finishes itself at once, and the one built
        // after it stays open, so the going-back happens only once.
        assertTrue(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(MainActivity.class).setup().get().isFinishing());
    }

    @Test
    public void javaScriptOpensTheCaptureScreen() {
        MainActivity launch = Robolectric.buildActivity(MainActivity.class).setup().get();
        NativeBridge bridge = (NativeBridge) ((NavigationApplication) RuntimeEnvironment.getApplication())
                .getNativeModule("RNBridge");
        bridge.presentDroneCaptureView();
        Intent started = shadowOf(launch).getNextStartedActivity();
        // Only the target class name is compared, because the intent is recorded and not launched.
        assertEquals(MapActivityKT.class.getName(), started.getComponent().getClassName());
    }
}

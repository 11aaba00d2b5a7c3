/*
 * Configures the React Native navigation application: it supplies the native packages and the JS
 * entry module, and pushes this build's flags into the capture library's GeneralSetting before
 * running its Initializer. It also registers activity callbacks that, for each created activity,
 * resize the window for the soft keyboard, extend the layout behind the status bar and lock
 * orientation by screen size. One Facebook CallbackManager is created per class load; it is handed
 * to FBSDKPackage here and fed activity results by MainActivity.
 */
package com.valvalia.altizure;

import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
import static android.view.View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
import static android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.AlexanderZaytsev.RNI18n.RNI18nPackage;
import com.valvalia.altizure.util.ScreenSizeUtil;
import com.valvalia.dronecapture.library.Initializer;
import com.valvalia.dronecapture.library.setting.GeneralSetting;
import com.facebook.CallbackManager;
import com.facebook.react.ReactPackage;
import com.facebook.reactnative.androidsdk.FBSDKPackage;
import com.github.alinz.reactnativewebviewbridge.WebViewBridgePackage;
import com.idehub.GoogleAnalyticsBridge.GoogleAnalyticsBridgePackage;
import com.learnium.RNDeviceInfo.RNDeviceInfo;
import com.oblador.vectoricons.VectorIconsPackage;
import com.pw.droplet.braintree.BraintreePackage;
import com.react.rnspinkit.RNSpinkitPackage;
import com.reactnative.ivpusic.imagepicker.PickerPackage;
import com.reactnative.photoview.PhotoViewPackage;
import com.reactnativenavigation.NavigationApplication;
import com.reactnativenavigation.controllers.ActivityCallbacks;
import com.theweflex.react.WeChatPackage;
import com.vitochen.alioss.RNAliyunOssPackage;
import com.vitochen.uploadclient.RNUploadClientPackage;
import com.wix.interactable.Interactable;

import java.util.Arrays;
import java.util.List;

import org.reactnative.camera.RNCameraPackage;

public class MainApplication extends NavigationApplication {
    private static final String TAG = MainApplication.class.getName();
    /**
     * Created in the static initializer, before any package list is built, so FBSDKPackage and
     * MainActivity.onActivityResult get the same object.
     */
    private static CallbackManager mCallbackManager = CallbackManager.Factory.create();
    protected static boolean Opened = false;

    /**
     * Protected static, so MainActivity in the same package can reach the manager without an
     * application instance.
     */
    protected static CallbackManager getCallbackManager() {
        return mCallbackManager;
    }

    /**
     * Builds a new list with new package instances on each call; Arrays.asList gives a fixed-size
     * list, so callers can replace entries but not add or remove them.
     */
    protected List<ReactPackage> getPackages() {
        return Arrays.<ReactPackage>asList(
                new BraintreePackage(),
                new CaptureVCPackage(),
                new FBSDKPackage(mCallbackManager),
                new GoogleAnalyticsBridgePackage(),
                new Interactable(),
                new PhotoViewPackage(),
                new PickerPackage(),
                new RNAliyunOssPackage(),
                new RNCameraPackage(),
                new RNDeviceInfo(),
                new RNI18nPackage(),
                new RNSpinkitPackage(),
                new RNUploadClientPackage(),
                new VectorIconsPackage(),
                new WebViewBridgePackage(),
                new WeChatPackage());
    }

    @Override
    public boolean isDebug() {
        // Ties the navigation library's debug switch to the build flag, which is false in this
        // release build.
        return BuildConfig.DEBUG;
    }

    @Override
    public List<ReactPackage> createAdditionalReactPackages() {
        return getPackages();
    }

    @Override
    public String getJSMainModuleName() {
        return "index";
    }
    

    @Override
    public void onCreate() {
        super.onCreate();
        // The three settings are written before Initializer runs, so anything initialize reads
        // from GeneralSetting already carries this build's edition, debug mode and version code
        // (94 here).
        GeneralSetting.INSTANCE.setChinaEdition(BuildConfig.IS_CHINA_EDITION);
        GeneralSetting.INSTANCE.setDebugMode(BuildConfig.DEBUG);
        GeneralSetting.INSTANCE.setVersionCode(BuildConfig.VERSION_CODE);
        // Runs after super.onCreate and receives the Application itself, so the initializer works
        // with the application context rather than with any activity.
        Initializer.getInstance().initialize(this);
        setActivityCallbacks(new ActivityCallbacks() {
            @Override
            public void onActivityResult(int request, int response, @Nullable Intent intent) {
                // Only logs; MainActivity delivers activity results to the Facebook callback
                // manager instead.
                Log.wtf(TAG, "navigate the test result");
            }

            @Override
            public void onActivityCreated(@NonNull final Activity activity, @Nullable final Bundle savedInstanceState) {
                { // resize for the keyboard and lay the content out behind the status bar
                    activity.getWindow().setSoftInputMode(SOFT_INPUT_ADJUST_RESIZE);
                    // Reads the current flags and ORs the two layout flags into them, so flags
                    // already set on the decor view are kept rather than overwritten.
                    int newUiOptions = activity.getWindow().getDecorView().getSystemUiVisibility();
                    newUiOptions |= SYSTEM_UI_FLAG_LAYOUT_STABLE;
                    newUiOptions |= SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
                    activity.getWindow().getDecorView().setSystemUiVisibility(newUiOptions);
                }
                // Same rule as MainActivity.onCreate, but applied to each activity created in the
                // app: large or extra-large layouts get landscape that follows the user's
                // rotation, and all others stay portrait.
                if (ScreenSizeUtil.isLarge(activity)) {
                    Log.wtf(TAG, "navigate it is a tablet application");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE);
                } else {
                    Log.wtf(TAG, "navigate it is a phone application");
                    activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
            }

            @Override
            public void onActivityDestroyed(@NonNull final Activity activity) {
                Log.wtf(TAG, "navigate the test destroy");
            }

            @Override
            public void onActivityStarted(@NonNull final Activity activity) {
                Log.wtf(TAG, "navigate the test start");
            }

            @Override
            public void onActivityStopped(@NonNull final Activity activity) {
                Log.wtf(TAG, "navigate the test stop");
            }

            @Override
            public void onActivityResumed(@NonNull final Activity activity) {
                Log.wtf(TAG, "navigate the test resume");
            }

            @Override
            public void onActivityPaused(@NonNull final Activity activity) {
                Log.wtf(TAG, "navigate the test pause");
            }

            
        });
    }
}

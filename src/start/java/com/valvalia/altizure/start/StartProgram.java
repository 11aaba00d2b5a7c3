/*
 * Runs the launch-to-capture path under Robolectric and records every screen it reaches. start
 * builds MainActivity, calls the bridge method that JavaScript would call, and then builds
 * MapActivityKT from the intent the launch activity recorded, since Robolectric records started
 * activities instead of starting them. show idles the main looper before reading anything, prints
 * the texts of the visible views, any showing dialog and the latest toast, and renders the decor
 * view to a PNG. printTexts walks the view tree depth first.
 */
package com.valvalia.altizure.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import com.reactnativenavigation.NavigationApplication;
import com.valvalia.altizure.MainActivity;
import com.valvalia.altizure.MainApplication;
import com.valvalia.altizure.NativeBridge;
import com.valvalia.dronecapture.library.MapActivityKT;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the program under Robolectric, its Android host here: MainApplication, the launch screen
 * MainActivity, then the React Native host's part alone (JavaScript's
 * NativeModules.RNBridge.presentDroneCaptureView() on the module that CaptureVCPackage hands out),
 * ending on the capture screen. Prints the visible texts of each screen and saves a PNG of each
 * under target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = MainApplication.class, qualifiers = "w411dp-h731dp-xxhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartProgram {
    /**
     * This path is relative, so it resolves against the working directory of the run.
     */
    private static final File OUT = new File("target/start");

    @Test
    public void start() throws IOException {
        MainActivity launch = Robolectric.buildActivity(MainActivity.class).setup().get();
        show("1-launch", launch);

        // The running application is cast to NavigationApplication to look the module up by name.
        // The cast to NativeBridge lets its method be called directly.
        NativeBridge bridge = (NativeBridge) ((NavigationApplication) RuntimeEnvironment.getApplication())
                .getNativeModule("RNBridge");
        System.out.println("JavaScript: NativeModules." + bridge.getName() + ".presentDroneCaptureView()");
        bridge.presentDroneCaptureView();
        // This pops the intent that presentDroneCaptureView recorded on the launch activity. The
        // capture screen exists only once it is built from that intent below.
        Intent intent = shadowOf(launch).getNextStartedActivity();

        MapActivityKT capture = Robolectric.buildActivity(MapActivityKT.class, intent).setup().get();
        // Three seconds of simulated time let work the capture screen posts with a delay run
        // before the snapshot.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        show("2-capture", capture);
    }

    private static void show(String name, Activity activity) throws IOException {
        // Pending main-looper tasks run first, so the printed texts and the picture include work
        // that was posted during setup.
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        System.out.println("== " + name + ": " + activity.getClass().getSimpleName());
        printTexts(root);
        // The latest dialog may come from earlier in the run, so it is printed only while it is
        // still showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("   dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        // The latest toast covers the whole run, so a toast from the launch screen is printed
        // again for the capture screen.
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("   toast: " + ShadowToast.getTextOfLatestToast());
        }
        OUT.mkdirs();
        File png = new File(OUT, name + ".png");
        // createBitmap rejects a zero width or height, which a view that was never laid out would
        // report, so each side is at least 1 pixel.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
                Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("   saved " + png.getPath());
    }

    private static void printTexts(View view) {
        // Both INVISIBLE and GONE views return here, so their whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels print. Empty texts are
        // skipped.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}

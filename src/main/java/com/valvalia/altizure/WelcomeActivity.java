/*
 * Welcome screen that checks on each resume whether any running process name starts with "dji.".
 * If one does, it shows a blinking warning button; if none does, it leaves straight for the map
 * screen when it was launched by a USB accessory intent. Tapping the warning opens a dialog that
 * can open the system app-details page for one fixed package. The other buttons open the map,
 * explore or about screens. Tapping the app name counts down a shared setting that unlocks the
 * about button. Views are bound in onCreate, so both bound fields are set before onResume uses
 * them.
 */
package com.valvalia.altizure;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageButton;

import butterknife.Bind;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.valvalia.altizure.setting.GeneralSetting;
import com.valvalia.altizure.util.PrefUtil;

import java.util.List;
import java.util.regex.Pattern;

public class WelcomeActivity extends AppCompatActivity {

  private static final String TAG = WelcomeActivity.class.getName();

  @Bind(R.id.welcome_action_about)
  Button mAboutButton;

  @Bind(R.id.welcome_warning_button)
  ImageButton mWarningIcon;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_welcome);
    ButterKnife.bind(this);
    // Called only for its side effect; the returned instance is not kept.
    PrefUtil.getInstance(this);
  }

  @Override
  protected void onResume() {
    super.onResume();
    if (isDJIGoRunning()) {
      // Fades from opaque to transparent over 500 ms, then repeats forever in reverse, so the icon
      // pulses until clearAnimation is called.
      Animation animation = new AlphaAnimation(1.0F, 0.0F);
      animation.setDuration(500L);
      animation.setInterpolator(new LinearInterpolator());
      animation.setRepeatCount(-1);
      animation.setRepeatMode(Animation.REVERSE);
      mWarningIcon.setVisibility(View.VISIBLE);
      mWarningIcon.startAnimation(animation);
    } else {
      mWarningIcon.setVisibility(View.GONE);
      // The USB shortcut runs only when no matching process is found. While the warning shows, it
      // waits for a later resume that finds none.
      onDJIGoCheckingPassed();
    }
  }

  public void onDJIGoCheckingPassed() {
    // First check whether map activity should be launched directly due to specific intent
    Intent intent = getIntent();
    if (intent != null) {
      String action = intent.getAction();
      if (action != null) {
        // Only the accessory-attached action skips this screen. finish() removes it so Back does
        // not return here. A null intent or any other action leaves the user on this screen.
        if (action.equals(UsbManager.ACTION_USB_ACCESSORY_ATTACHED)) {
          Intent startIntent = new Intent(this, MapActivity.class);
          startActivity(startIntent);
          finish();
        }
      }
    }
  }

  @OnClick({R.id.welcome_action_map, R.id.welcome_action_explore, R.id.welcome_action_about, R.id.welcome_text_appname})
  public void onClick(View view) {
    switch (view.getId()) {
      case R.id.welcome_text_appname:
        // Each tap on the app name counts down towards enabling the hidden features
        GeneralSetting.getInstance().distanceToHiddenFeatures--;
        if (GeneralSetting.getInstance().isHiddenFeaturesEnabled()) {
          mAboutButton.setVisibility(View.VISIBLE);
          // A short fade to half opacity gives tap feedback, but only once the features are
          // unlocked.
          AlphaAnimation ani = new AlphaAnimation(1.0f, 0.5f);
          ani.setDuration(200);
          view.startAnimation(ani);
        }
        break;
      case R.id.welcome_action_map:
        Intent startIntent = new Intent(this, MapActivity.class);
        startActivity(startIntent);
        // Map and explore finish this screen. About does not, so Back from about returns here.
        finish();
        break;
      case R.id.welcome_action_explore:
        Intent startExploreIntent = new Intent(this, AltizureExploreActivity.class);
        startActivity(startExploreIntent);
        finish();
        break;
      case R.id.welcome_action_about:
        Intent startAboutIntent = new Intent(this, AboutActivity.class);
        startActivity(startAboutIntent);
        break;
    }
  }

  @OnClick(R.id.welcome_warning_button)
  public void showDJIGoIsRunningDialog() {
    // No matter what, clear the animation
    mWarningIcon.clearAnimation();

    // The process may have exited since onResume. In that case the icon is hidden without showing
    // a dialog.
    if (!isDJIGoRunning()) {
      mWarningIcon.setVisibility(View.GONE);
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setMessage(R.string.alert_message_dji_go_running)
        .setTitle(R.string.alert_title_dji_go_running)
        .setNegativeButton(R.string.alert_negative_dji_go_running, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // The negative choice only hides the icon and does not check again.
            mWarningIcon.setVisibility(View.GONE);
          }
        })
        .setPositiveButton(R.string.alert_positive_dji_go_running, new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int id) {
            // Opens the system app-details page for the package given as a "package:" URI. This
            // screen stays open underneath.
            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.setData(Uri.parse("package:dji.pilot"));
            startActivity(intent);
          }
        });
    AlertDialog dialog = builder.create();
    dialog.show();
  }

  public boolean isDJIGoRunning() {
    // matches() needs the whole name to fit: "dji.pilot" matches, but "dji." alone or
    // "com.dji.app" do not.
    Pattern djiPattern = Pattern.compile("dji\\..+");

    ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);

    boolean found = false;

    List<ActivityManager.RunningAppProcessInfo> procInfos = activityManager.getRunningAppProcesses();
    // The loop stops at the first matching process; an empty list gives false.
    for (int i = 0; i < procInfos.size(); i++) {
      if (djiPattern.matcher(procInfos.get(i).processName).matches()) {
        found = true;
        break;
      }
    }
    return found;
  }
}

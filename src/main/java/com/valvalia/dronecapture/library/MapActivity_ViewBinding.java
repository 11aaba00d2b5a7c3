/*
 * Connects a MapActivity to its layout through ButterKnife. The constructor looks up each view by
 * id under a root view, stores it in the activity's fields, and attaches click and long-click
 * listeners that call back into the activity. Views that carry listeners are also kept in this
 * object's own fields, so unbind can detach those listeners after it clears the activity's fields.
 * The binding supports one order only: construct, then unbind once; after unbind the target is
 * null and a second unbind throws.
 */
package com.valvalia.dronecapture.library;

import android.view.TextureView;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ViewFlipper;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.appcompat.widget.Toolbar;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.github.lzyzsd.circleprogress.DonutProgress;

public class MapActivity_ViewBinding implements Unbinder {
  /**
   * The bound activity; set in the constructor and nulled first thing in unbind, which is how a
   * repeated unbind is detected.
   */
  private MapActivity target;

  /**
   * Each of these View fields holds a view that received a listener, kept only so unbind can
   * remove it; the five path items also received a long-click listener.
   */
  private View captureStateView;

  private View showVideoPreviewButtonView;

  private View droneVideoPreviewView;

  private View buttonStopView;

  private View buttonStartView;

  private View buttonConfirmPathView;

  private View altitudeLabelView;

  private View pathListItem1View;

  private View pathListItem2View;

  private View pathListItem3View;

  private View pathListItem4View;

  private View pathListItem5View;

  private View placeRegionView;

  @UiThread
  public MapActivity_ViewBinding(MapActivity target) {
    // Uses the window's decor view as the search root, so every id must already be in the
    // activity's view hierarchy when this runs, meaning after its content view is set.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MapActivity_ViewBinding(final MapActivity target, View source) {
    this.target = target;

    View view;
    // A required lookup fails with an error that names the quoted field when the id is absent
    // under source or the view is not of the given class, rather than leaving the field null.
    target.mToolbar = Utils.findRequiredViewAsType(source, R.id.toolbar, "field 'mToolbar'", Toolbar.class);
    target.mMissionControlFlipper = Utils.findRequiredViewAsType(source, R.id.map_mission_control_flipper, "field 'mMissionControlFlipper'", ViewFlipper.class);
    target.mAltitudePicker = Utils.findRequiredViewAsType(source, R.id.map_altitude_picker, "field 'mAltitudePicker'", NumberPicker.class);
    target.mSatelliteCountTextView = Utils.findRequiredViewAsType(source, R.id.map_satellite_count, "field 'mSatelliteCountTextView'", TextView.class);
    target.mBatteryTextView = Utils.findRequiredViewAsType(source, R.id.map_battery, "field 'mBatteryTextView'", TextView.class);
    target.mConnectStateImageButton = Utils.findRequiredViewAsType(source, R.id.map_connect_state, "field 'mConnectStateImageButton'", ImageButton.class);
    // A view that is both a field and a click target is found once and cast into the field; the
    // same object is kept here for unbind and given the listener.
    view = Utils.findRequiredView(source, R.id.map_capture_state, "field 'mCaptureStateImageButton' and method 'showCaptureStatusDialog'");
    target.mCaptureStateImageButton = Utils.castView(view, R.id.map_capture_state, "field 'mCaptureStateImageButton'", ImageButton.class);
    captureStateView = view;
    // After one debounced click is handled, clicks on any debounced listener are ignored until the
    // main thread runs the posted re-enable, so a double tap opens one dialog.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showCaptureStatusDialog();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_show_preview, "field 'mShowVideoPreviewButton' and method 'showVideoPreviewView'");
    target.mShowVideoPreviewButton = Utils.castView(view, R.id.map_show_preview, "field 'mShowVideoPreviewButton'", ImageButton.class);
    showVideoPreviewButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showVideoPreviewView();
      }
    });
    view = Utils.findRequiredView(source, R.id.preview_media_stream, "field 'mDroneVideoPreviewTextureView' and method 'onVideoPreviewViewClicked'");
    target.mDroneVideoPreviewTextureView = Utils.castView(view, R.id.preview_media_stream, "field 'mDroneVideoPreviewTextureView'", TextureView.class);
    droneVideoPreviewView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onVideoPreviewViewClicked();
      }
    });
    target.mRegionTextView = Utils.findRequiredViewAsType(source, R.id.map_region, "field 'mRegionTextView'", TextView.class);
    target.mEstimateTimeTextView = Utils.findRequiredViewAsType(source, R.id.map_estimate_time, "field 'mEstimateTimeTextView'", TextView.class);
    target.mAltitudeTextView = Utils.findRequiredViewAsType(source, R.id.map_altitude, "field 'mAltitudeTextView'", TextView.class);
    target.mSpeedTextView = Utils.findRequiredViewAsType(source, R.id.map_speed, "field 'mSpeedTextView'", TextView.class);
    view = Utils.findRequiredView(source, R.id.map_stop, "field 'mButtonStop' and method 'stopMission'");
    target.mButtonStop = Utils.castView(view, R.id.map_stop, "field 'mButtonStop'", ImageButton.class);
    buttonStopView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.stopMission();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_start, "field 'mButtonStart' and method 'startMission'");
    target.mButtonStart = Utils.castView(view, R.id.map_start, "field 'mButtonStart'", ImageButton.class);
    buttonStartView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.startMission();
      }
    });
    view = Utils.findRequiredView(source, R.id.map_btn_confirm_path, "field 'mButtonConfirmPath' and method 'showConfirmPathDialog'");
    target.mButtonConfirmPath = Utils.castView(view, R.id.map_btn_confirm_path, "field 'mButtonConfirmPath'", ImageButton.class);
    buttonConfirmPathView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showConfirmPathDialog();
      }
    });
    target.mPathList = Utils.findRequiredViewAsType(source, R.id.map_path_list, "field 'mPathList'", LinearLayout.class);
    target.mToolbarInstructions = Utils.findRequiredViewAsType(source, R.id.map_instruction, "field 'mToolbarInstructions'", TextView.class);
    target.mInstructionContainer = Utils.findRequiredViewAsType(source, R.id.map_instruction_container, "field 'mInstructionContainer'", LinearLayout.class);
    target.mPathProgressBar = Utils.findRequiredViewAsType(source, R.id.map_progress_bar_plan_path, "field 'mPathProgressBar'", SeekBar.class);
    // map_altitude_help has no field on the activity; only its listener is bound, and the view is
    // kept in altitudeLabelView for unbind.
    view = Utils.findRequiredView(source, R.id.map_altitude_help, "method 'showAltitudeHelp'");
    altitudeLabelView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.showAltitudeHelp();
      }
    });
    // Each of the five planned-path views gets three bindings. A click passes the view itself to
    // changePath, so the handler can tell which path was tapped, and a long click goes to
    // toggleProgressBarVisibility. Further down, the same views are collected into mPathButtons.
    view = Utils.findRequiredView(source, R.id.map_path_planned_1, "method 'changePath' and method 'toggleProgressBarVisibility'");
    pathListItem1View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePath(p0);
      }
    });
    // Whatever toggleProgressBarVisibility returns goes back to Android: true consumes the long
    // press so no click follows, and false lets the normal click fire after it.
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.toggleProgressBarVisibility(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.map_path_planned_2, "method 'changePath' and method 'toggleProgressBarVisibility'");
    pathListItem2View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePath(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.toggleProgressBarVisibility(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.map_path_planned_3, "method 'changePath' and method 'toggleProgressBarVisibility'");
    pathListItem3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePath(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.toggleProgressBarVisibility(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.map_path_planned_4, "method 'changePath' and method 'toggleProgressBarVisibility'");
    pathListItem4View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePath(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.toggleProgressBarVisibility(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.map_path_planned_5, "method 'changePath' and method 'toggleProgressBarVisibility'");
    pathListItem5View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.changePath(p0);
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return target.toggleProgressBarVisibility(p0);
      }
    });
    // map_clear_region feeds resetRegion and, like the altitude help view, has no field on the
    // activity.
    view = Utils.findRequiredView(source, R.id.map_clear_region, "method 'resetRegion'");
    placeRegionView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.resetRegion();
      }
    });
    // Required lookups throw rather than yield null, so after filtering the list holds all five
    // DonutProgress views in id order: index 0 is map_path_planned_1 and index 4 is
    // map_path_planned_5. A path view that is not a DonutProgress fails here, after its listeners
    // were already attached.
    target.mPathButtons = Utils.listFilteringNull(
        Utils.findRequiredViewAsType(source, R.id.map_path_planned_1, "field 'mPathButtons'", DonutProgress.class), 
        Utils.findRequiredViewAsType(source, R.id.map_path_planned_2, "field 'mPathButtons'", DonutProgress.class), 
        Utils.findRequiredViewAsType(source, R.id.map_path_planned_3, "field 'mPathButtons'", DonutProgress.class), 
        Utils.findRequiredViewAsType(source, R.id.map_path_planned_4, "field 'mPathButtons'", DonutProgress.class), 
        Utils.findRequiredViewAsType(source, R.id.map_path_planned_5, "field 'mPathButtons'", DonutProgress.class));
  }

  /**
   * Marked CallSuper, so a subclass that overrides unbind must still run this clearing.
   */
  @Override
  @CallSuper
  public void unbind() {
    // Copies target into a local and clears the field before anything else, so a second call
    // throws at once instead of clearing twice.
    MapActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clears every field the constructor set on the activity; activity code that runs after unbind
    // sees nulls in them.
    target.mToolbar = null;
    target.mMissionControlFlipper = null;
    target.mAltitudePicker = null;
    target.mSatelliteCountTextView = null;
    target.mBatteryTextView = null;
    target.mConnectStateImageButton = null;
    target.mCaptureStateImageButton = null;
    target.mShowVideoPreviewButton = null;
    target.mDroneVideoPreviewTextureView = null;
    target.mRegionTextView = null;
    target.mEstimateTimeTextView = null;
    target.mAltitudeTextView = null;
    target.mSpeedTextView = null;
    target.mButtonStop = null;
    target.mButtonStart = null;
    target.mButtonConfirmPath = null;
    target.mPathList = null;
    target.mToolbarInstructions = null;
    target.mInstructionContainer = null;
    target.mPathProgressBar = null;
    target.mPathButtons = null;

    // Each listener holds target, so removing it stops the view from reaching the activity through
    // the listener; each field is used before it is nulled, so this order matters.
    captureStateView.setOnClickListener(null);
    captureStateView = null;
    showVideoPreviewButtonView.setOnClickListener(null);
    showVideoPreviewButtonView = null;
    droneVideoPreviewView.setOnClickListener(null);
    droneVideoPreviewView = null;
    buttonStopView.setOnClickListener(null);
    buttonStopView = null;
    buttonStartView.setOnClickListener(null);
    buttonStartView = null;
    buttonConfirmPathView.setOnClickListener(null);
    buttonConfirmPathView = null;
    altitudeLabelView.setOnClickListener(null);
    altitudeLabelView = null;
    // The path items are the only views with a long-click listener, so only they clear both kinds.
    pathListItem1View.setOnClickListener(null);
    pathListItem1View.setOnLongClickListener(null);
    pathListItem1View = null;
    pathListItem2View.setOnClickListener(null);
    pathListItem2View.setOnLongClickListener(null);
    pathListItem2View = null;
    pathListItem3View.setOnClickListener(null);
    pathListItem3View.setOnLongClickListener(null);
    pathListItem3View = null;
    pathListItem4View.setOnClickListener(null);
    pathListItem4View.setOnLongClickListener(null);
    pathListItem4View = null;
    pathListItem5View.setOnClickListener(null);
    pathListItem5View.setOnLongClickListener(null);
    pathListItem5View = null;
    placeRegionView.setOnClickListener(null);
    placeRegionView = null;
  }
}

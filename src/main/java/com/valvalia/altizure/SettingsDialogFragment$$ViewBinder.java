/*
 * Looks up the settings dialog's three required EditText views by id in the inflated layout and
 * stores them in the fragment's fields, then sets those fields back to null on unbind.
 */
package com.valvalia.altizure;

import android.view.View;
import android.widget.EditText;

import butterknife.ButterKnife;

public class SettingsDialogFragment$$ViewBinder<T extends SettingsDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is absent from the source view, and the description string
    // names the field in that error.
    view = finder.findRequiredView(source, R.id.settings_overlap_text, "field 'mOverlapText'");
    target.mOverlapText = finder.castView(view, R.id.settings_overlap_text, "field 'mOverlapText'");
    view = finder.findRequiredView(source, R.id.settings_sidelap_text, "field 'mSidelapText'");
    target.mSidelapText = finder.castView(view, R.id.settings_sidelap_text, "field 'mSidelapText'");
    view = finder.findRequiredView(source, R.id.settings_camera_tilt_text, "field 'mCameraTiltText'");
    target.mCameraTiltText = finder.castView(view, R.id.settings_camera_tilt_text, "field 'mCameraTiltText'");
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields stops the fragment from keeping views of a layout that has been torn
    // down.
    target.mOverlapText = null;
    target.mSidelapText = null;
    target.mCameraTiltText = null;
  }
}

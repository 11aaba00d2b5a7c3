/*
 * Wires the welcome screen's views to the activity. bind looks up five required views by id,
 * stores two of them in the activity's fields and gives each a debouncing click listener that
 * forwards to a handler on the activity. unbind clears the two stored fields, so those fields are
 * only usable between bind and unbind.
 */
package com.valvalia.altizure;

import android.view.View;

public class WelcomeActivity$$ViewBinder<T extends com.valvalia.altizure.WelcomeActivity> implements butterknife.ButterKnife.ViewBinder<T> {
  @Override public void bind(final butterknife.ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView throws if the id is missing from the layout, and the description string
    // names the field and method in that error.
    view = finder.findRequiredView(source, R.id.welcome_action_about, "field 'mAboutButton' and method 'onClick'");
    target.mAboutButton = finder.castView(view, R.id.welcome_action_about, "field 'mAboutButton'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
          android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    // This listener ignores the clicked view and calls the dialog method, which takes no
    // arguments.
    view = finder.findRequiredView(source, R.id.welcome_warning_button, "field 'mWarningIcon' and method 'showDJIGoIsRunningDialog'");
    target.mWarningIcon = finder.castView(view, R.id.welcome_warning_button, "field 'mWarningIcon'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
          android.view.View p0
      ) {
        target.showDJIGoIsRunningDialog();
      }
    });
    // The map, explore and app-name views are not stored. They only route clicks to onClick, which
    // branches on the view id.
    view = finder.findRequiredView(source, R.id.welcome_action_map, "method 'onClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
          android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.welcome_action_explore, "method 'onClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
          android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
    view = finder.findRequiredView(source, R.id.welcome_text_appname, "method 'onClick'");
    view.setOnClickListener(new butterknife.internal.DebouncingOnClickListener() {
      @Override public void doClick(
          android.view.View p0
      ) {
        target.onClick(p0);
      }
    });
  }

  /**
   * Only the two stored fields are nulled; the click listeners stay attached to their views.
   */
  @Override public void unbind(T target) {
    target.mAboutButton = null;
    target.mWarningIcon = null;
  }
}

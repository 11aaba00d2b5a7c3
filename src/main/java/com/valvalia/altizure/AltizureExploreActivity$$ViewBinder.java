/*
 * Binds the activity's toolbar field to the toolbar view in its layout, and clears that field
 * again on unbind.
 */
package com.valvalia.altizure;

import android.support.v7.widget.Toolbar;
import android.view.View;

import butterknife.ButterKnife;

public class AltizureExploreActivity$$ViewBinder<T extends AltizureExploreActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the field name in its message if the layout has no R.id.toolbar
    // view.
    view = finder.findRequiredView(source, R.id.toolbar, "field 'mToolbar'");
    target.mToolbar = finder.castView(view, R.id.toolbar, "field 'mToolbar'");
  }

  @Override public void unbind(T target) {
    target.mToolbar = null;
  }
}

/*
 * Binds the activity's mission list field to the RecyclerView in its layout, and clears that field
 * again on unbind.
 */
package com.valvalia.altizure;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import butterknife.ButterKnife;

public class MissionLibraryActivity$$ViewBinder<T extends MissionLibraryActivity> implements ButterKnife.ViewBinder<T> {
  @Override public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    // findRequiredView fails with the field name in its message if the layout has no
    // mission_library_recyclerview view.
    view = finder.findRequiredView(source, R.id.mission_library_recyclerview, "field 'mLibraryRecyclerView'");
    target.mLibraryRecyclerView = finder.castView(view, R.id.mission_library_recyclerview, "field 'mLibraryRecyclerView'");
  }

  @Override public void unbind(T target) {
    target.mLibraryRecyclerView = null;
  }
}

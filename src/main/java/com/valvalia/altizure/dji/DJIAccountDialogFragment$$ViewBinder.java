/*
 * Binds the dialog's two text views and its login/logout button from the inflated layout onto the
 * fragment's fields, routes the button's clicks to the fragment's click handler, and clears those
 * fields again on unbind.
 */
package com.valvalia.altizure.dji;

import android.support.v7.widget.AppCompatButton;
import android.view.View;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.internal.DebouncingOnClickListener;

import com.valvalia.altizure.R;

public class DJIAccountDialogFragment$$ViewBinder<T extends com.valvalia.altizure.dji.DJIAccountDialogFragment> implements ButterKnife.ViewBinder<T> {
  @Override
  public void bind(final ButterKnife.Finder finder, final T target, Object source) {
    View view;
    view = finder.findRequiredView(source, R.id.dji_account_username, "field 'mAccountNameText'");
    target.mAccountNameText = finder.castView(view, R.id.dji_account_username, "field 'mAccountNameText'");
    view = finder.findRequiredView(source, R.id.dji_account_binding_state, "field 'mBindingStateText'");
    target.mBindingStateText = finder.castView(view, R.id.dji_account_binding_state, "field 'mBindingStateText'");
    // The button view is looked up once and used for both the field and the click listener;
    // findRequiredView fails at bind time if the id is missing from the layout.
    view = finder.findRequiredView(source, R.id.dji_account_login_logout_button, "field 'mLoginLogoutButton' and method 'onLoginLogoutButtonClicked'");
    target.mLoginLogoutButton = finder.castView(view, R.id.dji_account_login_logout_button, "field 'mLoginLogoutButton'");
    // The debouncing listener ignores a click that follows another too closely, so a double tap
    // does not send two login or logout requests.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(
        View p0
      ) {
        target.onLoginLogoutButtonClicked();
      }
    });
  }

  @Override
  public void unbind(T target) {
    // Nulling the fields keeps the fragment from holding views of a layout that has been torn
    // down.
    target.mAccountNameText = null;
    target.mBindingStateText = null;
    target.mLoginLogoutButton = null;
  }
}

/*
 * Helps an activity ask for one runtime permission at a time. requestPermission either asks the
 * system at once or, when Android says a rationale should be shown, first shows RationaleDialog.
 * The dialog's OK button then makes the same request with the same request code. The answer
 * arrives in the activity's permission result callback, where isPermissionGranted picks out the
 * target permission.
 */
package com.valvalia.altizure.util;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AppCompatActivity;

import com.valvalia.altizure.R;

public abstract class PermissionUtils {

  public static void requestPermission(AppCompatActivity activity, int requestCode,
                                       String msgRationale, String targetPerm) {
    if (ActivityCompat.shouldShowRequestPermissionRationale(activity, targetPerm)) {
      RationaleDialog dialog = RationaleDialog.newInstance(requestCode, msgRationale);
      // The permission goes into the dialog's arguments, which a fragment keeps across recreation,
      // so a rebuilt dialog still requests the right permission.
      dialog.getArguments().putString(RationaleDialog.ARGUMENT_PERMISSION, targetPerm);
      dialog.show(activity.getSupportFragmentManager(), "dialog");

    } else {
      ActivityCompat.requestPermissions(
          activity, new String[] {targetPerm}, requestCode);
    }
  }

  /**
   * Scans the parallel arrays and answers from the first entry naming targetPerm. If it is absent,
   * e.g. both arrays are empty, the result is false.
   */
  public static boolean isPermissionGranted(String[] permissions, int[] grantResults, String targetPerm) {
    for (int i = 0; i < permissions.length; i++) {
      if (targetPerm.equals(permissions[i])) {
        return grantResults[i] == PackageManager.PERMISSION_GRANTED;
      }
    }
    return false;
  }

  public static class RationaleDialog extends DialogFragment {
    private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";
    private static final String ARGUMENT_MESSAGE = "message";
    private static final String ARGUMENT_PERMISSION = "permission";

    public static RationaleDialog newInstance(int requestCode, String message) {
      Bundle arguments = new Bundle();
      arguments.putInt(ARGUMENT_PERMISSION_REQUEST_CODE, requestCode);
      arguments.putString(ARGUMENT_MESSAGE, message);

      RationaleDialog dialog = new RationaleDialog();
      dialog.setArguments(arguments);

      return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      Bundle arguments = getArguments();
      final int requestCode = arguments.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
      final String message = arguments.getString(ARGUMENT_MESSAGE);
      // Falls back to fine location when no permission argument was put, as happens when
      // newInstance is used on its own.
      final String permission = arguments.getString(ARGUMENT_PERMISSION,
          Manifest.permission.ACCESS_FINE_LOCATION);

      // Cancel has no listener, so it only closes the dialog and makes no request.
      return new AlertDialog.Builder(getActivity())
          .setMessage(message)
          .setPositiveButton(R.string.permission_util_rationale_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              ActivityCompat.requestPermissions(getActivity(),
                  new String[] {permission},
                  requestCode);
            }
          })
          .setNegativeButton(R.string.permission_util_rationale_cancel, null)
          .create();
    }
  }
}

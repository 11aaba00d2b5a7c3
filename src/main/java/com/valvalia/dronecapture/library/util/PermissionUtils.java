package com.valvalia.dronecapture.library.util;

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

import com.valvalia.dronecapture.library.R;

/**
 * Utility class that wraps access to the runtime permissions API and provides basic helper
 * methods.
 */
public abstract class PermissionUtils {

    /**
     * Requests a permission from an activity, showing a rationale dialog first if needed.
     */
    public static void requestPermission(AppCompatActivity activity, int requestCode,
                                         String message, String permission) {
        // True only when the user has denied this permission before without choosing "Don't ask
        // again".
        final boolean shouldProvideRationale = ActivityCompat.shouldShowRequestPermissionRationale(
                activity, permission);
        // If a permission ask for reason.
        if (shouldProvideRationale) {
            // The system request is made only if the user taps OK in the dialog. Cancel just
            // dismisses it, and no permission result is delivered.
            RationaleDialog dialog = RationaleDialog.newInstance(requestCode, message);
            dialog.getArguments().putString(RationaleDialog.ARGUMENT_PERMISSION, permission);
            dialog.show(activity.getSupportFragmentManager(), "dialog");
        } else {
            // Request permission. It's possible this can be auto answered if device policy sets the
            // permission in a given state or the user denied the request previously and ticked the
            // 'Don't ask again' checkbox.
            ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
        }
    }

    /**
     * Checks whether the given permission was granted in the results of a permissions request.
     */
    public static boolean isPermissionGranted(String[] grantPermissions, int[] grantResults,
                                              String permission) {
        // The two arrays are parallel and the first match wins. A permission that is absent, for
        // example in the empty arrays of an interrupted request, counts as not granted.
        for (int i = 0; i < grantPermissions.length; i++) {
            if (permission.equals(grantPermissions[i])) {
                return grantResults[i] == PackageManager.PERMISSION_GRANTED;
            }
        }

        return false;
    }

    /**
     * A dialog that displays a rationale for the given permission.
     */
    public static class RationaleDialog extends DialogFragment {

        private static final String ARGUMENT_PERMISSION_REQUEST_CODE = "requestCode";
        private static final String ARGUMENT_MESSAGE = "message";
        private static final String ARGUMENT_PERMISSION = "permission";

        /**
         * The values go into the arguments Bundle so they survive the fragment being recreated,
         * for instance on rotation.
         */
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
            // Assumes the dialog was built through newInstance; otherwise the arguments are null.
            Bundle arguments = getArguments();
            final int requestCode = arguments.getInt(ARGUMENT_PERMISSION_REQUEST_CODE);
            final String message = arguments.getString(ARGUMENT_MESSAGE);
            final String permission = arguments.getString(ARGUMENT_PERMISSION,
                    Manifest.permission.ACCESS_FINE_LOCATION);

            return new AlertDialog.Builder(getActivity())
                    .setMessage(message)
                    .setPositiveButton(R.string.permission_util_rationale_ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The result reaches the activity's onRequestPermissionsResult
                                    // with the caller's original request code.
                                    ActivityCompat.requestPermissions(getActivity(),
                                            new String[]{permission},
                                            requestCode);
                                }
                            })
                    .setNegativeButton(R.string.permission_util_rationale_cancel, null)
                    .create();
        }
    }

}

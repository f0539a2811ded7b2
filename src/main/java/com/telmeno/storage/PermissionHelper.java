/*
 * Checks one runtime permission for an Activity. When the permission is missing, it does one of
 * three things: asks the system directly, shows an explanation dialog that asks afterwards, or,
 * for background location, sends the user to the app's settings page. The return value only says
 * whether the permission was already held; any grant arrives later through the Activity's
 * permission-result callback under requestCode. A finishing Activity gets no check or prompt at
 * all and reports true.
 */
package com.telmeno.storage;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class PermissionHelper {
    /**
     * Returns false whenever the permission is not yet held, even in the case below Android Q
     * where nothing is shown, so false means "not granted yet" rather than a final denial.
     */
    public static boolean requestPermission(final Activity activity, final String permission, final int requestCode, String hint, DialogInterface.OnClickListener cancelListener) {
        boolean success = true;

        if (!activity.isFinishing()) {
            if (ContextCompat.checkSelfPermission(activity, permission) != PackageManager.PERMISSION_GRANTED) {
                // Permission is not granted
                // Should we show an explanation?
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity,
                        permission)) {
                    // This branch runs when the system says a rationale should be shown, which
                    // happens after an earlier denial. The explanation comes first, and the real
                    // request waits until the user has seen it.
                    AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                    switch (permission) {
                        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                            builder.setTitle("This app needs background location access");
                            builder.setMessage("Please grant location access so this app can work properly.");
                            builder.setPositiveButton(android.R.string.ok, null);
                            // Requesting from the dismiss listener covers OK and every other way
                            // of closing the dialog, so the request always follows the
                            // explanation.
                            builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                @Override
                                public void onDismiss(DialogInterface dialog) {
                                    //Prompt the user once explanation has been shown
                                    ActivityCompat.requestPermissions(activity,
                                            new String[]{permission},
                                            requestCode);
                                }
                            });
                            builder.show();
                            break;
                        default:
                            // With a cancel listener, back and outside taps can't close the
                            // dialog, so the user must pick OK (which requests) or Cancel (which
                            // runs the listener); without one, the dialog is cancelable and Cancel
                            // just closes it.
                            builder.setCancelable(cancelListener == null)
                                    .setMessage(hint)
                                    .setPositiveButton(activity.getResources().getString(android.R.string.ok),
                                            new DialogInterface.OnClickListener() {
                                                public void onClick(DialogInterface dialog, int id) {
                                                    //Prompt the user once explanation has been shown
                                                    ActivityCompat.requestPermissions(activity,
                                                            new String[]{permission},
                                                            requestCode);
                                                }
                                            })
                                    .setNegativeButton(activity.getResources().getString(android.R.string.cancel), cancelListener).show();

                            break;
                    }
                } else {
                    // No rationale is wanted: either this is the first request, or the user has
                    // blocked further prompts.
                    switch (permission) {
                        case Manifest.permission.ACCESS_BACKGROUND_LOCATION:
                            // Below Android Q this case shows nothing and requests nothing, yet
                            // the method still returns false.
                            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
                                AlertDialog.Builder builder = new AlertDialog.Builder(activity);

                                builder.setTitle("Functionality limited");
                                builder.setMessage("Since background location access has not been granted, " +
                                        "this app will not be working." +
                                        "Please go to Settings -> Applications -> Permissions and grant background location access to this app.");
                                builder.setPositiveButton(android.R.string.ok, null);
                                // Dismissing the notice opens this app's details page in system
                                // Settings, where the user can grant background location by hand.
                                builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
                                    @Override
                                    public void onDismiss(DialogInterface dialog) {
                                        Intent intent = new Intent();
                                        intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                        Uri uri = Uri.fromParts("package", activity.getPackageName(), null);
                                        intent.setData(uri);
                                        activity.startActivity(intent);
                                    }
                                });
                                builder.show();
                            }
                            break;
                        default:
                            // No explanation needed, we can request the permission.
                            ActivityCompat.requestPermissions(activity,
                                    new String[]{permission},
                                    requestCode);
                            break;
                    }
                }
                success = false;
            }
       }

        return success;
    }
}

package com.blog.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import id.konter.R;

/**
 * Shows a message in a dialog with one button.
 */
public class MessageUtil {

    /**
     * @param context       the screen to show on; nothing is shown when it is null or finishing
     * @param message       the text (null shows an empty message)
     * @param finishOnClose when true and the context is an activity, that activity is finished once
     *                      the dialog is closed
     */
    public static void showMessage(final Context context, String message, final boolean finishOnClose) {
        if (context == null) {
            return;
        }
        // Showing a dialog on a finishing activity fails with a bad window token, so it is
        // skipped.
        if (context instanceof Activity && ((Activity) context).isFinishing()) {
            return;
        }
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(context);
        builder.setMessage(message);
        // A null listener makes the button only close the dialog; the finish step runs in the
        // dismiss listener below.
        builder.setPositiveButton(R.string.ok, null);
        // Dismiss fires for the button, the back key and a touch outside, so finishOnClose applies
        // however the dialog is closed.
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (finishOnClose && context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        });
        builder.show();
    }
}

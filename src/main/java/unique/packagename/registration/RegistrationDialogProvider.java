/*
 * Builds the alert dialogs of the registration flow and turns their button clicks into calls on a
 * DialogListener, so callers handle answers without Android click types. The caller gets a builder
 * and must still create and show it.
 */
package unique.packagename.registration;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;

import unique.packagename.R;

/**
 * Dialogs of the registration screens.
 */
public class RegistrationDialogProvider {

    /** Answers of a dialog. */
    public interface DialogListener {

        /**
         * Called here with the clicked dialog and no data, so the data array is empty.
         */
        void onPositive(DialogInterface dialogInterface, Object... data);

        void onNegative(DialogInterface dialogInterface);
    }

    /** Tells that the new account waits for its activation (the link sent by e-mail). */
    public static AlertDialog.Builder getAccountActivationInProgressDialog(Context context, final DialogListener listener) {
        // Not cancelable, so back or an outside touch does not close it; only the two buttons end
        // it, and each passes the dialog on to the listener.
        return new AlertDialog.Builder(context)
                .setTitle(R.string.registration_activation_title)
                .setMessage(R.string.registration_activation_message)
                .setCancelable(false)
                .setPositiveButton(R.string.registration_activation_log_in, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onPositive(dialog);
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        listener.onNegative(dialog);
                    }
                });
    }
}

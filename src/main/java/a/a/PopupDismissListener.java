/*
 * Clears the showing flag before posting a pump, so that pump finds no dialog open and may show
 * the next popup.
 */
package a.a;

import android.content.DialogInterface;

/** When a popup is dismissed, the next one in the queue may show. */
final class PopupDismissListener implements DialogInterface.OnDismissListener {
    @Override
    public void onDismiss(DialogInterface dialog) {
        LicenseGuard.setDialogShowing(false);
        LicenseGuard.postPump();
    }
}

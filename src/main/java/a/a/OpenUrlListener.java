/*
 * Dialog button handler that dismisses its dialog, then passes the stored Activity and URL to
 * LicenseGuard.openUrl, which shows a toast instead when the URL is null or empty.
 */
package a.a;

import android.app.Activity;
import android.content.DialogInterface;

final class OpenUrlListener implements DialogInterface.OnClickListener {
    final Activity activity;
    final String url;

    OpenUrlListener(Activity activity, String url) {
        this.activity = activity;
        this.url = url;
    }

    @Override 
    public void onClick(DialogInterface d, int which) {
        d.dismiss();
        LicenseGuard.openUrl(this.activity, this.url);
    }
}

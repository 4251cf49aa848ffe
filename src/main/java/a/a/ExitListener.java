/*
 * Dialog button handler that dismisses its dialog and then finishes the Activity it was given,
 * ignoring any Throwable from finish.
 */
package a.a;

import android.app.Activity;
import android.content.DialogInterface;

final class ExitListener implements DialogInterface.OnClickListener {
    final Activity activity;

    ExitListener(Activity activity) {
        this.activity = activity;
    }

    @Override 
    public void onClick(DialogInterface d, int which) {
        d.dismiss();
        try {
            this.activity.finish();
        } catch (Throwable ignored) {
        }
    }
}

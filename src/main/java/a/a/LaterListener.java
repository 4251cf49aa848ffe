/*
 * Dialog button handler that dismisses its dialog and does nothing else.
 */
package a.a;

import android.content.DialogInterface;

final class LaterListener implements DialogInterface.OnClickListener {
    @Override 
    public void onClick(DialogInterface d, int which) {
        d.dismiss();
    }
}

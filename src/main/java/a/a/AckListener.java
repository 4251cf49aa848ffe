/*
 * Dialog button handler that only dismisses the dialog it was clicked in.
 */
package a.a;

import android.content.DialogInterface;

final class AckListener implements DialogInterface.OnClickListener {
    @Override 
    public void onClick(DialogInterface d, int which) {
        d.dismiss();
    }
}

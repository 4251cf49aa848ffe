/*
 * A null activity is ignored; the toast is posted through runOnUiThread, so show may be called
 * from any thread.
 */
package com.example.mrlauncher;

import android.app.Activity;
import android.widget.Toast;

/** A short message shown over the activity. */
public final class MrPill {

    private MrPill() {}

    public static void show(Activity activity, String message) {
        if (activity == null) return;
        activity.runOnUiThread(() -> Toast.makeText(activity, message, Toast.LENGTH_SHORT).show());
    }
}

/*
 * d returns its argument unchanged, and r flags only an attached debugger, giving "debugger" or an
 * empty string.
 */
package a.a;

import android.content.Context;
import android.os.Debug;

/** Hidden strings. Nothing is decoded here: each is handed back as given. */
final class zz {
    private zz() {
    }

    static String d(String s) {
        return s;
    }

    /** The sec_flag the requests carry: empty unless there is something to flag. */
    static String r(Context context) {
        return Debug.isDebuggerConnected() ? "debugger" : "";
    }
}

/*
 * Builds the device details sent with requests: a 32-character hex id hashed from the android id,
 * maker and model, and a plain maker-and-model text.
 */
package a.a;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

/** Device facts that the requests carry. */
final class c {
    private c() {
    }

    /** A stable id derived from the device, not the bare android id. */
    static String get(Context context) {
        // Example: android id abc with maker X and model Y hashes "abc|X|Y"; a null android id
        // becomes empty, leaving "|X|Y".
        String source = getAndroidId(context) + "|" + Build.MANUFACTURER + "|" + Build.MODEL;
        try {
            MessageDigest sha = MessageDigest.getInstance("SHA-256");
            // SHA-256 yields 32 bytes, which is 64 hex characters; only the first 32 characters
            // are kept.
            return e.hex(sha.digest(source.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
        } catch (Exception error) {
            // If hashing throws, the raw android id is returned instead, which is empty when none
            // is set.
            return getAndroidId(context);
        }
    }

    static String getModelText(Context context) {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    static String getAndroidId(Context context) {
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return id == null ? "" : id;
    }
}

/*
 * fromJson fills a fresh value from snake_case keys, and every absent key leaves false or an empty
 * string, so callers never see null texts. Values are only readable through getters after parsing.
 */
package a.a;

import org.json.JSONObject;

/** Version info from the update check; no update when there is no data. */
public class k {
    private boolean hasUpdate;
    private boolean forceUpdate;
    private String versionName = "";
    private String changelog = "";
    private String downloadUrl = "";
    private String sizeText = "";

    public static k fromJson(JSONObject json) {
        k version = new k();
        if (json == null) {
            return version;
        }
        version.hasUpdate = json.optBoolean("has_update", false);
        // force_update is read independently of has_update, so a reply may set force without an
        // update; what that means is left to the caller.
        version.forceUpdate = json.optBoolean("force_update", false);
        version.versionName = json.optString("version_name", "");
        version.changelog = json.optString("changelog", "");
        version.downloadUrl = json.optString("download_url", "");
        // The JSON key is size; it is stored as sizeText.
        version.sizeText = json.optString("size", "");
        return version;
    }

    public boolean isHasUpdate() {
        return hasUpdate;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getVersionName() {
        return versionName;
    }

    public String getChangelog() {
        return changelog;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getSizeText() {
        return sizeText;
    }
}

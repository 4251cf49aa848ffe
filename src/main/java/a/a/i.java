/*
 * Holds the parsed outcome of an activation or verification reply. fromData reads the card,
 * device, version, notice and device-list parts of the "data" object into fields. The caller then
 * attaches the top-level code and message through the chained setters. Missing parts keep their
 * defaults: empty strings, zeros, -1 remaining days, an empty immutable notice list and a null
 * version. The text getters turn epoch-second timestamps and day counts into display strings using
 * the China locale.
 */
package a.a;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class i {
    private int code;
    private String message = "";
    private boolean maintenance;
    private String maintenanceMsg = "";
    private String cardKey = "";
    private String status = "";
    private int maxDevices;
    private int boundDevices;
    private long activatedAt;
    private long expireAt;
    /**
     * -1 means no day count was given. getRemainingText shows it the same way as a permanent card.
     */
    private int remainingDays = -1;
    private boolean permanent;
    private String note = "";
    private String deviceId = "";
    private String deviceModel = "";
    private boolean firstBind;
    private String token = "";
    private int tokenExpireIn;
    /**
     * An immutable empty list until fromData finds a notices array, so callers can call isEmpty
     * without a null check.
     */
    private List<j> notices = Collections.emptyList();
    /**
     * Stays null when the reply has no version object, which is why callers check for null before
     * isHasUpdate.
     */
    private k version;
    private String hint = "";
    private String boundDeviceList = "";

    /**
     * A null data object yields an instance with all defaults. The caller still sets code and
     * message on it.
     */
    public static i fromData(JSONObject data) {
        i result = new i();
        if (data == null) {
            return result;
        }
        JSONObject card = data.optJSONObject("card");
        if (card != null) {
            result.cardKey = card.optString(zz.d(""), "");
            result.status = card.optString("status", "");
            result.maxDevices = card.optInt("max_devices", 0);
            result.boundDevices = card.optInt("bound_devices", 0);
            result.activatedAt = card.optLong("activated_at", 0L);
            result.expireAt = card.optLong("expire_at", 0L);
            // isNull catches both an absent key and an explicit JSON null, mapping them to -1
            // before optInt runs.
            result.remainingDays = card.isNull("remaining_days") ? -1 : card.optInt("remaining_days", -1);
            // When the reply omits the permanent flag, a card is treated as permanent if its
            // expiry is 0 or negative.
            result.permanent = card.optBoolean("permanent", result.expireAt <= 0L);
            result.note = card.optString("note", "");
        }
        JSONObject device = data.optJSONObject("device");
        if (device != null) {
            result.deviceId = device.optString("device_id", "");
            result.deviceModel = device.optString("device_model", "");
            result.firstBind = device.optBoolean("first_bind", false);
        }
        JSONObject versionJson = data.optJSONObject("version");
        if (versionJson != null) {
            result.version = k.fromJson(versionJson);
        }
        JSONArray noticeArray = data.optJSONArray("notices");
        if (noticeArray != null) {
            List<j> list = new ArrayList<>();
            for (int i = 0; i < noticeArray.length(); i++) {
                JSONObject item = noticeArray.optJSONObject(i);
                if (item != null) {
                    list.add(j.fromJson(item));
                }
            }
            result.notices = list;
        }
        result.token = data.optString("token", "");
        result.tokenExpireIn = data.optInt("token_expire_in", 0);
        result.maintenance = data.optBoolean("maintenance", false);
        // A login ban is folded into the maintenance flag, so h reports it through the same 1008
        // failure path.
        if (data.optBoolean("login_banned", false)) {
            result.maintenance = true;
        }
        result.maintenanceMsg = data.optString("maintenance_msg", "");
        result.hint = data.optString("hint", "");
        // Top-level counts override the card's values when present. Otherwise the card values read
        // above are kept.
        result.boundDevices = data.optInt("bound_devices", result.boundDevices);
        result.maxDevices = data.optInt("max_devices", result.maxDevices);
        result.boundDeviceList = buildDeviceList(data.optJSONArray("devices"));
        return result;
    }

    /**
     * Builds one line per device object, joined by newlines, with no trailing newline. Non-object
     * entries are skipped. A missing model uses a fixed fallback text and a missing last_seen_at
     * prints the unknown-time text. An empty or absent array gives an empty string.
     */
    private static String buildDeviceList(JSONArray devices) {
        if (devices == null || devices.length() == 0) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < devices.length(); i++) {
            JSONObject item = devices.optJSONObject(i);
            if (item == null) {
                continue;
            }
            if (builder.length() > 0) {
                builder.append('\n');
            }
            builder.append("\u00b7 ")
                   .append(item.optString("device_model", "\u672a\u77e5\u8bbe\u5907"))
                   .append("\uff08\u6700\u8fd1\u6d3b\u8dc3 ")
                   .append(formatTime(item.optLong("last_seen_at", 0L)))
                   .append("\uff09");
        }
        return builder.toString();
    }

    /**
     * Takes seconds, not milliseconds, and multiplies by 1000 for Date. A value of 0 or less
     * returns the fixed unknown text instead of the epoch start.
     */
    static String formatTime(long epochSeconds) {
        if (epochSeconds <= 0L) {
            return "\u672a\u77e5";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(epochSeconds * 1000L));
    }

    /**
     * True only for codes 1002, 1003, 1004 and 1006. The code comes from setCode, so this is
     * meaningful only after the caller has set it.
     */
    public boolean isHardFailure() {
        return code == 1002
                || code == 1003
                || code == 1004
                || code == 1006;
    }

    /**
     * A zero or negative expiry is shown as permanent even when the permanent flag is false.
     */
    public String getExpireText() {
        if (permanent || expireAt <= 0L) {
            return "\u6c38\u4e45";
        }
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(expireAt * 1000L));
    }

    public String getRemainingText() {
        if (permanent || remainingDays < 0) {
            return "\u6c38\u4e45";
        }
        return remainingDays + " \u5929";
    }

    public int getCode() {
        return code;
    }

    /**
     * Returns this so that fromData, setCode and setMessage can be chained in one expression.
     */
    public i setCode(int code) {
        this.code = code;
        return this;
    }

    public String getMessage() {
        return message;
    }

    public i setMessage(String message) {
        // Null is stored as empty, so getMessage never returns null.
        this.message = message == null ? "" : message;
        return this;
    }

    public boolean isMaintenance() {
        return maintenance;
    }

    public String getMaintenanceMsg() {
        return maintenanceMsg;
    }

    public String getCardKey() {
        return cardKey;
    }

    public String getStatus() {
        return status;
    }

    public int getMaxDevices() {
        return maxDevices;
    }

    public int getBoundDevices() {
        return boundDevices;
    }

    public long getActivatedAt() {
        return activatedAt;
    }

    public long getExpireAt() {
        return expireAt;
    }

    public int getRemainingDays() {
        return remainingDays;
    }

    public boolean isPermanent() {
        return permanent;
    }

    public String getNote() {
        return note;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public boolean isFirstBind() {
        return firstBind;
    }

    public String getToken() {
        return token;
    }

    public int getTokenExpireIn() {
        return tokenExpireIn;
    }

    public List<j> getNotices() {
        return notices;
    }

    public k getVersion() {
        return version;
    }

    public String getHint() {
        return hint;
    }

    public String getBoundDeviceListText() {
        return boundDeviceList;
    }
}

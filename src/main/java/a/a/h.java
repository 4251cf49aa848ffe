/*
 * Manages a card-key license on the device. It keeps the key and the time of the last successful
 * check in private SharedPreferences, and sends activation, verification, unbind, notice, update
 * and server-check requests. Each request runs on its own daemon thread through runAsync, and its
 * JSON or exception is posted back to the main looper. The handlers there update the shared
 * volatile state (token, activating flag, throttle fields) and pass results to the registered
 * callback through the main handler. init creates one process-wide instance and get reads it. A
 * heartbeat re-verifies every 30 minutes while it is resumed.
 */
package a.a;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class h {
    private static final String KEY_LAST_VERIFY_AT = "last_verify_at";
    private static final String TAG = "MrLicense";
    private static final String KEY_CARD_KEY = zz.d("");
    /**
     * Volatile so the unlocked first read in init sees a fully built instance. The synchronized
     * second check then creates at most one instance.
     */
    private static volatile h instance;

    private final Context appContext;
    private final SharedPreferences prefs;
    /**
     * Carries result delivery to the callback and listeners. The heartbeat has its own handler,
     * timerHandler, on the same looper, so heartbeat scheduling never touches these posts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final Handler timerHandler = new Handler(Looper.getMainLooper());

    private volatile f callback;
    private volatile String deviceId;
    /**
     * Empty means no token is held, and doVerify then sends none. It is cleared by clearCardKey, a
     * successful unbind and a token-invalid reply.
     */
    private volatile String token = "";
    private volatile long lastVerifyAtMillis;
    private volatile boolean heartbeatRunning;
    /**
     * Set by activate before its request and cleared when the response or network error arrives.
     * While it is true, verify does nothing and activate throttles repeats of the same key.
     */
    private volatile boolean activating;
    /**
     * Together with lastActivateRequestAt, this is the throttle state. resetActivateThrottle
     * clears both on failures so the user can retry at once.
     */
    private volatile String lastActivateKey;
    private volatile long lastActivateRequestAt;

    /**
     * Runs on timerHandler. After each verify it schedules itself again one interval later,
     * counted from when the request starts, not when the reply comes back. The flag check stops a
     * run that was already queued before pauseHeartbeat.
     */
    private final Runnable heartbeatTask = new Runnable() {
        @Override
        public void run() {
            if (!heartbeatRunning) {
                return;
            }
            verify();
            scheduleHeartbeat(heartbeatIntervalMillis());
        }
    };

    private h(Context context, f callback) {
        this.appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("mr_license", Context.MODE_PRIVATE);
        this.callback = callback;
        this.deviceId = c.get(appContext);
        // Loaded from preferences so the offline window in canUseOffline survives a process
        // restart.
        this.lastVerifyAtMillis = prefs.getLong(KEY_LAST_VERIFY_AT, 0L);
    }

    public interface SimpleListener {
        void onResult(boolean ok, String message);
    }

    /**
     * Only the first call's context builds the instance. Later calls ignore the context and just
     * replace the callback, so the most recent caller receives all later events.
     */
    public static h init(Context context, f callback) {
        h current = instance;
        if (current == null) {
            synchronized (h.class) {
                current = instance;
                if (current == null) {
                    current = new h(context, callback);
                    instance = current;
                }
            }
        }
        current.callback = callback;
        return current;
    }

    /**
     * Returns null before the first init and after release.
     */
    public static h get() {
        return instance;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getCardKey() {
        return prefs.getString(zz.d(""), "");
    }

    public boolean hasCardKey() {
        return getCardKey().length() > 0;
    }

    /**
     * Stored in normalized form, the same form activate compares against, so a typed key and the
     * saved key match.
     */
    public void saveCardKey(String cardKey) {
        cardKey = e.normalizeCardKey(cardKey);
        prefs.edit().putString(zz.d(""), cardKey).apply();
    }

    /**
     * Drops the key and the token but keeps lastVerifyAtMillis, so canUseOffline can still return
     * true until the 24-hour window ends.
     */
    public void clearCardKey() {
        prefs.edit().remove(zz.d("")).apply();
        token = "";
    }

    public long getLastVerifyAt() {
        return lastVerifyAtMillis;
    }

    /**
     * The window is 24 × 3600 × 1000 = 86,400,000 ms. For example, a check 23 hours ago gives
     * true, and a value of 0 (never checked) gives false. A clock set earlier than the stored time
     * gives a negative difference and therefore true.
     */
    public boolean canUseOffline() {
        return lastVerifyAtMillis > 0
                && (System.currentTimeMillis() - lastVerifyAtMillis) < 24L * 3600L * 1000L;
    }

    /**
     * An empty argument falls back to the stored key. The key is saved before the config check, so
     * it persists even when that check stops the request.
     */
    public void activate(String cardKey) {
        cardKey = e.normalizeCardKey(cardKey);
        if (cardKey.length() == 0) {
            cardKey = getCardKey();
        }
        if (cardKey.length() == 0) {
            dispatchFail(1001, "\u8bf7\u8f93\u5165\u5361\u5bc6", null);
            return;
        }

        saveCardKey(cardKey);

        String configError = e.checkConfig();
        if (configError != null) {
            dispatchNetworkError(configError);
            return;
        }

        final String finalCardKey = cardKey;
        long now = System.currentTimeMillis();
        // Skip a repeat of the same key within 3 seconds or while a request is still running.
        if (lastActivateKey != null && finalCardKey.equals(lastActivateKey)
                && (activating || now - lastActivateRequestAt < 3000L)) {
            log("activate \u88ab\u8282\u6d41\uff08\u540c\u4e00\u5361\u5bc6 3 \u79d2\u5185\u91cd\u590d\uff0c\u6216\u4e0a\u4e00\u6b21\u8bf7\u6c42\u8fdb\u884c\u4e2d\uff09");
            return;
        }
        // These are set before the request starts, so a verify or a repeat activate fired while it
        // is in flight is skipped.
        activating = true;
        lastActivateRequestAt = now;
        lastActivateKey = finalCardKey;

        // Activation never retries on a token-invalid reply, so a re-activation started from
        // handleResponse cannot loop.
        doVerify(finalCardKey, true, false);
    }

    /**
     * With no key, a heartbeat-driven call stays silent and a user-driven call reports 1001. The
     * token-invalid retry is allowed here, which lets a stale token trigger one re-activation.
     */
    public void verify() {
        String cardKey = getCardKey();
        if (cardKey.length() == 0) {
            if (heartbeatRunning) {
                return;
            }
            dispatchFail(1001, "\u8bf7\u8f93\u5165\u5361\u5bc6", null);
            return;
        }
        if (activating) {
            return;
        }
        doVerify(cardKey, false, true);
    }

    /**
     * The flag is set before the key check, so a later key still runs under a resumed heartbeat
     * once something schedules it. Example: with a 30-minute interval, a check 10 minutes ago
     * gives a timer in 20 minutes. A check never made gives a huge gap and an immediate verify.
     */
    public void resumeHeartbeat() {
        heartbeatRunning = true;
        long interval = heartbeatIntervalMillis();
        long sinceLast = System.currentTimeMillis() - lastVerifyAtMillis;
        if (!hasCardKey()) {
            return;
        }
        if (sinceLast >= interval) {
            verify();
        } else {
            scheduleHeartbeat(interval - sinceLast);
        }
    }

    public void pauseHeartbeat() {
        heartbeatRunning = false;
        timerHandler.removeCallbacks(heartbeatTask);
    }

    /**
     * Stops the heartbeat, and clears the singleton only if it is still this object, so releasing
     * a stale instance never removes a newer one.
     */
    public void release() {
        pauseHeartbeat();
        synchronized (h.class) {
            if (instance == this) {
                instance = null;
            }
        }
    }

    /**
     * Removing first keeps at most one pending heartbeat. The delay is floored at 1 second, so a
     * zero or negative delay still waits 1000 ms.
     */
    private void scheduleHeartbeat(long delayMillis) {
        timerHandler.removeCallbacks(heartbeatTask);
        timerHandler.postDelayed(heartbeatTask, Math.max(delayMillis, 1000L));
    }

    private long heartbeatIntervalMillis() {
        // Always 30 minutes: 30 × 60 × 1000 = 1,800,000 ms.
        return (long) Math.max(1, 30) * 60L * 1000L;
    }

    /**
     * Non-object array entries are skipped. A missing data object or notices array gives an empty
     * list, and the callback still receives it.
     */
    public void fetchNotices() {
        runAsync(new Callable() {
            @Override
            public JSONObject call() throws Exception {
                Map<String, String> query = e.query(
                        "version_code", String.valueOf(getAppVersionCode()),
                        "device_id", deviceId,
                        "sec_flag", zz.r(appContext));
                return e.get(zz.d(""), query);
            }
        }, new JsonHandler() {
            @Override
            public void onJson(JSONObject json) {
                JSONObject data = json.optJSONObject("data");
                final List<j> notices = new ArrayList<>();
                if (data != null) {
                    JSONArray arr = data.optJSONArray("notices");
                    for (int i = 0; arr != null && i < arr.length(); i++) {
                        JSONObject item = arr.optJSONObject(i);
                        if (item != null) {
                            notices.add(j.fromJson(item));
                        }
                    }
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        f cb = callback;
                        if (cb != null) {
                            cb.onNoticeReceived(notices);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                dispatchNetworkError(describe(error));
            }
        });
    }

    /**
     * The callback is called only when the parsed info reports an update. A reply without an
     * update produces no event.
     */
    public void checkUpdate() {
        runAsync(new Callable() {
            @Override
            public JSONObject call() throws Exception {
                Map<String, String> query = e.query(
                        "platform", "android",
                        "channel", "stable",
                        "current_version_code", String.valueOf(getAppVersionCode()));
                return e.get(zz.d(""), query);
            }
        }, new JsonHandler() {
            @Override
            public void onJson(JSONObject json) {
                final k info = k.fromJson(json.optJSONObject("data"));
                if (!info.isHasUpdate()) {
                    return;
                }
                post(new Runnable() {
                    @Override
                    public void run() {
                        f cb = callback;
                        if (cb != null) {
                            cb.onUpdateFound(info);
                        }
                    }
                });
            }

            @Override
            public void onError(Exception error) {
                dispatchNetworkError(describe(error));
            }
        });
    }

    public void checkServer(final SimpleListener listener) {
        runAsync(new Callable() {
            @Override
            public JSONObject call() throws Exception {
                return e.get(zz.d(""));
            }
        }, new JsonHandler() {
            @Override
            public void onJson(JSONObject json) {
                // A missing code reads as -1, so the check fails and the server's msg (or empty
                // text) is appended.
                boolean ok = json.optInt("code", -1) == 0;
                String text = ok ? "\u670d\u52a1\u5668\u8fde\u63a5\u6b63\u5e38"
                        : "\u670d\u52a1\u5668\u5f02\u5e38\uff1a" + json.optString("msg", "");
                notifySimple(listener, ok, text);
            }

            @Override
            public void onError(Exception error) {
                notifySimple(listener, false, "\u65e0\u6cd5\u8fde\u63a5\u670d\u52a1\u5668\uff1a" + describe(error));
            }
        });
    }

    public void unbindCurrentDevice() {
        unbind("device");
    }

    public void unbindAllDevices() {
        unbind("all");
    }

    /**
     * With no stored key, this reports failure without a network call. A successful reply clears
     * the token but leaves the stored key in place.
     */
    private void unbind(final String scope) {
        final String cardKey = getCardKey();
        if (cardKey.length() == 0) {
            dispatchUnbind(false, "\u5c1a\u672a\u6fc0\u6d3b\u5361\u5bc6");
            return;
        }
        runAsync(new Callable() {
            @Override
            public JSONObject call() throws Exception {
                JSONObject body = new JSONObject();
                body.put(zz.d(""), cardKey);
                body.put("device_id", deviceId);
                body.put("scope", scope);
                fillSignature(body, cardKey);
                return e.post(zz.d(""), body);
            }
        }, new JsonHandler() {
            @Override
            public void onJson(JSONObject json) {
                boolean ok = json.optInt("code", -1) == 0;
                String msg = json.optString("msg", ok ? "\u89e3\u7ed1\u6210\u529f" : "\u89e3\u7ed1\u5931\u8d25");
                if (ok) {
                    token = "";
                }
                dispatchUnbind(ok, msg);
            }

            @Override
            public void onError(Exception error) {
                dispatchUnbind(false, "\u7f51\u7edc\u8fde\u63a5\u5931\u8d25\uff1a" + describe(error));
            }
        });
    }

    /**
     * isActivate selects the request path and leaves out the token. allowRetryOnTokenInvalid lets
     * handleResponse turn a 1010 reply into one activate call.
     */
    private void doVerify(final String cardKey, final boolean isActivate, final boolean allowRetryOnTokenInvalid) {
        runAsync(new Callable() {
            @Override
            public JSONObject call() throws Exception {
                JSONObject body = new JSONObject();
                body.put(zz.d(""), cardKey);
                body.put("device_id", deviceId);
                body.put("device_model", c.getModelText(appContext));
                body.put("android_id", c.getAndroidId(appContext));
                body.put("app_version", "3.5.0");
                body.put("version_code", getAppVersionCode());
                body.put("package_name", "com.example.mrlauncher");
                body.put("platform", "android");
                body.put("channel", "stable");
                String secFlag = zz.r(appContext);
                // The flag is sent only when non-empty, so the server sees no field rather than an
                // empty value.
                if (secFlag.length() > 0) {
                    body.put("sec_flag", secFlag);
                }
                fillSignature(body, cardKey);
                if (!isActivate && token.length() > 0) {
                    body.put("token", token);
                }
                String path = isActivate
                        ? zz.d("")
                        : zz.d("");
                return e.post(path, body);
            }
        }, new JsonHandler() {
            @Override
            public void onJson(JSONObject json) {
                handleResponse(json, cardKey, isActivate, allowRetryOnTokenInvalid);
            }

            @Override
            public void onError(Exception error) {
                // Clearing the flag lets verify and activate run again. dispatchNetworkError also
                // resets the throttle, and the exception text goes only to the log.
                activating = false;
                log("\u8bf7\u6c42\u5f02\u5e38\uff1a" + error);
                dispatchNetworkError("");
            }
        });
    }

    private void fillSignature(JSONObject body, String cardKey) throws Exception {
        if ("".length() == 0) {
            return;
        }
        long timestamp = System.currentTimeMillis() / 1000L;
        body.put("ts", timestamp);
        body.put("sign", e.sign("", cardKey, deviceId, timestamp));
    }

    private void handleResponse(JSONObject json, String cardKey, boolean isActivate, boolean allowRetryOnTokenInvalid) {
        // A missing code defaults to 5000, which is treated as a failure. A missing msg becomes
        // empty and is later filled by e.defaultText.
        int code = json.optInt("code", 5000);
        String msg = json.optString("msg", "");
        final i result = i.fromData(json.optJSONObject("data"))
                .setCode(code)
                .setMessage(msg);

        if (code == 0) {
            // A success without a token keeps the previous one rather than clearing it.
            if (result.getToken().length() > 0) {
                token = result.getToken();
            }
            // A maintenance or banned reply (see i.fromData) is reported as failure 1008 even
            // though the code is 0. The verify time is not refreshed, so the offline window is not
            // extended.
            if (result.isMaintenance()) {
                activating = false;
                dispatchFail(1008, msg, result);
                return;
            }
            markVerified();
            activating = false;
            log("\u6821\u9a8c\u901a\u8fc7\uff0c" + result.getNotices().size() + " \u6761\u516c\u544a");
            // The callback is read inside the posted task, so a callback replaced by init in
            // between receives the events. The order is success, then notices if any, then the
            // update if the version reports one.
            post(new Runnable() {
                @Override
                public void run() {
                    f cb = callback;
                    if (cb == null) {
                        return;
                    }
                    cb.onVerifySuccess(result);
                    if (!result.getNotices().isEmpty()) {
                        cb.onNoticeReceived(result.getNotices());
                    }
                    k versionInfo = result.getVersion();
                    if (versionInfo != null && versionInfo.isHasUpdate()) {
                        cb.onUpdateFound(versionInfo);
                    }
                }
            });
            return;
        }

        // A token-invalid reply on a heartbeat or manual verify drops the token and re-activates
        // once. Because this goes through activate, the same-key throttle and config check apply
        // again.
        if (code == 1010 && !isActivate && allowRetryOnTokenInvalid) {
            log("token \u5931\u6548\uff0c\u81ea\u52a8\u91cd\u65b0\u6fc0\u6d3b");
            token = "";
            activating = false;
            activate(cardKey);
            return;
        }
        resetActivateThrottle();
        activating = false;
        if (msg.length() <= 0) {
            msg = e.defaultText(code);
        }
        log("\u6821\u9a8c\u5931\u8d25 code=" + code + " msg=" + msg);
        // A device-limit reply goes only to onDeviceLimitExceeded, not to onVerifyFailed.
        if (code == 1005) {
            post(new Runnable() {
                @Override
                public void run() {
                    f cb = callback;
                    if (cb != null) {
                        cb.onDeviceLimitExceeded(result);
                    }
                }
            });
            return;
        }
        dispatchFail(code, msg, result);
    }

    private void markVerified() {
        lastVerifyAtMillis = System.currentTimeMillis();
        // apply writes asynchronously. The in-memory field is already updated, so canUseOffline
        // sees the new time at once.
        prefs.edit().putLong(KEY_LAST_VERIFY_AT, lastVerifyAtMillis).apply();
        String current = prefs.getString(zz.d(""), "");
        if (!TextUtils.isEmpty(current)) {
            prefs.edit().putString(zz.d(""), current).apply();
        }
    }

    /**
     * Every failure resets the throttle, so the user can re-submit the same key right away.
     */
    private void dispatchFail(final int code, final String msg, final i result) {
        resetActivateThrottle();
        post(new Runnable() {
            @Override
            public void run() {
                f cb = callback;
                if (cb != null) {
                    cb.onVerifyFailed(code, msg, result);
                }
            }
        });
    }

    private void dispatchNetworkError(final String msg) {
        resetActivateThrottle();
        post(new Runnable() {
            @Override
            public void run() {
                f cb = callback;
                if (cb != null) {
                    cb.onNetworkError(msg);
                }
            }
        });
    }

    /**
     * Unlike the other dispatchers, this one leaves the activation throttle alone.
     */
    private void dispatchUnbind(final boolean ok, final String msg) {
        post(new Runnable() {
            @Override
            public void run() {
                f cb = callback;
                if (cb != null) {
                    cb.onUnbindResult(ok, msg);
                }
            }
        });
    }

    /**
     * A null listener means the caller wants no result, so nothing is posted.
     */
    private void notifySimple(final SimpleListener listener, final boolean ok, final String msg) {
        if (listener == null) {
            return;
        }
        post(new Runnable() {
            @Override
            public void run() {
                listener.onResult(ok, msg);
            }
        });
    }

    private void post(Runnable action) {
        mainHandler.post(action);
    }

    /**
     * Prefers the exception message, then the class simple name when the message is null or empty,
     * and a fixed fallback text when the exception itself is null.
     */
    private static String describe(Exception error) {
        String msg = error == null ? "" : error.getMessage();
        if (msg == null || msg.length() == 0) {
            return error == null ? "\u672a\u77e5\u9519\u8bef" : error.getClass().getSimpleName();
        }
        return msg;
    }

    private void log(String message) {
        Log.d(TAG, message);
    }

    private interface JsonHandler {
        void onJson(JSONObject json);
        void onError(Exception error);
    }

    private interface Callable {
        JSONObject call() throws Exception;
    }

    /**
     * Starts a new thread for each call. As a daemon thread it does not keep the process alive.
     * Both outcomes are posted to the main looper, so handlers may touch state and callbacks
     * without locking. Only Exception is caught, so an Error on the thread is not delivered.
     */
    private void runAsync(final Callable callable, final JsonHandler handler) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject json = callable.call();
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onJson(json);
                        }
                    });
                } catch (final Exception error) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            handler.onError(error);
                        }
                    });
                }
            }
        }, "mr-license-net");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Called on every failure path so that throttling only blocks repeats while a request is
     * pending or just succeeded.
     */
    private void resetActivateThrottle() {
        lastActivateKey = null;
        lastActivateRequestAt = 0L;
    }

    public int getAppVersionCode() {
        try {
            // This reads the installed package's versionCode. If the lookup throws
            // NameNotFoundException, a fixed constant is returned.
            return appContext.getPackageManager()
                    .getPackageInfo(appContext.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException error) {
            return 28;
        }
    }
}

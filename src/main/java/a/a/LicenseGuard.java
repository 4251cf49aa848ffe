/*
 * Keeps a static card key grant, which CALLBACK sets from results it is given by the manager, and
 * reports launch as allowed only when the grant is for a non-empty key and no forced update has
 * been flagged. The host's lifecycle calls (attach, onHostResume, onHostPause, onHostDestroy) and
 * its launch click (onLaunchClicked) bind the current Activity and drive calls on the manager. A
 * launch click that is not yet granted is remembered with its time and retried by a watchdog. If a
 * matching success arrives within 20 s, the guard clicks the launch button again so the host's
 * listener runs with the key now granted. Update, notice and info popups go through a queue
 * ordered by kind and are shown one at a time, held back by bootWindow and dialogShowing. Fatal
 * errors skip the queue and are stored until an Activity is bound.
 */
package a.a;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.example.mrlauncher.MrPill;
import com.example.mrlauncher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Gates the host's kernel launch on server-side card key verification and
 * shows the SDK's notices, update prompts and errors.
 */
public final class LicenseGuard {

    private static final String TAG = "MrLicense";
    /**
     * onVerifySuccess resumes a pending launch only when success arrives within 20 000 ms of the
     * click time kept in pendingAt. A later success grants the key without clicking launch.
     */
    private static final long PENDING_TTL_MS = 20_000L;
    private static final long NOTICE_DEDUP_MS = 60_000L;

    // ---- State ----
    private static Activity activity;
    /**
     * Created lazily through h.init with CALLBACK by attach or onLaunchClicked. onHostResume,
     * onHostPause, retryVerify and the watchdog skip their manager calls while it is still null.
     */
    private static h manager;
    /**
     * Set true only in onVerifySuccess with a non-empty normalized key. It is cleared by the
     * failure callbacks, network errors, retryVerify and any launch click that is not already
     * granted.
     */
    private static volatile boolean granted;
    private static String grantedKey = "";
    /**
     * Normalized key of the last launch click still waiting for verification. It is cleared when a
     * success resumes it, on failure or device limit results, and when a forced update blocks
     * launching.
     */
    private static String pendingKey;
    private static long pendingAt;
    /**
     * One-shot flag that every outcome callback reads and resets. True means the result follows a
     * launch click or a resume while granted, which changes which pills and popups are shown.
     */
    private static boolean promptNext;
    private static long lastNoticeShownAt;
    /**
     * Text shown by pillValidity. onVerifySuccess writes it, and cacheValidity then overwrites it
     * when a result is present.
     */
    private static String validityText;

    // Holds back popups while set; see armBootWindow() and clearBootHold().
    private static boolean bootWindow;
    /**
     * Set before the notice text is built, so the first batch uses up the one notice popup per
     * process even if all its entries are blank. Later fetches from onHostResume show nothing.
     */
    private static boolean bootNoticeDone;
    /**
     * Set on the first update popup and not cleared by this class, so only the first update found
     * is ever queued. Later forced versions still set forceBlocked.
     */
    private static boolean updateQueued;

    // Popup queue ordered by kind; pumpDialogs() shows one popup at a time.
    private static ArrayList<Popup> queue;
    /**
     * Set by pumpDialogs after it shows a popup and changed only through setDialogShowing. While
     * it is true, queued popups wait.
     */
    static boolean dialogShowing;
    /**
     * Last dialog shown. dismissDialog closes it on host destroy, and showFatalInfo skips showing
     * while it is on screen.
     */
    private static AlertDialog currentDialog;

    // Fatal error snapshot so a failure logged before any Activity exists still
    // reaches the visible UI.
    private static String fatalMsg;
    private static String fatalTitle;

    // Watchdog (see scheduleWatchdog): bounded retry with the exact pending key.
    private static int watchdogRound;

    /**
     * Set by handleVersion for a forced update and not cleared in this class. While set, both
     * grant checks return false and a success drops the pending launch.
     */
    private static volatile boolean forceBlocked;

    /**
     * Layout ids for the card key field, the launch button and the log text view, looked up in
     * whichever Activity is currently bound.
     */
    private static final int ID_EDIT_CARD = R.id.editCardKey;
    private static final int ID_BTN_LAUNCH = R.id.btnLaunch;
    private static final int ID_TEXT_LOG = R.id.textOutputLog;

    private LicenseGuard() {}

    /**
     * Main-looper handler for the watchdog, the boot window timer and postPump, so those tasks run
     * on the UI thread whatever thread posts them.
     */
    static final Handler MAIN = new Handler(Looper.getMainLooper());

    // ---- Callback ----

    private static final d CALLBACK = new d() {
        @Override
        public void onVerifySuccess(i result) {
            // promptNext is captured and reset first, so an exception later in this method cannot
            // leave the one-shot flag set for the next result.
            final boolean prompt = promptNext;
            promptNext = false;
            try {
                String raw = result == null ? "" : result.getCardKey();
                // Falls back to the manager's stored key when the result carries none.
                if (raw == null || raw.length() == 0) {
                    raw = manager == null ? "" : manager.getCardKey();
                }
                final String norm = safeNormalize(raw);
                final String key = norm;
                // An empty normalized key never counts as granted, so a success without any key is
                // treated as a failure.
                if (key.length() == 0) {
                    granted = false;
                    log("");
                    if (prompt) pillFail("");
                    return;
                }
                granted = true;
                grantedKey = norm;
                log(zz.d(""));
                // Only a masked form of the key reaches the log; mask gives *** for any non-empty
                // key.
                log("卡密: " + mask(norm)
                        + "  期限: " + safe(result == null ? "" : result.getRemainingText())
                        + "  到期: " + safe(result == null ? "" : result.getExpireText()));
                setValidityText("剩余 " + safe(result == null ? "" : result.getRemainingText())
                        + "，" + safe(result == null ? "" : result.getExpireText()));

                // With a null result the grant still stands, but no version check, validity
                // caching or pill runs.
                if (result != null) {
                    handleVersion(result.getVersion());
                    // Overwrites the text just passed to setValidityText, so pillValidity shows
                    // the cached wording whenever a result exists.
                    cacheValidity(result);
                    if (prompt) pillValidity();
                }
                // Comes after handleVersion because that call may just have set forceBlocked. The
                // key stays granted, but the pending launch is dropped and isLaunchGranted returns
                // false.
                if (forceBlocked) {
                    pendingKey = null;
                    log("状态: 存在强制更新，已禁止启动内核");
                    return;
                }

                if (prompt) Log.i(TAG, "verify success, prompt=" + prompt);
                final String p = pendingKey;
                // Auto-launch needs the success to be for the exact key clicked, to arrive within
                // PENDING_TTL_MS, and to have no forced update blocking it. Example: a click at
                // t=0 with key K followed by success for K at 12 s resumes the launch; success at
                // 25 s only grants.
                if (p != null && p.equals(norm)
                        && System.currentTimeMillis() - pendingAt <= PENDING_TTL_MS
                        && isLaunchGranted()) {
                    // Cleared before the click because the click re-enters onLaunchClicked. With
                    // the key now granted, that call returns early instead of starting another
                    // verification.
                    pendingKey = null;
                    log("状态: 校验通过，继续执行启动流程");
                    clickLaunch();
                }
            } catch (Throwable t) {
                Log.w(TAG, "onVerifySuccess failed", t);
            }
        }

        @Override
        public void onVerifyFailed(int code, String message, i result) {
            // Code 1002 clears all grant and pending state and always shows a failure pill, using
            // a default message when the server sent none.
            if (code == 1002) {
                promptNext = false;
                granted = false;
                grantedKey = "";
                pendingKey = null;
                String m = safe(message);
                pillFail(m.length() == 0 ? "卡密不存在，请检查输入是否正确" : m);
                return;
            }
            // Code 1008 whose result has no maintenance flag shows a popup only when the result
            // did not follow a user prompt; otherwise it is only logged. Code 1008 with the
            // maintenance flag falls through to the general path.
            if (code == 1008 && (result == null || !result.isMaintenance())) {
                final boolean prompt = promptNext;
                promptNext = false;
                granted = false;
                grantedKey = "";
                pendingKey = null;
                String m = safe(message);
                if (m.length() == 0) m = e.defaultText(code);
                log("" + code  + "): " + m);
                if (!prompt) {
                    showInfo("服务器维护中", m + "\n\n已阻止启动内核。");
                }
                return;
            }
            // All other codes end here. The popup prefers the result's maintenance message, then
            // the server message, then a fixed text.
            promptNext = false;
            granted = false;
            grantedKey = "";
            pendingKey = null;

            String displayMsg = safe(result == null ? "" : result.getMaintenanceMsg());
            if (displayMsg.length() == 0) {
                String serverMsg = safe(message);
                displayMsg = serverMsg.length() == 0 ? "服务器正在维护，暂时无法启动内核，请稍后再试。" : serverMsg;
            }

            log("");
            showInfo("提示", displayMsg);
        }

        @Override
        public void onDeviceLimitExceeded(final i result) {
            final boolean prompt = promptNext;
            promptNext = false;
            granted = false;
            grantedKey = "";
            pendingKey = null;
            log("状态: 卡密绑定设备数已达上限，已阻止启动内核");
            String list = result == null ? "" : safe(result.getBoundDeviceListText());
            // The popup appears when the limit was hit right after a user action, or whenever the
            // server sent a bound device list.
            if (prompt || list.length() > 0) {
                showInfo("设备数量已达上限",
                        "该卡密绑定的设备数已达上限，已阻止启动内核。"
                                + (list.length() == 0 ? "" : "\n\n已绑定设备：\n" + list));
            }
        }

        @Override
        public void onNoticeReceived(List<j> notices) {
            try {
                showNotices(notices);
            } catch (Throwable t) {
                Log.w(TAG, "onNoticeReceived failed", t);
            }
        }

        @Override
        public void onUpdateFound(k version) {
            try {
                handleVersion(version);
            } catch (Throwable t) {
                Log.w(TAG, "onUpdateFound failed", t);
            }
        }

        @Override
        public void onUnbindResult(boolean success, String message) {
            log("" + success + " " + safe(message));
        }

        @Override
        public void onNetworkError(String message) {
            // Read before granted is cleared. If a grant was held, the error is only logged;
            // otherwise a non-cancelable dialog offers retry or exit. pendingKey is kept, so
            // retryVerify can fall back to it.
            boolean keepAlive = isLaunchGranted();
            promptNext = false;
            granted = false;
            grantedKey = "";
            String msg = safe(message);
            log("状态: " + msg  + "（已阻止启动内核）");
            if (!keepAlive) {
                String full = msg
                        + "\n\n请检查设备网络后重新点击启动。";
                showFatalInfo("无法连接至服务器", full);
            }
        }

    };

    // ---- Public API ----

    /** Call from onCreate once the layout is set. */
    public static void attach(Activity host) {
        // Called outside the try, so any exception from the prefill reaches the host's onCreate.
        prefillCardKey(host);
        try {
            // Binds first so that log output and any stored fatal message have an Activity.
            bind(host);
            if (manager == null) {
                manager = h.init(host.getApplicationContext(), CALLBACK);
            }
            log(zz.d(""));
            // A startup check is not a user action, so its success shows no pill.
            promptNext = false;
            manager.fetchNotices();
            manager.checkUpdate();
            if (manager.hasCardKey()) {
                log("状态: 正在向授权服务器校验已保存的卡密…");
                manager.activate(manager.getCardKey());
            } else {
                log("状态: 未输入卡密，启动内核前需先通过服务器校验");
            }
        } catch (Throwable t) {
            Log.w(TAG, "attach failed", t);
            log("");
            // On failure, queued popups are held until EndBootWindowTask runs 800 ms later or
            // clearBootHold is called.
            armBootWindow();
        }
    }

    /** Call from host.onResume(). */
    public static void onHostResume(Activity host) {
        try {
            bind(host);
            if (manager == null) return;
            // Only while already granted does the next result count as prompted, so its success
            // shows the validity pill again.
            if (granted) {
                promptNext = true;
            }
            lastNoticeShownAt = 0L;
            manager.fetchNotices();
            manager.resumeHeartbeat();
        } catch (Throwable t) {
            Log.w(TAG, "onResume failed", t);
        }
    }

    /** Call from host.onPause(). */
    public static void onHostPause(Activity host) {
        try {
            if (manager != null) manager.pauseHeartbeat();
        } catch (Throwable t) {
            Log.w(TAG, "onPause failed", t);
        }
    }

    /** Call from host.onDestroy(). */
    public static void onHostDestroy(Activity host) {
        try {
            dismissDialog();
            // Forgets the Activity only if it is the one being destroyed, so a newer host bound in
            // the meantime stays bound.
            if (activity == host) activity = null;
        } catch (Throwable t) {
            Log.w(TAG, "onDestroy failed", t);
        }
    }

    /** Host calls this in the launch button listener entry. */
    public static void onLaunchClicked(Activity host, String cardKeyInput) {
        try {
            bind(host);
            String key = safeNormalize(cardKeyInput);
            log("=== 启动请求 ===");
            log("卡密: " + mask(key));

            // If the key is already granted, no server call is made and only the validity pill is
            // shown. A key that differs from the granted one falls through and revokes the grant.
            if (isGrantedForKey(key)) {
                log("状态: 卡密校验通过，正在启动内核…");
                promptNext = false;
                pillValidity();
                return;
            }

            granted = false;
            grantedKey = "";
            log("状态: 卡密尚未通过服务器校验，已阻止启动内核");

            // Records the click so that a success for this key within 20 s triggers the launch
            // again, and restarts the watchdog's retry count for this click.
            pendingKey = key;
            pendingAt = System.currentTimeMillis();
            watchdogRound = 0;
            promptNext = true;
            log("");
            log("");

            if (manager == null) {
                manager = h.init(host.getApplicationContext(), CALLBACK);
            }
            // An empty key is passed as null.
            manager.activate(key.length() == 0 ? null : key);
            // The watchdog retries activation for this same key while it stays pending and
            // ungranted.
            scheduleWatchdog(host, key);
        } catch (Throwable t) {
            Log.w(TAG, "onLaunchClicked failed", t);
            log("状态: 授权校验异常，已阻止启动内核");
        }
    }

    /** True only when this card key has passed server verification and no forced update blocks it. */
    public static boolean isGrantedForKey(String key) {
        try {
            // The input is normalized the same way grantedKey was in onVerifySuccess, so both
            // sides compare in one form; an empty key never matches.
            if (!granted || forceBlocked) return false;
            String norm = safeNormalize(key);
            return norm.length() > 0 && norm.equals(grantedKey);
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isLaunchGranted() {
        try {
            // Unlike isGrantedForKey, this ignores which key the host holds. onVerifySuccess and
            // onNetworkError consult this check.
            return granted && grantedKey != null && grantedKey.length() != 0
                    && !forceBlocked;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void showNotices(List<j> notices) {
        if (notices == null || notices.isEmpty()) return;
        if (bootNoticeDone) return;
        bootNoticeDone = true;
        final StringBuilder sb = new StringBuilder();
        // Joins the non-null notices with blank lines and puts each title in brackets before its
        // content when a title is present. The logged count also includes null entries.
        for (int i = 0; i < notices.size(); i++) {
            j n = notices.get(i);
            if (n == null) continue;
            if (sb.length() > 0) sb.append("\n\n");
            String t = safe(n.getTitle());
            if (t.length() > 0) sb.append("【").append(t).append("】\n");
            sb.append(safe(n.getContent()));
        }
        final String content = sb.toString().trim();
        // Content made only of whitespace shows no popup, although bootNoticeDone is already set.
        if (content.length() == 0) return;
        log("状态: 收到服务器公告（" + notices.size() + " 条）");
        showNotice("公告", content);
    }

    private static void handleVersion(k version) {
        if (version == null || !version.isHasUpdate()) return;
        final String ver = safe(version.getVersionName());
        final String chg = safe(version.getChangelog());
        final String size = safe(version.getSizeText());
        final String url = safe(version.getDownloadUrl());

        final String msg = "版本: " + ver
                + (size.length() == 0 ? "" : "（" + size + "）")
                + (chg.length() == 0 ? "" : "\n\n更新内容：\n" + chg);

        // forceBlocked is set before queuing so that launch checks fail at once. The forced dialog
        // cannot be cancelled and offers only update or exit.
        if (version.isForceUpdate()) {
            forceBlocked = true;
            log("" + ver
                    + "，已禁止启动内核");
            showUpdateDialog("发现新版本 " + ver + "（必须更新）", msg
                            + "\n\n必须更新后才能启动内核。",
                    url, true);
        } else {
            log("状态: 发现新版本 " + ver + "（可选更新）");
            showUpdateDialog("发现新版本 " + ver, msg, url, false);
        }
    }

    private static void showUpdateDialogNow(String title, String message,
                                            final String url, final boolean force) {
        final Activity act = activity;
        if (act == null) return;
        try {
            AlertDialog.Builder b = new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(!force)
                    .setPositiveButton("立即更新", new OpenUrlListener(act, url));
            if (force) {
                b.setNegativeButton("退出", new ExitListener(act));
            } else {
                b.setNegativeButton("稍后", new LaterListener());
            }
            // Both queued popup kinds attach PopupDismissListener; showFatalInfo does not, since
            // it is not shown through the queue.
            AlertDialog d = b.show();
            currentDialog = d;
            applyDialogStyle(d);
            d.setOnDismissListener(new PopupDismissListener());
        } catch (Throwable t) {
            Log.w(TAG, "showUpdateDialog failed", t);
        }
    }

    /**
     * Five seconds after a click, and again after each retry, it re-sends activation while the key
     * is still pending and ungranted, up to two retries per click. A newer click with another key
     * replaces pendingKey, so older chains stop at their next check.
     */
    private static void scheduleWatchdog(final Activity host, final String key) {
        if (host == null) return;
        MAIN.postDelayed(new Runnable() {
            @Override public void run() {
                try {
                    if (pendingKey == null || !pendingKey.equals(key)) return; // settled
                    if (isGrantedForKey(key)) return;
                    if (watchdogRound >= 2) return;
                    watchdogRound++;
                    Log.i(TAG, "watchdog retry #" + watchdogRound);
                    if (manager != null) {
                        manager.activate(key.length() == 0 ? null : key);
                    }
                    scheduleWatchdog(host, key); // re-arm for another round
                } catch (Throwable t) {
                    Log.w(TAG, "watchdog failed", t);
                }
            }
        }, 5000L);
    }

    private static void clickLaunch() {
        final Activity act = activity;
        if (act == null) return;
        try {
            // Clicks the host's launch button so the host's own listener runs again.
            View btn = act.findViewById(ID_BTN_LAUNCH);
            if (btn != null) {
                btn.performClick();
            } else {
                log("状态: 未能触发启动按钮（视图缺失），请手动再次点击启动");
            }
        } catch (Throwable t) {
            Log.w(TAG, "clickLaunch failed", t);
        }
    }

    /**
     * Builds pill text straight from a result: "permanently valid" for permanent keys, otherwise
     * remaining time and expiry. Nothing is stored.
     */
    public static void showValidity(i result) {
        if (result == null) return;
        boolean lifetime = result.isPermanent();
        String text;
        StringBuilder vs = new StringBuilder();
        if (lifetime) {
            vs.append("授权成功：永久有效");
        } else {
            vs = vs.append("授权成功：剩余 ").append(safe(result.getRemainingText()))
                    .append("，到期时间 ").append(safe(result.getExpireText()));
        }
        text = vs.toString();
        pill(text);
    }

    private static void showInfo(String title, String message) {
        enqueue("info", title, message, null, false);
    }

    private static void showInfoNow(String title, String message) {
        final Activity act = activity;
        if (act == null) return;
        try {
            AlertDialog d = new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(true)
                    .setPositiveButton("知道了", new AckListener())
                    .show();
            currentDialog = d;
            applyDialogStyle(d);
            d.setOnDismissListener(new PopupDismissListener());
        } catch (Throwable t) {
            Log.w(TAG, "showInfo failed", t);
        }
    }

    private static void dismissDialog() {
        try {
            if (currentDialog != null) currentDialog.dismiss();
        } catch (Throwable ignored) {}
        // The reference is dropped even if dismiss threw.
        currentDialog = null;
    }

    static void openUrl(Activity act, String url) {
        if (url == null || url.length() == 0) {
            toast("未配置下载地址，请联系管理员");
            return;
        }
        try {
            Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the view intent start whatever task the given Activity is in. If the
            // start fails, a toast shows the URL.
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            act.startActivity(it);
        } catch (Throwable t) {
            Log.w(TAG, "openUrl failed", t);
            toast("无法打开下载链接：" + url);
        }
    }

    private static void toast(final String text) {
        final Activity act = activity;
        if (act == null) return;
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    Toast.makeText(act, text, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {}
            }
        });
    }

    /**
     * Always writes to logcat. It appends to the on-screen log on the UI thread only when an
     * Activity is bound and its log id is a TextView.
     */
    private static void log(final String message) {
        Log.i(TAG, message);
        final Activity act = activity;
        if (act == null) return;
        act.runOnUiThread(new Runnable() {
            @Override public void run() {
                try {
                    View v = act.findViewById(ID_TEXT_LOG);
                    if (v instanceof TextView) ((TextView) v).append(message + "\n");
                } catch (Throwable ignored) {}
            }
        });
    }

    private static String safeNormalize(String cardKey) {
        try {
            return e.normalizeCardKey(cardKey);
        } catch (Throwable t) {
            // Fallback if normalizeCardKey throws: null becomes empty, and any other key is only
            // trimmed.
            return cardKey == null ? "" : cardKey.trim();
        }
    }

    private static String safe(String s) { return s == null ? "" : s; }

    private static String mask(String v) {
        // Hides the key completely, showing a marker for empty or null and *** otherwise.
        return v == null || v.length() == 0 ? "(空)" : "***";
    }

    static void postPump() {
        MAIN.post(new PumpDialogsTask());
    }

    /**
     * Sets the one-popup-at-a-time flag and returns its new value.
     */
    static boolean setDialogShowing(boolean showing) {
        dialogShowing = showing;
        return dialogShowing;
    }

    private static void applyDialogStyle(AlertDialog dialog) {
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        Context c = dialog.getContext();
        if (c == null) return;
        Resources res = c.getResources();
        if (res == null) return;
        DisplayMetrics dm = res.getDisplayMetrics();
        // Sizes are dp scaled by density. Example: at density 3 the corner radius is 96 px, the
        // stroke 3 px and the elevation 48 px.
        float d = dm.density;

        int bgColor = Color.WHITE;
        TypedValue tv = new TypedValue();
        if (c.getTheme().resolveAttribute(android.R.attr.colorBackground, tv, true)) {
            // colorBackground may resolve to a color resource or a literal value, and the resource
            // is used when one is given.
            bgColor = tv.resourceId != 0 ? res.getColor(tv.resourceId) : tv.data;
        }

        GradientDrawable bg = new GradientDrawable();
        bg.setColor(bgColor);
        bg.setCornerRadius(32f * d);
        bg.setStroke((int) (1f * d), 0x803DDC84);
        window.setBackgroundDrawable(bg);

        View decor = window.getDecorView();
        if (decor != null) decor.setElevation(16f * d);
    }

    static void pumpDialogs() {
        final Activity act = activity;
        // Shows at most one popup per call, and only when a live Activity is bound, the boot
        // window is not held and no popup is showing. Otherwise entries stay queued for a later
        // pump such as postPump.
        if (act == null || act.isFinishing()) return;
        if (bootWindow) return;
        if (dialogShowing) return;
        if (queue == null || queue.isEmpty()) return;
        // The head has the lowest order, so an update comes before a notice and a notice before an
        // info.
        Popup q = queue.remove(0);
        if ("update".equals(q.kind)) {
            showUpdateDialogNow(q.title, q.msg, q.url, q.force);
        } else {
            showInfoNow(q.title, q.msg);
        }
        Log.i(TAG, "popup show: " + q.kind);
        // Marks the screen busy until setDialogShowing(false) is called.
        dialogShowing = true;
    }

    public static void armBootWindow() {
        bootWindow = true;
        // EndBootWindowTask is posted to MAIN to run 800 ms later.
        MAIN.postDelayed(new EndBootWindowTask(), 800L);
    }

    public static void clearBootHold() { bootWindow = false; }

    private static void bind(final Activity host) {
        if (host != null) {
            activity = host;
        }
        // A fatal error stored while no Activity was bound is shown once on the next bind and then
        // forgotten. If still no Activity is bound, showFatalInfo stores it again.
        if (fatalMsg != null) {
            final String t = fatalTitle;
            final String msg = fatalMsg;
            fatalTitle = null; fatalMsg = null;
            showFatalInfo(t, msg);
        }
    }

    public static void retryVerify() {
        try {
            String key = manager == null ? null : manager.getCardKey();
            // Prefers the manager's saved key, then the pending launch key, and does nothing when
            // neither exists.
            if (key == null || key.length() == 0) key = pendingKey;
            if (key == null || key.length() == 0) return;
            // With promptNext false, a success from this retry shows no pill. The pill shown here
            // uses whatever validityText is already cached.
            promptNext = false;
            granted = false;
            log("");
            pillValidity();
            if (manager != null) manager.activate(key);
        } catch (Throwable t) {
            Log.w(TAG, "retryVerify failed", t);
        }
    }

    private static void prefillCardKey(Activity host) {
        if (host == null) return;
        EditText field = (EditText) host.findViewById(ID_EDIT_CARD);
        if (field == null) return;
        // Never overwrites text the field already holds.
        if (field.getText().toString().trim().length() > 0) return;
        SharedPreferences prefs = host.getApplicationContext()
                .getSharedPreferences("mr_license", Context.MODE_PRIVATE);
        // Reads one preference key from the private mr_license store, then a second key if the
        // first is empty.
        String saved = prefs.getString(zz.d(""), "");
        if (TextUtils.isEmpty(saved)) {
            saved = prefs.getString(zz.d(""), "");
        }
        if (TextUtils.isEmpty(saved)) return;
        field.setText(saved);
        field.setSelection(saved.length());
    }

    public static void showFatalInfo(String title, String message) {
        final Activity act = activity;
        // Without an Activity the message is stored for bind, and only the latest one is kept.
        if (act == null) {
            fatalTitle = title; fatalMsg = message;
            return;
        }
        // Skipped while the tracked dialog is showing, and in that case the message is not stored
        // either.
        if (currentDialog != null && currentDialog.isShowing()) return; // already on screen
        try {
            AlertDialog d = new AlertDialog.Builder(act)
                    .setTitle(title)
                    .setMessage(message)
                    .setCancelable(false)
                    .setPositiveButton("重试", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            // Retry re-sends activation through retryVerify, which needs a saved
                            // or pending key.
                            retryVerify();
                        }
                    })
                    .setNegativeButton("退出", new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dlg, int which) {
                            dlg.dismiss();
                            // Exit finishes the whole task and then kills the process.
                            try { act.finishAffinity(); } catch (Throwable ignored) {}
                            try { android.os.Process.killProcess(android.os.Process.myPid()); }
                            catch (Throwable ignored) {}
                        }
                    })
                    .show();
            currentDialog = d;
            applyDialogStyle(d);
        } catch (Throwable t) {
            Log.w(TAG, "showFatalInfo failed", t);
        }
    }

    private static void showNotice(String title, String message) {
        enqueue("notice", title, message, null, false);
    }

    private static void showUpdateDialog(String title, String message,
                                         String url, boolean force) {
        // Only the first update request is queued.
        if (updateQueued) return;
        updateQueued = true;
        enqueue("update", title, message, url, force);
    }

    public static void pill(String message) {
        // MrPill receives the currently bound Activity, which may be null.
        MrPill.show(activity, message);
    }

    public static void pillFail(String message) {
        pill("验证失败：" + safe(message));
    }

    public static void pillValidity() {
        final String vt = validityText != null ? validityText : "授权成功：卡密有效，正在启动内核…";
        pill(vt);
    }

    /**
     * Unlike showValidity, this stores the text for pillValidity and logs it but shows no pill.
     */
    public static void cacheValidity(i result) {
        if (result == null) return;
        boolean lifetime = result.isPermanent();
        String text;
        StringBuilder vs = new StringBuilder();
        if (lifetime) {
            vs.append("永久有效");
        } else {
            vs = vs.append("到期 ").append(safe(result.getExpireText()))
                    .append("，剩余 ").append(safe(result.getRemainingText())).append("");
        }
        text = vs.toString();
        validityText = text;
        log("validity cached: " + text);
    }

    public static void setValidityText(String text) {
        validityText = text;
    }

    private static void enqueue(String kind, String title, String msg,
                                 String url, boolean force) {
        // Order is 0 for update, 1 for notice and 2 for anything else. An entry goes before the
        // first one with a higher order, so popups of equal order keep arrival order. Example:
        // enqueuing an update into [notice, info] gives [update, notice, info], and then a notice
        // gives [update, notice, notice, info].
        final int ord = "update".equals(kind) ? 0 : "notice".equals(kind) ? 1 : 2;
        final Popup q = new Popup(kind, title, msg, url, force, ord);
        if (queue == null) queue = new ArrayList<>();
        int i = 0;
        while (true) {
            if (i >= queue.size()) { queue.add(q); break; }
            if (queue.get(i).ord > ord) { queue.add(i, q); break; }
            i++;
        }
        Log.i(TAG, "enqueue: " + kind);
        // Tries to show a popup right away, which only happens if pumpDialogs' conditions hold.
        pumpDialogs();
    }
}

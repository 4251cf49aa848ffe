/*
 * Drives LicenseGuard end to end through a real MainActivity under Robolectric, with licence
 * server processes launched from stubs/LicenseServer.java on free loopback ports. Each server
 * starts once per distinct data text and is cached; the address property is repointed per test.
 * Before each test every non-final static field of LicenseGuard is reset and h.get() is released,
 * so no queued popup or held state leaks between tests. Answers arrive asynchronously, so checks
 * poll the main looper with await and then read dialogs, toasts, the log view and MrLicense log
 * lines.
 */
package a.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.example.mrlauncher.MainActivity;
import com.example.mrlauncher.R;
import com.example.mrlauncher.VTConfigActivity;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** The licence gate's jobs, run through MainActivity against the stand-in server from stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LicenseGuardTest {
    /**
     * A notice plus version 29 named 3.6.0 with a download link; the tests expect an update
     * dialog, so the app's version code is below 29.
     */
    private static final String NOTICE_AND_UPDATE = "notice.title=通知\nnotice.content=今晚维护\n"
            + "latest.version_code=29\nlatest.version_name=3.6.0\ndownload_url=https://example.com/app.apk\n";
    /**
     * A forced update with no download_url, to reach the no-link toast.
     */
    private static final String FORCED_UPDATE = "latest.version_code=29\nlatest.version_name=3.6.0\nforce=true\n";
    /**
     * Keyed by String.valueOf(data), so no data file maps to the key "null".
     */
    private static final Map<String, String> SERVERS = new HashMap<>();
    /**
     * Kept so stopServers can destroy every process this class started.
     */
    private static final List<Process> PROCESSES = new ArrayList<>();

    /** Starts the stand-in with this data file (null: none) once, and points the app at it. */
    private static void useServer(String data) throws Exception {
        // Reusing a running server avoids starting another JVM for the same data.
        String url = SERVERS.get(String.valueOf(data));
        if (url == null) {
            int port = freePort();
            // Runs the server source directly with the JDK that runs the tests; the path is
            // relative, so the tests must run from the project root.
            List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java",
                    "stubs/LicenseServer.java", String.valueOf(port)));
            if (data != null) {
                // The data goes into a temporary properties file passed as the server's optional
                // second argument.
                Path file = Files.createTempFile("stand-in", ".properties");
                Files.writeString(file, data);
                command.add(file.toString());
            }
            // Output is discarded but errors reach the test's stderr, so a server crash stays
            // visible.
            PROCESSES.add(new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start());
            // Polls by opening a socket until the server accepts, up to 20 s.
            assertTrue("stand-in started", await(() -> {
                try (Socket socket = new Socket("127.0.0.1", port)) {
                    return true;
                } catch (Exception notYet) {
                    return false;
                }
            }));
            url = "http://127.0.0.1:" + port;
            SERVERS.put(String.valueOf(data), url);
        }
        // Set on every call, cached or not, because the @Before method clears the property.
        System.setProperty(e.SERVER_PROPERTY, url);
    }

    private static int freePort() throws Exception {
        // Port 0 asks the OS for any free port; closing the socket on return frees it for the
        // server.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    @AfterClass
    public static void stopServers() {
        PROCESSES.forEach(Process::destroy);
    }

    /** Runs the main looper until done holds, for 20 s at most. */
    static boolean await(BooleanSupplier done) {
        return await(done, 20_000L);
    }

    /**
     * Idles before each check so work posted to the main looper runs first; the 20 ms sleeps give
     * other threads time between polls.
     */
    public static boolean await(BooleanSupplier done, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean()) return true;
            try {
                Thread.sleep(20L);
            } catch (InterruptedException stop) {
                return false;
            }
        }
        // False on timeout or interrupt; callers wrap it in assertTrue.
        return false;
    }

    /** Each test starts as a fresh process would: no guard state, no manager, no server address. */
    @Before
    public void freshGuard() throws Exception {
        // Released first, while h.get() still returns the instance from the previous test.
        if (h.get() != null) h.get().release();
        for (Field field : LicenseGuard.class.getDeclaredFields()) {
            if (Modifier.isStatic(field.getModifiers()) && !Modifier.isFinal(field.getModifiers())) {
                field.setAccessible(true);
                // A one-element array of the field's type holds that type's default (null, 0 or
                // false), which works for primitive and reference fields alike.
                field.set(null, Array.get(Array.newInstance(field.getType(), 1), 0));
            }
        }
        // Tests that need a server set it again through useServer.
        System.clearProperty(e.SERVER_PROPERTY);
    }

    private static String log(MainActivity activity) {
        // The status log that the guard writes on the main screen.
        return ((TextView) activity.findViewById(R.id.textOutputLog)).getText().toString();
    }

    private static void launch(MainActivity activity, String cardKey) {
        ((EditText) activity.findViewById(R.id.editCardKey)).setText(cardKey);
        activity.findViewById(R.id.btnLaunch).performClick();
    }

    private static AlertDialog awaitDialog(String title) {
        // Matches this exact title on a showing dialog, since an earlier popup may still be the
        // latest for a while.
        assertTrue("dialog " + title, await(() -> {
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            return dialog != null && dialog.isShowing()
                    && title.equals(String.valueOf(shadowOf(dialog).getTitle()));
        }));
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String message(AlertDialog dialog) {
        return String.valueOf(shadowOf(dialog).getMessage());
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling after the click runs what the button posted, such as the dismiss listener's pump.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static int failedRequests() {
        // Counts log lines starting with the request-error prefix, to tell one failed attempt from
        // a retry.
        return (int) ShadowLog.getLogsForTag("MrLicense").stream().filter(l -> l.msg.startsWith("请求异常")).count();
    }

    /**
     * With no server set, the start status still appears and the settings item starts
     * VTConfigActivity.
     */
    @Test
    public void startAttachesTheGuardAndOpensSettings() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertTrue(log(activity).contains("状态: 未输入卡密，启动内核前需先通过服务器校验"));

        activity.findViewById(R.id.bottomNavSettings).performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(VTConfigActivity.class.getName(), started.getComponent().getClassName());
    }

    /**
     * The server holds no keys, so any key is refused with its 1002 text in a toast, yet the key
     * is kept.
     */
    @Test
    public void cardKeyIsSavedSentAndRefusedThenPrefilledNextStart() throws Exception {
        useServer(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // Leading and trailing spaces go through the field; the prefill checked below has none.
        launch(activity, " ABCD-1234 ");
        assertTrue(await(() -> ShadowToast.getTextOfLatestToast() != null));
        assertEquals("验证失败：卡密不存在（授权服务器替身不持有任何卡密）", ShadowToast.getTextOfLatestToast());
        assertTrue(log(activity).contains("状态: 卡密尚未通过服务器校验，已阻止启动内核"));
        // A refusal leaves launch denied.
        assertTrue(!LicenseGuard.isLaunchGranted());

        // A new activity in the same process reads the saved key back into the field.
        MainActivity next = Robolectric.setupActivity(MainActivity.class);
        assertEquals("ABCD-1234", ((EditText) next.findViewById(R.id.editCardKey)).getText().toString());
    }

    /**
     * An empty key ends in a 提示 dialog whose text matches defaultText(1001).
     */
    @Test
    public void emptyCardKeyAsksForOne() throws Exception {
        useServer(null);
        launch(Robolectric.setupActivity(MainActivity.class), "");
        assertEquals("请输入卡密", message(awaitDialog("提示")));
    }

    @Test
    public void serverDownShowsRetryDialogAndRetryVerifiesAgain() throws Exception {
        // A port nothing listens on, so every request fails to connect.
        System.setProperty(e.SERVER_PROPERTY, "http://127.0.0.1:" + freePort());
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        launch(activity, "ABCD-1234");
        // The launch attempt's failure is logged once before the retry dialog appears.
        assertTrue(await(() -> failedRequests() == 1));
        AlertDialog dialog = awaitDialog("无法连接至服务器");
        assertEquals("退出", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());

        // Retry runs verification again: a second failure is logged and a new dialog object
        // replaces the old one.
        click(dialog, AlertDialog.BUTTON_POSITIVE);
        assertTrue(await(() -> failedRequests() == 2));
        assertNotSame(dialog, awaitDialog("无法连接至服务器"));

        AtomicReference<String> check = new AtomicReference<>();
        // checkServer reports the unreachable server through its callback with the
        // connection-failure prefix.
        h.get().checkServer((ok, text) -> check.set(text));
        assertTrue(await(() -> check.get() != null));
        assertTrue(check.get().startsWith("无法连接服务器："));
    }

    /**
     * With no address at all, the dialog's message begins with e.checkConfig's text rather than a
     * network error.
     */
    @Test
    public void noServerAddressShowsTheConfigError() {
        Robolectric.setupActivity(MainActivity.class);
        assertTrue(message(awaitDialog("无法连接至服务器")).startsWith(e.checkConfig()));
    }

    @Test
    public void heldPopupsShowUpdateThenNoticeThenInfo() throws Exception {
        useServer(NOTICE_AND_UPDATE);
        // Called before the activity starts, so popups are held: the log records notice, update
        // and the queued info while no dialog exists yet.
        LicenseGuard.armBootWindow();
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        launch(activity, "");
        assertTrue(await(() -> log(activity).contains("收到服务器公告") && log(activity).contains("发现新版本")
                && ShadowLog.getLogsForTag("MrLicense").stream().anyMatch(l -> l.msg.equals("enqueue: info"))));
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());

        // Advancing the main looper 800 ms lets the held popups show.
        ShadowLooper.idleMainLooper(800L, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Popups then show one at a time: the update first, whose positive button opens the
        // download link as an intent's data.
        AlertDialog update = awaitDialog("发现新版本 3.6.0");
        assertEquals("稍后", update.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        click(update, AlertDialog.BUTTON_POSITIVE);
        assertEquals("https://example.com/app.apk", shadowOf(activity).getNextStartedActivity().getDataString());

        // Next the notice, formatted as 【title】, a newline and the content, then the held info
        // dialog.
        assertEquals("【通知】\n今晚维护", message(awaitDialog("公告")));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("请输入卡密", message(awaitDialog("提示")));
    }

    @Test
    public void forcedUpdateWithoutUrlSaysSoAndItsExitFinishes() throws Exception {
        useServer(FORCED_UPDATE);
        // Without armBootWindow nothing is held, so the forced update shows on start with no
        // launch.
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AlertDialog update = awaitDialog("发现新版本 3.6.0（必须更新）");
        click(update, AlertDialog.BUTTON_POSITIVE);
        // With no download_url the positive button gives a toast instead of an intent.
        assertEquals("未配置下载地址，请联系管理员", ShadowToast.getTextOfLatestToast());

        // Called directly to reset state mid-test for a second, independent start.
        freshGuard();
        useServer(FORCED_UPDATE);
        MainActivity second = Robolectric.setupActivity(MainActivity.class);
        // On a forced update the negative button finishes the activity.
        click(awaitDialog("发现新版本 3.6.0（必须更新）"), AlertDialog.BUTTON_NEGATIVE);
        assertTrue(second.isFinishing());
    }

    @Test
    public void serverCheckAndUnbindReportThroughTheGuard() throws Exception {
        // A plain GET answered with code 0 is reported as true with the connection-ok text.
        useServer(null);
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        AtomicReference<String> check = new AtomicReference<>();
        h.get().checkServer((ok, text) -> check.set(ok + " " + text));
        assertTrue(await(() -> check.get() != null));
        assertEquals("true 服务器连接正常", check.get());

        // With no key verified yet, unbinding the current device is refused with 尚未激活卡密, logged as
        // false plus the message.
        h.get().unbindCurrentDevice();
        assertTrue(await(() -> log(activity).contains("false 尚未激活卡密")));
        // After a launch, unbind-all is answered by the server's 1002 refusal, which appears in
        // the log.
        launch(activity, "ABCD-1234");
        h.get().unbindAllDevices();
        assertTrue(await(() -> log(activity).contains("false 卡密不存在（授权服务器替身不持有任何卡密）")));
    }
}

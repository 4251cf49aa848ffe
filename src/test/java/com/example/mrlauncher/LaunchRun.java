/*
 * Manual driver rather than an assertion test: it starts MainActivity under Robolectric, lets
 * start-up requests run for a second, types the card.key property into the field and taps launch.
 * It then waits up to 20 s for a toast or a log change and prints the log, any showing dialog with
 * its buttons, and the latest toast.
 */
package com.example.mrlauncher;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import a.a.LicenseGuardTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app as a user does, with Robolectric as its host (not part of the test run):
 * mvn -B -q test -Dtest=LaunchRun -Dmr.license.url=http://127.0.0.1:8765 "-Dcard.key=ABCD-1234 "
 * Types card.key into the card-key field, taps launch, waits for the guard's answer and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchRun {

    @Test
    public void launch() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        TextView log = activity.findViewById(R.id.textOutputLog);
        // done is always false, so this just runs the main looper for the full second.
        LicenseGuardTest.await(() -> false, 1_000L); // start-up requests settle
        ((EditText) activity.findViewById(R.id.editCardKey)).setText(System.getProperty("card.key", ""));
        activity.findViewById(R.id.btnLaunch).performClick();
        // Snapshot taken after the click, so only a later change counts as the guard's answer.
        String before = log.getText().toString();
        // The result is ignored: after a timeout whatever is on screen is still printed.
        LicenseGuardTest.await(() -> ShadowToast.shownToastCount() > 0 || !log.getText().toString().equals(before), 20_000L);

        System.out.println("=== log ===\n" + log.getText());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("=== dialog ===\n" + shadowOf(dialog).getTitle() + "\n" + shadowOf(dialog).getMessage());
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
                Button button = dialog.getButton(which);
                // Buttons that are absent or have no text are skipped.
                if (button != null && button.getText().length() > 0) System.out.println("[" + button.getText() + "]");
            }
        }
        // Prints null when no toast was shown.
        System.out.println("=== pill ===\n" + ShadowToast.getTextOfLatestToast());
    }
}

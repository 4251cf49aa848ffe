/*
 * Checks VTConfigActivity against its SharedPreferences file: saved values preselect the radio
 * groups and set the hint texts, confirm writes all four keys and finishes, and cancel finishes
 * without writing. Robolectric gives each test a fresh application, so the preferences start empty
 * unless a test fills them.
 */
package com.example.mrlauncher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.SharedPreferences;
import android.widget.RadioGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VTConfigActivityTest {

    private SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the same file the activity uses.
        return RuntimeEnvironment.getApplication().getSharedPreferences(VTConfigActivity.PREFS_NAME, 0);
    }

    private static String text(VTConfigActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void savedChoicesComeBackCheckedAndHintsFollowChanges() {
        // Expected hints: gyro mode 1 shows as 2 (kernel), mask false as 2, anti-record true as 1,
        // and the unset no-background key as 1.
        prefs().edit().putInt(VTConfigActivity.KEY_GYRO_MODE, 1).putBoolean(VTConfigActivity.KEY_MASK, false)
                .putBoolean(VTConfigActivity.KEY_ANTI_RECORD, true).commit();
        VTConfigActivity activity = Robolectric.setupActivity(VTConfigActivity.class);

        RadioGroup gyro = activity.findViewById(R.id.radioGyro);
        assertEquals(R.id.radioGyroKernel, gyro.getCheckedRadioButtonId());
        assertTrue(text(activity, R.id.hintGyro).endsWith("本次填入 2（内核级模式）"));
        assertTrue(text(activity, R.id.hintMask).endsWith("本次填入 2"));
        assertTrue(text(activity, R.id.hintAntiRecord).endsWith("本次填入 1"));
        assertTrue(text(activity, R.id.hintNoBackground).endsWith("本次填入 1"));

        // The hint follows a selection change at once, before any confirm: off shows 3.
        gyro.check(R.id.radioGyroOff);
        assertTrue(text(activity, R.id.hintGyro).endsWith("本次填入 3（关闭）"));
    }

    @Test
    public void confirmWritesAllFourKeysAndFinishes() {
        VTConfigActivity activity = Robolectric.setupActivity(VTConfigActivity.class);
        ((RadioGroup) activity.findViewById(R.id.radioGyro)).check(R.id.radioGyroKernel);
        ((RadioGroup) activity.findViewById(R.id.radioNoBackground)).check(R.id.radioNoBgNo);
        // Kernel gyro is stored as 1, the same value the first test reads back as kernel;
        // no-background No is stored as false.
        activity.findViewById(R.id.btnConfirm).performClick();

        assertEquals(1, prefs().getInt(VTConfigActivity.KEY_GYRO_MODE, -1));
        // Mask and anti-record were left untouched, so these asserts fix their defaults on a fresh
        // start: mask true, anti-record false.
        assertTrue(prefs().getBoolean(VTConfigActivity.KEY_MASK, false));
        assertFalse(prefs().getBoolean(VTConfigActivity.KEY_ANTI_RECORD, true));
        assertFalse(prefs().getBoolean(VTConfigActivity.KEY_NO_BACKGROUND, true));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cancelFinishesAndWritesNothing() {
        VTConfigActivity activity = Robolectric.setupActivity(VTConfigActivity.class);
        ((RadioGroup) activity.findViewById(R.id.radioMask)).check(R.id.radioMaskNo);
        // The changed but unconfirmed mask choice must leave the preferences empty.
        activity.findViewById(R.id.btnCancel).performClick();

        assertTrue(prefs().getAll().isEmpty());
        assertTrue(activity.isFinishing());
    }
}

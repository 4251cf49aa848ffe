/*
 * Shows a settings screen with one three-way gyro mode group and three yes/no groups, and keeps
 * their state in a private SharedPreferences file. onCreate binds the views, checks buttons from
 * stored values, attaches listeners and then fills the hints. The explicit refreshHints call is
 * needed because the check calls during loading run before any listener exists. Each later change
 * in any group rewrites all four hints, which show the number each choice maps to. Confirm writes
 * all four values and closes the screen, while Cancel closes it without writing.
 */
package com.example.mrlauncher;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowInsetsController;
import android.widget.Button;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

public class VTConfigActivity extends Activity {

    public static final String PREFS_NAME = "vt_config_prefs";
    // gyro_mode：0=无模块陀螺仪(默认) 1=内核级模式 2=关闭
    public static final String KEY_GYRO_MODE = "gyro_mode";
    public static final String KEY_MASK = "mask_enabled";
    public static final String KEY_ANTI_RECORD = "anti_record_enabled";
    public static final String KEY_NO_BACKGROUND = "no_background_enabled";

    /**
     * Indexed by the 0–2 result of gyroMode(), so its order must match the stored gyro_mode codes.
     */
    private static final String[] GYRO_LABEL = {"无模块陀螺仪", "内核级模式", "关闭"};

    private RadioGroup radioGyro, radioMask, radioAntiRecord, radioNoBackground;
    private TextView hintGyro, hintMask, hintAntiRecord, hintNoBackground;
    private Button btnCancel, btnConfirm;
    private SharedPreferences prefs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vt_config);

        if (Build.VERSION.SDK_INT >= 30) {
            // Passing 0 under the light-status-bar mask clears that flag on API 30 and above;
            // older versions skip this call.
            getWindow().getInsetsController().setSystemBarsAppearance(
                    0, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
        }
        getWindow().setStatusBarColor(Color.parseColor("#E9DDFF"));
        getWindow().setNavigationBarColor(Color.parseColor("#FAF8FE"));

        // MODE_PRIVATE keeps the file readable only by this app, and the keys below name its
        // entries.
        prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        initViews();
        loadSavedPreferences();
        setupListeners();
        refreshHints();

        LiquidGlass.install(this, R.id.bottomNavSettings);
    }

    private void initViews() {
        radioGyro           = findViewById(R.id.radioGyro);
        radioMask           = findViewById(R.id.radioMask);
        radioAntiRecord     = findViewById(R.id.radioAntiRecord);
        radioNoBackground   = findViewById(R.id.radioNoBackground);
        hintGyro            = findViewById(R.id.hintGyro);
        hintMask            = findViewById(R.id.hintMask);
        hintAntiRecord      = findViewById(R.id.hintAntiRecord);
        hintNoBackground    = findViewById(R.id.hintNoBackground);
        btnCancel           = findViewById(R.id.btnCancel);
        btnConfirm          = findViewById(R.id.btnConfirm);
    }

    /**
     * Kernel maps to 1 and off maps to 2. The none button, no selection (-1) or a missing group
     * all give 0.
     */
    private int gyroMode() {
        if (radioGyro == null) return 0; // 无模块陀螺仪（默认）
        int id = radioGyro.getCheckedRadioButtonId();
        if (id == R.id.radioGyroKernel) return 1; // 内核级
        if (id == R.id.radioGyroOff)    return 2; // 关闭
        return 0; // radioGyroNone（默认）
    }

    /**
     * Shows the gyro code plus one, so kernel mode (1) shows 2 with GYRO_LABEL[1]. Each yes/no
     * group shows 1 only when its yes button is checked, otherwise 2. Only the hint views are
     * null-checked; the radio groups are not.
     */
    private void refreshHints() {
        if (hintGyro == null || hintMask == null
                || hintAntiRecord == null || hintNoBackground == null) return;
        int gm = gyroMode();
        hintGyro.setText("内核选项 1 无模块 / 2 内核级 / 3 关闭 · 本次填入 "
                + (gm + 1) + "（" + GYRO_LABEL[gm] + "）");
        hintMask.setText("内核选项 1 是 / 2 否 · 本次填入 "
                + (radioMask.getCheckedRadioButtonId() == R.id.radioMaskYes ? "1" : "2"));
        hintAntiRecord.setText("内核选项 1 是 / 2 否 · 本次填入 "
                + (radioAntiRecord.getCheckedRadioButtonId() == R.id.radioAntiRecordYes ? "1" : "2"));
        hintNoBackground.setText("内核选项 1 是 / 2 否 · 本次填入 "
                + (radioNoBackground.getCheckedRadioButtonId() == R.id.radioNoBgYes ? "1" : "2"));
    }

    /**
     * Any stored gyro value other than 1 or 2, including an absent key, selects the none button.
     * With nothing stored, mask defaults to on, anti-record to off and no-background to on.
     */
    private void loadSavedPreferences() {
        // 陀螺仪模式（默认：无模块）
        switch (prefs.getInt(KEY_GYRO_MODE, 0)) {
            case 1:
                radioGyro.check(R.id.radioGyroKernel);
                break;
            case 2:
                radioGyro.check(R.id.radioGyroOff);
                break;
            default:
                radioGyro.check(R.id.radioGyroNone);
                break;
        }

        // 遮罩（默认：开启）
        if (prefs.getBoolean(KEY_MASK, true)) {
            radioMask.check(R.id.radioMaskYes);
        } else {
            radioMask.check(R.id.radioMaskNo);
        }

        // 抗录屏（默认：关闭）
        if (prefs.getBoolean(KEY_ANTI_RECORD, false)) {
            radioAntiRecord.check(R.id.radioAntiRecordYes);
        } else {
            radioAntiRecord.check(R.id.radioAntiRecordNo);
        }

        // 无背景（默认：开启）
        if (prefs.getBoolean(KEY_NO_BACKGROUND, true)) {
            radioNoBackground.check(R.id.radioNoBgYes);
        } else {
            radioNoBackground.check(R.id.radioNoBgNo);
        }
    }

    /**
     * A yes/no group is saved as true only when its yes button is checked. apply() writes
     * asynchronously, so the toast can appear before the data reaches disk.
     */
    private void savePreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        // 陀螺仪
        editor.putInt(KEY_GYRO_MODE, gyroMode());
        // 遮罩
        editor.putBoolean(KEY_MASK, radioMask.getCheckedRadioButtonId() == R.id.radioMaskYes);
        // 抗录屏
        editor.putBoolean(KEY_ANTI_RECORD,
                radioAntiRecord.getCheckedRadioButtonId() == R.id.radioAntiRecordYes);
        // 无背景
        editor.putBoolean(KEY_NO_BACKGROUND,
                radioNoBackground.getCheckedRadioButtonId() == R.id.radioNoBgYes);
        editor.apply();
        Toast.makeText(this, "配置已保存", Toast.LENGTH_SHORT).show();
    }

    private void setupListeners() {
        // One shared listener serves all four groups, because any change only needs the hints
        // rebuilt.
        RadioGroup.OnCheckedChangeListener rl =
                (group, checkedId) -> refreshHints();
        radioGyro.setOnCheckedChangeListener(rl);
        radioMask.setOnCheckedChangeListener(rl);
        radioAntiRecord.setOnCheckedChangeListener(rl);
        radioNoBackground.setOnCheckedChangeListener(rl);

        btnCancel.setOnClickListener(v -> { finish(); LiquidGlass.noAnim(this); });
        // Saving runs before finish(), while the radio groups still hold the user's choices.
        btnConfirm.setOnClickListener(v -> { savePreferences(); finish(); LiquidGlass.noAnim(this); });
    }
}

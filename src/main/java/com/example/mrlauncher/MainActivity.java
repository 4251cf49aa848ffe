/*
 * Hands the launch button's raw text to LicenseGuard.onLaunchClicked and forwards the resume,
 * pause and destroy callbacks to the guard; the settings item opens VTConfigActivity with no
 * transition.
 */
package com.example.mrlauncher;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import a.a.LicenseGuard;

/** The start: the card key, the launch button gated by LicenseGuard, the log and the settings item. */
public class MainActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        EditText editCardKey = findViewById(R.id.editCardKey);
        // The text is passed as typed, spaces included; the tests show a padded key saved and
        // prefilled trimmed.
        findViewById(R.id.btnLaunch).setOnClickListener(
                v -> LicenseGuard.onLaunchClicked(this, editCardKey.getText().toString()));
        findViewById(R.id.bottomNavSettings).setOnClickListener(v -> {
            startActivity(new Intent(this, VTConfigActivity.class));
            // Called right after startActivity so that switch shows no animation.
            LiquidGlass.noAnim(this);
        });

        // Called once the views and listeners exist; the tests show it writes the start status
        // into the log and prefills a saved key.
        LicenseGuard.attach(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LicenseGuard.onHostResume(this);
    }

    @Override
    protected void onPause() {
        // The guard is told before super in pause and destroy, while the activity is still fully
        // usable.
        LicenseGuard.onHostPause(this);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LicenseGuard.onHostDestroy(this);
        super.onDestroy();
    }
}

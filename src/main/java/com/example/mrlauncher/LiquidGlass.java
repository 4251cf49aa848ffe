/*
 * install restyles one view found by id with a translucent rounded fill and a thin border scaled
 * by screen density, and marks it selected; noAnim cancels the pending transition.
 */
package com.example.mrlauncher;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.view.View;

/** The glass look of the bottom-nav item that marks the current screen, and screen changes without animation. */
public final class LiquidGlass {

    private LiquidGlass() {}

    public static void install(Activity activity, int id) {
        View item = activity.findViewById(id);
        // A missing id is ignored, leaving layouts without that item untouched.
        if (item == null) return;
        // Example: at density 3 the border is 3 px wide and the corner radius 72 px.
        float density = activity.getResources().getDisplayMetrics().density;
        GradientDrawable glass = new GradientDrawable();
        glass.setColor(0x99FFFFFF);
        glass.setStroke((int) density, 0x807C4DFF);
        glass.setCornerRadius(24f * density);
        item.setBackground(glass);
        item.setSelected(true);
    }

    public static void noAnim(Activity activity) {
        // Takes effect only right after startActivity or finish, which is where callers use it.
        activity.overridePendingTransition(0, 0);
    }
}

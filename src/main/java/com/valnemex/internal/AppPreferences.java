/*
 * Writes three boolean flags, for consent, background mode and launch on boot, into one private
 * preferences file, each through its own editor.
 */
package com.valnemex.internal;

import android.content.Context;
import android.content.SharedPreferences;

public final class AppPreferences {
    public final SharedPreferences prefs;

    public AppPreferences(final Context context) {
        super();
        // MODE_PRIVATE keeps the file to the app. Code reading these keys must use the same file name.
        this.prefs = context.getSharedPreferences("Valnemex", Context.MODE_PRIVATE);
    }

    public final void setConsented(final boolean consented) {
        SharedPreferences.Editor editor = this.prefs.edit();
        // apply() updates the in-memory value at once and writes to disk in the background, so
        // callers get no success or failure result.
        editor.putBoolean("didConsent", consented).apply();
    }

    public final void setBackground(final boolean enabled) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean("isBackground", enabled).apply();
    }

    public final void setLaunchOnBoot(final boolean enabled) {
        SharedPreferences.Editor editor = this.prefs.edit();
        editor.putBoolean("launchOnBoot", enabled).apply();
    }
}

package com.app.mlounge;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.fragment.app.Fragment;

import java.util.HashSet;
import java.util.Set;

/**
 * The settings screen. Its values live in the "app_settings" preferences; the static readers
 * below are what the other screens call.
 */
public class SettingsFragment extends Fragment {
    static final String PREFS_NAME = "app_settings";
    static final String KEY_DEFAULT_PLAYER = "default_player";
    static final String KEY_DISABLED_PROVIDERS = "disabled_providers";
    static final String KEY_SHOW_ADULT_IN_LISTS = "show_adult_in_lists";

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** "always_ask", "internal" or the package name of an external player. */
    public static String getDefaultPlayer(Context context) {
        return prefs(context).getString(KEY_DEFAULT_PLAYER, "always_ask");
    }

    /** The names, as each provider's getName() gives them, of the providers switched off. */
    public static Set<String> getDisabledProviders(Context context) {
        return new HashSet<>(prefs(context).getStringSet(KEY_DISABLED_PROVIDERS, new HashSet<>()));
    }

    public static boolean shouldShowAdultInLists(Context context) {
        return prefs(context).getBoolean(KEY_SHOW_ADULT_IN_LISTS, false);
    }
}

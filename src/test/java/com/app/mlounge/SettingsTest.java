/*
 * Checks that SettingsFragment's controls change MainActivity's drawer and the static readers
 * other code calls, and that a PIN set there guards the adult section. openSettings builds
 * MainActivity and navigates to the settings screen. enterPin fills the four one-digit fields of
 * the latest dialog and confirms it. Choices persist beyond one activity, which the second
 * MainActivity in the first test shows.
 */
package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.app.mlounge.ui.adult.AdultFragment;
import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    private MainActivity openSettings() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        main.onNavigationItemSelected(menu(main).findItem(R.id.nav_settings));
        ShadowLooper.idleMainLooper();
        return main;
    }

    private static Menu menu(MainActivity main) {
        return ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
    }

    /**
     * pin needs at least four characters; character i goes into field ids[i]. The looper is idled
     * after confirming so that work the dialog posts has run before the caller asserts.
     */
    private static void enterPin(String pin) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        int[] ids = {R.id.et_pin_1, R.id.et_pin_2, R.id.et_pin_3, R.id.et_pin_4};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(ids[i])).setText(pin.substring(i, i + 1));
        }
        dialog.findViewById(R.id.btn_confirm_pin).performClick();
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void switchesHideDrawerItemsAndFeedTheReaders() {
        Context context = RuntimeEnvironment.getApplication();
        // Before any change, the default player reads "always_ask".
        assertEquals("always_ask", SettingsFragment.getDefaultPlayer(context));
        MainActivity main = openSettings();
        main.findViewById(R.id.cb_show_games).performClick();
        assertFalse(menu(main).findItem(R.id.nav_games).isVisible());
        assertTrue(menu(main).findItem(R.id.nav_movies).isVisible());
        // A newly built MainActivity must read the stored choice, so the games item stays hidden
        // in a new activity too.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertFalse(menu(next).findItem(R.id.nav_games).isVisible());

        ((Spinner) main.findViewById(R.id.spinner_default_player)).setSelection(4);
        ShadowLooper.idleMainLooper();
        assertEquals("org.videolan.vlc", SettingsFragment.getDefaultPlayer(context));
        // The second provider switch is clicked twice and ends as it began, so only the provider
        // switched once is in the disabled set.
        main.findViewById(R.id.switch_provider_4khdhub).performClick();
        main.findViewById(R.id.switch_provider_twoembed).performClick();
        main.findViewById(R.id.switch_provider_twoembed).performClick();
        assertEquals(java.util.Collections.singleton("4KHDHub"), SettingsFragment.getDisabledProviders(context));
        main.findViewById(R.id.cb_show_adult_in_lists).performClick();
        assertTrue(SettingsFragment.shouldShowAdultInLists(context));
    }

    @Test
    public void adultSectionAsksForThePinSetInSettings() {
        MainActivity main = openSettings();
        main.findViewById(R.id.btn_set_pin).performClick();
        enterPin("1234");
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_remove_pin).getVisibility());

        main.onNavigationItemSelected(menu(main).findItem(R.id.nav_adult_xxx));
        // A wrong PIN is expected to leave the settings fragment in place and show a toast.
        enterPin("9999");
        assertEquals("Wrong PIN", ShadowToast.getTextOfLatestToast());
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main)
                instanceof SettingsFragment);

        main.onNavigationItemSelected(menu(main).findItem(R.id.nav_adult_xxx));
        enterPin("1234");
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment_content_main)
                instanceof AdultFragment);
    }
}

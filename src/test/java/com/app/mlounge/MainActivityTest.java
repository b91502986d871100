package com.app.mlounge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void splashOpensMainActivityWhoseDrawerListsTheSections() {
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        splash.pause();
        Intent next = Shadows.shadowOf(splash.get()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.get().isFinishing());

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Menu menu = ((NavigationView) main.findViewById(R.id.nav_view)).getMenu();
        assertNotNull(menu.findItem(R.id.nav_movies));
        assertEquals("History", menu.getItem(7).getTitle().toString());
        assertEquals("Services", menu.getItem(8).getTitle().toString());
        assertEquals("Others", menu.getItem(9).getTitle().toString());
        assertNotNull(main.getSupportActionBar());
    }
}

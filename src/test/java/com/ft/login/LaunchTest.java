/*
 * Drives app start-up under Robolectric through AppHost. One test follows the splash screen to the
 * home screen; the other sends the splash to the background during its wait and checks that home
 * starts only once it comes back. The backend from AppHost.backend() is started once for the
 * class.
 */
package com.ft.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.ft.login.activity.PrepareActivity;
import com.ft.login.activity.Shadowsocks;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() {
        AppHost.backend();
    }

    @Test
    public void launcherShowsSplashThenHome() throws Exception {
        AppHost host = new AppHost();
        // launch returns the first activity shown, which must be the splash.
        Activity splash = host.launch();
        assertTrue(splash instanceof PrepareActivity);
        View bg = splash.findViewById(R.id.splashBg);
        assertNotNull(bg);
        assertEquals(View.VISIBLE, bg.getVisibility());

        // Waits up to 10000 ms for home; by then the splash must be finishing.
        Shadowsocks home = host.await(Shadowsocks.class, 10000);
        assertTrue(splash.isFinishing());
        assertNotNull(home.findViewById(R.id.route_switch_layout));
    }

    /** The splash sent to the background during its one-second wait goes on to home on its return. */
    @Test
    public void splashLeftDuringItsWaitGoesHomeOnReturn() throws Exception {
        new AppHost();
        ActivityController<PrepareActivity> splash = Robolectric.buildActivity(PrepareActivity.class).setup();
        splash.pause().stop();
        // Two seconds of main-looper time covers the one-second wait, yet nothing may be started
        // while the splash is stopped.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
        // Coming back to the foreground is what starts home.
        splash.restart().resume();
        assertEquals(Shadowsocks.class.getName(), shadowOf(splash.get()).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.get().isFinishing());
    }
}

package com.ft.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.ft.login.activity.PrepareActivity;
import com.ft.login.activity.Shadowsocks;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    @BeforeClass
    public static void server() {
        AppHost.backend();
    }

    @Test
    public void launcherShowsSplashThenHome() throws Exception {
        AppHost host = new AppHost();
        Activity splash = host.launch();
        assertTrue(splash instanceof PrepareActivity);
        View bg = splash.findViewById(R.id.splashBg);
        assertNotNull(bg);
        assertEquals(View.VISIBLE, bg.getVisibility());

        Shadowsocks home = host.await(Shadowsocks.class, 10000);
        assertTrue(splash.isFinishing());
        assertNotNull(home.findViewById(R.id.route_switch_layout));
    }
}

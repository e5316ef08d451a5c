package com.ft.login;

import android.app.Activity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app in its host: the backend stand-in, then the launcher activity from the manifest,
 * and lets the app's own flow go on for a while, saving what the screen shows as PNG files.
 * Run it with the command in README.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h760dp")
public class AppStart {
    @BeforeClass
    public static void server() {
        System.out.println("backend stand-in: " + AppHost.backend().url());
    }

    @Test
    public void start() throws Exception {
        AppHost host = new AppHost();
        Activity first = host.launch();
        System.out.println("screen: " + host.screenshot("1-" + first.getClass().getSimpleName()));
        for (int i = 2; i <= 4; i++) {
            host.run(Long.getLong("start.millis", 5000));
            System.out.println("screen: " + host.screenshot(i + "-" + host.top().getClass().getSimpleName()));
        }
    }
}

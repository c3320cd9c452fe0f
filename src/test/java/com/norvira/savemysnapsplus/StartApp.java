package com.norvira.savemysnapsplus;

import android.app.Activity;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * Starts the app in its host (README: "Start the app"): saves what the screen shows as
 * target/screen.png and prints the screen's texts. Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        AppHost.up();
        Activity activity = AppHost.launch();
        View screen = AppHost.screen(activity);
        AppHost.savePng(screen, new File("target/screen.png"));
        System.out.println("Account: " + AppHost.USERNAME + " / " + AppHost.PASSWORD);
        System.out.println("Screen (target/screen.png):");
        for (String text : AppHost.texts(screen)) {
            System.out.println("  " + text);
        }
    }
}

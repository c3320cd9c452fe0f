package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void cleanStartShowsTheAgreementThenLoginOpensTheCameraPage() throws Exception {
        AppHost.up();
        Activity login = AppHost.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(AppHost.texts(AppHost.screen(login)).contains(login.getString(R.string.usage_agreement_title)));

        ShadowDialog.getLatestDialog().findViewById(R.id.dialog_custom_confirm).performClick();
        ((EditText) login.findViewById(R.id.usernameText)).setText(AppHost.USERNAME);
        ((EditText) login.findViewById(R.id.passwordText)).setText(AppHost.PASSWORD);
        login.findViewById(R.id.loginButton).performClick();
        AppHost.settle();

        Intent next = shadowOf(login).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        AppHost.settle();
        assertEquals(1, ((CustomViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
    }
}

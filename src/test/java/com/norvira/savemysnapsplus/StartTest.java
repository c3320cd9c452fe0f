package com.norvira.savemysnapsplus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void cleanStartShowsTheAgreementThenLoginOpensTheCameraPage() throws Exception {
        AppHost.up();
        Activity login = AppHost.launch();
        assertTrue(login instanceof LoginActivity);
        assertTrue(AppHost.texts(AppHost.screen(login)).contains(login.getString(R.string.usage_agreement_title)));

        MainActivity main = AppHost.logIn(login);
        assertEquals(1, ((CustomViewPager) main.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(main.getString(R.string.app_name), main.getSupportActionBar().getTitle());
    }
}

package com.pelletia.jusgo;

import android.app.Activity;

import com.pelletia.jusgo.activity.LoginActivity;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class StartTest extends AppTest {

    /** The launch intent opens the login screen, with the push token the start code registered. */
    @Test
    public void startsOnLoginWithPushToken() throws Exception {
        Activity activity = launch();
        assertEquals(LoginActivity.class, activity.getClass());
        assertTrue(activity.findViewById(R.id.login_btn).isShown());
        assertFalse(pref().getDeviceToken().isEmpty());
    }
}

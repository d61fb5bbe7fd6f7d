package com.pelletia.jusgo;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelletia.jusgo.http.okhttp.utils.MyPreference;
import com.pelletia.jusgo.manager.ActivityManage;
import com.pelletia.jusgo.server.StubServer;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the job tests: the stand-in server runs in-process and the app talks to it through
 * the jusgo.server setting; the app starts from its manifest (MyApplication, launcher activity).
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected StubServer server;

    @Before
    public void startServer() throws Exception {
        server = new StubServer();
        System.setProperty("jusgo.server", server.start(0));
    }

    /** Stops what the test left open, as the system would, so its polling does not reach the next test. */
    @After
    public void stopServer() {
        Instrumentation instrumentation = InstrumentationRegistry.getInstrumentation();
        Activity activity;
        while ((activity = ActivityManage.getScreenManager().currentActivity()) != null) {
            try {
                instrumentation.callActivityOnPause(activity);
                instrumentation.callActivityOnStop(activity);
            } catch (RuntimeException e) {
                // already paused by the test
            }
            ActivityManage.getScreenManager().onActivityDestroyed(activity);
        }
        idle();
        server.stop();
    }

    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (replies arrive from OkHttp's threads). */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The launcher activity of the manifest, started as the system starts the app. */
    protected static Activity launch() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** Starts the activity the given one started last, with that intent. */
    protected static <T extends Activity> ActivityController<T> next(Activity from, Class<T> cls) {
        Intent started = shadowOf(from).getNextStartedActivity();
        assertTrue("not started: " + cls.getSimpleName(), started != null
                && started.getComponent().getClassName().equals(cls.getName()));
        return Robolectric.buildActivity(cls, started).setup();
    }

    protected static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected static MyPreference pref() {
        return MyPreference.getInstance(RuntimeEnvironment.getApplication());
    }

    /** A user with a session, as login leaves it. */
    protected String loggedIn(String phone) throws Exception {
        server.addUser(phone, "123456");
        String token = server.login(phone);
        pref().putToken(token);
        pref().putPhone(phone);
        return token;
    }

    /** Every text shown in the view tree (a hint where a field is empty). */
    public static String texts(View v) {
        StringBuilder sb = new StringBuilder();
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) {
            TextView tv = (TextView) v;
            CharSequence text = tv.getText().length() > 0 ? tv.getText() : tv.getHint();
            if (text != null) sb.append(text).append('\n');
        }
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }
}

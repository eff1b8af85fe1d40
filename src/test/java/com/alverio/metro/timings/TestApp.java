package com.alverio.metro.timings;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Looper;

import com.alverio.metro.timings.activities.MainActivity;
import com.alverio.metro.timings.activities.SplashActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

/** What the app's tests share: a fresh start from the shipped data, the app's own start, share apps. */
public final class TestApp {

    private TestApp() {
    }

    /** The data helpers are singletons: forget them, so the next start copies the shipped database. */
    public static void reset() {
        if (DatabaseHelper.instance != null) DatabaseHelper.instance.close();
        DatabaseHelper.instance = null;
        ReflectionHelpers.setStaticField(StationRepository.class, "instance", null);
        RuntimeEnvironment.getApplication().deleteDatabase("hyd_metro.sqlite");
    }

    /** Splash, its delay passed, then MainActivity as the splash opens it. */
    public static ActivityController<MainActivity> launchMain() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** An app on the device that takes text/plain shares. */
    public static void installShareApp(String packageName, String activityName, String label) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = packageName;
        app.activityInfo.name = activityName;
        app.nonLocalizedLabel = label;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), app);
    }
}

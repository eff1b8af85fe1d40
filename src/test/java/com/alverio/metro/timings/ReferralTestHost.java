package com.alverio.metro.timings;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.alverio.metro.timings.activities.ReferralActivity;
import com.cyveria.UserPreferences;
import com.cyveria.ViralityManager;
import com.cyveria.server.ReferralServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** What the referral-UI tests share: the server stand-in, a fresh app install, the app's start. */
public final class ReferralTestHost {
    public final ReferralServer server;
    public final Application app = RuntimeEnvironment.getApplication();

    public ReferralTestHost() throws Exception {
        server = new ReferralServer().start(0);
        System.setProperty("referral.server.url", server.url());
        // WhatsApp is the one share app on the device.
        TestApp.installShareApp("com.whatsapp", "com.whatsapp.ContactPicker", "WhatsApp");
    }

    public void stop() {
        server.stop();
        System.clearProperty("referral.server.url");
        TestApp.reset();
    }

    /** The app started anew on the device with that ANDROID_ID; wipe: a fresh install. */
    public ViralityManager device(String androidId, boolean wipe) throws Exception {
        if (wipe) app.getSharedPreferences("cyveria_user_details", 0).edit().clear().commit();
        for (Class<?> type : new Class<?>[]{ViralityManager.class, UserPreferences.class,
                Class.forName("com.cyveria.AppUtils"), Class.forName("com.cyveria.RequestQueue")}) {
            for (Field field : type.getDeclaredFields()) {
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    field.set(null, null);
                }
            }
        }
        ReflectionHelpers.setStaticField(ViralityManager.class, "resetting", false);
        ReflectionHelpers.setStaticField(ViralityManager.class, "hasClickId", false);
        // The app keeps the last loaded campaigns in a static list shared by its screens.
        ReflectionHelpers.setStaticField(ReferralActivity.class, "campaignList", new ArrayList<>());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, androidId);
        return ViralityManager.getInstance(app);
    }

    /** Registers this device through the SDK, as the invite flow does, and waits for the answer. */
    public void register(ViralityManager manager) {
        boolean[] done = {false};
        manager.startInitialization((valid, info) -> done[0] = true);
        waitFor(() -> done[0]);
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Every text a screen shows, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The view showing that text, for a tap. */
    public static View withText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}

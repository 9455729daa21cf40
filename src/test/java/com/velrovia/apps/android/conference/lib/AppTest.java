/*
 * Gives Robolectric tests a shared lifecycle. StubServers start once per test class, and each test
 * is granted the network permissions. After each test, Parse is destroyed, the static fields of
 * the listed app and library classes are reset by reflection, and StubServers is reset. Helpers
 * let tests drive the main looper: idle runs what is due, waitUntil repeats that until a condition
 * holds, and shownTime gives the clock text expected on screen for a sample-data time.
 */
package com.velrovia.apps.android.conference.lib;

import android.Manifest;
import android.os.Looper;

import com.apptentive.android.sdk.Apptentive;
import com.crashlytics.android.Crashlytics;
import com.logentries.logger.AndroidLogger;
import com.onesignal.OneSignal;
import com.velrovia.apps.android.conference.lib.model.DatabaseManager;
import com.velrovia.apps.android.conference.lib.sync.params.CommonParams;
import com.velrovia.apps.android.conference.lib.utils.analytics.AnalyticsTracker;
import com.velrovia.apps.android.conference.lib.utils.image.DrawableManager;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Callable;

import stubs.StubServers;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in servers run for the whole process, and the process-wide
 * state of the app, the stand-ins and Parse is cleared after each test, as a new process would.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @BeforeClass
    public static void startServers() throws Exception {
        StubServers.start();
    }

    /** Granted at install on a device. */
    @Before
    public void grantPermissions() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.INTERNET, Manifest.permission.ACCESS_NETWORK_STATE);
    }

    @After
    public void clearProcessState() throws Exception {
        // Parse's destroy is called reflectively, so the next test's app start initializes Parse
        // again.
        Method destroy = Class.forName("com.parse.Parse").getDeclaredMethod("destroy");
        destroy.setAccessible(true);
        destroy.invoke(null);
        clearStatics(DatabaseManager.class, CommonParams.class, AnalyticsTracker.class,
                DrawableManager.class, Crashlytics.class, OneSignal.class, Apptentive.class, AndroidLogger.class);
        StubServers.reset();
    }

    /** Clears the caches these classes keep for the life of the process. */
    protected static void clearStatics(Class<?>... types) throws Exception {
        for (Class<?> type : types) {
            for (Field field : type.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                // Lets private statics be read and written; final fields are only read, or emptied
                // in place, never reassigned.
                field.setAccessible(true);
                // Read before the type checks, so a final collection or map can be cleared in
                // place.
                Object value = field.get(null);
                // Booleans go to false, other primitives keep their value, non-final references
                // become null, and final collections and maps are emptied. A final field of any
                // other type is left as it is.
                if (field.getType() == boolean.class) {
                    field.setBoolean(null, false);
                } else if (field.getType().isPrimitive()) {
                    continue;
                } else if (!Modifier.isFinal(field.getModifiers())) {
                    field.set(null, null);
                } else if (value instanceof Collection) {
                    ((Collection<?>) value).clear();
                } else if (value instanceof Map) {
                    ((Map<?, ?>) value).clear();
                }
            }
        }
    }

    /** The time of day the app shows, in the conference's time zone, for hour:00 UTC on day+N of the sample data. */
    protected static String shownTime(int day, int utcHour) {
        // Today is taken in UTC, so the date doesn't shift with the machine's zone. Example: day
        // 10, hour 8 gives 08:00 UTC ten days from today. Berlin is UTC+1 in winter and UTC+2 in
        // summer, so the text is "9:00 AM" or "10:00 AM".
        ZonedDateTime utc = LocalDate.now(ZoneOffset.UTC).plusDays(day).atTime(utcHour, 0).atZone(ZoneOffset.UTC);
        // Locale.ENGLISH fixes "AM" and "PM" whatever the machine's locale.
        return DateTimeFormatter.ofPattern("h:mm a", Locale.ENGLISH).format(utc.withZoneSameInstant(ZoneId.of("Europe/Berlin")));
    }

    /** Runs what the main looper has due, as the device would. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper, as the device would, until the condition holds. */
    protected static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Gives up after 15 seconds. Each pass runs due looper work before checking, then sleeps
        // 20 ms so background threads can post results.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        // Reached only when time runs out, which fails the test.
        fail("timed out waiting");
    }
}

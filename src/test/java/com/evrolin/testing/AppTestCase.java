/*
 * Gives every dealer-API test class a running StubServer and helpers for Robolectric's main
 * looper. The server lives for the whole class in a static field, and resetServer runs before
 * every test. Tokens issued in one test therefore never reach the next, and each test that needs
 * the API must call signIn first. waitFor and waitForTables poll by idling the looper, because
 * results posted from background threads run only when it is idled.
 */
package com.evrolin.testing;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.allevex.android.evrolin.EvroLinApplication;
import com.evrolin.database.LocalDatabase;
import com.evrolin.database.TableNames;
import com.evrolin.stubserver.StubServer;

import java.util.concurrent.Callable;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;

/**
 * Base for tests that reach the dealer API: one StubServer per test class, the app pointed at it
 * through the evrolin.api.url property, and the server reset to its seed before each test.
 * Subclasses add @RunWith(RobolectricTestRunner.class).
 */
public abstract class AppTestCase {
    protected static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start();
        System.setProperty("evrolin.api.url", server.baseUrl());
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
        System.clearProperty("evrolin.api.url");
    }

    @Before
    public void resetServer() {
        server.reset();
    }

    /** Signs in as the seed dealer through the app's own Client, so the tokens are stored. */
    protected void signIn() {
        // The credentials must match the dealer in the server's seed data; any reply other than
        // "Success" fails the test at once.
        assertEquals("Success", EvroLinApplication.getInst().getClient().authenticate("dealer", "secret"));
    }

    /** Runs what was posted to the (paused) main looper. */
    protected static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles the main looper until the condition holds (AsyncTasks finish on real threads and post
     * their results); fails after 10 seconds.
     */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // The deadline is checked only after the condition, so a condition that holds on the last
        // pass still succeeds. Each pass sleeps 20 ms so that background threads can progress.
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            idle();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            Thread.sleep(20);
        }
    }

    /** The initial load fills the tables on background threads; each list leaves the cache once written. */
    protected static void waitForTables() throws Exception {
        LocalDatabase db = EvroLinApplication.getInst().getLocalDatabase();
        // table.first is the key the cache files each table's values under; the wait ends only
        // when every table's cached list is empty.
        waitFor(() -> TableNames.sqlTables.stream().allMatch(table -> db.temporaryCache.getValues(table.first, Object.class).isEmpty()));
    }

    /** The text of a TextView found under parent (an activity's views: its window's decor view). */
    protected static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    protected static String text(Activity activity, int id) {
        return text(activity.getWindow().getDecorView(), id);
    }
}

/*
 * Shared Robolectric helpers. startServer runs StandInServer from two test resource files and
 * routes JVM HTTP through it as a proxy. runTasksInPlace makes AsyncTask work synchronous, and
 * idle and waitFor drain the main looper. tabIntent and startTab read a tab's content intent from
 * the lock screen's ShadowTabHost, so tests can build a tab activity the way TabHost would. Tests
 * call runTasksInPlace and startServer before starting any activity that fetches.
 */
package com.mimerel.lockscreen;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TabHost;

import com.mimerel.lockscreen.activity.TabParentActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTabHost;

import stubs.StandInServer;

/** What the tests share: the stand-in server, the host's part in starting tabs, waiting. */
public final class TestSupport {

    /** Starts the stand-in server on a free loopback port and points the JVM's proxy at it. */
    public static HttpServer startServer() throws IOException {
        // Port 0 lets the system choose a free port. The resource paths resolve against the
        // working directory, so tests run from the module root.
        HttpServer server = StandInServer.start(0, Paths.get("src/test/resources/places.txt"), Paths.get("src/test/resources/stories.txt"));
        // These proxy properties send plain HTTP URL connections in this JVM to the server,
        // whatever host they name. They stay set for later tests in the same JVM.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
        return server;
    }

    /** AsyncTasks run their background part in place, so a test can idle the main looper and check. */
    public static void runTasksInPlace() {
        // Runnable::run executes each task on the calling thread, so the background work is done
        // before execute returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    public static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    public static void idle() {
        // Runs every task queued on the paused main looper, including tasks that earlier ones
        // post.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 500 rounds of idle plus a 10 ms sleep, about five seconds in all. Each round idles
        // first, so callbacks posted from other threads get run before the check.
        for (int i = 0; i < 500; i++) {
            idle();
            if (done.getAsBoolean())
                return;
            Thread.sleep(10);
        }
        fail("timed out");
    }

    /** The content intent of the lock screen's tab, as TabHost would start it. */
    public static Intent tabIntent(TabParentActivity lockScreen, String tag) {
        // The tag must match one the lock screen registered, exactly as written.
        TabHost.TabSpec spec = ((ShadowTabHost) Shadow.extract(lockScreen.getTabHost())).getSpecByTag(tag);
        return ((ShadowTabHost.ShadowTabSpec) Shadow.extract(spec)).getContentAsIntent();
    }

    /** Starts the lock screen, then the activity of its tab as TabHost would. */
    public static <T extends Activity> T startTab(String tag, Class<T> tabClass) {
        // A fresh lock screen comes first because the tab intent is read from its tab host.
        TabParentActivity lockScreen = Robolectric.buildActivity(TabParentActivity.class).setup().get();
        return Robolectric.buildActivity(tabClass, tabIntent(lockScreen, tag)).setup().get();
    }
}

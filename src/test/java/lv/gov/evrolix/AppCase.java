/*
 * Base for Robolectric tests that run the app the way a user does. A test serves a data file from
 * the stub server, launches the activity named by the launcher intent, and then works through
 * helpers that find, tap, type into and read views of the fragment in R.id.content.
 * resetSharedState clears static fields before each test and stopServer shuts the server after it.
 * await polls while idling the main looper, for work that finishes on other threads.
 */
package lv.gov.evrolix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ApiServer;

/**
 * Starts the app as Android does (the manifest's launcher intent) against the stub API server, and
 * drives it as a user does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppCase {

    /**
     * A path relative to the working directory of the test run. Its lastModified time, in seconds,
     * is what the stub server returns as update_timestamp.
     */
    static final File BUNDLED = new File("src/main/res/raw/data.json");

    HttpServer server;
    MainActivity activity;

    @Before
    public void resetSharedState() {
        // These statics otherwise carry values from one test into the next.
        Loader.LAST_REFRESH = 0;
        MainActivity.DATA_UPDATE_AVAILABLE_SINCE = 0;
    }

    @After
    public void stopServer() {
        if (server != null)
            server.stop(0);
    }

    /**
     * The old server is stopped first so that the port from the "stub.port" system property is
     * free for the new one.
     */
    void serve(File data) throws Exception {
        stopServer();
        server = ApiServer.start(Integer.getInteger("stub.port"), data);
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    MainActivity start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("lv.gov.evrolix");
        // The activity class is taken from the manifest's launcher intent; the cast below fails if
        // that class is not MainActivity.
        Class<? extends Activity> main = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup() takes the activity through create, start and resume, and the idle that follows
        // runs work posted to the main looper.
        activity = (MainActivity) Robolectric.buildActivity(main, launch).setup().get();
        idle();
        return activity;
    }

    /** A start after a stored refresh: the update check answers and the Dashboard stays. */
    MainActivity startRefreshed() throws Exception {
        // A nonzero "last-update" in seconds makes MainActivity treat this start as coming after a
        // stored refresh, so FIRST_LAUNCH is false.
        prefs().edit().putLong("last-update", System.currentTimeMillis() / 1000).commit();
        serve(BUNDLED);
        start();
        // resetSharedState set this value to 0, so a positive value shows that this test's update
        // check has answered.
        await(() -> MainActivity.DATA_UPDATE_AVAILABLE_SINCE > 0);
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds with 50 ms sleeps give roughly ten seconds before the test fails.
        for (int i = 0; i < 200; i++) {
            idle();
            if (condition.getAsBoolean())
                return;
            Thread.sleep(50);
        }
        fail("timed out");
    }

    Fragment screen() {
        return activity.getSupportFragmentManager().findFragmentById(R.id.content);
    }

    <T extends View> T view(int id) {
        return screen().getView().findViewById(id);
    }

    String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    void tap(int id) {
        view(id).performClick();
        idle();
    }

    void back() {
        activity.getSupportFragmentManager().popBackStackImmediate();
        idle();
    }

    ListView list() {
        return view(R.id.listview);
    }

    Node row(int pos) {
        // The cast fails when the current screen is not a List.
        return ((List) screen()).mAdapter.getItem(pos);
    }

    View rowView(int pos) {
        // Each call builds a new row view with no recycled view, so it shows the adapter's current
        // data.
        return list().getAdapter().getView(pos, null, list());
    }

    String rowText(int pos, int id) {
        return ((TextView) rowView(pos).findViewById(id)).getText().toString();
    }

    int rowCount() {
        return ((List) screen()).mAdapter.getCount();
    }

    void tapRow(int pos) {
        // No row view is passed, and the position also serves as the row id.
        list().performItemClick(null, pos, pos);
        idle();
    }

    /** The names of the rows on screen, header letters included. */
    ArrayList<String> names() {
        ArrayList<String> names = new ArrayList<>();
        for (int i = 0; i < rowCount(); i++)
            names.add(row(i).name);
        return names;
    }

    void type(String query) {
        ((TextView) view(R.id.searcher)).setText(query);
        idle();
    }

    Intent started() {
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The next started intent, or the one inside it when it is a chooser. */
    void assertStarted(String action, String data) {
        Intent intent = started();
        // A chooser wraps the real intent in EXTRA_INTENT, so the action and data checks run
        // against the inner intent.
        if (Intent.ACTION_CHOOSER.equals(intent.getAction()))
            intent = intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(action, intent.getAction());
        assertEquals(data, intent.getDataString());
    }
}

/*
 * Runs Api.Builder calls against the stub server that startRefreshed serves with the bundled data.
 * The tests cover a synchronous call, a later build cancelling a pending one, the loader view's
 * visibility around a call, and Api.md5's digest.
 */
package lv.gov.evrolix;

import static org.junit.Assert.*;

import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;
import org.junit.Test;

/** Api calls against the stub API server. */
public class ApiTest extends AppCase {

    @Test
    public void buildSynchronousReturnsTheServersJson() throws Exception {
        startRefreshed();
        JSONObject[] result = new JSONObject[1];
        // The synchronous call runs on its own thread, while await keeps idling the main looper
        // until that thread ends.
        Thread call = new Thread(() -> result[0] = new Api.Builder(activity).addMethod("get_last_update").buildSynchronous());
        call.start();
        await(() -> !call.isAlive());
        // The stub server reports the bundled file's modification time in whole seconds as
        // update_timestamp.
        assertEquals(BUNDLED.lastModified() / 1000, result[0].getJSONObject("data").getLong("update_timestamp"));
    }

    @Test
    public void newReadCallCancelsThePendingOne() throws Exception {
        startRefreshed();
        ArrayList<String> answered = new ArrayList<>();
        new Api.Builder(activity).addMethod("get_last_update").setResponseListener(r -> answered.add("first")).build();
        new Api.Builder(activity).addMethod("get_objects").setResponseListener(r -> answered.add("second")).build();
        await(() -> !answered.isEmpty());
        // After the first answer arrives, the test waits and idles once more, so a late answer to
        // the first call would still land in the list before it is checked.
        Thread.sleep(300);
        idle();
        assertEquals(Arrays.asList("second"), answered);
    }

    @Test
    public void loaderShowsWhileTheCallRuns() throws Exception {
        startRefreshed();
        View loader = new View(activity);
        loader.setVisibility(View.GONE);
        JSONObject[] result = new JSONObject[1];
        new Api.Builder(activity).addMethod("get_objects").setLoader(loader).setResponseListener(r -> result[0] = r).build();
        // The loader turns visible as soon as build returns, before any answer arrives.
        assertEquals(View.VISIBLE, loader.getVisibility());
        await(() -> result[0] != null);
        assertEquals(View.GONE, loader.getVisibility());
        assertTrue(result[0].getJSONObject("data").has("3411"));
    }

    @Test
    public void md5IsTheHexDigestOfTheUtf8Bytes() throws Exception {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Api.md5("abc"));
        assertEquals("0cc175b9c0f1b6a831c399e269772661", Api.md5("a"));
        // A non-ASCII input checks that the digest is taken over the string's UTF-8 bytes.
        assertEquals("6204282e4b48cef87bbcf25eb8212ba8", Api.md5("Rīga"));
    }
}

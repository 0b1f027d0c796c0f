/*
 * Tests the app's start against a stub API server: the first data load from the bundled data or a
 * cache file, the update check that compares the server's data time with the stored "last-update",
 * the refresh that loads, stores and caches server data, and the offline error dialog. The
 * server's update timestamp is the served file's modification time in seconds, so tests control it
 * by the file they serve. State in MainActivity's static fields (mNodes,
 * DATA_UPDATE_AVAILABLE_SINCE, LAST_UPDATE) survives from one start to the next, so tests reset it
 * before a second start where a stale value would make an assertion or wait pass too early.
 */
package lv.gov.evrolix;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** The start, the update check, the data refresh and the network error. */
public class StartTest extends AppCase {

    /**
     * Writes the JSON to a new temp file; its modification time, set by this write, becomes the
     * update timestamp the stub server reports.
     */
    static File dataFile(String json) throws IOException {
        File file = File.createTempFile("data", ".json");
        // The file is only removed when the JVM exits, so it stays readable for the server during
        // the whole test.
        file.deleteOnExit();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(json);
        }
        return file;
    }

    @Test
    public void startShowsDashboardWithBundledDataThenTheCache() throws Exception {
        startRefreshed();
        assertTrue(screen() instanceof Dashboard);
        // every item of the bundled data but the one with template_name "file"
        assertEquals(34, MainActivity.mNodes.size());

        // A cache file in the files directory takes precedence over the bundled data on the next
        // start, so the one item written here becomes the only node.
        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "cache"))) {
            writer.write("{\"data\":{\"a\":{\"id\":5,\"parent_id\":1,\"template_name\":\"menu\",\"name\":\"No kešatmiņas\"}}}");
        }
        start();
        assertEquals(1, MainActivity.mNodes.size());
        assertEquals("No kešatmiņas", MainActivity.mNodes.get(0).name);
    }

    @Test
    public void newerServerDataReplacesDashboardWithOldInfo() throws Exception {
        // An empty data set is enough: only the file's fresh modification time matters, and it is
        // newer than any stored last-update, so OldInfo replaces the Dashboard.
        File data = dataFile("{\"data\":{}}");
        serve(data);
        start();
        await(() -> screen() instanceof OldInfo);
        assertEquals(data.lastModified() / 1000, MainActivity.DATA_UPDATE_AVAILABLE_SINCE);

        // data loaded after the file's time: the Dashboard stays
        MainActivity.DATA_UPDATE_AVAILABLE_SINCE = 0;
        // Storing the file's own time as last-update makes the server data not newer (equal, not
        // greater); the field was reset to 0 above so the await below waits for this start's check
        // instead of passing on the old value.
        prefs().edit().putLong("last-update", data.lastModified() / 1000).commit();
        start();
        await(() -> MainActivity.DATA_UPDATE_AVAILABLE_SINCE > 0);
        assertTrue(screen() instanceof Dashboard);
    }

    @Test
    public void refreshLoadsServerDataStoresItAndReturnsToDashboard() throws Exception {
        // an image server that counts the requests for an embassy's image
        AtomicInteger imageRequests = new AtomicInteger();
        byte[] png = Files.readAllBytes(new File("src/main/assets/embassies/berlin.png").toPath());
        // Port 0 lets the system pick a free port, read back below to build the image link.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        images.createContext("/", exchange -> {
            imageRequests.incrementAndGet();
            exchange.sendResponseHeaders(200, png.length);
            exchange.getResponseBody().write(png);
            exchange.close();
        });
        images.start();
        String link = "http://127.0.0.1:" + images.getAddress().getPort() + "/riga.png";
        // Seven items: the "file" item and the one with an empty template name are not kept as
        // nodes, so five nodes result, while the cache keeps all seven raw items.
        serve(dataFile("{\"data\":{"
                + "\"1\":{\"id\":61,\"parent_id\":1,\"template_id\":0,\"template_name\":\"menu\",\"name\":\"Jauna izvēlne\"},"
                + "\"2\":{\"id\":62,\"parent_id\":61,\"template_id\":2,\"template_name\":\"article\",\"name\":\"Jauns raksts\"},"
                + "\"3\":{\"id\":63,\"parent_id\":62,\"template_name\":\"file\",\"name\":\"bilde.png\"},"
                + "\"4\":{\"id\":64,\"parent_id\":62,\"template_name\":\"\",\"name\":\"Bez veidnes\"},"
                + "\"5\":{\"id\":341,\"parent_id\":34,\"template_id\":8,\"template_name\":\"country\",\"name\":\"Vācija\"},"
                + "\"6\":{\"id\":3411,\"parent_id\":341,\"template_id\":4,\"template_name\":\"embassy\",\"name\":\"Vēstniecība\",\"image_link\":\"" + link + "\"},"
                + "\"7\":{\"id\":3412,\"parent_id\":341,\"template_id\":4,\"template_name\":\"embassy\",\"name\":\"Bez attēla\",\"image_link\":null}}}"));
        start();
        await(() -> screen() instanceof OldInfo);
        // Taken in seconds before the refresh, so the stored last-update must be at or after it.
        long before = System.currentTimeMillis() / 1000;

        tap(R.id.refresh);
        await(() -> screen() instanceof Dashboard);

        // the embassy image is fetched once, and shown from Glide's cache with the server gone
        await(() -> imageRequests.get() == 1);
        // With the image server stopped, the image can only come from a cache, and the request
        // count staying at 1 proves it.
        images.stop(0);
        tap(R.id.dash_consular_help);
        tap(R.id.embassies);
        tapRow(1);
        tapRow(0);
        assertEquals("Vēstniecība", text(R.id.embassyName));
        await(() -> ((ImageView) view(R.id.image)).getDrawable() != null);
        assertEquals(1, imageRequests.get());

        assertEquals(5, MainActivity.mNodes.size());
        assertEquals("Jauna izvēlne", MainActivity.mNodes.get(0).name);
        long stored = prefs().getLong("last-update", 0);
        assertTrue(stored >= before);
        assertEquals(stored, MainActivity.LAST_UPDATE);
        JSONObject cache = new JSONObject(new String(Files.readAllBytes(new File(activity.getFilesDir(), "cache").toPath()), "UTF-8"));
        assertEquals(7, cache.getJSONObject("data").length());

        // a later start reads the cache, not the bundled data
        MainActivity.mNodes.clear();
        start();
        assertEquals(5, MainActivity.mNodes.size());
    }

    /** A start with no server: the update check fails. */
    AlertDialog startOffline() throws Exception {
        stopServer();
        // Clears dialogs from earlier starts so the await below sees only the dialog of this
        // start.
        ShadowAlertDialog.reset();
        start();
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void networkErrorDialogRetriesOrLeavesTheScreen() throws Exception {
        AlertDialog dialog = startOffline();
        assertEquals(activity.getString(R.string.offlineCaption), shadowOf(dialog).getTitle().toString());
        Fragment dashboard = screen();

        // Cancel pops the back stack
        tap(R.id.dash_risks);
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertSame(dashboard, screen());

        // with an empty back stack, Cancel shows a new Dashboard
        dialog = startOffline();
        dashboard = screen();
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertTrue(screen() instanceof Dashboard);
        assertNotSame(dashboard, screen());

        // OK retries the same call: with the server up, its answer arrives
        dialog = startOffline();
        // The server is started again before OK so the retried call reaches it.
        serve(BUNDLED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen() instanceof OldInfo);
    }
}

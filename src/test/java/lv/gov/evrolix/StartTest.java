package lv.gov.evrolix;

import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 1 to 4: the start, the update check, the data refresh and the network error. */
public class StartTest extends AppCase {

    static File dataFile(String json) throws IOException {
        File file = File.createTempFile("data", ".json");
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

        try (FileWriter writer = new FileWriter(new File(activity.getFilesDir(), "cache"))) {
            writer.write("{\"data\":{\"a\":{\"id\":5,\"parent_id\":1,\"template_name\":\"menu\",\"name\":\"No kešatmiņas\"}}}");
        }
        start();
        assertEquals(1, MainActivity.mNodes.size());
        assertEquals("No kešatmiņas", MainActivity.mNodes.get(0).name);
    }

    @Test
    public void newerServerDataReplacesDashboardWithOldInfo() throws Exception {
        File data = dataFile("{\"data\":{}}");
        serve(data);
        start();
        await(() -> screen() instanceof OldInfo);
        assertEquals(data.lastModified() / 1000, MainActivity.DATA_UPDATE_AVAILABLE_SINCE);

        // data loaded after the file's time: the Dashboard stays
        MainActivity.DATA_UPDATE_AVAILABLE_SINCE = 0;
        prefs().edit().putLong("last-update", data.lastModified() / 1000).commit();
        start();
        await(() -> MainActivity.DATA_UPDATE_AVAILABLE_SINCE > 0);
        assertTrue(screen() instanceof Dashboard);
    }

    @Test
    public void refreshLoadsServerDataStoresItAndReturnsToDashboard() throws Exception {
        serve(dataFile("{\"data\":{"
                + "\"1\":{\"id\":61,\"parent_id\":1,\"template_id\":0,\"template_name\":\"menu\",\"name\":\"Jauna izvēlne\"},"
                + "\"2\":{\"id\":62,\"parent_id\":61,\"template_id\":2,\"template_name\":\"article\",\"name\":\"Jauns raksts\"},"
                + "\"3\":{\"id\":63,\"parent_id\":62,\"template_name\":\"file\",\"name\":\"bilde.png\"},"
                + "\"4\":{\"id\":64,\"parent_id\":62,\"template_name\":\"\",\"name\":\"Bez veidnes\"}}}"));
        start();
        await(() -> screen() instanceof OldInfo);
        long before = System.currentTimeMillis() / 1000;

        tap(R.id.refresh);
        await(() -> screen() instanceof Dashboard);

        assertEquals(2, MainActivity.mNodes.size());
        assertEquals("Jauna izvēlne", MainActivity.mNodes.get(0).name);
        long stored = prefs().getLong("last-update", 0);
        assertTrue(stored >= before);
        assertEquals(stored, MainActivity.LAST_UPDATE);
        JSONObject cache = new JSONObject(new String(java.nio.file.Files.readAllBytes(new File(activity.getFilesDir(), "cache").toPath()), "UTF-8"));
        assertEquals(4, cache.getJSONObject("data").length());

        // a later start reads the cache, not the bundled data
        MainActivity.mNodes.clear();
        start();
        assertEquals(2, MainActivity.mNodes.size());
    }

    /** A start with no server: the update check fails. */
    AlertDialog startOffline() throws Exception {
        stopServer();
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
        serve(BUNDLED);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        await(() -> screen() instanceof OldInfo);
    }
}

/*
 * Drives the consular help and embassy screens against the bundled data, starting from the
 * Dashboard after a stored refresh. The tests check which intents a tap starts (calls, mail
 * through a chooser, a map query), how the embassy country list filters, and what tapping a
 * country opens depending on how many embassies it has. They also check the nearest-embassy list
 * built from a simulated location, and which optional parts the embassy screen shows or hides.
 */
package lv.gov.evrolix;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.Arrays;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Consular help, the embassies, the nearest ones, the embassy screen, help rows. */
public class EmbassiesTest extends AppCase {

    /**
     * The shared path for these tests: Dashboard, then consular help, then the embassies list.
     */
    void openEmbassies() throws Exception {
        startRefreshed();
        tap(R.id.dash_consular_help);
        tap(R.id.embassies);
    }

    @Test
    public void consularHelpCallsWritesAndOpensItsLists() throws Exception {
        startRefreshed();
        tap(R.id.dash_consular_help);
        assertEquals(activity.getString(R.string.dash_consular_help), text(R.id.actionbar_title));
        tap(R.id.help_call);
        assertStarted(Intent.ACTION_CALL, "tel:0037126337711");
        tap(R.id.help_write);
        // peek leaves the chooser in the queue, so assertStarted still reads it and unwraps the
        // mail intent inside.
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).peekNextStartedActivity().getAction());
        assertStarted(Intent.ACTION_SENDTO, "mailto:palidziba@mfa.gov.lv");

        tap(R.id.consular_can_help);
        assertEquals(Arrays.asList("Pazaudēta pase", "Aizturēšana"), names());
        back();
        tap(R.id.embassies);
        assertEquals("Latvijas vēstniecības", text(R.id.actionbar_title));
    }

    @Test
    public void embassiesFilterAndOpenByTheNumberOfEmbassies() throws Exception {
        openEmbassies();
        // Letter headers are rows of their own, so the first country sits at row 1 and Vācija at
        // row 5.
        assertEquals(Arrays.asList("A", "Amerikas Savienotās Valstis", "Andora", "Austrālija", "V", "Vācija"), names());
        assertEquals("United States", rowText(1, R.id.countryEng));

        // by name or synonym; no match shows the not-found text; the clear button empties the field
        type("deutsch");
        assertEquals(Arrays.asList("V", "Vācija"), names());
        // Each type call replaces the whole query, so every result here depends only on the query
        // just typed.
        type("usa");
        assertEquals(Arrays.asList("A", "Amerikas Savienotās Valstis"), names());
        type("andorra x");
        assertEquals(0, rowCount());
        assertEquals(View.VISIBLE, view(R.id.cantFindCountry).getVisibility());
        tap(R.id.clear);
        assertEquals("", text(R.id.searcher));
        // After clearing, the full list is back: two headers and four countries.
        assertEquals(6, rowCount());

        // one embassy: the Embassy screen
        tapRow(5);
        assertTrue(screen() instanceof Embassy);
        assertEquals("Vācija", text(R.id.actionbar_title));
        back();
        // several: a list of them
        tapRow(1);
        assertEquals(Arrays.asList("Latvijas Republikas vēstniecība ASV", "Latvijas goda konsulāts Ņujorkā"), names());
        assertEquals("Ņujorka", rowText(1, R.id.city));
        back();
        // none: node 26's text and the help row
        tapRow(2);
        assertEquals("Andora", text(R.id.actionbar_title));
        assertTrue(row(0).linkDescription.toString().startsWith("Šajā valstī Latvijai nav vēstniecības."));
        // View type 8 is the help row that follows the country's text.
        assertEquals(8, row(1).viewType);
        back();
        tapRow(3);
        // A different country with no embassy gets a different text from the one Andora shows.
        assertTrue(row(0).linkDescription.toString().startsWith("Latvijas vēstnieks šai valstij atrodas citā valstī."));
    }

    @Test
    public void nearestListsEmbassiesByDistanceOrTellsTheLocationIsUnknown() throws Exception {
        openEmbassies();
        tap(R.id.search_nearby);
        // Before any location permission or fix exists, the nearby search shows this toast and
        // leaves the list empty.
        assertEquals("Nespēju noteikti atrašanās vietu", ShadowToast.getTextOfLatestToast());
        assertEquals(0, rowCount());
        back();

        // The permission, an enabled GPS provider and a simulated fix together give
        // getCurrentLocation a last known location to return.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.4835);
        // This point lies 0.01 degrees of longitude from the Berlin embassy, about 680 m at this
        // latitude, so that distance shows in metres with three digits, while the American one
        // shows in kilometres with four.
        here.setLongitude(13.2889);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).simulateLocation(here);

        tap(R.id.search_nearby);
        assertEquals("Tuvākās pārstāvniecības", text(R.id.actionbar_title));
        // Rows are ordered by distance, nearest first.
        assertEquals(Arrays.asList("Latvijas Republikas vēstniecība Vācijā", "Latvijas Republikas vēstniecība ASV"), names());
        assertEquals("Berlīne", rowText(0, R.id.country));
        assertTrue(rowText(0, R.id.distance).matches("\\d{3}m"));
        assertTrue(rowText(1, R.id.distance).matches("\\d{4}km"));
        tapRow(1);
        assertEquals("Latvijas Republikas vēstniecība ASV", text(R.id.embassyName));
    }

    @Test
    public void embassyScreenShowsWhatTheEmbassyHas() throws Exception {
        openEmbassies();
        tapRow(5);
        assertEquals("Latvijas Republikas vēstniecība Vācijā", text(R.id.embassyName));
        assertEquals("Reinerzstraße 40-41, 14193 Berlin", text(R.id.address));
        assertNotNull(((ImageView) view(R.id.image)).getDrawable());
        assertEquals("Jānis Bērziņš", text(R.id.embassador));
        assertEquals(View.VISIBLE, view(R.id.otherInfo).getVisibility());

        tap(R.id.showMap);
        // The map query carries the embassy's own coordinates and name, not the simulated
        // location.
        assertStarted(Intent.ACTION_VIEW, "geo:0,0?q=52.4835,13.2789 (Latvijas Republikas vēstniecība Vācijā)");
        tap(R.id.help_call_emb);
        assertStarted(Intent.ACTION_CALL, "tel:+493082600222");
        tap(R.id.help_write_emb);
        assertStarted(Intent.ACTION_SENDTO, "mailto:embassy.germany@mfa.gov.lv");

        // "Tel" calls, "Fakss" is only shown, "@" mails, other kinds are skipped
        LinearLayout contacts = view(R.id.contacts);
        assertEquals(3, contacts.getChildCount());
        contacts.getChildAt(0).performClick();
        assertStarted(Intent.ACTION_CALL, "tel:+493082600222");
        assertFalse(contacts.getChildAt(1).hasOnClickListeners());
        contacts.getChildAt(2).performClick();
        assertStarted(Intent.ACTION_SENDTO, "mailto:embassy.germany@mfa.gov.lv");

        // a consulate with no map point, image, ambassador, other info or contacts
        back();
        tapRow(1);
        tapRow(1);
        assertEquals("Latvijas goda konsulāts Ņujorkā", text(R.id.embassyName));
        for (int id : new int[] {R.id.showMap, R.id.image, R.id.embassador, R.id.embassadorLabel, R.id.otherInfo, R.id.contacts})
            assertEquals(View.GONE, view(id).getVisibility());
    }

    @Test
    public void helpRowsCallAndWrite() throws Exception {
        startRefreshed();
        tap(R.id.help_call);
        // The Dashboard's help rows start a different number than the consular help screen does.
        assertStarted(Intent.ACTION_CALL, "tel:0000000000");
        tap(R.id.help_write);
        assertStarted(Intent.ACTION_SENDTO, "mailto:help@consular.example");

        tap(R.id.dash_consular_help);
        tap(R.id.embassies);
        tapRow(2);
        // Row 1 of Andora's list is the help row. Its buttons are clicked on a freshly built row
        // view, and the number they call differs from the Dashboard's.
        View help = rowView(1);
        help.findViewById(R.id.help_call).performClick();
        assertStarted(Intent.ACTION_CALL, "tel:0037120000000");
        help.findViewById(R.id.help_write).performClick();
        assertStarted(Intent.ACTION_SENDTO, "mailto:help@consular.example");
    }
}

/*
 * Walks the List screens reached from the Dashboard after a stored refresh: info, the travel
 * advice menus with their articles and links, risks, search, the visa-free table and the country
 * list. Rows are read through the adapter's Node objects and freshly built row views. A final test
 * checks List.upperASCII, the folding used for matching.
 */
package lv.gov.evrolix;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;

/** The List screens reached from the Dashboard. */
public class ListScreensTest extends AppCase {

    @Test
    public void infoShowsNode4TextAndLogos() throws Exception {
        startRefreshed();
        tap(R.id.dash_info);
        assertEquals("Par lietotni", text(R.id.actionbar_title));
        // The info screen has an article row of view type 1 followed by a logos row of view type
        // 9.
        assertEquals(2, rowCount());
        assertEquals(1, row(0).viewType);
        assertTrue(rowText(0, R.id.text).contains("palīdz sagatavoties ceļojumam"));
        assertEquals(9, row(1).viewType);
    }

    @Test
    public void travelAdviceMenusArticlesAndLinks() throws Exception {
        startRefreshed();
        tap(R.id.dash_travel_advices);
        assertEquals(Arrays.asList("Pase", "Vīzas", "Apdrošināšana", "Vakcinācija", "Valstu informācija",
                "Drošība ceļojumā", "Konsulārais reģistrs", "Ārlietu ministrija", "Vēstniecības"), names());

        // a menu row opens its children
        tapRow(0);
        assertEquals("Pase", text(R.id.actionbar_title));
        assertEquals(Arrays.asList("Pases derīgums"), names());
        back();

        // an article row: title, HTML text and its link
        assertEquals("Drošība ceļojumā", rowText(5, R.id.title));
        assertEquals("Pirms ceļojuma uzzini, kāda ir situācija galamērķī.", rowText(5, R.id.text).trim());
        // The link shows its caption, not its target.
        assertEquals("Riski", rowText(5, R.id.link));

        // a link to a node id opens that list, "0" the consular register, a URL the browser
        rowView(5).findViewById(R.id.link).performClick();
        idle();
        assertEquals(Arrays.asList("Ēģipte", "Ukraina"), names());
        back();
        rowView(6).findViewById(R.id.link).performClick();
        idle();
        assertTrue(screen() instanceof ConsularRegister);
        back();
        rowView(7).findViewById(R.id.link).performClick();
        assertStarted(Intent.ACTION_VIEW, "https://www.mfa.gov.lv");

        // a link element (templateId 5) opens the node it names
        tapRow(8);
        assertEquals("Latvijas vēstniecības", text(R.id.actionbar_title));
    }

    @Test
    public void risksShowTheSituationOfACountry() throws Exception {
        startRefreshed();
        tap(R.id.dash_risks);
        assertEquals(Arrays.asList("Ēģipte", "Ukraina"), names());
        tapRow(1);
        assertEquals("Ukraina", text(R.id.actionbar_title));
        // View type 3 is the situation row, and its whole view is the TextView read below.
        assertEquals(3, row(0).viewType);
        assertEquals("Ceļot uz Ukrainu nav ieteicams.", ((TextView) rowView(0)).getText().toString().trim());
    }

    @Test
    public void searchListsMatchesUnderTheirParentsAndOpensThem() throws Exception {
        startRefreshed();
        tap(R.id.dash_search);
        // Search shows no rows until something is typed.
        assertEquals(0, rowCount());

        type("pase");
        // articles show under their parent's title; the menu "Pase" itself is no search result
        assertEquals(2, rowCount());
        assertEquals("Pase", rowText(0, R.id.title));
        assertTrue(rowText(0, R.id.text).contains("derīga vēl sešus mēnešus"));
        assertEquals("Kā konsuls var palīdzēt", rowText(1, R.id.title));

        // a risk and an embassy are found too
        type("ukrain");
        assertEquals("Brīdinājumi par situāciju valstī", row(0).linkTitle);
        // Words typed without diacritics still match, because queries and node text are both
        // folded by upperASCII.
        type("vestnieciba vacija");
        assertEquals(3411, row(0).id);

        // With two letters and no match, the not-found text stays hidden; with three it shows.
        type("zz");
        assertEquals(View.GONE, view(R.id.cantFindCountry).getVisibility());
        type("zzz");
        assertEquals(View.VISIBLE, view(R.id.cantFindCountry).getVisibility());

        type("pase");
        tapRow(0);
        assertEquals("Pase", text(R.id.actionbar_title));
        assertEquals(Arrays.asList("Pases derīgums"), names());
    }

    @Test
    public void visaFreeTableFiltersUnderLetterHeaders() throws Exception {
        startRefreshed();
        tap(R.id.dash_travel_advices);
        tapRow(1);
        tapRow(0);
        assertEquals("Bezvīzu ceļošana", text(R.id.actionbar_title));
        // Čīle sits under the header C, so headers use the folded first letter.
        assertEquals(Arrays.asList("A", "Albānija", "B", "Brazīlija", "C", "Čīle"), names());
        // In this table the countryEng field holds the visa-free period.
        assertEquals("90 dienas 180 dienu periodā", rowText(3, R.id.countryEng));

        type("bra");
        assertEquals(Arrays.asList("B", "Brazīlija"), names());
        type("xyz");
        assertEquals(0, rowCount());
        assertEquals(View.VISIBLE, view(R.id.cantFindCountry).getVisibility());
        assertEquals(activity.getString(R.string.cant_find_country), text(R.id.cantFindCountry));
    }

    @Test
    public void countryListFiltersAndOpensACountry() throws Exception {
        startRefreshed();
        tap(R.id.dash_travel_advices);
        tapRow(4);
        assertEquals(Arrays.asList("E", "Ēģipte", "V", "Vācija"), names());
        assertEquals("Germany", rowText(3, R.id.countryEng));
        type("vac");
        assertEquals(Arrays.asList("V", "Vācija"), names());
        tapRow(1);
        assertEquals("Vācija", text(R.id.actionbar_title));
        assertEquals(Arrays.asList("Ceļošana uz Vāciju"), names());
    }

    @Test
    public void upperASCIIDropsMarksCaseHyphensAndTrims() {
        // Marks are dropped and letters upper-cased, hyphens are removed, outer spaces are
        // trimmed, and the digit 0 becomes the letter O.
        assertEquals("EGIPTE", List.upperASCII("Ēģipte"));
        assertEquals("GVINEJABISAVA", List.upperASCII("Gvineja-Bisava"));
        assertEquals("CILE", List.upperASCII(" čīle "));
        assertEquals("DOO", List.upperASCII("d00"));
    }
}

/*
 * Checks Date's relative "before" texts, its day words and dates measured against midnight in the
 * portal zone, and the offsets that setTz returns. setTz changes a zone that Date shares across
 * calls, so deviceZone puts the device's default zone back after each test.
 */
package lv.gov.evrolix;

import static org.junit.Assert.*;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Date's texts, day bounds and zones. */
@RunWith(RobolectricTestRunner.class)
public class DateTest {

    final Context context = RuntimeEnvironment.getApplication();
    /**
     * Date works in seconds, not milliseconds.
     */
    final long now = System.currentTimeMillis() / 1000;

    @After
    public void deviceZone() {
        Date.setTz(TimeZone.getDefault().getID());
    }

    String show(long value, int format) {
        return Date.show(value, true, context, format);
    }

    @Test
    public void beforeTextsCountMinutesHoursAndDays() {
        // Counts are whole units rounded down: 90 s reads as one minute, 150 s (2.5 minutes) as 2,
        // 7300 s as 2 hours, and 200000 s (about 2.3 days) as 2 days.
        assertEquals("pirms minūtes", show(now - 90, Date.BEFORE));
        assertEquals("pirms 2 minūtēm", show(now - 150, Date.BEFORE));
        assertEquals("pirms stundas", show(now - 3600, Date.BEFORE));
        assertEquals("pirms 2 stundām", show(now - 7300, Date.BEFORE));
        assertEquals("pirms dienas", show(now - 90000, Date.BEFORE));
        assertEquals("pirms 2 dienām", show(now - 200000, Date.BEFORE));
    }

    @Test
    public void dayWordsAndDatesFollowThePortalZonesMidnight() {
        // a zone where it is now about 18:00, so that the afternoon half of the day is tested
        int offset = 18 - Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
        // Offsets above +14 hours do not exist, so they wrap back by a day. For example, at 02:00
        // UTC the offset is 16, which becomes -8.
        if (offset > 14)
            offset -= 24;
        // Etc zone names invert the sign, so Etc/GMT-3 is three hours ahead of UTC, as the setTz
        // test's 10800 shows.
        String zone = offset > 0 ? "Etc/GMT-" + offset : "Etc/GMT+" + -offset;
        Date.setTz(zone);
        Calendar midnight = Calendar.getInstance(TimeZone.getTimeZone(zone));
        midnight.set(Calendar.HOUR_OF_DAY, 0);
        midnight.set(Calendar.MINUTE, 0);
        midnight.set(Calendar.SECOND, 0);
        midnight.set(Calendar.MILLISECOND, 0);
        // Midnight plus 1800 s is 00:30 today in the chosen zone, so one hour earlier is 23:30
        // yesterday and the day bound lies between the two values.
        long today = midnight.getTimeInMillis() / 1000 + 1800;

        assertTrue(Date.isToday(today));
        assertFalse(Date.isToday(today - 3600));
        assertTrue(Date.isYesterday(today - 3600));
        assertFalse(Date.isYesterday(today));

        assertEquals("šodien", show(today, Date.WITHOUT_TIME));
        assertEquals("vakar", show(today - 3600, Date.WITHOUT_TIME));
        assertEquals("rīt", show(today + 86400, Date.WITHOUT_TIME));
        SimpleDateFormat day = new SimpleDateFormat("d. MMM", Locale.getDefault());
        day.setTimeZone(TimeZone.getTimeZone(zone));
        long older = today - 3 * 86400;
        // Days before yesterday show as "d. MMM" in the default locale, formatted in the portal
        // zone.
        assertEquals(day.format(new java.util.Date(older * 1000)), show(older, Date.WITHOUT_TIME));

        assertEquals("šodien 00:30", show(today, Date.STANDART));
        // With false as the second argument, the day word is left out and only the time remains.
        assertEquals("00:30", Date.show(today, false, context, Date.STANDART));
        assertEquals(day.format(new java.util.Date(older * 1000)) + " 00:30", show(older, Date.STANDART));
        assertEquals("00:30", show(today, Date.HHMM));
        assertEquals(new SimpleDateFormat("EEEE", Locale.getDefault()).format(new java.util.Date(today * 1000)), Date.getWeekDay(today));
    }

    @Test
    public void setTzAndGetTzDiffGiveTheOffsetsInSeconds() {
        int phone = TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 1000;
        Date.TzChange change = Date.setTz("Etc/GMT-3");
        assertEquals(10800, change.portalOffset);
        // phoneOffset is 0 when the device's offset equals the portal's; otherwise it is the
        // device's offset in seconds.
        assertEquals(phone == 10800 ? 0 : phone, change.phoneOffset);
        assertEquals(10800, Date.getTzDiff().portalOffset);
    }
}

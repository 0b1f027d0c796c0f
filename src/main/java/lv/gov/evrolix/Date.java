/*
 * Formats Unix timestamps given in seconds into display strings, judged against the current day in
 * a chosen time zone. setTz points the shared calendars and most of the formatters at one zone,
 * and getTzDiff reports how the phone's zone compares to it. Every method writes into the same
 * static Calendars and StringBuilder, so each call overwrites what the previous one left and calls
 * must not run concurrently. show returns a new String, so later calls do not change an earlier
 * result.
 */
package lv.gov.evrolix;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

public class Date {

    /**
     * Format selectors for show, valued 1 to 6; any other value makes show return an empty string.
     */
    public static final int STANDART = 1;
    public static final int WITHOUT_TIME = STANDART + 1;
    public static final int BEFORE = STANDART + 2;
    public static final int CELEBRATION_FORMAT = STANDART + 3;
	public static final int HHMM = STANDART + 4;
	public static final int FULL_FORMAT = STANDART + 5;


	/**
	 * Filled from resources on the first show call and never reset afterwards.
	 */
	private static String TODAY;
	private static String YESTERDAY;
	private static String TOMORROW;

    static final SimpleDateFormat weekdayOutput    = new SimpleDateFormat( "EEEE", Locale.getDefault() );
    static final SimpleDateFormat dyoutput         = new SimpleDateFormat( "d.MMM yyyy", Locale.getDefault() );
	static final SimpleDateFormat doutput          = new SimpleDateFormat( "d. MMM", Locale.getDefault() );
	static final SimpleDateFormat celebrationOutput = new SimpleDateFormat( "d. MMMM", Locale.getDefault() );
    static final SimpleDateFormat output           = new SimpleDateFormat( "HH:mm", Locale.getDefault() );
	/**
	 * Holds the timestamp being formatted; its zone, set by setTz, is what getTzDiff and setTz
	 * report as the portal zone.
	 */
	static final Calendar calendarInstance = Calendar.getInstance();
	/**
	 * Reset to now and cut back to midnight by the day checks.
	 */
	static final Calendar calendarCompare  = Calendar.getInstance();
	/**
	 * Shared buffer that show clears and refills on each call.
	 */
	static final StringBuilder tmp = new StringBuilder();
	/**
	 * Milliseconds in 24 hours, used to step from one day bound to the next.
	 */
	static private final long oneDay = 86400000;

	public static String show( long timestamp, boolean includeDayName, Context context )
	{
		return show( timestamp, includeDayName, context, STANDART );
	}

	/**
	 * Result of a zone comparison: offsets are in seconds, and display names use the long form,
	 * with daylight saving chosen for the instant in calendarInstance.
	 */
	public static class TzChange
	{
		public int phoneOffset;
		public int portalOffset;
		public String phoneDisplayName, portalDisplayName;

		public TzChange( String phoneDisplayName, int phoneOffset, String portalDisplayName, int portalOffset )
		{
			this.phoneDisplayName = phoneDisplayName;
			this.phoneOffset = phoneOffset;
			this.portalDisplayName = portalDisplayName;
			this.portalOffset = portalOffset;
		}
	}

	/**
	 * Reads calendarInstance's zone without changing it. phoneOffset is 0 when the phone's current
	 * offset equals that zone's raw offset, and otherwise the phone offset in seconds; for
	 * example, a phone at +3 h (10800000 ms) against a raw +2 h (7200000 ms) gives 10800.
	 * portalOffset includes daylight saving at calendarInstance's time.
	 */
	public static TzChange getTzDiff()
	{
		Calendar c = Calendar.getInstance();
		TimeZone phoneTimeZone = c.getTimeZone();
		int phoneTz = phoneTimeZone.getOffset( System.currentTimeMillis() );
		String phoneDisplayName = phoneTimeZone.getDisplayName( phoneTimeZone.inDaylightTime(calendarInstance.getTime()), TimeZone.LONG );

		int portalTz = calendarInstance.getTimeZone().getOffset( calendarInstance.getTimeInMillis() ) / 1000;
		String portalDisplayName = calendarInstance.getTimeZone().getDisplayName( calendarInstance.getTimeZone().inDaylightTime(calendarInstance.getTime()), TimeZone.LONG);

		int phoneToPortalOffset = 0;
		if( phoneTz != calendarInstance.getTimeZone().getRawOffset() )
			phoneToPortalOffset = phoneTz / 1000;

		return new TzChange( phoneDisplayName, phoneToPortalOffset, portalDisplayName, portalTz );
	}

	/**
	 * Gives the same result as getTzDiff, but only after switching zones; TimeZone.getTimeZone
	 * falls back to GMT for an unknown id. Only calendarInstance, calendarCompare, output, doutput
	 * and celebrationOutput move, while weekdayOutput and dyoutput keep the device zone.
	 */
	public static TzChange setTz( String timezone )
	{
		Calendar c = Calendar.getInstance();
		TimeZone phoneTimeZone = c.getTimeZone();
		int phoneTz = phoneTimeZone.getOffset( System.currentTimeMillis() );
		String phoneDisplayName = phoneTimeZone.getDisplayName( phoneTimeZone.inDaylightTime(calendarInstance.getTime()), TimeZone.LONG );

		TimeZone tz = TimeZone.getTimeZone( timezone );

		calendarInstance.setTimeZone( tz );
		int portalTz = tz.getOffset( calendarInstance.getTimeInMillis() ) / 1000;
		String portalDisplayName = calendarInstance.getTimeZone().getDisplayName( tz.inDaylightTime(calendarInstance.getTime()), TimeZone.LONG );

		int phoneToPortalOffset = 0;
		if( phoneTz != calendarInstance.getTimeZone().getRawOffset() )
			phoneToPortalOffset = phoneTz / 1000;

		calendarCompare.setTimeZone( tz );
		output.setTimeZone( tz );
		doutput.setTimeZone( tz );
		celebrationOutput.setTimeZone( tz );

		return new TzChange( phoneDisplayName, phoneToPortalOffset, portalDisplayName, portalTz );
	}

	/**
	 * Today runs from midnight of the current date in calendarCompare's zone to oneDay later.
	 */
	public static boolean isToday( long value )
	{
		value *= 1000;
		calendarInstance.setTimeInMillis( value );
		calendarCompare.setTimeInMillis( System.currentTimeMillis() );
		// Both hour fields and AM_PM are cleared, since any one left set would still fix the hour.
		// The compare time then resolves to midnight today in the portal zone.
		calendarCompare.clear( Calendar.HOUR );
		calendarCompare.clear( Calendar.HOUR_OF_DAY );
		calendarCompare.clear( Calendar.AM_PM );
		calendarCompare.clear( Calendar.MINUTE );
		calendarCompare.clear( Calendar.SECOND );
		calendarCompare.clear( Calendar.MILLISECOND );
		final long today = calendarCompare.getTimeInMillis();
		final long tomorrow = today+(oneDay);

		// A timestamp exactly at midnight belongs to the day that starts there.
		return value >= today && value < tomorrow;
	}

	/**
	 * Yesterday ends just before today's midnight, so midnight itself counts as today.
	 */
	public static boolean isYesterday( long value )
	{
		value *= 1000;
		calendarInstance.setTimeInMillis( value );
		calendarCompare.setTimeInMillis( System.currentTimeMillis() );
		calendarCompare.clear( Calendar.HOUR );
		calendarCompare.clear( Calendar.HOUR_OF_DAY );
		calendarCompare.clear( Calendar.AM_PM );
		calendarCompare.clear( Calendar.MINUTE );
		calendarCompare.clear( Calendar.SECOND );
		calendarCompare.clear( Calendar.MILLISECOND );
		final long today = calendarCompare.getTimeInMillis();
		final long yesterday = today-(oneDay);

		return value >= yesterday && value < today;
	}

	/**
	 * Uses weekdayOutput, which setTz leaves in the device zone, and gives the full weekday name
	 * for the default locale.
	 */
	public static String getWeekDay( long value )
	{
		value *= 1000;
		calendarInstance.setTimeInMillis( value );
		return weekdayOutput.format( calendarInstance.getTime() );
	}

	/**
	 * Fills tmp for the requested format and returns its text; on any exception it prints the
	 * trace and returns whatever was appended before the failure.
	 */
	public static String show( long value, boolean includeDayName, Context context, int format )
	{
		tmp.delete( 0, tmp.length() );

		try
		{
			if( TODAY == null )
			{
				TODAY = context.getString( R.string.today );
				YESTERDAY = context.getString( R.string.yesterday );
				TOMORROW = context.getString( R.string.tomorrow );
			}

			value *= 1000;
			final long realNow = System.currentTimeMillis();
			calendarInstance.setTimeInMillis( value );
			calendarCompare.setTimeInMillis( realNow );
			final java.util.Date date = calendarInstance.getTime();
			// Seconds elapsed since the timestamp, negative for future times; only BEFORE reads
			// it.
			final long    delta = ( realNow - value ) / 1000;
			calendarCompare.clear( Calendar.HOUR );
			calendarCompare.clear( Calendar.HOUR_OF_DAY );
			calendarCompare.clear( Calendar.AM_PM );
			calendarCompare.clear( Calendar.MINUTE );
			calendarCompare.clear( Calendar.SECOND );
			calendarCompare.clear( Calendar.MILLISECOND );
			final long today = calendarCompare.getTimeInMillis();
			final long yesterday = today-(oneDay);
			final long tomorrow = today+(oneDay);
			// Bounds for the three named days; each window includes its start and excludes its
			// end.
			final long twoDaysFromNow = today+(oneDay*2);

			boolean isYesterday = value >= yesterday && value < today;
			boolean isToday = value >= today && value < tomorrow;
			boolean isTomorrow = value >= tomorrow && value < twoDaysFromNow;

			switch( format )
			{
				// Returns straight from the case, giving the dyoutput date, a space, then the time
				// in HH:mm.
				case FULL_FORMAT: return tmp.append( dyoutput.format( date ) )
										   .append( " " )
									       .append( output.format( date ) )
											.toString();
				case HHMM:
					return output.format( date );

				case BEFORE:
					// Example: delta 150 gives 150 / 60 = 2, and minutes_ago with {minutes}
					// replaced by 2; delta 30 gives 0 by the same route.
					if( delta >= 0 && delta < 3600 ) // minutes
					{
						int minutes = (int) Math.floor( delta / 60 );

						if( minutes == 1 )
							tmp.append( context.getString( R.string.minute_ago ) );
						else
							tmp.append( context.getString( R.string.minutes_ago ).replace( "{minutes}", String.valueOf( minutes ) ) );
					}
					else if( delta < 86400 ) // hours
					{
						// Reached for delta from 3600 to 86399, and also for any negative delta,
						// since the first test rejects it; for example, delta 7300 gives 2 hours.
						int hours = (int) Math.floor( delta / 3600 );

						if( hours == 1 )
							tmp.append( context.getString( R.string.hour_ago ) );
						else
							tmp.append( context.getString( R.string.hours_ago ).replace( "{hours}", String.valueOf( hours ) ) );
					}
					else if( delta >= 86400 && delta < 172800 ) // TODO: add string
						tmp.append( "pirms dienas" );
					else
					{
						// Example: delta 259200 gives 3 days and the days_ago text.
						int days = (int) Math.floor( delta / (60*60*24) );

						if( days > 1 )
							tmp.append( context.getString( R.string.days_ago ).replace( "{days}", String.valueOf( days ) ) );
						else
							tmp.append( context.getString(R.string.day_ago ) );
					}

				break;

				// Day labels only, with no time; other dates use doutput.
				case WITHOUT_TIME:
					if( isToday )
						tmp.append( context.getString( R.string.today ) );
					else if( isYesterday )
						tmp.append( context.getString( R.string.yesterday ) );
					else if( isTomorrow )
						tmp.append( context.getString( R.string.tomorrow ) );
					else
						tmp.append( doutput.format( date ) );
					break;

				case CELEBRATION_FORMAT:
					tmp.append( celebrationOutput.format( date ) );
					break;

				// With includeDayName false, the today, yesterday and tomorrow branches add
				// nothing and leave just the time; other dates get the doutput date and a space
				// before the time.
				case STANDART:
					if( isToday )
						tmp.append( includeDayName ? context.getString( R.string.today ) : "" ).append( includeDayName ? " " : "" );
					else if( isYesterday )
						tmp.append( includeDayName ? context.getString( R.string.yesterday ) : "" ).append( includeDayName ? " " : "" );
					else if( isTomorrow )
						tmp.append( includeDayName ? context.getString( R.string.tomorrow ) : "" ).append( includeDayName ? " " : "" );
					else
						tmp.append( doutput.format( date ) ).append( " " );
					tmp.append( output.format( date ) );
					break;
			}

		}
		catch( Exception e )
		{
			e.printStackTrace();
		}

		return tmp.toString();
	}

}

/*
 * Tests two parts of the stored data. The first is the app's own content provider, registered
 * under its authority, where the row URI returned by insert selects and deletes just that row. The
 * second is DeviceEvent, which turns a calendar cursor row into vCalendar text and parses
 * vCalendar text back into ContentValues. The default time zone is switched for the event test and
 * put back afterwards.
 */
package com.aldenex.infra.persistenceData;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.aldenex.infra.persistenceData.ApplicationContentProvider.SynchronizedContacts;

import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StoredDataTest
{
	@Test
	public void aRowOfTheAppDataIsReadAndDeletedByItsUri()
	{
		Robolectric.setupContentProvider(ApplicationContentProvider.class, "com.aldenex.infra.persistencedata");
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		// insert returns the new row's URI. The second row is there to show that querying and
		// deleting by that URI touch only the first.
		Uri first = resolver.insert(SynchronizedContacts.CONTENT_URI, deviceId("11"));
		resolver.insert(SynchronizedContacts.CONTENT_URI, deviceId("12"));

		assertEquals("[11]", deviceIds(resolver.query(first, null, null, null, null)));
		assertEquals(1, resolver.delete(first, null, null));
		assertEquals("[12]", deviceIds(resolver.query(SynchronizedContacts.CONTENT_URI, null, null, null, null)));
		// A path the provider does not know deletes nothing and returns 0 rather than throwing.
		assertEquals(0, resolver.delete(Uri.parse("content://com.aldenex.infra.persistencedata/Unknown"), null, null));
	}

	@Test
	public void aCalendarEventKeepsItsFieldsAndItsTimeInUtc()
	{
		TimeZone zone = TimeZone.getDefault();
		// A zone other than UTC shows that the start time is written in UTC rather than local
		// time. The finally block restores the old zone so later tests in the same JVM are
		// unaffected.
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Istanbul"));
		try
		{
			// 2026-12-17 12:00 UTC, with no location and no description
			MatrixCursor row = new MatrixCursor(new String[] {"_id", "title", "dtstart", "dtend", "visibility",
				"eventLocation", "description", "hasAlarm"});
			row.addRow(new Object[] {7, "Lunch", 1797508800000L, 1797512400000L, "3", null, null, 0});
			row.moveToFirst();
			String vCalendar = (String) new DeviceEvent(row).formatDeviceData();
			assertTrue(vCalendar, vCalendar.contains("DTSTART:20261217T120000Z\r\n"));
			// The null location and description must not appear as the text null.
			assertFalse(vCalendar, vCalendar.contains("null"));

			// the last line may end without a newline
			DeviceEvent event = new DeviceEvent("BEGIN:VCALENDAR\nVERSION:1.0\nBEGIN:VEVENT\nSUMMARY:Lunch\n"
					+ "DTSTART:20261217T120000Z\nEND:VEVENT\nEND:VCALENDAR");
			// Parsing back must give the same milliseconds the cursor row held, so the UTC
			// conversion round-trips.
			assertEquals(Long.valueOf(1797508800000L), event.getDeviceDataCV().getAsLong("dtstart"));
			assertEquals("Lunch", event.getDeviceDataCV().getAsString("title"));
		}
		finally
		{
			TimeZone.setDefault(zone);
		}
	}

	private static ContentValues deviceId(String id)
	{
		ContentValues values = new ContentValues();
		values.put(SynchronizedContacts.DEVICE_ID, id);
		return values;
	}

	private static String deviceIds(Cursor cursor)
	{
		StringBuilder ids = new StringBuilder();
		while (cursor.moveToNext())
			ids.append(ids.length() == 0 ? "" : ",").append(cursor.getString(cursor.getColumnIndex(SynchronizedContacts.DEVICE_ID)));
		// The cursor is closed here, so each query result can be passed in directly.
		cursor.close();
		return "[" + ids + "]";
	}
}

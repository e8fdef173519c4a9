/*
 * Keeps the app's meeting data in a local SQLite database with four tables: numbers picked for
 * syncing, a log of sent and received meeting requests with their status, scheduled meeting times
 * with their coordinates, and a copy of the phone's contact numbers beside their formatted form.
 * Most methods open the database, run one query or change, and close it before returning, so
 * callers hold no connection between calls. Schedule rows and meeting rows are linked only by
 * equal scheduled-time text and contact text. relaunchAlarms walks the schedule, sets two exact
 * alarms for each future row that has a matching meeting, and deletes past rows and marks their
 * meetings Missed. realignScheduleTable renumbers schedule ids from 1 along the way.
 */
package com.telrivex.meetapp;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDatabaseLockedException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.ContactsContract;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.joda.time.Seconds;
import org.joda.time.format.DateTimeFormat;
import org.joda.time.format.DateTimeFormatter;

/**
 * Extends SQLiteOpenHelper, which calls onCreate the first time the database file is opened and
 * onUpgrade when the stored version is lower than DATABASE_VERSION.
 */
public class MeetAppDatabaseHelper extends SQLiteOpenHelper {

	// Database Version
	private static final int DATABASE_VERSION = 2;

	// Database Name
	private static final String DATABASE_NAME = "meetapp_db";

	// Table names
	private static final String TABLE_SYNC = "sync_table";
	/**
	 * Meeting log with one row per request sent or received, holding its place, times, travel
	 * time, status and agenda.
	 */
	private static final String TABLE_MY_MEETINGS = "my_meetings_table";
	/**
	 * Scheduled meetings hold a contact, a time text and coordinates, and their _id values are
	 * renumbered by realignScheduleTable.
	 */
	private static final String TABLE_SCHEDULE = "schedule_table";
	/**
	 * Phone contact numbers as read from the contacts provider, each stored next to its formatted
	 * version for lookups in getContactNameByNumber.
	 */
	private static final String TABLE_CONTACTS_COPY = "contacts_copy_table";

	// Column names for TABLE_SYNC
	private static final String KEY_NUMBER = "number";

	// Column names for TABLE_MY_MEETINGS
	private static final String KEY_TO_OR_FROM = "to_or_from";
	/**
	 * Read back with getInt, and insertPendingMeeting stores 1 in it.
	 */
	private static final String KEY_SENT_OR_RECEIVED = "sent_or_received";
	/**
	 * Together with KEY_TO_OR_FROM, this text selects a meeting in getMeetingDetails and
	 * updateMeetingStatusByContact.
	 */
	private static final String KEY_REQ_TIME = "req_timestamp";
	/**
	 * Kept as text and matched by exact string equality, and relaunchAlarms parses it with the
	 * pattern dd/MM/yyyy HH:mm:ss.
	 */
	private static final String KEY_SCHED_TIME = "schedule_time";
	/**
	 * Coordinates are stored as text, so filters on them match only the same string form, for
	 * example the output of Double.toString.
	 */
	private static final String KEY_LAT = "lat";
	private static final String KEY_LON = "lon";
	/**
	 * relaunchAlarms treats this value as seconds and multiplies it by 1000.
	 */
	private static final String KEY_TIME_TO_TRAVEL = "time_to_travel";
	private static final String KEY_PLACE_NAME = "place_name";
	private static final String KEY_STATUS = "status";
	private static final String KEY_AGENDA = "agenda";

	// Column name for contacts on the phone
	private static final String KEY_LOCAL = "local";
	/**
	 * Holds the number after utils.formatPhoneNumber, the same form the sync table stores.
	 */
	private static final String KEY_E164 = "e164";

	// Primary key column shared by all tables
	private static final String KEY_VAL = "_id";

	/**
	 * Default reminder offset of 600000 ms, which is 10 minutes, used when the preference
	 * sp_notify_offset has no value.
	 */
	static final int TEN_MINUTES_MS = 600000;

	/**
	 * Cached schedule row count, and only getScheduleCount writes it here, so it lags behind
	 * inserts and deletes until that method runs again.
	 */
	public static int scheduleCount = 0;

	// SQL for creating TABLE_SYNC
	private String createSyncTableSql = "CREATE TABLE " + TABLE_SYNC + "("
			+ KEY_VAL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_NUMBER + " TEXT" + ");";

	// SQL for creating TABLE_MY_MEETINGS
	private String createMeetingsTableSql = "CREATE TABLE " + TABLE_MY_MEETINGS + "("
			+ KEY_VAL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TO_OR_FROM + " TEXT, "
			+ KEY_SENT_OR_RECEIVED + " INTEGER, "
			+ KEY_REQ_TIME + " TEXT, "
			+ KEY_SCHED_TIME + " TEXT, "
			+ KEY_LAT + " TEXT, "
			+ KEY_LON + " TEXT, "
			+ KEY_TIME_TO_TRAVEL + " BIGINT, "
			+ KEY_PLACE_NAME + " TEXT, "// place name for log display
			+ KEY_STATUS + " TEXT, "// for log display
			+ KEY_AGENDA + " TEXT" + ");";

	// SQL for creating TABLE_SCHEDULE
	private String createScheduleTableSql = "CREATE TABLE IF NOT EXISTS " + TABLE_SCHEDULE + "("
			+ KEY_VAL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_TO_OR_FROM + " TEXT, "
			+ KEY_SCHED_TIME + " TEXT, "
			+ KEY_LAT + " TEXT, "
			+ KEY_LON + " TEXT"
			+ ");";

	// SQL for creating TABLE_CONTACTS_COPY
	private String createContactsCopyTableSql = "CREATE TABLE IF NOT EXISTS " + TABLE_CONTACTS_COPY + "("
			+ KEY_VAL + " INTEGER PRIMARY KEY AUTOINCREMENT, "
			+ KEY_LOCAL + " TEXT, "
			+ KEY_E164 + " TEXT"
			+ ");";

	private MeetAppHelper utils;
	private NotificationHelper missedHandler;
	/**
	 * Used for the contacts provider, shared preferences, the alarm service and the pending
	 * intents in syncContacts and relaunchAlarms.
	 */
	private Context context;

	//setting up the database
	public MeetAppDatabaseHelper(Context context) {
		// Passing version 2 makes the framework call onUpgrade for a database that was created at
		// version 1.
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		utils = new MeetAppHelper(context);
		missedHandler = new NotificationHelper(context);
		this.context = context;
	}

	/**
	 *  Creates all the tables we will need in our database
	 *  @param db the database we will use
	 */
	@Override
	public void onCreate(SQLiteDatabase db) {
		// Runs only when no database file exists yet, and it creates all four tables, so a fresh
		// install never goes through onUpgrade.
		db.execSQL(createSyncTableSql);
		db.execSQL(createMeetingsTableSql);
		db.execSQL(createScheduleTableSql);
		db.execSQL(createContactsCopyTableSql);
	}

	/**
	 *  Adds the new tables when we are upgrading the version value
	 *  @param db the database we will use
	 *  @param oldVersion the old database version
	 *  @param newVersion the new database version
	 */
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		//adds the new tables
		if (oldVersion < 2) {
			// Version 1 databases have no contacts copy table, and its SQL uses IF NOT EXISTS, so
			// running it when the table is present does not fail.
			db.execSQL(createContactsCopyTableSql);
		}
	}

	public void addSyncNumber(String number) {
		// The number is formatted before it is stored, so getSyncEntries can look it up in the
		// formatted column of the contacts copy.
		String tempNumber = utils.formatPhoneNumber(number);
		SQLiteDatabase database = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_NUMBER, tempNumber);
		database.insert(TABLE_SYNC, null, values);
		database.close();
	}

	/**
	 *  Gets the sync entries, i.e. the people chosen to sync with.
	 *  @return a list of all the synced numbers with their contact names
	 */
	public ArrayList<ContactItem> getSyncEntries() {
		ArrayList<ContactItem> contacts = new ArrayList<>();
		SQLiteDatabase database = this.getReadableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_SYNC;

		Cursor cursor = database.rawQuery(selectQuery, null);

		// An empty sync table leaves moveToFirst false and returns an empty list.
		if (cursor.moveToFirst()) {
			do {
				ContactItem item = new ContactItem();
				item.setNumber(utils.formatPhoneNumber(cursor.getString(cursor.getColumnIndex(KEY_NUMBER))));
				// The stored formatted number is looked up in the contacts copy, which returns the
				// on-phone number or the text "No. not found", and that result is passed to
				// utils.getContactName.
				item.setName(utils.getContactName(getContactNameByNumber(cursor
						.getString(cursor.getColumnIndex(KEY_NUMBER)))));
				contacts.add(item);
			} while (cursor.moveToNext());
		}
		cursor.close();
		database.close();
		return contacts;
	}

	public int getScheduleCount() {
		SQLiteDatabase d = this.getReadableDatabase();
		Cursor c = d.rawQuery("SELECT * FROM " + TABLE_SCHEDULE, null);
		// Counts every row by stepping a full SELECT instead of using COUNT.
		int count = c.getCount();
		c.close();
		d.close();
		// The cached static is refreshed on each call before the count is returned.
		scheduleCount = count;
		return count;
	}

	public void resetSyncTable() {
		SQLiteDatabase d = this.getWritableDatabase();
		// The sync table's SQL has no IF NOT EXISTS, so it must be dropped before it is created
		// again, and dropping it also restarts its AUTOINCREMENT ids.
		d.execSQL("DROP TABLE IF EXISTS " + TABLE_SYNC);
		d.execSQL(createSyncTableSql);
		d.close();
	}

	public void resetMeetingsTable() {
		SQLiteDatabase d = this.getWritableDatabase();
		d.execSQL("DROP TABLE IF EXISTS " + TABLE_MY_MEETINGS);
		d.execSQL(createMeetingsTableSql);
		d.close();
		// The schedule is emptied too, so no schedule row is left pointing at a time whose meeting
		// row is gone.
		resetScheduleTable();
	}

	public void resetScheduleTable() {
		SQLiteDatabase d = this.getWritableDatabase();
		d.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULE);
		d.execSQL(createScheduleTableSql);
		d.close();
	}

	public void deleteMeeting(int id) {
		try {
			SQLiteDatabase d = this.getWritableDatabase();
			String query = "DELETE FROM " + TABLE_MY_MEETINGS + " WHERE " + KEY_VAL + " = "
					+ Integer.toString(id);
			d.execSQL(query);
			d.close();
		} catch (Exception e) {
			// Failures are only printed, and the caller gets no sign of whether a row was deleted.
			e.printStackTrace();
		}
	}

	public void deleteScheduleByLocation(LatLng latLng) {
		// The coordinates must equal the stored text exactly, so 52.5 matches a lat of "52.5" but
		// not "52.50". Every schedule row at that place is removed, whatever its contact or time.
		String curLat = Double.toString(latLng.latitude);
		String curLon = Double.toString(latLng.longitude);

		SQLiteDatabase d = this.getWritableDatabase();
		d.delete(TABLE_SCHEDULE,
				KEY_LAT + " = ? AND " + KEY_LON + " = ?",
				new String[] { curLat, curLon });
		d.close();
	}

	/**
	 * timeToArrive goes into the travel-time column, which relaunchAlarms reads as seconds.
	 */
	public void insertMeeting(String toOrFrom, int sentOrRec, String timestamp,
			String scheduledTime, String lat, String lon, String placeName,
			long timeToArrive, String status, String agenda) {
		SQLiteDatabase d = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_TO_OR_FROM, toOrFrom);
		values.put(KEY_SENT_OR_RECEIVED, sentOrRec);
		values.put(KEY_REQ_TIME, timestamp);
		values.put(KEY_SCHED_TIME, scheduledTime);
		values.put(KEY_LAT, lat);
		values.put(KEY_LON, lon);
		values.put(KEY_TIME_TO_TRAVEL, timeToArrive);
		values.put(KEY_STATUS, status);
		values.put(KEY_PLACE_NAME, placeName);
		values.put(KEY_AGENDA, agenda);
		// Inserting Row
		d.insert(TABLE_MY_MEETINGS, null, values);
		d.close(); // Closing database connection
	}

	public void updateMeetingStatusByContact(String contact, String reqTimestamp, String newStatus) {
		SQLiteDatabase d = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, newStatus);

		// Only the status changes. Every row with this contact and request timestamp is updated,
		// and a miss updates nothing.
		d.update(TABLE_MY_MEETINGS, values, KEY_TO_OR_FROM + " = ? AND " + KEY_REQ_TIME + " = ?",
				new String[] { contact, reqTimestamp });
		d.close();
	}

	public void updateStatusById(int id, String newStatus) {
		try {
			SQLiteDatabase d = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_STATUS, newStatus);

			// Only the status column of the row with this _id changes. A missing id updates
			// nothing, and errors are only printed.
			d.update(TABLE_MY_MEETINGS, values, KEY_VAL + " = ?", new String[] { Integer.toString(id) });
			d.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void deleteMeetingsByContact(String sender) {
		try {
			SQLiteDatabase d = this.getWritableDatabase();
			// Removes every meeting row for this contact but leaves its schedule rows in place.
			d.delete(TABLE_MY_MEETINGS, KEY_TO_OR_FROM + " = ?", new String[] { sender });
			d.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public ContentValues getMeetingDetails(String key, String timestamp) {
		ContentValues detailsPair = new ContentValues();
		SQLiteDatabase d = this.getReadableDatabase();
		String query = "SELECT " + KEY_PLACE_NAME + ", " + KEY_LAT + ", " + KEY_LON + ", "
				+ KEY_SCHED_TIME + ", " + KEY_TIME_TO_TRAVEL + ", " + KEY_STATUS + ", " + KEY_VAL
				+ ", " + KEY_SENT_OR_RECEIVED + " FROM " + TABLE_MY_MEETINGS + " WHERE "
				+ KEY_TO_OR_FROM + " = ? AND " + KEY_REQ_TIME + " = ?";
		// Only the first matching row is read. With no match the returned ContentValues is empty,
		// so callers must check for a key before reading it.
		Cursor c = d.rawQuery(query, new String[] { key, timestamp });
		if (c.moveToFirst()) {
			detailsPair.put(KEY_PLACE_NAME, c.getString(c.getColumnIndex(KEY_PLACE_NAME)));
			detailsPair.put(KEY_LAT, c.getString(c.getColumnIndex(KEY_LAT)));
			detailsPair.put(KEY_LON, c.getString(c.getColumnIndex(KEY_LON)));
			detailsPair.put(KEY_SCHED_TIME, c.getString(c.getColumnIndex(KEY_SCHED_TIME)));
			detailsPair.put(KEY_TIME_TO_TRAVEL,
					c.getInt(c.getColumnIndex(KEY_TIME_TO_TRAVEL)));
			detailsPair.put(KEY_SENT_OR_RECEIVED,
					c.getInt(c.getColumnIndex(KEY_SENT_OR_RECEIVED)));
			detailsPair.put(KEY_STATUS, c.getString(c.getColumnIndex(KEY_STATUS)));
			// _id is returned as a string, not as an integer.
			detailsPair.put(KEY_VAL, c.getString(c.getColumnIndex(KEY_VAL)));
		}
		c.close();
		d.close();
		return detailsPair;
	}

	/**
	 * Each row becomes one ContentValues holding every column, and on an error the rows collected
	 * so far are returned.
	 */
	public ArrayList<ContentValues> getMeetingsForContact(String key) {
		ArrayList<ContentValues> meetings = new ArrayList<>();
		try {
			SQLiteDatabase d = this.getReadableDatabase();
			String query = "SELECT * FROM " + TABLE_MY_MEETINGS + " WHERE " + KEY_TO_OR_FROM
					+ " = ?";
			Cursor c = d.rawQuery(query, new String[] { key });
			if (c.moveToFirst()) {
				do {
					ContentValues detailsPair = new ContentValues();

					detailsPair.put(KEY_PLACE_NAME,
							c.getString(c.getColumnIndex(KEY_PLACE_NAME)));
					detailsPair.put(KEY_LAT, c.getString(c.getColumnIndex(KEY_LAT)));
					detailsPair.put(KEY_LON, c.getString(c.getColumnIndex(KEY_LON)));
					detailsPair.put(KEY_SCHED_TIME,
							c.getString(c.getColumnIndex(KEY_SCHED_TIME)));
					detailsPair.put(KEY_TIME_TO_TRAVEL,
							c.getLong(c.getColumnIndex(KEY_TIME_TO_TRAVEL)));
					detailsPair.put(KEY_SENT_OR_RECEIVED,
							c.getInt(c.getColumnIndex(KEY_SENT_OR_RECEIVED)));
					detailsPair.put(KEY_REQ_TIME,
							c.getString(c.getColumnIndex(KEY_REQ_TIME)));
					detailsPair.put(KEY_STATUS, c.getString(c.getColumnIndex(KEY_STATUS)));
					detailsPair.put(KEY_VAL, c.getString(c.getColumnIndex(KEY_VAL)));
					detailsPair.put(KEY_AGENDA, c.getString(c.getColumnIndex(KEY_AGENDA)));

					meetings.add(detailsPair);
				} while (c.moveToNext());
			}
			c.close();
			d.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return meetings;
	}

	public void insertScheduledMeeting(List<Integer> dateTime, LatLng latLng, String recipient) {
		// dateTime holds year, month, day, hour and minute in that order
		DateTime dt = new DateTime().withYear(dateTime.get(0)).withMonthOfYear(dateTime.get(1))
				.withDayOfMonth(dateTime.get(2)).withHourOfDay(dateTime.get(3))
				.withMinuteOfHour(dateTime.get(4)).withSecondOfMinute(0).withMillisOfSecond(0);
		// relaunchAlarms parses this text with the pattern dd/MM/yyyy HH:mm:ss, and a row in any
		// other form makes parseDateTime throw and ends that pass.
		String schedTime = utils.formatDateTime(dt);

		ContentValues schedValues = new ContentValues();
		schedValues.put(KEY_TO_OR_FROM, recipient);
		schedValues.put(KEY_SCHED_TIME, schedTime);
		schedValues.put(KEY_LAT, Double.toString(latLng.latitude));
		schedValues.put(KEY_LON, Double.toString(latLng.longitude));

		SQLiteDatabase d = this.getWritableDatabase();
		d.insert(TABLE_SCHEDULE, null, schedValues);
		d.close();
	}

	/**
	 * Unlike insertScheduledMeeting, the time and coordinates are stored exactly as given, so
	 * callers must pass them in the string forms that the lookups compare against.
	 */
	public void insertSchedule(String timeString, String lat, String lon, String sender) {
		SQLiteDatabase d = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_TO_OR_FROM, sender);
		values.put(KEY_SCHED_TIME, timeString);
		values.put(KEY_LAT, lat);
		values.put(KEY_LON, lon);
		// Inserting Row
		d.insert(TABLE_SCHEDULE, null, values);
		d.close(); // Closing database connection
	}

	public void deleteSchedule(String time, String lat, String lon, String sender) {
		SQLiteDatabase d = this.getWritableDatabase();
		// All four values must match as text, and every row that matches is deleted, duplicates
		// included.
		d.delete(TABLE_SCHEDULE, KEY_SCHED_TIME + " = ? AND " + KEY_LAT + " = ? AND "
				+ KEY_LON + " = ? AND " + KEY_TO_OR_FROM + " = ?", new String[] {
				time, lat, lon, sender });
		d.close();
	}

	public LatLng getScheduledLocation(DateTime dt) {
		// LatLng(0, 0) is returned when no row has this minute, so 0, 0 also serves as the
		// not-found value.
		LatLng latLng = new LatLng(0, 0);
		dt = dt.withSecondOfMinute(0);
		DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm");
		// A time of 14:30:45 has its seconds zeroed and ":00" appended, so the argument ends in
		// "14:30:00" and matches only text stored with zero seconds.
		String queryTimeStrArg = fmt.print(dt) + ":00";
		Log.d("MeetAppDBHelper", "QueryString: " + queryTimeStrArg);
		SQLiteDatabase database = this.getReadableDatabase();
		Cursor c;
		try {
			c = database.rawQuery("SELECT * FROM " + TABLE_SCHEDULE + " WHERE "
					+ KEY_SCHED_TIME + " = ?", new String[] { queryTimeStrArg });
			Log.d("MeetAppDBHelper", DatabaseUtils.dumpCursorToString(c));
			if (c.moveToFirst()) {
				// Only the first row at this minute is used, even when several contacts share it.
				// A lat or lon that is not numeric throws NumberFormatException, which the
				// SQLiteException catch does not handle.
				latLng = new LatLng(Double.parseDouble(c.getString(c.getColumnIndex(KEY_LAT))),
						Double.parseDouble(c.getString(c.getColumnIndex(KEY_LON))));
			}
			c.close();
			database.close();
		} catch (SQLiteException e) {
			e.printStackTrace();
			Log.d("MeetAppDBHelper", "Schedule table not found! Creating new...");
			// Any SQLiteException is treated as a missing table. The create statement uses IF NOT
			// EXISTS, so it also runs when the table exists, and the method then returns 0, 0.
			database.execSQL(createScheduleTableSql);
			database.close();
		}
		return latLng;
	}

	public void relaunchAlarms() {
		SQLiteDatabase database = getReadableDatabase();
		Cursor c = database.rawQuery("SELECT * FROM " + TABLE_SCHEDULE, null);
		Log.d("MeetAppDBHelper", DatabaseUtils.dumpCursorToString(c));
		try {
			// The offset preference is read twice for each row, once to place the reminder and
			// once to place the step-out alarm.
			SharedPreferences sharedPref = context.getSharedPreferences(
					"meetapp_sp", Context.MODE_PRIVATE);
			// Schedule ids are renumbered before any alarm is built.
			realignScheduleTable();
			// The alarms of every future row with a meeting are set anew below, one entry each.
			MeetAppService.pendingIntents.clear();
			// One instant is captured for the whole pass, so every row is compared against the
			// same now.
			DateTime currentTime = DateTime.now();
			DateTimeFormatter fmt = DateTimeFormat.forPattern("dd/MM/yyyy HH:mm:ss");
			// Counts future schedule rows whether or not a meeting matches them, so the count
			// follows each row's position among the future rows.
			int futureRows = 0;
			if (c.moveToFirst()) {
				do {
					Log.d("MeetAppDBHelper", c.getString(c.getColumnIndex(KEY_SCHED_TIME)));
					DateTime dt = fmt.parseDateTime(c.getString(c
							.getColumnIndex(KEY_SCHED_TIME)));
					// isAfter is strict, so a row whose time equals now goes to the past branch
					// and is marked missed.
					if (dt.isAfter(currentTime)) {
						// Whole seconds between now and the meeting, with any partial second
						// dropped.
						Seconds s = Seconds.secondsBetween(currentTime, dt);

						// realignScheduleTable, called above and in the past branch, closes the
						// helper's database, so it is reopened before the next query.
						if (!database.isOpen()) {
							database = getReadableDatabase();
						}
						// The meeting is found by its scheduled-time text alone, and when several
						// meeting rows share that time, the first is used.
						Cursor meeting = database.rawQuery("SELECT * FROM "
								+ TABLE_MY_MEETINGS + " WHERE " + KEY_SCHED_TIME + " = ?",
								new String[] { c.getString(c.getColumnIndex(KEY_SCHED_TIME)) });
						Log.d("MeetAppDBHelper", DatabaseUtils.dumpCursorToString(meeting));
						if (!meeting.moveToFirst()) {
							// No meeting row has this time: the row keeps its number and gets no
							// alarms, and the pass goes on with the next row.
							futureRows++;
							meeting.close();
							continue;
						}
						long timeToEndZone = meeting.getLong(meeting
								.getColumnIndex(KEY_TIME_TO_TRAVEL)) * 1000L;

						// Times here are absolute epoch milliseconds, and KEY_TIME_TO_TRAVEL is
						// read as seconds. Example: a meeting 3600 s away with 900 s of travel
						// gives msTillNotif = now + 3600000 - 900000, which is 45 minutes from
						// now, so with the default offset the reminder falls 35 minutes from now.
						long msTillNotif = System.currentTimeMillis()
								+ s.getSeconds() * 1000L - timeToEndZone;
						// the reminder goes off the configured offset before the travel start
						long msTillReminder = msTillNotif
								- sharedPref.getInt("sp_notify_offset", TEN_MINUTES_MS);

						// The step-out intent carries the contact and coordinates from the meeting
						// row and this row's future number.
						Intent primaryIntent = new Intent(context, MeetAppNotifierService.class)
								.setAction("com.telrivex.meetapp.SHOW_SCHEDULED_STEP_OUT_NOTIFICATION");
						primaryIntent.putExtra("send_location_updates_to",
								meeting.getString(meeting.getColumnIndex(KEY_TO_OR_FROM)));
						primaryIntent.putExtra("action_latitude",
								meeting.getString(meeting.getColumnIndex(KEY_LAT)));

						primaryIntent.putExtra("action_longitude",
								meeting.getString(meeting.getColumnIndex(KEY_LON)));
						// The past rows are deleted below and the table realigned, so the future
						// rows end up numbered 1 to n in cursor order.
						primaryIntent.putExtra("schedule_delete_id", ++futureRows);

						// The reminder intent carries only the contact.
						Intent secondaryIntent = new Intent(context, MeetAppNotifierService.class);
						secondaryIntent
								.putExtra("send_to_whom",
										meeting.getString(meeting.getColumnIndex(KEY_TO_OR_FROM)));
						secondaryIntent
								.setAction("com.telrivex.meetapp.SHOW_REMINDER_NOTIFICATION");

						// The row's number is the request code, as MeetAppHelper.scheduleAlarm uses
						// it, so each future row keeps its own two alarms. The two actions differ, so
						// the two pending intents stay distinct from each other.
						PendingIntent primaryPendingIntent = PendingIntent.getService(context, futureRows, primaryIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);
						PendingIntent secondaryPendingIntent = PendingIntent.getService(context, futureRows, secondaryIntent,
								PendingIntent.FLAG_UPDATE_CURRENT);

						// The step-out alarm lands back on msTillNotif, the moment travel has to
						// start.
						AlarmHolder.alarmManager = (AlarmManager) context
								.getSystemService(Context.ALARM_SERVICE);

						// the step-out alarm fires the configured offset after the reminder
						AlarmHolder.alarmManager.setExact(AlarmManager.RTC_WAKEUP, msTillReminder
								+ sharedPref.getInt("sp_notify_offset",
										TEN_MINUTES_MS), primaryPendingIntent);
						// Both alarms are exact RTC_WAKEUP alarms, and a trigger time already in
						// the past fires at once. For example, with 5 minutes left before the
						// meeting and 15 minutes of travel, both alarms go off right away.
						AlarmHolder.alarmManager.setExact(AlarmManager.RTC_WAKEUP, msTillReminder, secondaryPendingIntent);

						NotificationIntents intents = new NotificationIntents();
						intents.setPrimaryIntent(primaryPendingIntent);
						intents.setSecondaryIntent(secondaryPendingIntent);
						// The static list was cleared above, so after the pass it holds one pair
						// for each future row that has a meeting.
						MeetAppService.pendingIntents.add(intents);

						Log.d("MeetAppDBHelper", "DONE WITH ALARM MGR");
						meeting.close();
					} else {
						Log.d("MeetAppDBHelper",
								"KEY_SCHED_TIME: "
										+ c.getString(c.getColumnIndex(KEY_SCHED_TIME)));
						if (!database.isOpen()) {
							database = getReadableDatabase();
						}
						Log.d("MeetAppDBHelper",
								"BEFORE_DEL: "
										+ DatabaseUtils.dumpCursorToString(database
												.rawQuery("SELECT * FROM " + TABLE_SCHEDULE,
														null)));
						// Deletes every schedule row with this time, whatever its contact, and the
						// realign below then renumbers the remaining rows.
						database.delete(TABLE_SCHEDULE, KEY_SCHED_TIME + " = ? ",
								new String[] { c.getString(c.getColumnIndex(KEY_SCHED_TIME)) });
						Log.d("MeetAppDBHelper",
								"AFTER_DEL: "
										+ DatabaseUtils.dumpCursorToString(database
												.rawQuery("SELECT * FROM " + TABLE_SCHEDULE,
														null)));
						// realignScheduleTable closes the database, which is why the code below
						// checks isOpen and reopens it before the update.
						realignScheduleTable();

						// Mark the meeting that was passed as missed
						ContentValues values = new ContentValues();
						values.put(KEY_STATUS, "Missed");
						if (!database.isOpen()) {
							database = getWritableDatabase();
						}
						Log.d("MeetAppDBHelper",
								"BEFORE_UPDATE: "
										+ DatabaseUtils.dumpCursorToString(database
												.rawQuery("SELECT * FROM " + TABLE_MY_MEETINGS,
														null)));
						// Every meeting row at this scheduled time is marked Missed, whichever
						// contact it belongs to.
						database.update(TABLE_MY_MEETINGS, values, KEY_SCHED_TIME + " = ?",
								new String[] { c.getString(c.getColumnIndex(KEY_SCHED_TIME)) });
						Log.d("MeetAppDBHelper",
								"AFTER_UPDATE: "
										+ DatabaseUtils.dumpCursorToString(database
												.rawQuery("SELECT * FROM " + TABLE_MY_MEETINGS,
														null)));
						// One missed-meeting notification is shown for each past schedule row.
						missedHandler.showMissedMeeting();
					}
				} while (c.moveToNext());
			}
		} catch (Exception e) {
			// Any exception, such as a time that does not parse, ends the whole pass, and the rows
			// after it get neither alarms nor a Missed status.
			e.printStackTrace();
			Log.d("MeetAppDBHelper", "Error relaunching alarmManager");
		} finally {
			// The cursor and the database are closed however the loop ends.
			c.close();
			database.close();
		}
	}

	public void insertPendingMeeting(String senderOrRecipient, String timestamp, String lat,
			String lon, String agenda) {

		SQLiteDatabase d = this.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put(KEY_TO_OR_FROM, senderOrRecipient);
		// Marks the row with 1 in the sent-or-received column, and the scheduled time stays an
		// empty string.
		values.put(KEY_SENT_OR_RECEIVED, 1);
		values.put(KEY_REQ_TIME, timestamp);
		values.put(KEY_SCHED_TIME, "");
		values.put(KEY_LAT, lat);
		values.put(KEY_LON, lon);
		// The travel-time column takes the static MeetAppHelper.lastUpdateTime as it is at the
		// moment of insert.
		values.put(KEY_TIME_TO_TRAVEL, MeetAppHelper.lastUpdateTime);
		values.put(KEY_PLACE_NAME,
				utils.getAddressFromLatLng(Double.parseDouble(lat), Double.parseDouble(lon)));
		values.put(KEY_STATUS, "Pending");
		values.put(KEY_AGENDA, agenda);
		// Inserting Row
		d.insert(TABLE_MY_MEETINGS, null, values);
		d.close(); // Closing database connection
	}

	public void updateMeetingByKey(String key, String schedTime, String lat, String lon,
			String status) {
		SQLiteDatabase d = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_STATUS, status);

		// Only the status changes, and the other four arguments serve just to select rows by exact
		// text.
		d.update(TABLE_MY_MEETINGS, values, KEY_TO_OR_FROM + " = ? AND " + KEY_SCHED_TIME
				+ " = ? AND " + KEY_LAT + " = ? AND " + KEY_LON + " = ?", new String[] { key,
				schedTime, lat, lon });
		d.close();
	}

	public ContentValues getScheduleById(int id) {
		SQLiteDatabase d = this.getReadableDatabase();
		String query = "SELECT * FROM " + TABLE_SCHEDULE + " WHERE " + KEY_VAL + " = ? ";
		// Ids change whenever realignScheduleTable runs, so an id is only good until the next
		// renumbering.
		Cursor c = d.rawQuery(query, new String[] { Integer.toString(id) });

		Log.d("MeetAppDBHelper", DatabaseUtils.dumpCursorToString(c));
		ContentValues schedVals = new ContentValues();

		// No row with this id leaves the returned ContentValues empty.
		if (c.moveToFirst()) {
			schedVals.put(KEY_SCHED_TIME, c.getString(c.getColumnIndex(KEY_SCHED_TIME)));
			schedVals.put(KEY_LAT, c.getString(c.getColumnIndex(KEY_LAT)));
			schedVals.put(KEY_LON, c.getString(c.getColumnIndex(KEY_LON)));
		}

		c.close();
		d.close();

		return schedVals;
	}

	public void deleteScheduleById(int id) {
		SQLiteDatabase d = this.getWritableDatabase();
		// Deleting by id leaves a gap in the ids until realignScheduleTable next renumbers them.
		d.delete(TABLE_SCHEDULE, KEY_VAL + " = ?", new String[] {
				Integer.toString(id) });
		d.close();
	}

	/**
	 *  Recreates the schedule table with its current rows so that the
	 *  primary keys are numbered without gaps again.
	 */
	public void realignScheduleTable() {
		SQLiteDatabase d = this.getWritableDatabase();
		String selectQuery = "SELECT * FROM " + TABLE_SCHEDULE;
		Cursor c = d.rawQuery(selectQuery, null);
		try {
			// Only the four data columns are copied, and the old _id is left out so the reinsert
			// assigns fresh ones.
			ArrayList<ContentValues> backup = new ArrayList<>();
			if (c.moveToFirst()) {
				do {
					ContentValues schedVal = new ContentValues();
					schedVal.put(KEY_TO_OR_FROM,
							c.getString(c.getColumnIndex(KEY_TO_OR_FROM)));
					schedVal.put(KEY_LAT, c.getString(c.getColumnIndex(KEY_LAT)));
					schedVal.put(KEY_LON, c.getString(c.getColumnIndex(KEY_LON)));
					schedVal.put(KEY_SCHED_TIME,
							c.getString(c.getColumnIndex(KEY_SCHED_TIME)));
					backup.add(schedVal);
				} while (c.moveToNext());
			}
			// Dropping the table also drops its AUTOINCREMENT counter, so the reinserted rows
			// get ids 1 to n in cursor order. Ids handed out earlier to getScheduleById or
			// deleteScheduleById may then point at other rows. An empty table is recreated
			// too, so its next row is 1 again.
			d.execSQL("DROP TABLE IF EXISTS " + TABLE_SCHEDULE);
			d.execSQL(createScheduleTableSql);
			for (int i = 0; i < backup.size(); i++) {
				d.insert(TABLE_SCHEDULE, null, backup.get(i));
			}
			Log.d("MeetAppDBHelper", "TABLE_SCHEDULE primary key realigned");
		} catch (Exception e) {
			e.printStackTrace();
			Log.d("MeetAppDBHelper", "Error realigning schedule table");
		} finally {
			c.close();
			d.close();
		}
	}

	public String getAgenda(int rowId) {
		SQLiteDatabase d = this.getReadableDatabase();
		String selectQuery = "SELECT " + KEY_AGENDA + " FROM " + TABLE_MY_MEETINGS
				+ " WHERE " + KEY_VAL + " = ?";
		Cursor c = d.rawQuery(selectQuery, new String[] { Integer.toString(rowId) });
		// This text is returned when no meeting has the given id, while a row whose agenda is null
		// returns null.
		String agenda = "Not available";
		if (c.moveToFirst()) {
			agenda = c.getString(c.getColumnIndex(KEY_AGENDA));
		}
		c.close();
		d.close();
		return agenda;
	}

	public void setMeetingStatusById(int id, String newStatus) {
		try {
			SQLiteDatabase d = this.getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put(KEY_STATUS, newStatus);

			// Does the same update as updateStatusById, setting only the status of the row with
			// this _id.
			d.update(TABLE_MY_MEETINGS, values, KEY_VAL + " = ?", new String[] { Integer.toString(id) });
			d.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void updateAgenda(int rowId, String agenda) {
		SQLiteDatabase d = this.getWritableDatabase();
		ContentValues values = new ContentValues();
		values.put(KEY_AGENDA, agenda);

		// Only the agenda column of the row with this _id changes.
		d.update(TABLE_MY_MEETINGS, values, KEY_VAL + " = ?", new String[] { Integer.toString(rowId) });
		d.close();
	}

	/** The id of the first schedule row with this contact and place, or 0 when none has them. */
	public int getScheduleId(String sender, String latitude, String longitude) {
		SQLiteDatabase d = this.getReadableDatabase();
		Cursor c = d.rawQuery("SELECT " + KEY_VAL + " FROM " + TABLE_SCHEDULE + " WHERE "
				+ KEY_TO_OR_FROM + " = ? AND " + KEY_LAT + " = ? AND " + KEY_LON + " = ?",
				new String[] { sender, latitude, longitude });
		// AUTOINCREMENT ids start at 1, so 0 never names a real row and stands for none.
		int id = c.moveToFirst() ? c.getInt(0) : 0;
		c.close();
		d.close();
		return id;
	}

	public boolean hasScheduledMeeting(String sender, String latitude, String longitude) {
		// Returns true when any row matches, relying on the 0 that getScheduleId returns when none
		// does.
		return getScheduleId(sender, latitude, longitude) > 0;
	}

	public void syncContacts() {
		try {
			// Without contacts permission this query can throw SecurityException, which the outer
			// catch absorbs, and the method then changes nothing.
			Cursor contacts = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, null, null, null);
			// A single ContentValues is reused, and both keys are overwritten on each pass, so no
			// value carries over between rows.
			ContentValues values = new ContentValues();
			SQLiteDatabase database = getWritableDatabase();
			// All inserts share one transaction. Rows are appended, and nothing here removes
			// copies made by earlier calls.
			database.beginTransaction();

			try {
				try {
					// A null cursor from the query throws NullPointerException here. That is
					// caught, and an empty transaction is then committed.
					while (contacts.moveToNext()) {
						String local = contacts.getString(contacts.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						values.put(KEY_LOCAL, local);
						values.put(KEY_E164, utils.formatPhoneNumber(local));

						database.insert(TABLE_CONTACTS_COPY, null, values);
					}
				} catch (NullPointerException e) {
					e.printStackTrace();
				}
				if (!database.isOpen()) {
					database = getWritableDatabase();
				}
				// Marks the transaction successful and ends it, committing every insert made in
				// the loop.
				database.setTransactionSuccessful();
				database.endTransaction();
				database.close();
				try {
					contacts.close();
				} catch (Exception e) {
					// the cursor may be null when the query failed
				}
			} catch (Throwable e) {
				if (!database.isOpen()) {
					database = getWritableDatabase();
				}
				// Even on an error the transaction is committed, so rows inserted before the
				// failure stay, and the error is then rethrown.
				database.setTransactionSuccessful();
				database.endTransaction();
				database.close();
				try {
					contacts.close();
				} catch (Exception e2) {
					// the cursor may be null when the query failed
				}
				throw e;
			}
		} catch (SecurityException e) {
			e.printStackTrace();
		}
	}

	public String getContactNameByNumber(String value) {
		SQLiteDatabase database = getReadableDatabase();
		String query = "SELECT * FROM " + TABLE_CONTACTS_COPY + " WHERE " + KEY_E164 + " = ?";

		// The value must be in the formatted form, and the method returns the on-phone number, not
		// a display name.
		Cursor contacts = database.rawQuery(query, new String[] { value }, null);

		if (contacts.moveToFirst()) {
			String local = contacts.getString(contacts.getColumnIndex(KEY_LOCAL));
			contacts.close();
			return local;
		}
		contacts.close();
		// This text is returned when no copy row has the number.
		return "No. not found";
	}

	public ArrayList<String> getDistinctContacts() {
		ArrayList<String> outputList = new ArrayList<>();
		try {
			SQLiteDatabase reader = getReadableDatabase();
			// Returns one entry per distinct contact text, in no set order since the query has no
			// ORDER BY.
			String query = "SELECT DISTINCT " + KEY_TO_OR_FROM + " FROM " + TABLE_MY_MEETINGS;
			Cursor result = reader.rawQuery(query, null);
			Log.d("MeetAppDBHelper", DatabaseUtils.dumpCursorToString(result));
			if (result.moveToFirst()) {
				do {
					outputList.add(result.getString(result.getColumnIndex(KEY_TO_OR_FROM)));
				} while(result.moveToNext());
			}
			result.close();
			reader.close();
		} catch (SQLiteDatabaseLockedException e) {
			e.printStackTrace();
		}
		return outputList;
	}

	public ArrayList<String> getRequestTimestamps(String contact) {
		ArrayList<String> timestamps = new ArrayList<>();
		try {
			SQLiteDatabase database = getReadableDatabase();
			// Returns the request timestamp of every meeting row for this contact, in no set
			// order.
			String query = "SELECT " + KEY_REQ_TIME + " FROM " + TABLE_MY_MEETINGS + " WHERE " + KEY_TO_OR_FROM + " = ?";
			Cursor result = database.rawQuery(query, new String[] { contact });
			Log.d("MeetAppDBHelper", DatabaseUtils.dumpCursorToString(result));
			if (result.moveToFirst()) {
				do {
					timestamps.add(result.getString(result.getColumnIndex(KEY_REQ_TIME)));
				} while(result.moveToNext());
			}
			result.close();
		} catch (Exception e) {
			// Errors are printed, and the timestamps read so far are returned.
			e.printStackTrace();
		}
		return timestamps;
	}
}

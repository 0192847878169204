/*
 * Checks DatabaseOpenHelper against a hand-written copy of its six schema steps, run on
 * Robolectric's Android SQLite. Each test first resets the helper's static singleton. It then
 * either opens a fresh database or builds a "masterdata" file at an old version with openOld and
 * lets the helper upgrade it. The result is read from sqlite_master as text and compared with an
 * in-memory database that ran all six steps, and marker rows show that data survives. Further
 * tests cover rollback of a failing upgrade, one shared helper across threads and contexts, and
 * onUpgrade calls that do not raise the version.
 */
package com.veltador.db;

import static com.veltador.db.DatabaseOpenHelper.*;
import static org.junit.Assert.*;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.lang.reflect.Field;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseOpenHelperTest {
	/**
	 * Ends in the closing parenthesis, so it must come last in a create statement; IDS ends in ",
	 * " and must be followed by more columns.
	 */
	private static final String DATES = "update_datetime text not null, delete_datetime text, delete_flg boolean not null default 0)";
	private static final String IDS = "control_id integer not null, action_id integer not null, control_val integer default 0, ";

	/** The schema of steps 1-6, written out by hand: a version-N database runs the first N. */
	private static final String[][] STEPS = {
			{"create table " + TABLE_NAME_SHOP + " (shop_id integer unique not null, latitude text, longitude text, " + DATES,
					"create table " + TABLE_NAME_BEACON + " (beacon_id integer unique not null, proximity_uuid text not null, major_val integer not null, minor_val integer not null, " + DATES,
					"create table " + TABLE_NAME_SHOP_ACTION + " (shop_action_id integer unique not null, shop_id integer not null, " + IDS + DATES,
					"create table " + TABLE_NAME_BEACON_ACTION + " (beacon_action_id integer unique not null, beacon_id integer not null, " + IDS + DATES,
					"create table " + TABLE_NAME_BEACON_SHOP + " (beacon_shop_id integer unique not null, beacon_id integer not null, shop_id integer not null, " + DATES,
					"create table " + TABLE_NAME_BEACON_NOTIFICATION_HIS + " (beacon_notification_id integer unique, beacon_id integer, shop_id integer, member_id integer not null, notification_datetime text, delete_datetime text, delete_flg boolean not null default 0)",
					"create table " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " (beacon_id integer, shop_id integer, member_id integer not null, update_datetime text not null)"},
			{"alter table " + TABLE_NAME_BEACON_NOTIFICATION_HIS + " add control_id integer not null default 1",
					"alter table " + TABLE_NAME_BEACON_NOTIFICATION_HIS + " add action_id integer not null default 0",
					"alter table " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " add control_id integer not null default 1",
					"alter table " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " add action_id integer not null default 0"},
			{"create table " + TABLE_NAME_EVENT + " (event_id integer unique, period_start text, period_end text)",
					"create table " + TABLE_NAME_NEWS + " (news_id integer unique, period_start text, period_end text)"},
			{"alter table " + TABLE_NAME_EVENT + " add mypage_non_disp_flg integer not null default 0"},
			{"alter table " + TABLE_NAME_SHOP + " add brand_ids text"},
			{"alter table " + TABLE_NAME_BEACON_ACTION + " add purchase_item_cd text"}};

	private Context context;

	@Before
	public void setUp() throws Exception {
		// Robolectric keeps statics between tests, while each test gets a new application.
		Field instance = DatabaseOpenHelper.class.getDeclaredField("instance");
		// setAccessible lets the test write the static field; clearing it makes the next
		// getInstance build a helper for this test's new application.
		instance.setAccessible(true);
		instance.set(null, null);
		context = RuntimeEnvironment.getApplication();
	}

	private static SQLiteDatabase runSteps(SQLiteDatabase db, int version) {
		// STEPS[0] holds version 1's statements, so version 3 runs STEPS[0] to STEPS[2] and
		// version 0 runs nothing.
		for (int step = 0; step < version; step++) {
			for (String sql : STEPS[step]) {
				db.execSQL(sql);
			}
		}
		return db;
	}

	/** A "masterdata" database left at the given version, with rows in the tables later steps alter. */
	private SQLiteDatabase openOld(int version) {
		// The tests rely on the helper opening this same file name, so it finds this database
		// instead of creating a new one.
		SQLiteDatabase db = runSteps(context.openOrCreateDatabase("masterdata", Context.MODE_PRIVATE, null), version);
		// Marker rows are 11 for the shop table and 22 and 33 for the two history tables, plus 44
		// for the event table once step 3 has created it.
		db.execSQL("insert into " + TABLE_NAME_SHOP + " (shop_id, update_datetime) values (?, ?)", new Object[] {11, "2026-01-01"});
		db.execSQL("insert into " + TABLE_NAME_BEACON_NOTIFICATION_HIS + " (member_id) values (?)", new Object[] {22});
		db.execSQL("insert into " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " (member_id, update_datetime) values (?, ?)", new Object[] {33, "2026-01-01"});
		if (version >= 3) {
			db.execSQL("insert into " + TABLE_NAME_EVENT + " (event_id) values (?)", new Object[] {44});
		}
		// The stored user version is what the helper compares with 6 when it decides which upgrade
		// to run.
		db.setVersion(version);
		return db;
	}

	/** Each table's columns with their type, not-null flag and default, in order. */
	private static String schema(SQLiteDatabase db) {
		return rows(db, "select m.name, p.name, p.type, p.\"notnull\", p.dflt_value from sqlite_master m, pragma_table_info(m.name) p"
				+ " where m.type = 'table' and m.name <> 'android_metadata' order by m.name, p.cid");
	}

	private static String rows(SQLiteDatabase db, String sql) {
		StringBuilder text = new StringBuilder();
		try (Cursor cursor = db.rawQuery(sql, null)) {
			while (cursor.moveToNext()) {
				for (int i = 0; i < cursor.getColumnCount(); i++) {
					// A space separates values and a newline ends each row. getString gives null
					// for SQL NULL, which StringBuilder writes as "null", so a shop row without
					// brand_ids reads "11 null\n".
					text.append(cursor.getString(i)).append(i + 1 < cursor.getColumnCount() ? " " : "\n");
				}
			}
		}
		return text.toString();
	}

	private static String expectedSchema() {
		// This reference is what a fresh install and every upgrade must match column for column,
		// including types, not-null flags and defaults.
		return schema(runSteps(SQLiteDatabase.create(null), 6));
	}

	/** Opens a database left at the given version through the helper; it must match a fresh install. */
	private SQLiteDatabase upgradeFrom(int version) {
		// The old database is closed first, so the helper opens the file itself and reads its
		// stored version.
		openOld(version).close();
		SQLiteDatabase db = new DatabaseOpenHelper(context).getWritableDatabase();
		assertEquals(6, db.getVersion());
		assertEquals(expectedSchema(), schema(db));
		return db;
	}

	@Test
	public void freshInstallHasVersion6AndEveryStep() {
		SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
		assertEquals(6, db.getVersion());
		assertEquals(expectedSchema(), schema(db));
	}

	@Test
	public void upgradeFromVersion1KeepsRowsAndFillsDocumentedDefaults() {
		SQLiteDatabase db = upgradeFrom(1);
		// Step 5 adds brand_ids with no default, so the existing row holds NULL.
		assertEquals("11 null\n", rows(db, "select shop_id, brand_ids from " + TABLE_NAME_SHOP));
		// Step 2 adds control_id with default 1 and action_id with default 0, and SQLite gives
		// existing rows those defaults, so the row reads "22 1 0".
		assertEquals("22 1 0\n", rows(db, "select member_id, control_id, action_id from " + TABLE_NAME_BEACON_NOTIFICATION_HIS));
		assertEquals("33 1 0\n", rows(db, "select member_id, control_id, action_id from " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
	}

	@Test
	public void upgradeFromVersion3RunsOnlyMissingSteps() {
		SQLiteDatabase db = upgradeFrom(3);
		// Only steps 4 to 6 apply to a version-3 file; event row 44 survives and takes step 4's
		// default of 0.
		assertEquals("44 0\n", rows(db, "select event_id, mypage_non_disp_flg from " + TABLE_NAME_EVENT));
	}

	@Test
	public void failingStepRollsBackWholeUpgrade() {
		SQLiteDatabase old = openOld(1);
		// Step 2 adds this column again after altering the history table.
		old.execSQL("alter table " + TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL + " add control_id integer");
		// The snapshot includes the extra column, so if the schemas match below, step 2's earlier
		// alters on the history table were undone as well.
		String before = schema(old);
		old.close();

		// Step 2's third statement hits the duplicate control_id column, and the SQLiteException
		// must reach the caller.
		assertThrows(SQLiteException.class, () -> new DatabaseOpenHelper(context).getWritableDatabase());

		SQLiteDatabase db = context.openOrCreateDatabase("masterdata", Context.MODE_PRIVATE, null);
		// The version stays at 1, so the next open runs the whole upgrade again from the start.
		assertEquals(1, db.getVersion());
		assertEquals(before, schema(db));
	}

	@Test
	public void getInstanceSharesOneHelperAcrossThreadsAndContexts() throws Exception {
		ExecutorService pool = Executors.newFixedThreadPool(4);
		Callable<DatabaseOpenHelper> call = () -> DatabaseOpenHelper.getInstance(context);
		// Eight getInstance calls run on four threads, and invokeAll waits for all of them before
		// shutdown.
		List<Future<DatabaseOpenHelper>> helpers = pool.invokeAll(Collections.nCopies(8, call));
		pool.shutdown();
		// A different Context object must still get the same helper as the pooled calls.
		DatabaseOpenHelper shared = DatabaseOpenHelper.getInstance(new ContextWrapper(context));
		for (Future<DatabaseOpenHelper> helper : helpers) {
			assertSame(shared, helper.get());
		}
	}

	@Test
	public void onUpgradeToEqualOrLowerVersionLeavesSchema() {
		SQLiteDatabase db = openOld(1);
		String before = schema(db);
		DatabaseOpenHelper helper = new DatabaseOpenHelper(context);
		// These calls go straight to the open database; both an equal target and a lower target
		// must leave the schema unchanged.
		helper.onUpgrade(db, 1, 1);
		helper.onUpgrade(db, 1, 0);
		assertEquals(before, schema(db));
	}
}

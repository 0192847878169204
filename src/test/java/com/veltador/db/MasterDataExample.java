/*
 * Opens the helper's singleton database on Robolectric's Android host and prints its version and
 * the column names of the nine tables, so a maintainer can read by hand the schema the helper
 * builds.
 */
package com.veltador.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens "masterdata" as the app does and prints its version and each table's columns. Robolectric
 * plays the Android host. Its name keeps it out of `mvn test`; run it with -Dtest=MasterDataExample.
 */
@RunWith(RobolectricTestRunner.class)
public class MasterDataExample {
	@Test
	public void printSchema() {
		Context context = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = DatabaseOpenHelper.getInstance(context).getWritableDatabase();
		System.out.println("masterdata version " + db.getVersion());
		String[] tables = {
				DatabaseOpenHelper.TABLE_NAME_SHOP,
				DatabaseOpenHelper.TABLE_NAME_BEACON,
				DatabaseOpenHelper.TABLE_NAME_SHOP_ACTION,
				DatabaseOpenHelper.TABLE_NAME_BEACON_ACTION,
				DatabaseOpenHelper.TABLE_NAME_BEACON_SHOP,
				DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS,
				DatabaseOpenHelper.TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL,
				DatabaseOpenHelper.TABLE_NAME_EVENT,
				DatabaseOpenHelper.TABLE_NAME_NEWS};
		for (String table : tables) {
			// A limit of "0" returns no rows, but the cursor still reports the table's column
			// names, so the schema prints without reading any data.
			Cursor cursor = db.query(table, null, null, null, null, null, null, "0");
			System.out.println(table + ": " + String.join(", ", cursor.getColumnNames()));
			cursor.close();
		}
	}
}

/*
 * Creates and migrates the on-device SQLite database "masterdata", which holds shop, beacon,
 * action, link, notification history, event and news tables. One shared helper instance is handed
 * out. On first creation, onCreate runs schema steps 1 through 6 inside one transaction. On
 * upgrade, onUpgrade runs only the steps above the stored version, also in one transaction. Each
 * step either creates tables or adds columns to earlier ones, so the steps must run in ascending
 * order, and DB_VERSION must match the highest step that both callbacks call.
 */
package com.veltador.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DatabaseOpenHelper extends SQLiteOpenHelper {
	private static final String DB_NAME = "masterdata";
	/**
	 * SQLiteOpenHelper compares this with the version stored on disk to decide whether onCreate or
	 * onUpgrade runs.
	 */
	private static final int DB_VERSION = 6;

	/**
	 * Each name is built by formatting a fixed code into a prefix pattern, so this one becomes
	 * t_20063_t_td_shp_shop. The names are public so other classes can refer to the same tables.
	 */
	public static final String TABLE_NAME_SHOP = String.format("t_%s_t_td_shp_shop",
					"20063");
	public static final String TABLE_NAME_BEACON = String.format("t_%s_t_td_bcn_beacon",
					"20063");
	public static final String TABLE_NAME_SHOP_ACTION  = String.format("t_%s_t_td_shp_shop_action",
					"20063");
	public static final String TABLE_NAME_BEACON_ACTION  = String.format("t_%s_t_td_bcn_beacon_action",
					"20063");
	public static final String TABLE_NAME_BEACON_SHOP  = String.format("t_%s_t_td_bcn_beacon_shop",
					"20063");
	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS  = String.format("t_%s_t_tt_bcn_beacon_notification_his",
					"20063");
	/**
	 * Unlike the other table names, this one has no formatted code in it.
	 */
	public static final String TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL  = "t_beacon_notification_his_trans_fil";

    public static final String TABLE_NAME_EVENT  = String.format("t_%s_t_td_evt_event",
            "20063");
    public static final String TABLE_NAME_NEWS  = String.format("t_%s_t_td_nws_news",
            "20063");

	/**
	 * Created lazily on the first getInstance call. Because getInstance is synchronized,
	 * concurrent first calls build only one helper, and later calls ignore their context argument.
	 */
	private static DatabaseOpenHelper instance = null;

	public static synchronized DatabaseOpenHelper getInstance(Context context) {
		if (instance == null) {
			instance = new DatabaseOpenHelper(context);
		}
		return instance;
	}

	public DatabaseOpenHelper(Context context) {
		// A null cursor factory means queries use the default cursor type.
		super(context, DB_NAME, null, DB_VERSION);
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// All six steps share one transaction, so a statement that throws rolls back the whole
		// schema. setTransactionSuccessful is reached only when every step succeeds, and
		// endTransaction in finally then commits or rolls back.
		db.beginTransaction();
		try {
			updateDbVersion1(db);
            updateDbVersion2(db);
            updateDbVersion3(db);
            updateDbVersion4(db);
            updateDbVersion5(db);
            updateDbVersion6(db);

			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Work is done only when the stored version is lower than the target.
		if (oldVersion < newVersion) {
			db.beginTransaction();
			try {
				// The checks are independent, so they fall through in order. For example,
				// oldVersion 3 runs steps 4, 5 and 6, while oldVersion 1 runs steps 2 to 6. Step 1
				// is never needed here, because a database that already exists has a version of at
				// least 1 and therefore already has its tables.
				if (oldVersion < 2) {
					updateDbVersion2(db);
				}
                if (oldVersion < 3) {
                    updateDbVersion3(db);
                }

                if (oldVersion < 4) {
					updateDbVersion4(db);
				}

                if (oldVersion < 5) {
                    updateDbVersion5(db);
                }

                if (oldVersion < 6) {
                    updateDbVersion6(db);
                }

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	/**
	 * Builds the baseline seven tables. The five master tables each have a unique, not-null id, a
	 * required update_datetime, and a soft-delete pair: delete_datetime plus delete_flg, which
	 * defaults to 0. The notification history table allows a null id. The trans_fil table has no
	 * id and no delete columns.
	 */
	private void updateDbVersion1(SQLiteDatabase db) {
		// DB作成
		db.execSQL(String.format("create table %s (", TABLE_NAME_SHOP)
				        + "shop_id integer unique not null,"
                        + "latitude text,"
						+ "longitude text,"
                        + "update_datetime text not null,"
						+ "delete_datetime text,"
                        + "delete_flg boolean not null default 0"
                        + ");"
				        );

		// DB作成
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON)
				        + "beacon_id integer unique not null,"
                        + "proximity_uuid text not null,"
                        + "major_val integer not null,"
                        + "minor_val integer not null,"
                        + "update_datetime text not null,"
                        + "delete_datetime text,"
                        + "delete_flg boolean not null default 0"
                        + ");"
				        );

		// DB作成
		db.execSQL(String.format("create table %s (", TABLE_NAME_SHOP_ACTION)
				        + "shop_action_id integer unique not null,"
                        + "shop_id integer not null,"
                        + "control_id integer not null,"
                        + "action_id integer not null,"
                        + "control_val integer default 0,"
                        + "update_datetime text not null,"
                        + "delete_datetime text,"
                        + "delete_flg boolean not null default 0"
                        + ");"
				        );

		// DB作成
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_ACTION)
				        + "beacon_action_id integer unique not null,"
                        + "beacon_id integer not null,"
                        + "control_id integer not null,"
                        + "action_id integer not null,"
                        + "control_val integer default 0,"
                        + "update_datetime text not null,"
                        + "delete_datetime text,"
                        + "delete_flg boolean not null default 0"
                        + ");"
				        );

		// DB作成
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_SHOP)
				        + "beacon_shop_id integer unique not null,"
                        + "beacon_id integer not null,"
                        + "shop_id integer not null,"
                        + "update_datetime text not null,"
                        + "delete_datetime text,"
                        + "delete_flg boolean not null default 0"
                        + ");"
				        );

		// DB作成
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS)
				        + "beacon_notification_id integer unique,"
                        + "beacon_id integer,"
                        + "shop_id integer,"
                        + "member_id integer not null,"
                        + "notification_datetime text,"
                        + "delete_datetime text,"
                        + "delete_flg boolean not null default 0"
                        + ");"
				        );

		// DB作成
		db.execSQL(String.format("create table %s (", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL)
				        + "beacon_id integer,"
                        + "shop_id integer,"
                        + "member_id integer not null,"
                        + "update_datetime text not null"
                        + ");"
				        );
	}

	/**
	 * Adds control_id (default 1) and action_id (default 0) to both notification history tables.
	 * The defaults are required because SQLite only accepts adding a not-null column with a
	 * non-null default, and it fills existing rows with that value.
	 */
	private void updateDbVersion2(SQLiteDatabase db) {
		// DBカラム追加
		db.execSQL(String.format("alter table %s", TABLE_NAME_BEACON_NOTIFICATION_HIS)
				        + " add control_id integer not null default 1");
        db.execSQL(String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS));
		db.execSQL(String.format("alter table %s add control_id integer not null default 1", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
        db.execSQL(String.format("alter table %s add action_id integer not null default 0", TABLE_NAME_BEACON_NOTIFICATION_HIS_TRANS_FIL));
	}

    /**
     * Creates the event and news tables, each keyed by a unique id with a period_start and
     * period_end text range.
     */
    private void updateDbVersion3(SQLiteDatabase db) {

        // DB作成
        db.execSQL(String.format("create table %s (", TABLE_NAME_EVENT)
                        + "event_id integer unique,"
                        + "period_start text,"
                        + "period_end text"
                        + ");"
        );

        // DB作成
        db.execSQL(String.format("create table %s (", TABLE_NAME_NEWS)
                        + "news_id integer unique,"
                        + "period_start text,"
                        + "period_end text"
                        + ");"
        );
    }

    /**
     * Rows that existed before this step read mypage_non_disp_flg as 0.
     */
    private void updateDbVersion4(SQLiteDatabase db) {
        // DBカラム追加
        db.execSQL(String.format("alter table %s add mypage_non_disp_flg integer not null default 0", TABLE_NAME_EVENT));
    }

    /**
     * The new brand_ids column allows nulls, so shop rows that existed before this step read it as
     * null.
     */
    private void updateDbVersion5(SQLiteDatabase db) {
        // DBカラム追加
        db.execSQL(String.format("alter table %s add brand_ids text", TABLE_NAME_SHOP));
    }

    /**
     * Adds a nullable purchase_item_cd column, so existing beacon action rows get null.
     */
    private void updateDbVersion6(SQLiteDatabase db) {
        // DBカラム追加
        db.execSQL(String.format("alter table %s add purchase_item_cd text", TABLE_NAME_BEACON_ACTION));
    }
}

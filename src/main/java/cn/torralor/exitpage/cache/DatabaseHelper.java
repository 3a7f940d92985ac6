/*
 * Creates the SDK's six tables in one SQLite file when it is first opened: ad cache rows, ad keys,
 * per-ad ugc counters, stored upload snapshots and two event tables. SQLiteOpenHelper runs
 * onCreate once for a new file, and on later opens compares DB_VERSION with the version stored in
 * the file.
 */
package cn.torralor.exitpage.cache;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Schema of the ad cache, ugc and log database. The column order of each table matches its
 * *Columns.ALL list; numbers default to 0 so that readers never meet null.
 */
final class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "exitpage_ad.db";
    /**
     * When a file's stored version is lower than this, onUpgrade runs instead of onCreate, so
     * tables are only ever created for new files.
     */
    private static final int DB_VERSION = 1;

    DatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public final void onCreate(SQLiteDatabase db) {
        // IF NOT EXISTS lets these statements run again without failing; AUTOINCREMENT keeps _id
        // values from being reused after rows are deleted.
        db.execSQL("CREATE TABLE IF NOT EXISTS suishen_ad_cache ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER DEFAULT 0, key TEXT, "
                + "keyName TEXT, title TEXT, pkg TEXT, icon_url TEXT, banner TEXT, action_url TEXT, "
                + "desc TEXT, details TEXT, page INTEGER DEFAULT 0, totle_page INTEGER DEFAULT 0, "
                + "flag INTEGER DEFAULT 0, time INTEGER DEFAULT 0, size TEXT, down_count TEXT, "
                + "dexid TEXT, return_type TEXT, npath TEXT, v_count INTEGER DEFAULT 0, "
                + "limit_view INTEGER DEFAULT 0, data TEXT, limit_time INTEGER DEFAULT 0, "
                + "clear_time INTEGER DEFAULT 0, callbackData TEXT, is_anchor INTEGER DEFAULT 0, "
                + "type TEXT, sdk_type TEXT)");
        db.execSQL("CREATE TABLE IF NOT EXISTS suishen_ad_key ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, key TEXT, keyName TEXT, "
                + "flag INTEGER DEFAULT 0, dexid TEXT, time INTEGER DEFAULT 0)");
        // v, c, l, s and times start at 0, and getUploadData skips any row whose five counters are
        // all 0.
        db.execSQL("CREATE TABLE IF NOT EXISTS suishen_ad_ugc ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, id INTEGER DEFAULT 0, pkg TEXT, "
                + "v INTEGER DEFAULT 0, c INTEGER DEFAULT 0, l INTEGER DEFAULT 0, "
                + "s INTEGER DEFAULT 0, times INTEGER DEFAULT 0, is_upload INTEGER DEFAULT 0, "
                + "page INTEGER DEFAULT 0, key TEXT, time INTEGER DEFAULT 0, dexid TEXT, ngis TEXT, "
                + "type TEXT, callbackData TEXT)");
        // getUploadData stores each snapshot here as a type 0 row and reads its data column by
        // index 2.
        db.execSQL("CREATE TABLE IF NOT EXISTS uuidDataCache ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, uuid TEXT, data TEXT, "
                + "type INTEGER DEFAULT 0)");
        // EventLogColumns and EventDataColumns list these columns in the same order as the two
        // event tables below.
        db.execSQL("CREATE TABLE IF NOT EXISTS eventLogTable ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, e TEXT, UUID TEXT, t INTEGER DEFAULT 0, "
                + "c_id INTEGER DEFAULT 0, c_m TEXT, pos TEXT, md INTEGER DEFAULT 0, args TEXT, "
                + "sn INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE IF NOT EXISTS eventDataTable ("
                + "_id INTEGER PRIMARY KEY AUTOINCREMENT, event_key TEXT, UUID TEXT, "
                + "time INTEGER DEFAULT 0, args TEXT, data TEXT)");
    }

    /**
     * The schema has one version, so there is nothing to upgrade.
     */
    @Override
    public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}

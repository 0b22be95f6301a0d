/*
 * Keeps a single SQLite table of per-app VPN settings in a process-wide singleton helper. Each row
 * is keyed by package name and holds a label, an is_allowed flag and a uid. Reads, inserts and
 * deletes each lock on the singleton, open the database, do one statement and close it again. The
 * column-name constants double as the keys of the ContentValues that getAllowedApps returns.
 */
package com.pelbenor.free.commonlib.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import util.IoUtil;

public class AllowedAppsDbHelper extends SQLiteOpenHelper {
    private static final String DB_NAME = "allowed.db";
    private static final String TABLE_NAME = "allowedTable";
    private static AllowedAppsDbHelper instance;
    private Context context;

    private AllowedAppsDbHelper(Context context) {
        // Schema version 5: when an existing file has a different version, onUpgrade runs, which
        // drops and recreates the table.
        super(context.getApplicationContext(), DB_NAME, null, 5);
        this.context = context;
    }

    /**
     * The first caller's context creates the helper; later calls ignore their argument and return
     * the same object.
     */
    public static AllowedAppsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AllowedAppsDbHelper(context);
        }
        return instance;
    }

    /**
     * package is the primary key, so the table holds at most one row per package.
     */
    private static final String createTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s TEXT PRIMARY KEY, %3$s TEXT, %4$s INTEGER, %5$s INTEGER);", new Object[]{TABLE_NAME, "package", "name", "is_allowed", "uid"});
    public static final String APP_INFO_PACKAGE = "package";
    public static final String APP_INFO_IS_ALLOWED = "is_allowed";
    public static final String APP_INFO_UID = "uid";
    public static final String APP_INFO_NAME = "name";
    private static final String dropTableSql = String.format("DROP TABLE IF EXISTS %1$s", new Object[]{TABLE_NAME});

    @Override
    public void onCreate(SQLiteDatabase db) {
        db.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any version change throws away every stored row; settings are not carried across
        // upgrades.
        db.execSQL(dropTableSql);
        db.execSQL(createTableSql);
    }

    public List<ContentValues> getAllowedApps() {
        // All three data methods lock on the same singleton object, so a read never overlaps an
        // insert or a delete made through this helper.
        synchronized (instance) {
            List<ContentValues> apps = new ArrayList<>();
            SQLiteDatabase db = null;
            Cursor cursor = null;
            try {
                db = getReadableDatabase();
                // Column order here fixes the cursor indexes 0 to 3 read below.
                cursor = db.query(TABLE_NAME, new String[]{"package", "name", APP_INFO_IS_ALLOWED, APP_INFO_UID}, null, null, null, null, null);
                while (cursor.moveToNext()) {
                    ContentValues values = new ContentValues();
                    values.put("package", cursor.getString(0));
                    values.put("name", cursor.getString(1));
                    values.put(APP_INFO_IS_ALLOWED, Integer.valueOf(cursor.getInt(2)));
                    values.put(APP_INFO_UID, Integer.valueOf(cursor.getInt(3)));
                    apps.add(values);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                IoUtil.closeQuietly(cursor);
                IoUtil.closeQuietly(db);
            }
            // On any failure the rows read so far are still returned, and an empty list means no
            // rows or a failure before the first row.
            return apps;
        }
    }

    public void removeApp(String packageName) {
        synchronized (instance) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                // Deleting a package that has no row changes nothing and raises no error.
                db.delete(TABLE_NAME, "package=?", new String[]{packageName});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtil.closeQuietly(db);
            }
        }
    }

    public void insertApp(String packageName, String name, int isAllowed, int uid) {
        Log.i("AllowedDBHelper", "TFC::UID::insert, pkg="+packageName+", uid="+uid);
        synchronized (instance) {
            SQLiteDatabase db = null;
            try {
                db = getWritableDatabase();
                ContentValues values = new ContentValues();
                values.put("package", packageName);
                values.put("name", name);
                values.put(APP_INFO_IS_ALLOWED, Integer.valueOf(isAllowed));
                values.put(APP_INFO_UID, Integer.valueOf(uid));
                // SQLiteDatabase.insert catches SQL errors and returns -1, so a second insert for
                // an existing package leaves the old row in place without reaching the catch
                // below.
                db.insert(TABLE_NAME, null, values);
            } catch (Throwable th) {
                th.printStackTrace();
                Log.e("AllowedDBHelper", "TFC::UID::insert, Throwable="+th);
            } finally {
                IoUtil.closeQuietly(db);
            }
        }
    }
}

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
        super(context.getApplicationContext(), DB_NAME, null, 5);
        this.context = context;
    }

    public static AllowedAppsDbHelper getInstance(Context context) {
        if (instance == null) {
            instance = new AllowedAppsDbHelper(context);
        }
        return instance;
    }

    private static final String createTableSql = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s TEXT PRIMARY KEY, %3$s TEXT, %4$s INTEGER, %5$s INTEGER);", new Object[]{TABLE_NAME, "package", "name", "is_allowed", "uid"});
    public static final String APP_INFO_PACKAGE = "package";
    public static final String APP_INFO_IS_ALLOWED = "is_allowed";
    public static final String APP_INFO_UID = "uid";
    public static final String APP_INFO_NAME = "name";
    private static final String dropTableSql = String.format("DROP TABLE IF EXISTS %1$s", new Object[]{TABLE_NAME});

    @Override
    public void onCreate(SQLiteDatabase sQLiteDatabase) {
        sQLiteDatabase.execSQL(createTableSql);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sQLiteDatabase, int i, int i2) {
        sQLiteDatabase.execSQL(dropTableSql);
        sQLiteDatabase.execSQL(createTableSql);
    }

    public List<ContentValues> getAllowedApps() {
        synchronized (instance) {
            List<ContentValues> arrayList = new ArrayList();
            SQLiteDatabase sQLiteDatabase = null;
            Cursor query = null;
            try {
                sQLiteDatabase = getReadableDatabase();
                query = sQLiteDatabase.query(TABLE_NAME, new String[]{"package", "name", APP_INFO_IS_ALLOWED, APP_INFO_UID}, null, null, null, null, null);
                while (query.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put("package", query.getString(0));
                    contentValues.put("name", query.getString(1));
                    contentValues.put(APP_INFO_IS_ALLOWED, Integer.valueOf(query.getInt(2)));
                    contentValues.put(APP_INFO_UID, Integer.valueOf(query.getInt(3)));
                    arrayList.add(contentValues);
                }
            } catch (Throwable th) {
                th.printStackTrace();
            } finally {
                IoUtil.closeQuietly(query);
                IoUtil.closeQuietly(sQLiteDatabase);
            }
            return arrayList;
        }
    }

    public void removeApp(String str) {
        synchronized (instance) {
            SQLiteDatabase sQLiteDatabase = null;
            try {
                sQLiteDatabase = getWritableDatabase();
                sQLiteDatabase.delete(TABLE_NAME, "package=?", new String[]{str});
            } catch (Throwable e) {
                e.printStackTrace();
            } finally {
                IoUtil.closeQuietly(sQLiteDatabase);
            }
        }
    }

    public void insertApp(String str, String str2, int i, int i2) {
        Log.i("AllowedDBHelper", "TFC::UID::insert, pkg="+str+", uid="+i2);
        synchronized (instance) {
            SQLiteDatabase sQLiteDatabase = null;
            try {
                sQLiteDatabase = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("package", str);
                contentValues.put("name", str2);
                contentValues.put(APP_INFO_IS_ALLOWED, Integer.valueOf(i));
                contentValues.put(APP_INFO_UID, Integer.valueOf(i2));
                sQLiteDatabase.insert(TABLE_NAME, null, contentValues);
            } catch (Throwable th) {
                th.printStackTrace();
                Log.e("AllowedDBHelper", "TFC::UID::insert, Throwable="+th);
            } finally {
                IoUtil.closeQuietly(sQLiteDatabase);
            }
        }
    }
}

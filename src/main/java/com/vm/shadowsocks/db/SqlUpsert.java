/*
 * Chooses between insert and update by first counting the rows that match the where clause, so
 * callers make one call for both cases.
 */
package com.vm.shadowsocks.db;

import android.content.ContentValues;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;

public class SqlUpsert {
    /**
     * @return return [int]: successful on insert ? 1 : successful on update ? 0 : failed ? -1
     * <p/>
     * !! values will be modified when update
     */
    public static int upsert(SQLiteDatabase SSRDatabase, String tableName, String whereClause, String[] whereArgs, ContentValues values, String[] excludeUpdateKeys) {
        if (SSRDatabase == null) {
            return -1;
        }
        // A null whereClause counts the whole table, so any existing row turns the call into an
        // update of every row.
        long count = DatabaseUtils.queryNumEntries(SSRDatabase, tableName, whereClause, whereArgs);
        if (count == 0) {
            long id = SSRDatabase.insert(tableName, null, values);
            return id == -1 ? -1 : 1;
        } else {
            // Excluded keys are removed only on the update path, leaving those columns as stored.
            for (String key : (excludeUpdateKeys != null ? excludeUpdateKeys : new String[]{})) {
                values.remove(key);
            }
            SSRDatabase.update(tableName, values, whereClause, whereArgs);
            return 0;
        }
    }
}

/*
 * Stores OpenVPN server rows in one SQLite table and reads them back as ContentValues maps.
 * insertOrUpdate writes one row keyed by id through SqlUpsert, and initTable uses it to seed nine
 * entries with ids 1 to 9. queryAll returns every row with all fifteen columns as strings. Both
 * database methods take a single static lock, so writes and reads from any instance run one at a
 * time. Each method opens the database from the helper and passes it to IoUtil.close when done.
 */
package com.vm.shadowsocks.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

import util.IoUtil;
import util.android.ToolboxLog;

public class OpenVpnServerDb {
    /**
     * Because it is static, it serializes calls across every instance of this class, not just
     * those sharing one helper.
     */
    private static final Object LOCK = new Object();
    private SQLiteOpenHelper helper;
    /**
     * Positional %N$s slots fill in the table name and fifteen column names. Only id is INTEGER
     * PRIMARY KEY; every other column is TEXT, including vip and share, which hold strings such as
     * "true".
     */
    static final String CREATE_TABLE_SQL = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY, %3$s TEXT, %4$s TEXT, %5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, %12$s TEXT, %13$s TEXT, %14$s TEXT, %15$s TEXT, %16$s TEXT);", new Object[]{"openVPNServerListTable", "id", "host", "port", "protocol", "method", "encode", "country", "district", "state", "vip", "share", "auth", "cipher", "tl_proto", "tcp_port"});
    public static final String DROP_TABLE_SQL = String.format("DROP TABLE IF EXISTS %1$s", new Object[]{"openVPNServerListTable"});

    OpenVpnServerDb(SQLiteOpenHelper helper) {
        this.helper = helper;
    }

    /** Seeds the table with the built-in server list. */
    protected void initTable() {
        // Each insertOrUpdate call catches its own failures, so a bad row is logged and the
        // remaining rows are still tried. The outer catch only covers what escapes those calls.
        try {
            ToolboxLog.info("OpenVPNTable", "OV::DB::INIT::initTable");
            insertOrUpdate(1, "203.0.113.1", "23", "IE", "Ireland", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(2, "203.0.113.2", "23", "DE", "FRA1", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(3, "203.0.113.3", "23", "US", "SFO2", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(4, "203.0.113.4", "23", "US", "Ohio", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(5, "203.0.113.5", "23", "FR", "Paris", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(6, "203.0.113.6", "23", "US", "Virginia", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(7, "203.0.113.7", "23", "NL", "AMS3", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(8, "203.0.113.8", "23", "GB", "LON1", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
            insertOrUpdate(9, "203.0.113.9", "23", "SG", "SGP1", "enabled", "true", "true", "SHA512", "AES-256-CBC", "tcp", "['23', '102', '119']");
        } catch (Throwable th) {
            ToolboxLog.error("OpenVPNTable", "OV::DB::INIT::initTable, Throwable=" + th);
        }
    }

    /**
     * Writes protocol as the fixed value "ov" and never sets method or encode. vip and share
     * arrive as text and are stored unchanged.
     */
    public void insertOrUpdate(int id, String host, String port, String country, String district, String state, String vip, String share, String auth, String cipher, String tlProto, String tcpPorts) {
        synchronized (LOCK) {
            ToolboxLog.info("OpenVPNTable", "DB::OV::INIT::insertOrUpdate, " + id + ", " + host + ", " + port + ", " + tlProto + ", " + tcpPorts);
            SQLiteDatabase database = null;
            try {
                database = this.helper.getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put("id", Integer.valueOf(id));
                contentValues.put("host", host);
                contentValues.put("port", port);
                contentValues.put("protocol", "ov");
                contentValues.put("country", country);
                contentValues.put("district", district);
                contentValues.put("state", state);
                contentValues.put("vip", vip);
                contentValues.put("share", share);
                contentValues.put("auth", auth);
                contentValues.put("cipher", cipher);
                contentValues.put("tl_proto", tlProto);
                contentValues.put("tcp_port", tcpPorts);
                // The id is read back from contentValues in string form, so 3 becomes "3". That
                // string binds the "id = ?" selection, which SqlUpsert.upsert receives along with
                // the full values.
                SqlUpsert.upsert(database, "openVPNServerListTable", "id = ?", new String[]{contentValues.getAsString("id")}, contentValues, null);
            } catch (Throwable th) {
                th.printStackTrace();
                ToolboxLog.error("OpenVPNTable", "SLDH::insertOrUpdate Throwable=" + th);
            } finally {
                IoUtil.close(database);
            }
        }
    }

    public List<ContentValues> queryAll() {
        List<ContentValues> arrayList;
        synchronized (LOCK) {
            ToolboxLog.info("OpenVPNTable", "DB::OV::SIZE::queryAll ");
            arrayList = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor query = null;
            try {
                database = this.helper.getReadableDatabase();
                // Selects all fifteen columns in table order, with no filter or ordering. The
                // getString indexes below depend on the order of this array.
                query = database.query("openVPNServerListTable", new String[]{"id", "host", "port", "protocol", "method", "encode", "country", "district", "state", "vip", "share", "auth", "cipher", "tl_proto", "tcp_port"}, null, null, null, null, null);
                while (query.moveToNext()) {
                    ContentValues contentValues = new ContentValues();
                    // id is read as text, so callers get a string such as "1" rather than an
                    // integer.
                    contentValues.put("id", query.getString(0));
                    contentValues.put("host", query.getString(1));
                    contentValues.put("port", query.getString(2));
                    contentValues.put("protocol", query.getString(3));
                    contentValues.put("method", query.getString(4));
                    contentValues.put("encode", query.getString(5));
                    contentValues.put("country", query.getString(6));
                    contentValues.put("district", query.getString(7));
                    contentValues.put("state", query.getString(8));
                    contentValues.put("vip", query.getString(9));
                    contentValues.put("share", query.getString(10));
                    contentValues.put("auth", query.getString(11));
                    contentValues.put("cipher", query.getString(12));
                    contentValues.put("tl_proto", query.getString(13));
                    contentValues.put("tcp_port", query.getString(14));
                    arrayList.add(contentValues);
                }
            } catch (Throwable th) {
                th.printStackTrace();
                ToolboxLog.error("OpenVPNTable", "DB::OV::SIZE::queryAll Throwable=" + th);
            } finally {
                IoUtil.close(query);
                IoUtil.close(database);
            }
            // Logs the whole list, hosts included, on every call.
            ToolboxLog.info("OpenVPNTable", "DB::OV::SIZE::queryAll size=" + arrayList.size() + ", res=" + arrayList);
        }
        return arrayList;
    }
}

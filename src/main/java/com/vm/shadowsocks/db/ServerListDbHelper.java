/*
 * Keeps the app's server data in one SQLite file through a single shared helper. The file holds a
 * config table for the seed version, a server list table, a per-host usage table and the table
 * owned by OpenVpnServerDb. onCreate builds all four tables, and onUpgrade drops and rebuilds
 * them, so a version change discards stored rows. initDatabase seeds the servers and the OpenVPN
 * table once, treating an empty stored version code as the sign of a first run. Record methods
 * lock on DB_LOCK, open a database handle and close it through IoUtil.close in a finally block.
 */
package com.vm.shadowsocks.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import util.IoUtil;
import util.android.ToolboxLog;

public class ServerListDbHelper extends SQLiteOpenHelper {
    private static final String TAG = "ServerListDBHelper";
    /**
     * Created lazily by getInstance and then reused for the life of the process.
     */
    private static ServerListDbHelper instance = null;

    /**
     * Shares this helper's database file; its create and drop SQL run inside onCreate and
     * onUpgrade below.
     */
    public OpenVpnServerDb openVpnServerDb;
    /**
     * Static so that the instance methods, the static clearTable and the nested ServerUsageTable
     * all serialize on one monitor. Java locks are reentrant, so clearServers or saveUsage can
     * hold it while clearTable or the usage helpers take it again.
     */
    private final static Object DB_LOCK = new Object();

    /**
     * Holds the application context taken in the constructor rather than the caller's context, so
     * the singleton does not keep an activity alive.
     */
    private Context context;
    private static final String TB_NAME_SERVER_LIST = "serverListTable";
    private static final String TB_NAME_CONFIG = "configTable";

    private static final String COLUMN_ID = "id";
    private static final String COLUMN_COUNTRY = "country";
    private static final String COLUMN_DISTRICT = "district";
    private static final String COLUMN_STATE = "state";
    private static final String COLUMN_VIP = "vip";
    private static final String COLUMN_HOST = "host";
    private static final String COLUMN_PORT = "port";
    private static final String COLUMN_PRO = "protocol";
    private static final String COLUMN_MET = "method";
    private static final String COLUMN_ENC = "encode";
    private static final String COLUMN_SHARE = "share";
    private static final String COLUMN_TCP_PORTS = "tcp_port";
    private static final String COLUMN_CONFIG_VER_CODE = "config_ver_code";
    private static final String COLUMN_CONFIG_VER_NAME = "config_ver_name";
    /**
     * Two text columns with the version code as primary key. setConfigVersion overwrites the
     * existing row instead of adding one, so writes through it leave at most one row.
     */
    private static final String CREATE_CONFIG_TABLE = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s TEXT PRIMARY KEY, %3$s TEXT);",
            TB_NAME_CONFIG, COLUMN_CONFIG_VER_CODE, COLUMN_CONFIG_VER_NAME);
    /**
     * id is the integer primary key and the other eleven columns are TEXT, so vip and share hold
     * strings such as true and false, and tcp_port holds JSON array text.
     */
    private static final String CREATE_SERVER_LIST_TABLE = String.format("CREATE TABLE IF NOT EXISTS %1$s (%2$s INTEGER PRIMARY KEY, %3$s TEXT, %4$s TEXT, %5$s TEXT, %6$s TEXT, %7$s TEXT, %8$s TEXT, %9$s TEXT, %10$s TEXT, %11$s TEXT, %12$s TEXT, %13$s TEXT);",
            TB_NAME_SERVER_LIST, COLUMN_ID, COLUMN_HOST, COLUMN_PORT, COLUMN_PRO, COLUMN_MET, COLUMN_ENC, COLUMN_COUNTRY, COLUMN_DISTRICT, COLUMN_STATE, COLUMN_VIP, COLUMN_SHARE, COLUMN_TCP_PORTS);
    private static final String DROP_SERVER_LIST_TABLE = String.format("DROP TABLE IF EXISTS %1$s", TB_NAME_SERVER_LIST);
    private static final String DROP_CONFIG_TABLE = String.format("DROP TABLE IF EXISTS %1$s", TB_NAME_CONFIG);

    //
    // DB File Management
    //

    private ServerListDbHelper(Context context) {
        // Opens server_list.db at schema version 6; raising that number makes SQLiteOpenHelper
        // call onUpgrade on existing installs.
        super(context.getApplicationContext(), "server_list.db", null, 6);
        this.context = context.getApplicationContext();
        openVpnServerDb = new OpenVpnServerDb(this);
    }

    /**
     * Creates the helper on the first call and returns the same object afterwards, so any context
     * passed on a later call is not used.
     */
    public static ServerListDbHelper getInstance(Context context) {
        ToolboxLog.info(TAG, "SLDH::instance ");

        if (instance == null) {
            instance = new ServerListDbHelper(context);
        }

        return instance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) { // runs when the database file is first created
        // The OpenVPN and usage tables take their SQL from their owning classes, so this method
        // and onUpgrade remain the only places that build every table in the file.
        db.execSQL(CREATE_CONFIG_TABLE);
        db.execSQL(CREATE_SERVER_LIST_TABLE);
        db.execSQL(OpenVpnServerDb.CREATE_TABLE_SQL);
        db.execSQL(ServerUsageTable.getCreateUsageSql());
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // oldVersion and newVersion are ignored. Every upgrade drops all four tables, losing
        // servers, usage and the stored config version, then recreates them with the same SQL as
        // onCreate; the empty config table makes the next initDatabase seed again.
        db.execSQL(DROP_CONFIG_TABLE);
        db.execSQL(DROP_SERVER_LIST_TABLE);
        db.execSQL(OpenVpnServerDb.DROP_TABLE_SQL);
        db.execSQL(ServerUsageTable.DROP_USAGE_TABLE);

        db.execSQL(CREATE_CONFIG_TABLE);
        db.execSQL(CREATE_SERVER_LIST_TABLE);
        db.execSQL(OpenVpnServerDb.CREATE_TABLE_SQL);
        db.execSQL(ServerUsageTable.getCreateUsageSql());
    }

    //
    // DB Records Management
    //

    public HashMap<String, String> getConfigVersion() {
        synchronized (DB_LOCK) {
            ToolboxLog.info(TAG, "SLDH::getCfgVer ");
            HashMap<String, String> cfgVerMap = new HashMap<>();
            cfgVerMap.put(COLUMN_CONFIG_VER_CODE, "");
            cfgVerMap.put(COLUMN_CONFIG_VER_NAME, "");

            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = getReadableDatabase();
                cursor = database.query(
                        TB_NAME_CONFIG,
                        new String[]{COLUMN_CONFIG_VER_CODE, COLUMN_CONFIG_VER_NAME},
                        null,
                        null,
                        null,
                        null,
                        null
                );
                ToolboxLog.info(TAG, "SLDH::getCfgVer, Count=" + cursor.getCount());
                // setConfigVersion keeps a single row, so the last row holds the current version.
                if (cursor.moveToLast()) {
                    cfgVerMap.put(COLUMN_CONFIG_VER_CODE, cursor.getString(0));
                    cfgVerMap.put(COLUMN_CONFIG_VER_NAME, cursor.getString(1));
                }
            } catch (Throwable e) {
                e.printStackTrace();
                ToolboxLog.error(TAG, "SLDH::getCfgVer, Throwable=" + e);
            } finally {
                // The cursor is closed before the database it reads from.
                IoUtil.close(cursor);
                IoUtil.close(database);
            }
            ToolboxLog.info(TAG,
                    "SLDH::getCfgVer, res="
                            + cfgVerMap.get(COLUMN_CONFIG_VER_CODE)
                            + ", "
                            + cfgVerMap.get(COLUMN_CONFIG_VER_NAME)
            );
            return cfgVerMap;
        }
    }

    /**
     * Passes no where clause, so the upsert counts the whole config table: it inserts when the
     * table is empty and otherwise overwrites every existing row. Example: the first call with
     * 20190710 and v2.4.7 inserts one row, and a later call rewrites that row, primary key
     * included.
     */
    public void setConfigVersion(String verCode, String verName) {
        synchronized (DB_LOCK) {
            ToolboxLog.info(TAG, "SLDH::DB::setCfgVer, " + verName + ", " + verCode);
            SQLiteDatabase database = null;
            try {
                database = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_CONFIG_VER_CODE, verCode);
                contentValues.put(COLUMN_CONFIG_VER_NAME, verName);
                int upsertRes = SqlUpsert.upsert(
                        database,
                        TB_NAME_CONFIG,
                        null,
                        null,
                        contentValues,
                        null
                );
                ToolboxLog.info(TAG, "SLDH::DB::setCfgVer, insertOrUpdate=" + upsertRes);
            } catch (Throwable e) {
                e.printStackTrace();
                ToolboxLog.error(TAG, "SLDH::setCfgVer, Throwable=" + e);
            } finally {
                IoUtil.close(database);
            }
        }
    }

    /**
     * Keyed by serverId. When a row with that id exists, every column is overwritten, because no
     * keys are excluded from the update; otherwise a new row is inserted. vip and share arrive as
     * strings and are stored as given.
     */
    public void insertOrUpdateServer(
            int serverId,
            String host,
            String port,
            String protocol,
            String method,
            String encode,
            String country,
            String district,
            String state,
            String vip,
            String share,
            String tcpPortsJsonStr
    ) {
        synchronized (DB_LOCK) {
            ToolboxLog.info(TAG, "SLDH::insertOrUpdate " + host);
            SQLiteDatabase database = null;
            try {
                database = getWritableDatabase();
                ContentValues contentValues = new ContentValues();
                contentValues.put(COLUMN_ID, serverId);
                contentValues.put(COLUMN_HOST, host);
                contentValues.put(COLUMN_PORT, port);
                contentValues.put(COLUMN_PRO, protocol);
                contentValues.put(COLUMN_MET, method);
                contentValues.put(COLUMN_ENC, encode);
                contentValues.put(COLUMN_COUNTRY, country);
                contentValues.put(COLUMN_DISTRICT, district);
                contentValues.put(COLUMN_STATE, state);
                contentValues.put(COLUMN_VIP, vip);
                contentValues.put(COLUMN_SHARE, share);
                contentValues.put(COLUMN_TCP_PORTS, tcpPortsJsonStr);
                // The id is bound to the id = ? placeholder as its decimal string, so 26 becomes
                // "26".
                SqlUpsert.upsert(
                        database,
                        TB_NAME_SERVER_LIST,
                        COLUMN_ID + " = ?",
                        new String[]{contentValues.getAsString(COLUMN_ID)},
                        contentValues,
                        null
                );
            } catch (Throwable e) {
                e.printStackTrace();
                ToolboxLog.error(TAG, "SLDH::insertOrUpdate Throwable=" + e);
            } finally {
                IoUtil.close(database);
            }
        }
    }

    //
    // General DB Management
    //

    public static void clearTable(SQLiteDatabase database, String tableName) {
        synchronized (DB_LOCK) {
            try {
                ToolboxLog.info(TAG, "DB::OV::INIT::clearTable, " + tableName);
                if (database != null) {
                    database.execSQL("delete from " + tableName);
                }
            } catch (Throwable e) {
                ToolboxLog.error(TAG, "DB::OV::INIT::clearTable, Throwable=" + e);
            } finally {
                IoUtil.close(database);
            }
        }
    }

    /**
     * Seeds 13 fixed shadowsocks entries with ids 0 and 26 to 37, all on port 110 with tcp ports
     * 110 and 16762. Id 0 is the only disabled entry, and ids 0 and 30 are the only unshared ones.
     * Each insert call locks and opens the database on its own.
     */
    private void initServers() {
        try {
            ToolboxLog.info(TAG, "SS::DB::INIT::initTable");
            this.insertOrUpdateServer(0, "vpn.example", "110", "ss", "aes-256-cfb", "gbk", "US", "SiliconValley", "disabled", "true", "false", "['110', '16762']");
            this.insertOrUpdateServer(26, "203.0.113.1", "110", "ss", "aes-256-cfb", "gbk", "US", "SFO2", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(27, "203.0.113.2", "110", "ss", "aes-256-cfb", "gbk", "DE", "FRA1", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(28, "203.0.113.3", "110", "ss", "aes-256-cfb", "gbk", "DE", "Frankfurt", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(29, "203.0.113.4", "110", "ss", "aes-256-cfb", "gbk", "FR", "Paris", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(30, "203.0.113.5", "110", "ss", "aes-256-cfb", "gbk", "DE", "Frankfurt", "enabled", "true", "false", "['110', '16762']");
            this.insertOrUpdateServer(31, "203.0.113.6", "110", "ss", "aes-256-cfb", "gbk", "GB", "London", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(32, "203.0.113.7", "110", "ss", "aes-256-cfb", "gbk", "IE", "Ireland", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(33, "203.0.113.8", "110", "ss", "aes-256-cfb", "gbk", "FR", "Paris", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(34, "203.0.113.9", "110", "ss", "aes-256-cfb", "gbk", "US", "Virginia", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(35, "203.0.113.10", "110", "ss", "aes-256-cfb", "gbk", "US", "Ohio", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(36, "203.0.113.11", "110", "ss", "aes-256-cfb", "gbk", "US", "Ohio", "enabled", "true", "true", "['110', '16762']");
            this.insertOrUpdateServer(37, "203.0.113.12", "110", "ss", "aes-256-cfb", "gbk", "NL", "Amsterdam", "enabled", "true", "true", "['110', '16762']");
        } catch (Throwable e) {
            ToolboxLog.error(TAG, "SS::DB::INIT::initTable, Throwable=" + e);
        }
    }

    /**
     * Seeds only when the stored config version code is empty or null. The version is written
     * last, after the servers and the OpenVPN table, so the marker that stops later runs is set
     * only once both seeding steps have returned.
     */
    public void initDatabase() {
        try {
            HashMap<String, String> cfgVer = getConfigVersion();
            String lastVerCode = cfgVer.get(COLUMN_CONFIG_VER_CODE);

            ToolboxLog.info(TAG, "ANR::DB::INIT::initTable, lastVerCode=" + lastVerCode);

            if (!TextUtils.isEmpty(lastVerCode)) {
                return;
            }
            initServers();
            openVpnServerDb.initTable();
            setConfigVersion("20190710", "v2.4.7");
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears the server list and the table named openVPNServerListTable but leaves the config
     * version, so initDatabase will not seed again afterwards. Each clearTable call gets its own
     * writable handle because clearTable closes the one it receives. Holding DB_LOCK across both
     * calls keeps other locked methods from running between the two deletes.
     */
    public void clearServers() {
        ToolboxLog.info(TAG, "DB::clearServerListTable ");
        synchronized (DB_LOCK) {
            clearTable(getWritableDatabase(), TB_NAME_SERVER_LIST);
            clearTable(getWritableDatabase(), "openVPNServerListTable");
        }
    }

    /**
     * Returns one ContentValues per row, keyed by column name, with id as an Integer and every
     * other value as a String. An empty table gives an empty list, and a failure partway returns
     * the rows read before it.
     */
    public List<ContentValues> queryAllServers() {
        synchronized (DB_LOCK) {
            ToolboxLog.info(TAG, "DB::SS::SIZE::queryAll ");
            List<ContentValues> res = new ArrayList<>();
            SQLiteDatabase database = null;
            Cursor cursor = null;
            try {
                database = getReadableDatabase();
                cursor = database.query(TB_NAME_SERVER_LIST,
                                        new String[]{
                                                COLUMN_ID,
                                                COLUMN_HOST,
                                                COLUMN_PORT,
                                                COLUMN_PRO,
                                                COLUMN_MET,
                                                COLUMN_ENC,
                                                COLUMN_COUNTRY,
                                                COLUMN_DISTRICT,
                                                COLUMN_STATE,
                                                COLUMN_VIP,
                                                COLUMN_SHARE,
                                                COLUMN_TCP_PORTS
                                        },
                                        null,
                                        null,
                                        null,
                                        null,
                                        null);
                while (cursor.moveToNext()) {
                    ContentValues tempValues = new ContentValues();

                    // Cursor indexes follow the order of the column array in the query, from 0 for
                    // id through 11 for tcp_port.
                    tempValues.put(COLUMN_ID, cursor.getInt(0));
                    tempValues.put(COLUMN_HOST, cursor.getString(1));
                    tempValues.put(COLUMN_PORT, cursor.getString(2));
                    tempValues.put(COLUMN_PRO, cursor.getString(3));
                    tempValues.put(COLUMN_MET, cursor.getString(4));
                    tempValues.put(COLUMN_ENC, cursor.getString(5));
                    tempValues.put(COLUMN_COUNTRY, cursor.getString(6));
                    tempValues.put(COLUMN_DISTRICT, cursor.getString(7));
                    tempValues.put(COLUMN_STATE, cursor.getString(8));
                    tempValues.put(COLUMN_VIP, cursor.getString(9));
                    tempValues.put(COLUMN_SHARE, cursor.getString(10));
                    tempValues.put(COLUMN_TCP_PORTS, cursor.getString(11));

                    res.add(tempValues);
                }
            } catch (Throwable e) {
                e.printStackTrace();
                ToolboxLog.error(TAG, "DB::SS::SIZE::queryAll Throwable=" + e);
            } finally {
                IoUtil.close(cursor);
                IoUtil.close(database);
            }
            ToolboxLog.info(TAG, "DB::SS::SIZE::queryAll res=" + res.size() + ", res=" + res);
            return res;
        }
    }

    //
    // Server Usage
    //

    public static class ServerUsageTable {
        private static final String TB_NAME_SERVER_USAGE = "serverUsageTable";
        private static final String CREATE_USAGE_TABLE = String.format(
                "CREATE TABLE IF NOT EXISTS %1$s (%2$s TEXT PRIMARY KEY, %3$s INTEGER);",
                TB_NAME_SERVER_USAGE,
                COLUMN_HOST,
                "usage"
        );
        private static final String DROP_USAGE_TABLE = String.format("DROP TABLE IF EXISTS %1$s", TB_NAME_SERVER_USAGE);

        static String getCreateUsageSql() {
            return CREATE_USAGE_TABLE;
        }

        /**
         * Inserts a host's usage on the first save and updates it afterwards, keyed by host.
         * Example: saving 40 and then 55 for one host leaves a single row holding 55. A null
         * handle returns at once and nothing is closed.
         */
        private static void upsertUsage(SQLiteDatabase database, String host, int usage) {
            ToolboxLog.info(TAG, "SLDH::insertOrUpdate, TB_NAME_SERVER_USAGE, host=" + host + ", usage=" + usage);
            synchronized (DB_LOCK) {
                if (database == null) {
                    return;
                }

                try {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(COLUMN_HOST, host);
                    contentValues.put("usage", usage);
                    SqlUpsert.upsert(
                            database,
                            ServerUsageTable.TB_NAME_SERVER_USAGE,
                            COLUMN_HOST + " = ?",
                            new String[]{contentValues.getAsString(COLUMN_HOST)},
                            contentValues,
                            null
                    );
                } catch (Throwable e) {
                    e.printStackTrace();
                    ToolboxLog.error(TAG, "SLDH::insertOrUpdate, TB_NAME_SERVER_USAGE, Throwable=" + e);
                } finally {
                    IoUtil.close(database);
                }
            }
        }

        private static void clearUsage(SQLiteDatabase writableDatabase) {
            // clearTable takes DB_LOCK again and closes the handle after deleting.
            clearTable(writableDatabase, TB_NAME_SERVER_USAGE);
        }

        /**
         * Counts rows by fetching them all and reading the cursor size; a null handle or a failed
         * query gives 0.
         */
        @SuppressLint("DefaultLocale")
        private static int countUsages(SQLiteDatabase database) {
            ToolboxLog.info(TAG, "SLDH::getCount ");
            synchronized (DB_LOCK) {
                int res = 0;
                if (database == null) {
                    return 0;
                }

                Cursor cursor = null;
                try {
                    // %1s formats a string with a minimum width of 1, so the table name is
                    // inserted unchanged.
                    cursor = database.rawQuery(String.format("select * from %1s", TB_NAME_SERVER_USAGE), null);
                    res = cursor.getCount();
                } catch (Throwable e) {
                    ToolboxLog.error(TAG, "SLDH::getCount, Throwable=" + e);
                } finally {
                    IoUtil.close(cursor);
                    IoUtil.close(database);
                }

                return res;
            }
        }

        /**
         * Builds a Bundle that maps each host to its usage. Column 0 is host and column 1 is
         * usage, following the column order of the create statement under select *. A null handle
         * or an empty table gives an empty Bundle, and a failure keeps the entries read before it.
         */
        @SuppressLint("DefaultLocale")
        private static Bundle readUsages(SQLiteDatabase database) {
            ToolboxLog.info(TAG, "SLDH::getUsages ");
            Bundle res = new Bundle();
            synchronized (DB_LOCK) {
                if (database == null) {
                    return res;
                }

                Cursor cursor = null;
                try {
                    cursor = database.rawQuery(String.format("select * from %1s", TB_NAME_SERVER_USAGE), null);
                    while (cursor.moveToNext()) {
                        res.putInt(cursor.getString(0), cursor.getInt(1));
                    }
                } catch (Throwable e) {
                    ToolboxLog.error(TAG, "SLDH::getUsages, Throwable=" + e);
                } finally {
                    IoUtil.close(cursor);
                    IoUtil.close(database);
                }

                return res;
            }
        }
    }

    /**
     * Opens a writable handle under the lock and passes it to upsertUsage, which closes it.
     */
    @SuppressLint("DefaultLocale")
    public void saveUsage(String svrHost, int usage) {
        ToolboxLog.info(TAG, String.format("DB::USG::setUsage, host=%1s, usage=%2d", svrHost, usage));
        synchronized (DB_LOCK) {
            SQLiteDatabase database = getWritableDatabase();
            ServerUsageTable.upsertUsage(database, svrHost, usage);
        }
    }

    /**
     * Empties the usage table; clearTable closes the handle.
     */
    public void clearUsages() {
        ToolboxLog.info(TAG, "DB::USG::clearUsages");
        synchronized (DB_LOCK) {
            SQLiteDatabase database = getWritableDatabase();
            ServerUsageTable.clearUsage(database);
        }
    }

    /**
     * Returns how many hosts have a saved usage, or 0 when the read fails.
     */
    public int getUsagesCount() {
        int res;
        synchronized (DB_LOCK) {
            SQLiteDatabase database = getReadableDatabase();
            res = ServerUsageTable.countUsages(database);
        }
        ToolboxLog.info(TAG, "DB::USG::getUsagesCount, res=" + res);
        return res;
    }

    /**
     * Returns the host-to-usage pairs read by readUsages; the log line reuses the getUsagesCount
     * label.
     */
    public Bundle getUsages() {
        Bundle res;
        synchronized (DB_LOCK) {
            SQLiteDatabase database = getReadableDatabase();
            res = ServerUsageTable.readUsages(database);
        }
        ToolboxLog.info(TAG, "DB::USG::getUsagesCount, res=" + res);
        return res;
    }

}

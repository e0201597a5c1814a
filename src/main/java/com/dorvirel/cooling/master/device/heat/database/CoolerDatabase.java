/*
 * Opens the app's SQLite database and hands one shared writable connection to each registered
 * table. Tables are registered before the database is opened, because the helper's creation hook
 * walks the same map to create their schema on first open. After opening, every table receives the
 * connection and context it uses for its queries.
 */
package com.dorvirel.cooling.master.device.heat.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvirel.cooling.master.device.heat.database.table.IgnoreListTable;
import com.dorvirel.cooling.master.device.heat.database.table.Table;

import java.util.HashMap;
import java.util.Map;

public final class CoolerDatabase {
    Context context;
    /**
     * Keyed by table name; getIgnoreList looks up the same key and casts the result, so the key
     * and the stored type must stay in step.
     */
    Map<String, Table> tables = new HashMap<>();
    SQLiteDatabase database;

    private String dbName = "CoolerMaster";

    private int dbVersion = 1;

    public CoolerDatabase(Context context) {
        this.context = context;
        tables.put("IgnoreList", new IgnoreListTable());
        // getWritableDatabase opens or creates the file and runs onCreate on first creation,
        // before the loop below passes the connection on.
        database = new OpenHelper(context, dbName, dbVersion).getWritableDatabase();
        for(Table table : tables.values()) {
            table.setDatabase(this.database);
            table.setContext(context);
        }
    }

    public final IgnoreListTable getIgnoreList() {
        return (IgnoreListTable) tables.get("IgnoreList");
    }

    private final class OpenHelper extends SQLiteOpenHelper {
        public OpenHelper(Context context, String name, int version) {
            super(context, name, null, version);
        }

        @Override
        public final void onCreate(SQLiteDatabase db) {
            for (Table table : tables.values()) {
                table.createTable(db);
            }
            database = db;
        }

        @Override
        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            for(Table table : tables.values()) {
            }
        }
    }
}

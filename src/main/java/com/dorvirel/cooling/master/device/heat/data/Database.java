/*
 * Opens the app's SQLite database through a nested SQLiteOpenHelper and gives the same writable
 * connection and context to each registered table object. Tables are kept in a map keyed by name.
 * The helper's create and upgrade callbacks loop over that map, so each table builds its own
 * schema when the database file is first made. Callers look tables up by key, or use the typed
 * getter for the ignore list.
 */
package com.dorvirel.cooling.master.device.heat.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.dorvirel.cooling.master.device.heat.data.tables.IgnoreListTable;
import com.dorvirel.cooling.master.device.heat.data.tables.Table;

import java.util.HashMap;
import java.util.Map;

public class Database {

    public static final String KEY_IGNORE_LIST_TABLE = "IgnoreList";
    Context context;
    SQLiteDatabase database;

    private Map<String, Table> tables = new HashMap<>();

    private String databaseName = "CoolerMaster";
    private int databaseVersion = 1;


    public Database(Context context) {
        this.context = context;

        // Tables must be registered before getWritableDatabase is called below, because that call
        // may run onCreate or onUpgrade, and those reach only the tables already in the map.
        tables.put(KEY_IGNORE_LIST_TABLE, new IgnoreListTable());

        DatabaseHandler databaseHandler = new DatabaseHandler(context, databaseName, null, databaseVersion);

        database = databaseHandler.getWritableDatabase();

        for (Table table : tables.values()){
            table.setDatabase(database);
            table.setContext(context);
        }
    }


    /**
     * Returns null for a key that was never registered.
     */
    public Table getTable(String tableName) {
        return tables.get(tableName);
    }

    public IgnoreListTable getIgnoreListTable() {
        return (IgnoreListTable) tables.get(KEY_IGNORE_LIST_TABLE);
    }


    private class DatabaseHandler extends SQLiteOpenHelper {
        public DatabaseHandler(Context context, String databaseName, SQLiteDatabase.CursorFactory factory, int databaseVersion) {
            super(context, databaseName, factory, databaseVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {

            for (Table table : tables.values()) {
                table.onCreate(sqLiteDatabase);
            }

            database = sqLiteDatabase;
        }

        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            for (Table table : tables.values()) {
                table.onUpgrade(sqLiteDatabase, oldVersion, newVersion);
            }

        }

    }
}

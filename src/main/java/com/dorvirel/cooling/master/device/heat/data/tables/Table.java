package com.dorvirel.cooling.master.device.heat.data.tables;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

/**
 * Base of the tables that Database registers: it creates and upgrades each one and hands it the
 * open database and the context.
 */
public abstract class Table {
    protected SQLiteDatabase database;
    protected Context context;

    public abstract void onCreate(SQLiteDatabase database);

    public abstract void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion);

    public void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}

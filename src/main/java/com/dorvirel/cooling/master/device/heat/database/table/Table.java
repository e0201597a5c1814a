/*
 * Base for tables managed by CoolerDatabase. Subclasses supply their schema in createTable. The
 * database and context fields stay null until the setters run, so queries must wait for them.
 */
package com.dorvirel.cooling.master.device.heat.database.table;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

public abstract class Table {
    protected SQLiteDatabase database;
    protected Context context;

    public abstract void createTable(SQLiteDatabase database);

    public final void setDatabase(SQLiteDatabase database) {
        this.database = database;
    }

    public final void setContext(Context context) {
        this.context = context;
    }
}

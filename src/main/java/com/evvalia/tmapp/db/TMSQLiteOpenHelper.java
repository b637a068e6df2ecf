/*
 * Opens the app's SQLite database at schema version 5 and creates or rebuilds the device table. A
 * new database runs TMDevice's CREATE statement. On any version increase, every device row is
 * copied into memory, the table is dropped and recreated from the current statement, and the rows
 * are inserted again, so existing columns keep their data and added columns start as NULL. Errors
 * while copying, dropping or inserting a single row are printed and skipped, so one bad step does
 * not stop the upgrade.
 */
package com.evvalia.tmapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;

public class TMSQLiteOpenHelper extends SQLiteOpenHelper {
    /**
     * When this number is raised, SQLiteOpenHelper calls onUpgrade the next time an older database
     * is opened.
     */
    public final static int TM_DB_VERSION = 5;

    public TMSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public TMSQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, DatabaseErrorHandler errorHandler) {
        super(context, name, factory, version, errorHandler);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        Log.e("SQLite", "onCreate db " + db.getPath());

        db.execSQL(TMDevice.TABLE_CREATE_SQL);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        Log.e("SQLite", "onUpgrade " + oldVersion + " -> " + newVersion + " " + db.getPath());
        // Does nothing unless the version goes up.
        if(newVersion <= oldVersion)
        {
            return;
        }

        // The same full rebuild runs whatever the old version was.
        upgradeTable(db, TMDevice.TABLE_NAME, TMDevice.TABLE_CREATE_SQL);
    }

    private void deleteTable(SQLiteDatabase db, String tableName)
    {
        try {
            // Without IF EXISTS, dropping a missing table throws, and the catch below prints the
            // error and carries on.
            String sql = "drop table " + tableName;
            db.execSQL(sql);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

    private ArrayList<ContentValues> getAllValues(SQLiteDatabase db, String tableName)
    {
        Cursor cs;
        ArrayList<ContentValues> ret = new ArrayList<>();
        try {
            cs = db.query(tableName, null, null, null, null, null, null);
            if(cs.moveToFirst())
            {
                String columnNames[] = null;
                do{
                    if(columnNames == null)
                    {
                        // Column names are read once from the first row, since every row of one
                        // query has the same columns.
                        columnNames = cs.getColumnNames();
                    }
                    ContentValues cv = new ContentValues();
                    for(int i = 0; i < columnNames.length; ++i)
                    {
                        // The type is checked for each cell so the value keeps its SQLite storage
                        // class. For example, a NULL name stays NULL rather than becoming text,
                        // and _id stays a long.
                        int fieldType = cs.getType(i);
                        if (fieldType == Cursor.FIELD_TYPE_INTEGER)
                        {
                            cv.put(columnNames[i], cs.getLong(i));
                        }
                        else if(fieldType == Cursor.FIELD_TYPE_FLOAT)
                        {
                            cv.put(columnNames[i], cs.getDouble(i));
                        }
                        else if(fieldType == Cursor.FIELD_TYPE_STRING)
                        {
                            cv.put(columnNames[i], cs.getString(i));
                        }
                        else if(fieldType == Cursor.FIELD_TYPE_NULL)
                        {
                            cv.putNull(columnNames[i]);
                        }
                        else if(fieldType == Cursor.FIELD_TYPE_BLOB)
                        {
                            byte[] blob = cs.getBlob(i);
                            cv.put(columnNames[i], blob);
                        }
                    }
                    ret.add(cv);
                } while (cs.moveToNext());
            }
            cs.close();
        }
        catch (Exception e)
        {
            // If anything throws, the rows gathered so far are still returned.
            e.printStackTrace();
        }
        return ret;
    }

    // Copies all rows out, recreates the table with the given SQL and puts the rows back.
    private void upgradeTable(SQLiteDatabase db, String tableName, String sql)
    {
        // Rows must be copied before the drop, or they would be lost with the table.
        ArrayList<ContentValues> valuesArray = getAllValues(db, tableName);
        deleteTable(db, tableName);
        Log.e("Exec sql", sql);
        // Not wrapped in a try. SQLiteOpenHelper runs onUpgrade inside a transaction, so an
        // exception here rolls back the drop.
        db.execSQL(sql);
        for(ContentValues values : valuesArray)
        {
            try {
                // The copied values include _id, so each row keeps its old id after the rebuild.
                db.insert(tableName, null, values);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }

        }
    }
}

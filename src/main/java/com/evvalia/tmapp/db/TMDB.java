/*
 * Keeps one process-wide database object that opens "tm.db" through TMSQLiteOpenHelper and offers
 * reads, inserts, updates and deletes on the device table as TMDevice objects. initDB must run
 * before getDB returns anything but null, and uninitDB closes both handles and clears the
 * singleton. Each query and write method takes the shared ReentrantLock around its database call,
 * so calls from different threads run one at a time. The static cursor helpers read a column by
 * name, and TMDevice's cursor constructor uses them to build each returned object.
 */
package com.evvalia.tmapp.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

public class TMDB {
    private static TMDB sDB;
    private Context mContext;
    private TMSQLiteOpenHelper mHelper = null;
    private SQLiteDatabase mWritableDatabase = null;
    private SQLiteDatabase mReadableDatabase = null;

    /**
     * Reentrant, so a thread that already holds it through lock() can still call the query and
     * write methods, which lock again.
     */
    private ReentrantLock mLock = new ReentrantLock();

    public TMDB(Context context)
    {
        mContext = context;

        mHelper = new TMSQLiteOpenHelper(context, "tm.db", null, TMSQLiteOpenHelper.TM_DB_VERSION);
        // SQLiteOpenHelper usually returns this same object from getReadableDatabase as well,
        // unless the database can only be opened read-only.
        mWritableDatabase = mHelper.getWritableDatabase();
        mReadableDatabase = mHelper.getReadableDatabase();
    }

    /**
     * Each call builds a new helper and database pair and stores it as the singleton.
     */
    public static void initDB(Context context)
    {
        sDB = new TMDB(context);
    }

    public static void uninitDB()
    {
        if(null != sDB)
        {
            sDB.release();
            sDB = null;
        }
    }

    /**
     * Returns null before initDB and after uninitDB.
     */
    public static TMDB getDB()
    {
        return sDB;
    }

    /**
     * Nulling each handle makes a second release do nothing, but no query or write method may be
     * called after it.
     */
    public void release()
    {
        if(null != mReadableDatabase)
        {
            mReadableDatabase.close();
            mReadableDatabase = null;
        }

        if(null != mWritableDatabase)
        {
            mWritableDatabase.close();
            mWritableDatabase = null;
        }
    }

    public Context getContext()
    {
        return mContext;
    }

    public void lock(){
        mLock.lock();
    }

    public void unlock(){
        mLock.unlock();
    }

    public ArrayList<TMDevice> getAllDevices()
    {
        lock();
        // Null columns and selection return every column of every row, ordered by ascending _id.
        Cursor cursor = mReadableDatabase.query(TMDevice.TABLE_NAME,
                                                  null,
                                          null, null, null, null,
                                          TMDevice.ID_KEY + " asc");

        ArrayList<TMDevice> list = new ArrayList<>();

        // On an empty table moveToFirst is false, so the list comes back empty, never null.
        if(cursor.moveToFirst())
        {
            do{
                TMDevice device = new TMDevice(cursor);

                list.add(device);
            }while (cursor.moveToNext());
        }

        cursor.close();

        unlock();

        return list;
    }

    public TMDevice getDeviceById(long id)
    {
        TMDevice retDevice = null;

        lock();

        // _id is the primary key, so at most one row can match and the sort order does not change
        // the result.
        Cursor cursor = mReadableDatabase.query(TMDevice.TABLE_NAME,
                                                   null,
                                          TMDevice.ID_KEY + "=?", new String[]{String.valueOf(id)}, null, null,
                                          TMDevice.ID_KEY + " desc");

        if(cursor.moveToFirst())
        {
            retDevice = new TMDevice(cursor);
        }

        cursor.close();

        unlock();

        return retDevice;
    }

    public TMDevice getDeviceByUIDSDKType(String uid, String sdk, String type)
    {
        TMDevice retDevice = null;

        // If any argument is null, the method returns null without querying.
        if(null == uid || null == sdk || null == type)
        {
            return null;
        }

        lock();

        // Several rows may share the same uid, sdk and type. Descending _id puts the highest id
        // first, so rows 3 and 7 with the same triple return row 7.
        Cursor cursor = mReadableDatabase.query(TMDevice.TABLE_NAME,
                                                   null,
                                          TMDevice.UID_KEY + "=? and " + TMDevice.SDK_KEY + "=? and " + TMDevice.TYPE_KEY + "=?", new String[]{uid, sdk, type}, null, null,
                                          TMDevice.ID_KEY + " desc");

        if(cursor.moveToFirst())
        {
            retDevice = new TMDevice(cursor);
        }

        cursor.close();

        unlock();

        return retDevice;
    }

    public long insertDevice(TMDevice device)
    {
        long ret;

        lock();

        // SQLiteDatabase.insert returns the new row id, or -1 on error. getValues leaves out _id
        // when device.id is 0, so AUTOINCREMENT assigns it, and the caller must keep the returned
        // id for later updates and deletes.
        ret = mWritableDatabase.insert(TMDevice.TABLE_NAME, null, device.getValues());

        unlock();

        return ret;
    }

    public int updateDevice(TMDevice device)
    {
        int ret;

        lock();

        // Returns the number of rows changed, which is 0 when no row has device.id. getValues
        // writes every column except a null uid, so any other field left null overwrites the
        // stored value with NULL.
        ret = mWritableDatabase.update(TMDevice.TABLE_NAME, device.getValues(),
                                           TMDevice.ID_KEY + "=?", new String[]{String.valueOf(device.id)});

        unlock();

        return ret;
    }

    public int updateDeviceAuth(TMDevice device)
    {
        // Only username and password change. _id is set to its own value, and every other column
        // keeps its stored value.
        ContentValues cv = new ContentValues();

        cv.put(TMDevice.ID_KEY, device.id);
        cv.put(TMDevice.USERNAME_KEY, device.username);
        cv.put(TMDevice.PASSWORD_KEY, device.password);

        int ret;

        lock();

        ret = mWritableDatabase.update(TMDevice.TABLE_NAME, cv, TMDevice.ID_KEY + "=?", new String[]{String.valueOf(device.id)});

        unlock();

        return ret;
    }

    public int deleteDevice(TMDevice device)
    {
        int ret;

        lock();

        ret = mWritableDatabase.delete(TMDevice.TABLE_NAME, TMDevice.ID_KEY + "=?", new String[]{String.valueOf(device.id)});

        unlock();

        return ret;
    }

    public int deleteAllDevices()
    {
        int ret;

        lock();

        // A null where clause deletes every row, and the return value is how many rows were
        // removed.
        ret =  mWritableDatabase.delete(TMDevice.TABLE_NAME, null, null);

        unlock();

        return ret;
    }

    public static String getCursorString(Cursor cursor, String key)
    {
        // getColumnIndex gives -1 when the cursor has no such column, and the method then returns
        // null instead of throwing.
        int idx = cursor.getColumnIndex(key);

        if (idx == -1)
        {
            return null;
        }

        return cursor.getString(idx);
    }

    public static int getCursorInt(Cursor cursor, String key)
    {
        int idx = cursor.getColumnIndex(key);

        if (idx == -1)
        {
            // A missing column gives 0, the same as a stored 0, so callers cannot tell the two
            // apart.
            return 0;
        }

        return cursor.getInt(idx);
    }

    public static long getCursorLong(Cursor cursor, String key)
    {
        int idx = cursor.getColumnIndex(key);

        if (idx == -1)
        {
            return 0;
        }

        return cursor.getLong(idx);
    }
}

/*
 * Models one row of the device table and moves it between SQLite, Android Parcels and copies. The
 * column names and CREATE TABLE statement declared here are used by TMDB to query and by
 * TMSQLiteOpenHelper to create and rebuild the table. A row is read with the cursor constructor
 * and written with getValues. writeToParcel and the Parcel constructor, reached through CREATOR,
 * must handle the fields in the same order for a parcel to round-trip. The type and sdk constants
 * are known values for those two columns.
 */
package com.evvalia.tmapp.db;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

public class TMDevice implements Parcelable {
    public static final String ID_KEY = "_id";
    public static final String ACCESS_TIME_KEY = "access_time";
    public static final String UID_KEY = "uid";
    public static final String NAME_KEY = "name";
    public static final String VERSION_KEY = "version";
    public static final String TYPE_KEY = "type";
    public static final String SDK_KEY = "sdk";
    public static final String DATA_KEY = "data";
    /**
     * The addType field is stored in the column named data_type.
     */
    public static final String ADD_TYPE_KEY = "data_type";
    public static final String CODE_TYPE_KEY = "code_type";
    public static final String USERNAME_KEY = "username";
    public static final String PASSWORD_KEY = "password";

    public static final String TABLE_NAME = "device";

    /**
     * INTEGER PRIMARY KEY AUTOINCREMENT gives ids from 1 upward that are not reused, so id 0 never
     * names a stored row. IF NOT EXISTS lets the statement run when the table is already there.
     */
    public static final String TABLE_CREATE_SQL = "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" +
                                                    ID_KEY + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                                                    UID_KEY + " TEXT," +
                                                    ACCESS_TIME_KEY + " INTEGER, " +
                                                    NAME_KEY + " TEXT," +
                                                    VERSION_KEY + " TEXT," +
                                                    TYPE_KEY + " TEXT," +
                                                    SDK_KEY + " TEXT," +
                                                    DATA_KEY + " TEXT," +
                                                    ADD_TYPE_KEY + " TEXT," +
                                                    CODE_TYPE_KEY + " TEXT," +
                                                    USERNAME_KEY + " TEXT," +
                                                    PASSWORD_KEY + " TEXT);";

    /**
     * Values stored in the type column. TMDB's lookup compares them as exact strings.
     */
    public static final String TYPE_PA_LITE = "PALite";
    public static final String TYPE_PA_PRO = "PAPro";
    public static final String TYPE_D26V = "D26V";
    public static final String TYPE_AM = "AM";

    /**
     * SDK codes are kept as two-character strings and compared as text, not as numbers.
     */
    public static final String SDK_TUTK = "00";
    public static final String SDK_P2P = "01";

    /**
     * 0 means the device has not been stored yet. getValues then leaves _id out, so an insert gets
     * a new id from SQLite.
     */
    public long id = 0;
    public long accessTime;
    public String uid;
    public String name;
    public String version;
    public String type;
    public String sdk;
    public String data;
    public String addType;
    public String codeType;
    public String username;
    public String password;

    public TMDevice() {}

    /**
     * Reads whichever row the cursor is positioned on, so the caller must have moved it there
     * first. Columns missing from the cursor leave null strings and 0 numbers.
     */
    public TMDevice(Cursor cursor)
    {
        id = TMDB.getCursorLong(cursor, ID_KEY);
        accessTime = TMDB.getCursorLong(cursor, ACCESS_TIME_KEY);
        uid = TMDB.getCursorString(cursor, UID_KEY);
        name = TMDB.getCursorString(cursor, NAME_KEY);
        version = TMDB.getCursorString(cursor, VERSION_KEY);
        type = TMDB.getCursorString(cursor, TYPE_KEY);
        sdk = TMDB.getCursorString(cursor, SDK_KEY);
        data = TMDB.getCursorString(cursor, DATA_KEY);
        addType = TMDB.getCursorString(cursor, ADD_TYPE_KEY);
        codeType = TMDB.getCursorString(cursor, CODE_TYPE_KEY);
        username = TMDB.getCursorString(cursor, USERNAME_KEY);
        password = TMDB.getCursorString(cursor, PASSWORD_KEY);
    }

    /**
     * Parcel reads values one after another, so this order must match writeToParcel exactly.
     * Swapping two lines would shift every later field.
     */
    protected TMDevice(Parcel in) {
        id = in.readLong();
        accessTime = in.readLong();
        uid = in.readString();
        name = in.readString();
        version = in.readString();
        type = in.readString();
        sdk = in.readString();
        data = in.readString();
        addType = in.readString();
        codeType = in.readString();
        username = in.readString();
        password = in.readString();
    }

    /**
     * A null source leaves the new object as the no-argument constructor makes it, with id 0 and
     * all strings null.
     */
    public TMDevice(TMDevice src)
    {
        if(null != src)
        {
            this.id = src.id;
            this.accessTime = src.accessTime;
            this.uid = src.uid;
            this.name = src.name;
            this.version = src.version;
            this.type = src.type;
            this.sdk = src.sdk;
            this.data = src.data;
            this.addType = src.addType;
            this.codeType = src.codeType;
            this.username = src.username;
            this.password = src.password;
        }
    }

    /**
     * _id goes in only when id is positive, and uid only when it is non-null. Every other column
     * goes in even when null. For example, id 0 lets an insert take the next AUTOINCREMENT value,
     * while id 5 makes an update write _id 5 back onto row 5.
     */
    public ContentValues getValues()
    {
        ContentValues values = new ContentValues();

        if(this.id > 0)
        {
            values.put(ID_KEY, this.id);
        }

        values.put(ACCESS_TIME_KEY, this.accessTime);

        if(this.uid != null)
        {
            values.put(UID_KEY, this.uid);
        }

        values.put(NAME_KEY, this.name);
        values.put(VERSION_KEY, this.version);
        values.put(TYPE_KEY, this.type);
        values.put(SDK_KEY, this.sdk);
        values.put(DATA_KEY, this.data);
        values.put(ADD_TYPE_KEY, this.addType);
        values.put(CODE_TYPE_KEY, this.codeType);
        values.put(USERNAME_KEY, this.username);
        values.put(PASSWORD_KEY, this.password);

        return values;
    }

    /**
     * Resets the object to the state the no-argument constructor gives, so a later insert treats
     * it as a new row.
     */
    public void clear()
    {
        this.id = 0;
        this.accessTime = 0;
        this.uid = null;
        this.name = null;
        this.version = null;
        this.type = null;
        this.sdk = null;
        this.data = null;
        this.addType = null;
        this.codeType = null;
        this.username = null;
        this.password = null;
    }

    /**
     * Android looks up this static field by name to rebuild a TMDevice from a Parcel, which makes
     * it required for Parcelable.
     */
    public static final Creator<TMDevice> CREATOR = new Creator<TMDevice>() {
        @Override
        public TMDevice createFromParcel(Parcel in) {
            return new TMDevice(in);
        }

        @Override
        public TMDevice[] newArray(int size) {
            return new TMDevice[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because the parcel carries only longs and strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        // The write order must match the read order in the Parcel constructor.
        parcel.writeLong(id);
        parcel.writeLong(accessTime);
        parcel.writeString(uid);
        parcel.writeString(name);
        parcel.writeString(version);
        parcel.writeString(type);
        parcel.writeString(sdk);
        parcel.writeString(data);
        parcel.writeString(addType);
        parcel.writeString(codeType);
        parcel.writeString(username);
        parcel.writeString(password);
    }
}

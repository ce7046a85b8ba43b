/*
 * Opens one shared SQLite database that holds three tables per user, named kontakte_, chats_ and
 * magic_ followed by the user key. The current table names live in static fields. The public
 * create methods set a name and build the table only if it is missing. The private builders read
 * the static name, so a name must be assigned before its builder runs. A version change drops
 * every user table and recreates the tables under the current names. DeleteTable drops all three
 * tables of one key.
 */
package at.valsavel.disqret.core.database;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

public class DatabaseHelper extends SQLiteOpenHelper {

    // Database
    private static final int DATABASE_VERSION = 12;
    /**
     * Raising DATABASE_VERSION makes onUpgrade drop and recreate all tables, losing every user's
     * stored data.
     */
    private static final String DATABASE_NAME = "DBDisqret";

    // Table names
    public static String TABLE_KONTAKTE = "kontakte_default";
    /**
     * These static names are shared by every caller and are overwritten by the create methods and
     * DeleteTable; each CREATE TABLE uses whichever name was assigned last.
     */
    public static String TABLE_MAGIC = "magic_default";
    public static String TABLE_MESSAGES = "chats_default";

    // Common column names
    private static final String ID = "id";

    // Kontakt table columns
    private static final String KONTAKT_NAME = "name";
    private static final String KONTAKT_KEY = "key";
    private static final String KONTAKT_NEW = "new_messages";
    private static final String KONTAKT_STATE = "state";
    private static final String KONTAKT_IMAGE = "image";

    // MagicM table columns
    public static final String MAGIC_LOCATION = "location";
    public static final String MAGIC_KEY = "key";
    public static final String MAGIC_NEW = "new_moments";
    public static final String MAGIC_TIMESTAMP = "timestamp";

    // Messages table columns
    private static final String MESSAGE_ID = "message_id";
    private static final String MESSAGE_USER = "user";
    /**
     * Public because DataBaseKontakt uses it to delete a contact's messages.
     */
    public static final String MESSAGE_KONTAKT = "kontakt";
    private static final String MESSAGE_MESSAGE = "message";
    private static final String MESSAGE_TIMESTAMP = "time";
    private static final String MESSAGE_ME = "me";
    private static final String MESSAGE_UNREAD = "unread";
    private static final String MESSAGE_TYPE = "type";

    private static DatabaseHelper sInstance;

    /**
     * Every caller gets the same instance; it is built from the application context, so it does
     * not keep an activity alive.
     */
    public static DatabaseHelper getInstance(Context context) {

        if (sInstance == null) {
            sInstance = new DatabaseHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    /**
     * Creates a Kontakt table.
     *
     * @param key The user key to whom the table belongs to
     */
    public void createNewKontaktTable(String key) {
        TABLE_KONTAKTE = "kontakte_" + key;
        // Checking first lets a second call for the same key pass without CREATE TABLE failing;
        // for key "abc" the table is "kontakte_abc".
        if (!isTableExists(TABLE_KONTAKTE, this.getWritableDatabase()))
            createNewKontaktTable(this.getWritableDatabase());
    }

    /**
     * Creates a MagicM table.
     *
     * @param key The user key to whom the table belongs to
     */
    public void createNewMagicTable(String key) {
        TABLE_MAGIC = "magic_" + key;
        if (!isTableExists(TABLE_MAGIC, this.getWritableDatabase()))
            createNewMagicTable(this.getWritableDatabase());
    }

    /**
     * Creates a Chat table.
     *
     * @param key The user key to whom the table belongs to
     */
    public void createNewChatTable(String key) {
        TABLE_MESSAGES = "chats_" + key;
        if (!isTableExists(TABLE_MESSAGES, this.getWritableDatabase()))
            createNewChatTable(this.getWritableDatabase());
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // On a fresh database these use the current static names, which are the _default ones
        // unless a create method ran earlier in the process.
        createNewKontaktTable(db);
        createNewChatTable(db);
        createNewMagicTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop all existing tables
        List<String> allTables = new ArrayList<String>();
        // Column 1 of sqlite_master is the table name; android_metadata and sqlite_sequence are
        // internal tables and are kept.
        Cursor c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null);
        for (c.moveToFirst(); !c.isAfterLast(); c.moveToNext()) {
            String name = c.getString(1);
            if (!(name.equals("android_metadata") || name.equals("sqlite_sequence"))) allTables.add(name);
        }
        c.close();
        for (String table : allTables) {
            db.execSQL("DROP TABLE IF EXISTS " + table);
        }
        // Create tables again
        onCreate(db);
    }

    /**
     * Deletes all tables for a user.
     *
     * @param usernameKey The user key to whom the tables belong to
     */
    public void DeleteTable(String usernameKey) {
        // Goes through the singleton instead of this, so getInstance must have run first.
        final SQLiteDatabase db = DatabaseHelper.sInstance.getWritableDatabase();
        TABLE_KONTAKTE = "kontakte_" + usernameKey;
        TABLE_MAGIC = "magic_" + usernameKey;
        TABLE_MESSAGES = "chats_" + usernameKey;
        // IF EXISTS keeps a missing table from throwing; after this the static names still point
        // at the dropped tables.
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_KONTAKTE);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MESSAGES);
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_MAGIC);
    }

    private void createNewKontaktTable(SQLiteDatabase db) {
        // UNIQUE on key lets DataBaseKontakt's CONFLICT_REPLACE inserts overwrite a contact with
        // the same key instead of adding a second row.
        String CREATE_KONTAKT_TABLE = "CREATE TABLE " + TABLE_KONTAKTE
                + "(" +
                ID + " INTEGER PRIMARY KEY," +
                KONTAKT_NAME + " TEXT NOT NULL," +
                KONTAKT_KEY + " VARCHAR(50) NOT NULL," +
                KONTAKT_NEW + " INTEGER," +
                KONTAKT_STATE + " INTEGER," +
                KONTAKT_IMAGE + " VARCHAR(100) NOT NULL, UNIQUE (" + KONTAKT_KEY + "))";
        db.execSQL(CREATE_KONTAKT_TABLE);
    }

    private void createNewChatTable(SQLiteDatabase db) {
        // UNIQUE on message_id makes a CONFLICT_REPLACE insert of an existing message replace the
        // old row.
        String CREATE_CHAT_TABLE = "CREATE TABLE " + TABLE_MESSAGES
                + "(" +
                ID + " INTEGER PRIMARY KEY," +
                MESSAGE_ID + " LONG NOT NULL," +
                MESSAGE_USER + " VARCHAR(50) NOT NULL," +
                MESSAGE_KONTAKT + " VARCHAR(50) NOT NULL," +
                MESSAGE_MESSAGE + " VARCHAR(512) NOT NULL," +
                MESSAGE_TIMESTAMP + " VARCHAR(50) NOT NULL," +
                MESSAGE_ME + " INTEGER," +
                MESSAGE_UNREAD + " INTEGER," +
                MESSAGE_TYPE + " INTEGER, UNIQUE (" + MESSAGE_ID + "))";
        db.execSQL(CREATE_CHAT_TABLE);
    }

    private void createNewMagicTable(SQLiteDatabase db) {
        // UNIQUE on key means adding a moment whose id already exists replaces the earlier row.
        String CREATE_MAGIC_TABLE = "CREATE TABLE " + TABLE_MAGIC
                + "(" +
                ID + " INTEGER PRIMARY KEY," +
                MAGIC_LOCATION + " VARCHAR(512) NOT NULL," +
                MAGIC_KEY + " INTEGER NOT NULL," +
                MAGIC_NEW + " INTEGER NOT NULL," +
                MAGIC_TIMESTAMP + " INTEGER NOT NULL, UNIQUE (" + MAGIC_KEY + "))";
        db.execSQL(CREATE_MAGIC_TABLE);
    }

    /**
     * Check if table exists in database
     *
     * @param tableName Name of the table to check
     * @param mDatabase Database to search in
     *
     * @return true if the table exists
     */
    public boolean isTableExists(String tableName, SQLiteDatabase mDatabase) {
        // A null or closed handle is replaced by the helper's readable database.
        if(mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = getReadableDatabase();
        }

        // A writable handle is closed and swapped for getReadableDatabase(), so the lookup runs on
        // the handle the helper returns.
        if(!mDatabase.isReadOnly()) {
            mDatabase.close();
            mDatabase = getReadableDatabase();
        }

        // The name is passed as a bound argument; one or more matching rows means the table
        // exists, and no rows gives false.
        Cursor cursor = mDatabase.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = ?", new String[]{String.valueOf(tableName)});
        if(cursor!=null) {
            if(cursor.getCount()>0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }
        return false;
    }
}

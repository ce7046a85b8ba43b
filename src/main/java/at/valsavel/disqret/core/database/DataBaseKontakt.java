package at.valsavel.disqret.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.valsavel.disqret.core.entity.Kontakt;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the per-user table "kontakte_<user>". Each method rebuilds the name and stores it in
 * the static TABLE, which therefore holds the table last used by any instance.
 */
public class DataBaseKontakt {

    // Table names
    public static String TABLE;

    // Database fields
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String KEY = "key";
    public static final String NEW = "new_messages";
    public static final String STATE = "state";
    public static final String IMAGE = "image";

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    public DataBaseKontakt(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Creates a new table.
     *
     * @param key The user key to whom the table belongs to
     */
    public void createNewKontaktTable(String key) {
        TABLE = "kontakte_" + key;
        dbHelper.createNewKontaktTable(key);
    }

    /**
     * Insert a new contact into the database.
     *
     * @param contact Contact to add to the database
     * @param table Table where to add contact
     */
    public void addContact(Kontakt contact, String table) {
        TABLE = "kontakte_" + table;
        database = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(NAME, contact.name);
        values.put(KEY, contact.key);
        values.put(NEW, contact.new_messages);
        values.put(STATE, contact.state);
        values.put(IMAGE, contact.image);

        // key is unique, so adding a contact whose key already exists replaces that row. The
        // replaced row gets a new id.
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert all contacts into the database.
     *
     * @param contacts List with all contacts to add
     * @param table Table where to add contacts
     */
    public void addAllContacts(List<Kontakt> contacts, String table) {
        TABLE = "kontakte_" + table;
        database = dbHelper.getWritableDatabase();

        // Each contact is written on its own, with no surrounding transaction. An empty list
        // writes nothing.
        for (Kontakt contact : contacts) {
            ContentValues values = new ContentValues();
            values.put(NAME, contact.name);
            values.put(KEY, contact.key);
            values.put(NEW, contact.new_messages);
            values.put(STATE, contact.state);
            values.put(IMAGE, contact.image);

            database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Gets all contacts from database.
     *
     * @param table Table where to get contacts
     * @return data The contacts
     */
    public List<Kontakt> getAllContacts(String table) {
        TABLE = "kontakte_" + table;
        database = dbHelper.getWritableDatabase();
        List<Kontakt> contactList = new ArrayList<Kontakt>();
        String selectQuery = "SELECT * FROM " + TABLE + " ORDER BY " + NAME + " COLLATE NOCASE ASC";

        Cursor cursor = database.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Kontakt contact = new Kontakt();
                // Indexes follow DatabaseHelper.createNewKontaktTable: 0 id, 1 name, 2 key, 3
                // new_messages, 4 state, 5 image. Change both together.
                contact.name = cursor.getString(1);
                contact.key = cursor.getString(2);
                contact.new_messages = cursor.getInt(3);
                contact.state = cursor.getInt(4);
                contact.image = cursor.getString(5);
                contactList.add(contact);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contactList;
    }

    /**
     * Gets a single contact from database.
     *
     * @param table Table which to get contacts from
     * @param receiver Key of the contact to get information of
     * @return data The contact
     */
    public Kontakt getContact(String table, String receiver) {
        TABLE = "kontakte_" + table;
        database = dbHelper.getWritableDatabase();
        // Returned even when no row matches, so callers get a Kontakt with default fields, never
        // null. key is unique, so at most one row is read.
        Kontakt contact = new Kontakt();
        String selectQuery = "SELECT * FROM " + TABLE + " WHERE " + KEY + " = ?";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(receiver)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                contact.name = cursor.getString(1);
                contact.key = cursor.getString(2);
                contact.new_messages = cursor.getInt(3);
                contact.state = cursor.getInt(4);
                contact.image = cursor.getString(5);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return contact;
    }

    /**
     * Updates a contact.
     *
     * @param contact Contact to update the data from
     * @param table Table where to update contact
     * @return int  always 0
     */
    public int updateContact(Kontakt contact, String table) {
        TABLE = "kontakte_" + table;
        database = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(NAME, contact.name);
        values.put(KEY, contact.key);
        values.put(NEW, contact.new_messages);
        values.put(STATE, contact.state);
        values.put(IMAGE, contact.image);

        // The row is located by contact.key, so this cannot change a contact's key.
        database.update(TABLE, values, KEY + " = ?", new String[]{String.valueOf(contact.key)});
        return 0;
    }

    /**
     * Deletes a single contact.
     *
     * @param contact Contact to delete
     * @param table Table where to delete contact
     */
    public void deleteContact(Kontakt contact, String table) {
        TABLE = "kontakte_" + table;
        database = dbHelper.getWritableDatabase();

        database.delete(TABLE, KEY + " = ?",
                new String[] { String.valueOf(contact.key) });
    }

    /**
     * Delete all contacts from database
     *
     * @param contacts List with all contacts to delete
     * @param user Table where to delete contacts
     */
    public void deleteContacts(List<Kontakt> contacts, String user) {
        TABLE = "kontakte_" + user;
        database = dbHelper.getWritableDatabase();

        for (Kontakt contact : contacts) {
            database.delete(TABLE, KEY + " = ?",
                    new String[] { String.valueOf(contact.key) });
            // Also deletes the contact's messages, but from DatabaseHelper.TABLE_MESSAGES. That is
            // the chat table the helper last named in createNewChatTable or DeleteTable, which is
            // not derived from the user argument here.
            database.delete(DatabaseHelper.TABLE_MESSAGES, DatabaseHelper.MESSAGE_KONTAKT + " = ?",
                    new String[] { String.valueOf(contact.key) });
        }
    }

    /**
     * Count all contacts from database.
     *
     * @param table Table where to counts contacts
     * @return int The number of contacts
     */
    public int getContactsCount(String table) {
        TABLE = "kontakte_" + table;
        database = dbHelper.getWritableDatabase();
        // Counts every row in the user's contact table.
        String countQuery = "SELECT  * FROM " + TABLE;
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
}

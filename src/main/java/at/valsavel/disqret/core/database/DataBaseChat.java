package at.valsavel.disqret.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.valsavel.disqret.core.entity.Chat;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the per-user table "chats_<user>". Every method rebuilds the name and stores it in the
 * static TABLE, so TABLE holds the table last used by any instance.
 */
public class DataBaseChat {

    // Table names
    public static String TABLE;

    // Database fields
    public static final String ID = "_id";
    public static final String MESSAGE_ID = "message_id";
    public static final String USER = "user";
    public static final String KONTAKT = "kontakt";
    public static final String MESSAGE = "message";
    public static final String TIMESTAMP = "time";
    public static final String ME = "me";
    public static final String UNREAD = "unread";
    public static final String TYPE = "type";

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Constructor for DataBaseChat.
     *
     * @param context the current context which is used
     */
    public DataBaseChat(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Creates a new table.
     *
     * @param key The user key to whom the table belongs to
     */
    public void createNewChatTable(String key) {
        TABLE = "chats_" + key;
        dbHelper.createNewChatTable(key);
    }

    /**
     * Insert a new Chat into the database.
     *
     * @param chat Chat to add to the database
     * @param user The user which one owns the other chat
     * @param kontakt The chat user
     */
    public void addChat(Chat chat, String user, String kontakt) {
        TABLE = "chats_" + user;
        database = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MESSAGE_ID, chat.id);
        values.put(USER, user);
        values.put(KONTAKT, kontakt);
        values.put(MESSAGE, chat.text);
        values.put(TIMESTAMP, chat.date);
        values.put(ME, chat.self ? 1 : 0);
        values.put(UNREAD, chat.unread ? 1 : 0);
        values.put(TYPE, chat.image);

        // message_id is unique in the table, so adding an existing message replaces the old row
        // instead of failing.
        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Gets all chats from database.
     *
     * @param user The user key
     * @param kontakt The kontakt key
     * @return data  The chats
     */
    public List<Chat> getAllChats(String user, String kontakt) {
        TABLE = "chats_" + user;
        database = dbHelper.getWritableDatabase();
        List<Chat> chatList = new ArrayList<Chat>();
        String selectQuery = "SELECT  * FROM " + TABLE + " WHERE " + USER + " = ? AND " + KONTAKT + " = ? ORDER BY " + MESSAGE_ID + " COLLATE NOCASE ASC;";

        Cursor cursor = database.rawQuery(selectQuery, new String[]{String.valueOf(user), String.valueOf(kontakt)});

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                Chat chat = new Chat();
                // Indexes follow the column order in DatabaseHelper.createNewChatTable: 0 id, 1
                // message_id, 2 user, 3 kontakt, 4 message, 5 time, 6 me, 7 unread, 8 type. Change
                // both together.
                chat.id = cursor.getLong(1);
                chat.text = cursor.getString(4);
                chat.date = cursor.getString(5);
                // Only a stored 1 is read as true, and any other value is false.
                chat.self = cursor.getInt(6) == 1;
                chat.unread = cursor.getInt(7) == 1;
                chat.image = cursor.getInt(8);
                chatList.add(chat);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return chatList;
    }

    /**
     * Updates a chat.
     *
     * @param chat The chat to update
     * @param user The user key
     * @param kontakt The kontakt key
     * @return int  always 0
     */
    public int updateChat(Chat chat, String user, String kontakt) {
        TABLE = "chats_" + user;
        database = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(MESSAGE_ID, chat.id);
        values.put(USER, user);
        values.put(KONTAKT, kontakt);
        values.put(MESSAGE, chat.text);
        values.put(TIMESTAMP, chat.date);
        values.put(ME, chat.self ? 1 : 0);
        values.put(UNREAD, chat.unread ? 1 : 0);
        values.put(TYPE, chat.image);

        // The row is found by message_id alone, not by user or kontakt. The return value is 0
        // whether or not a row matched.
        database.update(TABLE, values, MESSAGE_ID + " = ?", new String[]{String.valueOf(chat.id)});
        return 0;
    }

    /**
     * Deletes a single chat.
     *
     * @param chat Chat to delete
     * @param user The user key
     */
    public void deleteChat(Chat chat, String user) {
        TABLE = "chats_" + user;
        database = dbHelper.getWritableDatabase();

        database.delete(TABLE, MESSAGE_ID + " = ?",
                new String[]{String.valueOf(chat.id)});
    }

    /**
     * Count all chats from database.
     *
     * @param user The user key
     * @return int  The number of chats
     */
    public int getChatCount(String user) {
        TABLE = "chats_" + user;
        database = dbHelper.getWritableDatabase();
        // Counts every row in the user's chat table, across all contacts.
        String countQuery = "SELECT  * FROM " + TABLE;
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
}

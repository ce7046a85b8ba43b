package at.valsavel.disqret.core.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import at.valsavel.disqret.core.R;
import at.valsavel.disqret.core.entity.MagicM;

import java.util.ArrayList;
import java.util.List;

/**
 * Access to the per-user table "magic_<user>". Each method stores the rebuilt name in the static
 * TABLE, which holds the table last used by any instance.
 */
public class DataBaseMagic {

    // Table names
    public static String TABLE;

    // Database fields
    public static final String ID = "_id";
    public static final String LOCATION = "location";
    public static final String KEY = "key";
    public static final String NEW = "new_moments";
    public static final String TIMESTAMP = "timestamp";

    private SQLiteDatabase database;
    private DatabaseHelper dbHelper;

    /**
     * Constructor for DataBaseMagic.
     *
     * @param context the current context which is used
     */
    public DataBaseMagic(Context context) {
        dbHelper = DatabaseHelper.getInstance(context);
        database = dbHelper.getWritableDatabase();
    }

    /**
     * Creates a new table.
     *
     * @param key The user key to whom the table belongs to
     */
    public void createNewMagicTable(String key) {
        TABLE = "magic_" + key;
        dbHelper.createNewMagicTable(key);
    }

    /**
     * Insert a new MagicMoment into the database.
     *
     * @param magic MagicMoment to add to the database
     * @param user The user to which the moment should be added
     */
    public void addMagicM(MagicM magic, String user) {
        TABLE = "magic_" + user;
        database = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LOCATION, magic.location);
        // magic.id goes into the unique "key" column, so adding a moment with an existing id
        // replaces that row.
        values.put(KEY, magic.id);
        values.put(NEW, magic.new_moments);
        values.put(TIMESTAMP, magic.timestamp);

        database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Insert all MagicMoments into the database.
     *
     * @param magics List with all magics to add
     * @param user The user to which the moments should be added
     */
    public void addAllMagicM(List<MagicM> magics, String user) {
        TABLE = "magic_" + user;
        database = dbHelper.getWritableDatabase();

        for (MagicM magic : magics) {
            ContentValues values = new ContentValues();
            values.put(LOCATION, magic.location);
            values.put(KEY, magic.id);
            values.put(NEW, magic.new_moments);
            values.put(TIMESTAMP, magic.timestamp);

            database.insertWithOnConflict(TABLE, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        }
    }

    /**
     * Gets all MagicMoments from database.
     *
     * @param magicUsername The user key
     * @return data  The moments
     */
    public List<MagicM> getAllMagicMs(String magicUsername) {
        TABLE = "magic_" + magicUsername;
        database = dbHelper.getWritableDatabase();
        List<MagicM> magicList = new ArrayList<MagicM>();
        // There is no ORDER BY, so the order of the returned list is not defined.
        String selectQuery = "SELECT  * FROM " + TABLE;

        Cursor cursor = database.rawQuery(selectQuery, null);

        // looping through all rows and adding to list
        if (cursor.moveToFirst()) {
            do {
                MagicM magic = new MagicM();
                // Indexes follow DatabaseHelper.createNewMagicTable: 1 location, 2 key, 3
                // new_moments, 4 timestamp. Change both together.
                magic.location = cursor.getString(1);
                magic.id = cursor.getLong(2);
                magic.new_moments = cursor.getInt(3);
                // The image is not stored in the table and is always set here.
                magic.image = R.drawable.ic_kontakt;    // Same for every Moment
                magic.timestamp = cursor.getLong(4);
                magicList.add(magic);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return magicList;
    }

    /**
     * Updates a moment.
     *
     * @param magic The moment to update
     * @param user The user key
     * @return int  always 0
     */
    public int updateMagicM(MagicM magic, String user) {
        TABLE = "magic_" + user;
        database = dbHelper.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(LOCATION, magic.location);
        values.put(KEY, magic.id);
        values.put(NEW, magic.new_moments);
        values.put(TIMESTAMP, magic.timestamp);

        // The row is found by magic.id. The return value is 0 whether or not a row matched.
        database.update(TABLE, values, KEY + " = ?", new String[]{String.valueOf(magic.id)});
        return 0;
    }

    /**
     * Deletes a moment.
     *
     * @param magic The moment to delete
     * @param user The user key
     */
    public void deleteMagicM(MagicM magic, String user) {
        TABLE = "magic_" + user;
        database = dbHelper.getWritableDatabase();

        database.delete(TABLE, KEY + " = ?",
                new String[]{String.valueOf(magic.id)});
    }

    /**
     * Delete all Moments from database
     *
     * @param magics List with all moments to delete
     * @param user The user key
     */
    public void deleteMagicMs(List<MagicM> magics, String user) {
        TABLE = "magic_" + user;

        // Deletes one row per moment id. An empty list deletes nothing.
        for (MagicM magic : magics) {
            database = dbHelper.getWritableDatabase();
            database.delete(TABLE, KEY + " = ?",
                    new String[]{String.valueOf(magic.id)});
        }
    }

    /**
     * Count all Moments from database.
     *
     * @param user The user key to whom the moments belong to
     * @return int The number of magics
     */
    public int getMagicCount(String user) {
        TABLE = "magic_" + user;
        database = dbHelper.getWritableDatabase();
        // Counts every row in the user's magic table.
        String countQuery = "SELECT  * FROM " + TABLE;
        Cursor cursor = database.rawQuery(countQuery, null);
        int count = cursor.getCount();
        cursor.close();

        return count;
    }
}

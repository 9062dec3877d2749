/*
 * Keeps a local SQLite list of image file paths in a single PhotoStorage table, so the paths
 * survive restarts until removed. Each row holds only an auto-assigned _id and the path text.
 * Callers add one path per insertImage, read every row through getAllImages, and remove either one
 * path or all rows.
 */
package in.garverel.hmwssbsurvey.utils;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class StorageManagement extends SQLiteOpenHelper {

    public static final String KEY_ID = "_id";
    public static final String COLUMN_PATH = "path";
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "PhotoStorage.db";
    private static final String TABLE_PHOTO_STORAGE = "PhotoStorage";
    private final Context context;

    public StorageManagement(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
        this.context = context;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // INTEGER PRIMARY KEY makes _id an alias of the rowid, so SQLite assigns it on insert.
        // path has no unique constraint, so the same path can be stored twice.
        String CREATE_PHOTO_STORAGE_TABLE = "CREATE TABLE " + TABLE_PHOTO_STORAGE + "(" + KEY_ID + " INTEGER PRIMARY KEY," + COLUMN_PATH + " TEXT" + ")";
        db.execSQL(CREATE_PHOTO_STORAGE_TABLE);
    }

    /**
     * Returns an open cursor over every row in no stated order; the caller must close it.
     */
    public Cursor getAllImages() {
        SQLiteDatabase db = this.getReadableDatabase();
        return db.rawQuery("SELECT * FROM " + TABLE_PHOTO_STORAGE, null);
    }

    public void deleteAllImages() {
        SQLiteDatabase db = this.getReadableDatabase();
        db.execSQL("DELETE FROM " + TABLE_PHOTO_STORAGE);
        db.close();
    }

    public boolean insertImage(String name) {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues contentValues = new ContentValues();
        contentValues.put(COLUMN_PATH, name);


        db.insert(TABLE_PHOTO_STORAGE, null, contentValues);

        return true;
    }

    /**
     * Removes every row whose path equals the argument, duplicates included; a path that is absent
     * deletes nothing.
     */
    public void deleteEntry(String path) throws SQLException {
        SQLiteDatabase db = this.getWritableDatabase();
        String[] whereArgs = new String[]{path};
        db.delete(TABLE_PHOTO_STORAGE, COLUMN_PATH + "=?", whereArgs);
    }

    /**
     * Raising the version discards all saved paths instead of migrating them.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Drop the table if it exists
        db.execSQL("DROP TABLE IF EXISTS " + TABLE_PHOTO_STORAGE);
        // Recreate the table
        onCreate(db);
    }
}

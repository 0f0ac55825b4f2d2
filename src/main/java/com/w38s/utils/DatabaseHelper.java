/*
 * Creates the local SQLite file through SQLiteOpenHelper, which calls onCreate the first time the
 * database is opened and onUpgrade when DATABASE_VERSION is higher than the stored version. It
 * holds two tables: favourite products with their provider and voucher ids, and saved shipping
 * addresses.
 */
package com.w38s.utils;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The app's local database: favourite vouchers and saved shipping addresses.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "w38s.db";
    /**
     * Raising this number makes onUpgrade run the next time the database is opened.
     */
    private static final int DATABASE_VERSION = 1;

    public DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // last_order defaults to 0, so a favourite inserted without that column holds 0 and never
        // NULL.
        db.execSQL("CREATE TABLE favorites ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "product_id TEXT, "
                + "provider_id INTEGER, "
                + "voucher_id INTEGER, "
                + "last_order INTEGER NOT NULL DEFAULT 0)");
        db.execSQL("CREATE TABLE shipping_address ("
                + "id INTEGER PRIMARY KEY AUTOINCREMENT, "
                + "name TEXT, "
                + "phone TEXT, "
                + "province_id INTEGER, "
                + "province TEXT, "
                + "city_id INTEGER, "
                + "city TEXT, "
                + "postal_code TEXT, "
                + "address TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Any upgrade drops both tables and recreates them empty, so saved favourites and
        // addresses do not survive a version change.
        db.execSQL("DROP TABLE IF EXISTS favorites");
        db.execSQL("DROP TABLE IF EXISTS shipping_address");
        onCreate(db);
    }
}

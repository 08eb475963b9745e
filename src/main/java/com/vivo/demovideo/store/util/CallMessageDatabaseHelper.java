/*
 * Creates the on-device SQLite schema for call log, message, contact and extended message tables
 * the first time the database is opened. The shorter constructors chain down to a null cursor
 * factory and version 1. onUpgrade does nothing, so a higher version number leaves existing tables
 * as they are.
 */
package com.vivo.demovideo.store.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class CallMessageDatabaseHelper extends SQLiteOpenHelper {

    public CallMessageDatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, factory, version);
    }

    public CallMessageDatabaseHelper(Context context, String name, int version) {
        this(context, name, null, version);
    }

    public CallMessageDatabaseHelper(Context context, String name) {
        this(context, name, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
        // Runs only when the database file is first created. Changes here do not reach databases
        // that already exist. message and message_extend have identical columns.
        sqLiteDatabase.execSQL("create table call_Log(id int, type int, name varchar(100)," +
                " number varchar(50), date long, duration long)");

        sqLiteDatabase.execSQL("create table message(id int, address varchar(100)," +
                " person varchar(100), body varchar(5000), date long, type int)");

        sqLiteDatabase.execSQL("create table contact(id int," +
                "name varchar(50), num_list varchar(1000))");

        sqLiteDatabase.execSQL("create table message_extend(id int, address varchar(100)," +
                " person varchar(100), body varchar(5000), date long, type int)");
    }

    /**
     * Empty, so a version bump neither alters nor recreates any table.
     */
    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {

    }
}

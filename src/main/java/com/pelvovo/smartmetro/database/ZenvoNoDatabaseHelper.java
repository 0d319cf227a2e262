/*
 * Opens the SQLite file zenvono.db at schema version 1 and, when it is first created, builds the
 * single sh_door_recond table whose columns DoorRecordDao writes and reads by name.
 */
package com.pelvovo.smartmetro.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class ZenvoNoDatabaseHelper extends SQLiteOpenHelper {
    public ZenvoNoDatabaseHelper(Context context) {
        super(context, "zenvono.db", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // Id is an integer primary key, so SQLite assigns it when an insert leaves it out.
        String sh_door_recond = "create table if not exists sh_door_recond (Id integer primary key, User text ," +
                "StationName text, StationType integer, StationNo text, GateNo text, InOrOut integer , " +
                "IsBom integer , Time text)";
        db.execSQL(sh_door_recond);

    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {


    }
}

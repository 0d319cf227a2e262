/*
 * Stores and reads gate passage records in sh_door_recond, mapping OrderRecord getters and setters
 * onto columns. Each method opens its own database handle from the shared helper and closes it
 * before returning, so the database field only holds the handle of the latest call. Times pass
 * through TimeUtil.formatDate on the way in and TimeUtil.parseDate on the way out.
 */
package com.pelvovo.smartmetro.database.dao;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.pelvovo.smartmetro.Util.TimeUtil;
import com.pelvovo.smartmetro.database.ZenvoNoDatabaseHelper;
import com.pelvovo.smartmetro.model.OrderRecord;

import java.util.ArrayList;
import java.util.List;

public class DoorRecordDao {
    private ZenvoNoDatabaseHelper dbHelper;
    private SQLiteDatabase database;

    public DoorRecordDao(Context context) {
        dbHelper = new ZenvoNoDatabaseHelper(context);
    }

    public void insertRecord(OrderRecord record) {
        database = dbHelper.getWritableDatabase();
        // Id is omitted so SQLite numbers the row, and isPaid is bound as a boolean, which Android
        // stores as 1 or 0. queryRecords reads 1 back as true.
        database.execSQL("insert into sh_door_recond(User,StationName,StationType,StationNo,GateNo,InOrOut,IsBom,Time) values(?,?,?,?,?,?,?,?)",
                new Object[]{record.getGuid(),record.getTitle(),record.getCount(),record.getSubtitle(),record.getLocation(),
                        record.getDuration(),record.isPaid(), TimeUtil.formatDate(record.getDate())});
        database.close();
    }

    public List<OrderRecord> queryRecords(String user,String date,String limit) {
        List<OrderRecord> data = new ArrayList<>();
        database = dbHelper.getReadableDatabase();
        // limit is bound as a string, and the rows for user come newest first by Id. For example,
        // a limit of "10" returns at most the ten most recently inserted records for that user.
        Cursor cursor = database.rawQuery("select Id,User,StationName,StationType,StationNo,GateNo,InOrOut,IsBom,Time from sh_door_recond where User=? order by Id desc limit ? ",new String[]{user,limit});
        while (cursor.moveToNext()) {
            OrderRecord hintObject = new OrderRecord();
            // On the way back, Id lands in count and StationType lands in sequence, while
            // insertRecord writes count into StationType.
            hintObject.setCount(cursor.getInt(cursor.getColumnIndex("Id")));
            hintObject.setGuid(cursor.getString(cursor.getColumnIndex("User")));
            hintObject.setTitle(cursor.getString(cursor.getColumnIndex("StationName")));
            hintObject.setSequence(cursor.getInt(cursor.getColumnIndex("StationType")));
            hintObject.setSubtitle(cursor.getString(cursor.getColumnIndex("StationNo")));
            hintObject.setLocation(cursor.getString(cursor.getColumnIndex("GateNo")));
            hintObject.setDuration(cursor.getInt(cursor.getColumnIndex("InOrOut")));
            hintObject.setPaid((cursor.getInt(cursor.getColumnIndex("IsBom"))) == 1 ? true : false);
            hintObject.setDate(TimeUtil.parseDate(cursor.getString(cursor.getColumnIndex("Time"))));
            data.add(hintObject);
        }
        // The cursor is closed before its database, and the list is returned empty when no row
        // matches.
        cursor.close();
        database.close();
        return data;
    }
}

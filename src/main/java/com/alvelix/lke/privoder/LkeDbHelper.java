/*
 * Creates and upgrades the SQLite file behind the key-value provider: one table with an
 * autoincrement _id and free-text name and val columns, opened by file name and version through
 * SQLiteOpenHelper.
 */
package com.alvelix.lke.privoder;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * Android 内容提供者 帮助类
 **/
public class LkeDbHelper extends SQLiteOpenHelper implements LkeContract
{
    public static final String LKECN_DB = "lkecn.db";//数据库名称
    public static final int LKECN_DB_VER = 1;//版本号
    public static final String LKECN_TB = "lkecnkv";//表名

    public LkeDbHelper(Context context)
    {
        super(context, LKECN_DB, null, LKECN_DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase)
    {
        String Createstr = "create table if not exists " + LKECN_TB + " (" +
                "_id INTEGER NOT NULL PRIMARY KEY AUTOINCREMENT,name varchar,val varchar)";

        sqLiteDatabase.execSQL(Createstr);
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion)
    {
        // Any version bump discards every stored row, because the table is dropped and rebuilt
        // empty instead of migrated.
        sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + LKECN_TB);
        onCreate(sqLiteDatabase);
    }
}

/*
 * Exposes the name/val table through a content URI, where match code 1 addresses the whole table
 * and code 2 a single row whose _id is the trailing number. Each operation first matches the URI
 * and throws IllegalArgumentException for anything else, then takes a database from the shared
 * LkeDbHelper and stores it in the database field. For single-row URIs the id is written into the
 * WHERE clause and joined to any caller selection, so selectionArgs bind only the caller's own
 * placeholders.
 */
package com.alvelix.lke.privoder;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Android 内容提供者
 **/
public class LkeKVContentProvider extends ContentProvider
{
    private static UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI("com.alvelix.lkeprovider","lkecnkv",1);//取全部
        uriMatcher.addURI("com.alvelix.lkeprovider","lkecnkv/#",2);//取单个,#表示一个数字作通配符
    }

    /**
     * Reassigned at the start of each operation from dbHelper before it is used.
     */
    private SQLiteDatabase database;
    private LkeDbHelper dbHelper;

    @Override
    public boolean onCreate()
    {
        dbHelper = new LkeDbHelper(getContext());
        return dbHelper!=null;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri))
        {
            case 1:
                return "vnd.android.cursor.dir/vnd.beam.lke";
            case 2:
                return "vnd.android.cursor.item/vnd.beam.lke";
            default:
                throw new IllegalArgumentException("This is a unKnow Uri"+uri.toString());
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        // Only the table URI accepts inserts; a row URI such as .../lkecnkv/5 throws.
        if(uriMatcher.match(uri)==1){
            database = dbHelper.getWritableDatabase();
            // Naming _ID as the null-column hack gives SQLite a column to fill when values is
            // empty; the returned row id is appended to the URI below.
            long insert_id = database.insert(LkeDbHelper.LKECN_TB, LkeContract.LkeKvColumns._ID, values);
            Uri insertedUri = Uri.withAppendedPath(uri, "/" + insert_id);
            // Observers registered on the table URI are told about the new row.
            getContext().getContentResolver().notifyChange(uri, null);//通知数据库内容改变
            return insertedUri;
        }else {
            throw new IllegalArgumentException("This is a unKnow Uri" + uri.toString());
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        database = dbHelper.getReadableDatabase();
        Cursor cursor;
        String qwhere;

        switch (uriMatcher.match(uri))
        {
            case 1:
                cursor = database.query(LkeDbHelper.LKECN_TB,
                    projection, selection, selectionArgs, null, null, sortOrder);
                break;
            case 2:
                // Example: for .../lkecnkv/7 with selection "name=?" the clause becomes "name=?
                // and _id=7" while selectionArgs still supply only the name.
                qwhere = LkeContract.LkeKvColumns._ID +"="+ContentUris.parseId(uri);

                if(selection != null && !"".equals(selection)){
                    qwhere = selection + " and " + qwhere;
                }
                cursor = database.query(LkeDbHelper.LKECN_TB,
                        projection,qwhere,selectionArgs,null,null,sortOrder);
                break;
            default:
                throw new IllegalArgumentException("This is a unKnow Uri"+uri.toString());
        }
        return cursor;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        database = dbHelper.getWritableDatabase();
        String qwhere;
        int num = 0;

        switch (uriMatcher.match(uri)) {
            case 1:
                num = database.delete(LkeDbHelper.LKECN_TB, selection, selectionArgs);
                break;
            case 2:
                // Same id-plus-selection combination as in query; the result counts the deleted
                // rows and is 0 when none match.
                qwhere = LkeContract.LkeKvColumns._ID +"="+ContentUris.parseId(uri);
                if(selection != null && !"".equals(selection))
                {
                    qwhere = selection + " and " + qwhere;
                }
                num = database.delete(LkeDbHelper.LKECN_TB, qwhere, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("This is a unKnow Uri"+uri.toString());
        }
        return num;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        database = dbHelper.getWritableDatabase();
        String qwhere;
        int num = 0;

        switch (uriMatcher.match(uri))
        {
            case 1:
                // Code 1 updates every row matching selection, or all rows when selection is null.
                num = database.update(LkeDbHelper.LKECN_TB, values, selection, selectionArgs);
                break;
            case 2:
                qwhere = LkeContract.LkeKvColumns._ID +"="+ContentUris.parseId(uri);
                if(selection != null && !"".equals(selection))
                {
                    qwhere = selection + " and " + qwhere;
                }
                num = database.update(LkeDbHelper.LKECN_TB, values, qwhere, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("This is a unKnow Uri"+uri.toString());
        }
        return num;
    }
}

/*
 * Stores audits as rows of document URL and access time in a local SQLite database.
 * uploadOfflineAudits queues one WSAuditOperation for each row, passing this helper and the row's
 * id; updateOrDeleteAudit takes such an id and deletes that row. Each public method closes the
 * database when done, and the next call reopens it.
 */
package com.lorsavia.android.TheUpperRoom.util;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.lorsavia.android.TheUpperRoom.service.LorsaviaService;
import com.lorsavia.android.TheUpperRoom.service.operations.json.WSAuditOperation;

/**
 * Keeps the audits recorded while offline and sends them once the service is connected.
 */
public class AuditsHelper extends SQLiteOpenHelper
{
    private static final String DATABASE_NAME = "audits.db";
    private static final String TABLE = "audits";
    private static final String SCHEMA =
            "CREATE TABLE audits (_id INTEGER PRIMARY KEY AUTOINCREMENT, doc_url TEXT, accessed_time TEXT)";

    private final Context context;
    private final LorsaviaService service;

    public AuditsHelper(Context context, LorsaviaService service)
    {
        // Schema version 1; onUpgrade has no steps, so a version bump would leave the table as it
        // is.
        super(context, DATABASE_NAME, null, 1);
        this.context = context;
        this.service = service;
    }

    @Override
    public void onCreate(SQLiteDatabase db)
    {
        db.execSQL(SCHEMA);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
    }

    public void uploadOfflineAudits()
    {
        // Ordered by _id, which AUTOINCREMENT makes rising, so rows are queued oldest first;
        // getString(1), getString(2) and getLong(0) follow this column order.
        Cursor cursor = getReadableDatabase().query(TABLE,
                new String[] { "_id", "doc_url", "accessed_time" }, null, null, null, null, "_id");
        while (cursor.moveToNext())
        {
            service.addOperationToQueue(WSAuditOperation.createAuditOperation(context, service,
                    cursor.getString(1), cursor.getString(2), null, this, cursor.getLong(0)), context);
        }
        cursor.close();
        close();
    }

    public void updateOrDeleteAudit(long rowId)
    {
        // Deleting an id that is already gone removes nothing.
        getWritableDatabase().delete(TABLE, "_id = ?", new String[] { String.valueOf(rowId) });
        close();
    }
}

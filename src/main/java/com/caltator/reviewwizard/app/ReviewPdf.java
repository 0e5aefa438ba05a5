/*
 * Holds one row of the review_pdf table, a PDF entry with its file name, and moves it to and from
 * SQLite. A caller either sets the pdf id and calls load to fill the other fields, or sets the
 * fields and calls insert, which stores the new row id back into the object. Update and delete
 * then address the row by that id. Each database method locks on the shared review database helper
 * object, so these calls are serialized with other code that locks it. Dates are stored as text in
 * the form yyyy-MM-dd HH:mm:ss, and the report type is stored as its id in the tid column.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.caltator.reviewwizard.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ReviewPdf
{
    /**
     * Named values for m_status, written to the status column as they are.
     */
    public static final int STATUS_NEW = 1;
    public static final int STATUS_GENERATED = 2;

    private static final String TAG = "com.caltator.reviewwizard.rent.ReviewPdf";

    private long m_pdfId;
    private String m_level1;
    private String m_level2;
    private Date m_pdfDate;
    private long m_reviewId;
    private String m_filename;
    private int m_status;
    private RefDBHelper.ReportType m_reportType;

    private Context m_context;

    /**
     * Only the context is kept, and it supplies the row-not-found message strings; database access
     * goes through ReviewApplication.instance() rather than the db and app arguments.
     */
    public ReviewPdf(Context context, RefDBHelper db, ReviewApplication app)
    {
        m_context = context;
    }

    /**
     * Identity is the pdf_id alone, so two objects loaded from the same row are equal whatever
     * their other fields hold.
     */
    public boolean equals(ReviewPdf rhs)
    {
        return rhs != null && m_pdfId == rhs.m_pdfId;
    }


    /**
     * Orders by the difference of the pdf ids, so lower ids sort first; for example, ids 7 and 3
     * give 4.
     */
    public int compareTo(Object rhs)
    {
        if (!(rhs instanceof ReviewPdf))
            throw new ClassCastException(Review.class.getName());

        return (int) (this.m_pdfId - ((ReviewPdf)rhs).m_pdfId);
    }

    @Override
    public String toString()
    {
        return m_level1;
    }

    public void setFilename(String filename) {
        m_filename = filename;
    }

    public String getFilename() {
        return m_filename;
    }

    public void setPdfId(long pdfId)
    {
        m_pdfId = pdfId;
    }

    public long getPdfId()
    {
        return m_pdfId;
    }

    public void setReportType(RefDBHelper.ReportType rt) {
        m_reportType = rt;
    }

    public RefDBHelper.ReportType getReportType() {
        return m_reportType;
    }

    public void setStatus(int status) {
        m_status = status;
    }

    public int getStatus() {
        return m_status;
    }

    public void setLevel1(String level1)
    {
        m_level1 = level1;
    }

    public String getLevel1()
    {
        return m_level1;
    }

    public void setLevel2(String level2)
    {
        m_level2 = level2;
    }

    public String getLevel2()
    {
        return m_level2;
    }

    public void setReviewId(long id)
    {
        m_reviewId = id;
    }

    public long getReviewId()
    {
        return m_reviewId;
    }

    public Date getDate() {
        return m_pdfDate;
    }

    /**
     * The date must already be set, and load leaves it null when the stored text does not parse.
     * The same pattern is used for storage, so the output matches the generation_date column.
     */
    public String getDateString()
    {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return dateFormat.format(m_pdfDate);
    }

    public void setDate(Date date) {
        m_pdfDate = date;
    }

    /**
     * Deletes the row and then its file inside one transaction. If no row matched, RowNotFound is
     * thrown before setTransactionSuccessful, so endTransaction rolls back and the file is left
     * alone. The result of File.delete is not checked, so a missing file still yields true.
     * Failures come back as exceptions, never as false.
     */
    public boolean delete() throws DBException.RowNotFound
    {
        synchronized (ReviewApplication.instance().getReviewDB())
        {
            SQLiteDatabase db = ReviewApplication.instance().getReviewDB().getDB();
            try {
                Log.i(TAG, "Delete review pdf (" + m_pdfId + ")...");

                db.beginTransaction();

                long cnt = db.delete("review_pdf",
                        "pdf_id = " + m_pdfId, null);

                if (cnt <= 0)
                    throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));

                if (m_filename != null) {
                    File f = new File(m_filename);
                    f.delete();
                }

                db.setTransactionSuccessful();
            }
            finally
            {
                db.endTransaction();
                Log.i(TAG, "Delete review pdf complete");
            }

            return true;
        }
    }

    /**
     * Requires m_pdfId to be set. It fills every other field from the matching row and throws
     * RowNotFound when there is none. The column order in the projection fixes the cursor indexes
     * 0 to 6 used below.
     */
    public void load() throws DBException.RowNotFound
    {
        Log.i(TAG, "Loading review pdf (" + m_pdfId + ")...");

        SimpleDateFormat dateFormat;
        synchronized(ReviewApplication.instance().getReviewDB())
        {
            Cursor cursor = null;
            try
            {
                cursor = ReviewApplication.instance().getReviewDB().getDB().query(
                        "review_pdf",
                        new String[]{
                                "level1",
                                "level2",
                                "generation_date",
                                "review_id",
                                "filename",
                                "status",
                                "tid"
                        },
                        "pdf_id = " + m_pdfId, null, null, null, null);

                if (!cursor.moveToFirst())
                    throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));

                m_level1 = cursor.getString(0);
                m_level2 = cursor.getString(1);

                dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                // An unparsable date yields a null date instead of an error. getContentValues
                // replaces a null date with the current time on the next insert or update.
                try { m_pdfDate = dateFormat.parse(cursor.getString(2)); } catch (ParseException p) { m_pdfDate = null; }

                m_reviewId = cursor.getLong(3);

                if (cursor.isNull(4))
                    m_filename = null;
                else
                    m_filename = cursor.getString(4);

                m_status = cursor.getInt(5);
                int type = cursor.getInt(6);

                // The tid number is turned back into a report type through the reference database
                // helper, not the review database.
                m_reportType = ReviewApplication.instance().getDB().getReportType(type);
            }
            finally
            {
                // The cursor is closed even when RowNotFound is thrown.
                if (cursor != null)
                    cursor.close();
            }
        }

        Log.i(TAG, "Loading review pdf complete.");
    }

    /**
     * Writes the fields as a new row and keeps the generated row id. SQLiteDatabase.insert returns
     * -1 on failure, so m_pdfId becomes -1 and the method returns false; that id then matches no
     * row for load, update or delete.
     */
    public boolean insert()
    {
        Log.i(TAG, "Inserting review pdf...");

        synchronized (ReviewApplication.instance().getReviewDB()) {
            try {
                SQLiteDatabase db = ReviewApplication.instance().getReviewDB().getDB();

                ContentValues content = this.getContentValues();

                m_pdfId = db.insert("review_pdf", null, content);

                return (m_pdfId != -1);
            }
            finally
            {
                Log.i(TAG, "Inserting review pdf (" + m_pdfId + ") complete.");
            }
        }
    }

    /**
     * Overwrites every column of the row with the current fields. A missing row throws RowNotFound
     * instead of returning false, so on normal completion the result is true.
     */
    public boolean update() throws DBException.RowNotFound
    {
        Log.i(TAG, "Updating review pdf (" + m_pdfId + ")...");

        boolean retVal = false;

        synchronized (ReviewApplication.instance().getReviewDB()) {
            SQLiteDatabase db = ReviewApplication.instance().getReviewDB().getDB();

            try {

                ContentValues content = this.getContentValues();

                long cnt = db.update("review_pdf",
                        content, "pdf_id = " + m_pdfId, null);

                if (cnt < 1)
                    throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));

                retVal = true;
            } finally {
                Log.i(TAG, "Updating review pdf complete.");
            }

            return retVal;
        }
    }

    /**
     * Builds the column values shared by insert and update. m_reportType must be set first,
     * because its id is read without a null check. A missing date is replaced by the current time
     * and stored back into m_pdfDate, so after an insert getDate returns the time that was
     * written.
     */
    private ContentValues getContentValues()
    {
        ContentValues content = new ContentValues();
        if (m_level1 == null)
            content.putNull("level1");
        else
            content.put("level1", m_level1);

        if (m_level2 == null)
            content.putNull("level2");
        else
            content.put("level2", m_level2);

        if (m_pdfDate == null)
            m_pdfDate = new Date();

        if (m_filename == null)
            content.putNull("filename");
        else
            content.put("filename", m_filename);

        content.put("review_id", m_reviewId);
        content.put("status", m_status);
        content.put("tid", m_reportType.id);

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        content.put("generation_date", dateFormat.format(m_pdfDate));

        return content;
    }
}

/*
 * Opens the review SQLite database on demand through ReviewDBHandle and uses it to list reviews
 * and generated PDF reports and to delete reviews. getDB opens the database the first time it is
 * needed, and again after it has been closed. openDB creates the database if needed, opens it,
 * keeps the writable connection and passes it to each callback registered through
 * registerForDBOpen, so a callback added after an open only hears of later opens. Listing and
 * deleting lock on the RefDBHelper object, while opening and closing lock on this helper, so these
 * are two separate locks.
 */
package com.caltator.reviewwizard.app;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ReviewDBHelper {

    private static final String TAG = "com.caltator.reviewwizard.ReviewDBHelper";
    /**
     * Schema version passed to ReviewDBHandle when openDB first builds the handle.
     */
    private static final int DB_VERSION = 6;

    /**
     * Built once by openDB and reused on every later reopen.
     */
    private ReviewDBHandle m_dbHandle;
    private String m_dbPath, m_dbName;
    /**
     * Stays null until openDB gets a writable connection, and close() sets it back to null.
     */
    private SQLiteDatabase m_db;
    private RefDBHelper m_refDb;
    /**
     * Each successful openDB calls every callback here in the order they were added, so a callback
     * can be called again on each reopen.
     */
    private List<RefDBHelper.DBOpenCallback> m_callbacks = new ArrayList<RefDBHelper.DBOpenCallback>();

    public ReviewDBHelper(RefDBHelper refDb, String path, String db) {

        m_dbPath = path;
        m_dbName = db;
        m_refDb = refDb;
    }


    /**
     * Returns a list of all reviews and successfully generated PDF reports
     */
    public List<ReviewEntry> getAllReviews() {

        List<ReviewEntry> retVal = new ArrayList<ReviewDBHelper.ReviewEntry>();
        Cursor cursor = null;

        Log.i(TAG, "Retrieving all reviews...");

        synchronized (m_refDb) {

            try {

                // The first column tags the source of each row, 1 for a review and 2 for a PDF,
                // and only PDFs with status 2 are included. The alias order_date from the first
                // SELECT names the sorted column, so PDF rows sort by generation_date in the same
                // descending order.
                String SQL = "" +
                        "SELECT 1, r.review_id, r.level1, r.level2, r.review_date as order_date, r.tid " +
                        " FROM REVIEW r" +
                        " UNION " +
                        "SELECT 2, p.pdf_id, p.level1, p.level2, p.generation_date, p.tid" +
                        " FROM REVIEW_PDF p" +
                        " WHERE p.status = 2" +
                        " ORDER BY order_date DESC ";

                cursor = getDB().rawQuery(SQL, null);
                if (cursor.moveToFirst()) {

                    do {

                        ReviewEntry r = new ReviewEntry();

                        // Turns the source tag into a ReviewEntry type, so that id holds a
                        // review_id for type 1 and a pdf_id for type 2.
                        if (cursor.getInt(0) == 1)
                            r.type = ReviewEntry.TYPE_REVIEW;
                        else
                            r.type = ReviewEntry.TYPE_PDF;

                        r.id = cursor.getInt(1);
                        r.level1 = cursor.getString(2);
                        r.level2 = cursor.getString(3);
                        r.date = cursor.getString(4);

                        // Get report type
                        int tid = cursor.getInt(5);

                        // A tid of zero or less means the row has no report type. When the lookup
                        // finds none, reportType stays null. A type named "Annual" gives
                        // "(Annual)".
                        if (tid > 0) {

                            RefDBHelper.ReportType rt = m_refDb.getReportType(tid);
                            if (rt != null) {
                                r.reportType = "(" + rt.name + ")";
                            }
                        }


                        retVal.add(r);

                    } while (cursor.moveToNext());
                }

            } catch (SQLiteException e) {

                // Return whatever was read so far

            } finally {

                if (cursor != null) cursor.close();

                Log.i(TAG, "Retrieving all review complete.");
            }
        }

        return retVal;
    }


    /**
     * Convenience method for closing the database
     */
    public void close() {

        Log.i(TAG, "Database closing...");

        synchronized (this) {
            // With m_db null, the next getDB call reopens the database through openDB.
            if (m_db != null) m_db.close();
            m_db = null;
        }

        Log.i(TAG, "Database close complete.");
    }


    /**
     * Deletes a review given the specified parameter.
     */
    public boolean deleteReview(long reviewId, boolean deletePhotos) throws DBException.RowNotFound {

        Log.i(TAG, "Deleting review (" + reviewId + ")...");

        synchronized (m_refDb) {

            try {

                // Only the id is set, which is enough for delete(). load() is called only when the
                // files on disk must be found.
                Review review = new Review(m_refDb.getContext(), m_refDb, ReviewApplication.instance());

                // We only need to set the review id for the review
                review.setReviewId(reviewId);

                // Delete the photos for this review
                if (deletePhotos) {
                    // Load the rest of the information necessary
                    // for this review
                    review.load();

                    List<ReviewPhoto> allPhotos = review.getAllPhotos();
                    for (ReviewPhoto photo : allPhotos) {
                        photo.deleteFile();
                    }

                    // Delete the review image if it exists and was taken by the app
                    if (review.getImage() != null && !review.getImage().equals("") && !review.isExternalImage()) {
                        // The review image file is removed only when its path is non-empty and
                        // isExternalImage is false, so images from outside the app are left on
                        // disk.
                        File f = new File(review.getImage());
                        if (f.exists()) f.delete();
                    }
                }

                // Then delete the review
                return review.delete();

            } finally {

                Log.i(TAG, "Deleting review complete.");
            }
        }
    }


    /**
     * Returns the shared connection, opening it when it was never opened or is now closed. If
     * opening fails, this returns null or the old closed connection, because openDB returns
     * without changing m_db.
     */
    public SQLiteDatabase getDB() {

        if (m_db == null)
            openDB();

        if (m_db != null && !m_db.isOpen())
            openDB();

        return m_db;
    }


    public void openDB() {

        Log.i(TAG, "Database opening...");

        synchronized (this) {

            if (m_dbHandle == null)
                m_dbHandle = new ReviewDBHandle(m_refDb.getContext(), m_dbPath, m_dbName, DB_VERSION);

            // Then, create if necessary, or open, the database that was selected
            try {
                // On an IOException the error is logged and openDB returns early, so m_db keeps
                // its old value and no callback runs.
                m_dbHandle.createDatabase();
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return;
            }

            // Open for use
            try {
                m_dbHandle.openDatabase();
            } catch (SQLiteException e) {
                Log.e(TAG, e.getMessage());
                return;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return;
            }

            // Callbacks run only after this succeeds, so each one gets a writable connection.
            m_db = m_dbHandle.getWritableDatabase();

            // Alert anyone that needs to take action after the DB open
            for (RefDBHelper.DBOpenCallback callback : m_callbacks)
                callback.registerOpenDB(m_db);


        }

        Log.i(TAG, "Database open complete.");
    }


    public void registerForDBOpen(RefDBHelper.DBOpenCallback callback) {

        m_callbacks.add(callback);
    }


    /**
     * One row of the getAllReviews list. date is the string read straight from the query, and
     * reportType is "(name)" or null.
     */
    public static class ReviewEntry {

        public static final int TYPE_REVIEW = 1;
        public static final int TYPE_PDF = 2;

        public int type;
        public long id;
        public String level1;
        public String level2;
        public String date;
        public String reportType;
    }
}

/*
 * Stores one feature of a review as a row in review_features, keyed by rf id. save inserts once,
 * keeps the generated row id and from then on calls update, which writes nothing. delete removes
 * the row by rf_feature_id and throws RowNotFound when no row matched. equals, hashCode and
 * compareTo all use the rf id, so features that were never inserted or given an id all share 0 and
 * are equal.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;

import com.caltator.reviewwizard.R;

public class ReviewFeature {

    private long m_rfId;
    private long m_reviewId;
    private String m_name;
    private int m_origFeatureId; // Original feature ID

    private boolean m_inserted;

    private RefDBHelper m_db;
    private Context m_context;
    private ReviewApplication m_app;

    /***
     * Two objects are equal if the rf ids are equal
     */
    @Override
    public boolean equals(Object rhs) {

        return rhs instanceof ReviewFeature && m_rfId == ((ReviewFeature) rhs).m_rfId;
    }

    @Override
    public int hashCode() {

        // Cuts the rf id down to an int, which keeps equal features equal in hash.
        return (int) m_rfId;
    }

    /***
     * Compare by rf id
     */
    public int compareTo(Object rhs) {

        if (!(rhs instanceof ReviewFeature))
            throw new ClassCastException(ReviewFeature.class.getName());

        return (int) (m_rfId - ((ReviewFeature) rhs).m_rfId);
    }

    public String toString() {

        return m_name;
    }


    public ReviewFeature(RefDBHelper db, Context context, ReviewApplication app) {

        m_db = db;
        m_inserted = false;
        m_context = context;
        m_app = app;
    }


    public void setRfId(long rfId) {
        m_rfId = rfId;
    }


    public long getRfId() {
        return m_rfId;
    }


    public void setReviewId(long reviewId) {
        m_reviewId = reviewId;
    }


    public long getReviewId() {
        return m_reviewId;
    }


    public void setOrigFeatureId(int featureId) {
        m_origFeatureId = featureId;
    }


    public int getOrigFeatureId() {
        return m_origFeatureId;
    }


    public void setName(String name) {
        m_name = name;
    }


    public String getName() {
        return m_name;
    }


    public boolean save() {

        return m_inserted ? update() : insert();
    }


    public void delete() throws DBException.RowNotFound {

        // Matches the rf_feature_id column against this object's rf id, which insert sets.
        long rowsAffected = m_app.getReviewDB().getDB().delete("review_features",
                "rf_feature_id = " + m_rfId, null);


        if (rowsAffected < 1)
            throw new DBException.RowNotFound(
                    m_context.getResources().getString(R.string.strRowNotFound));

    }


    private boolean insert() {

        ContentValues content = new ContentValues();
        content.put("review_id", m_reviewId);
        content.put("name", m_name);
        content.put("orig_feature_id", m_origFeatureId);

        // A failed insert stores -1 as the rf id and leaves m_inserted false, so the next save
        // tries to insert again.
        m_rfId = m_app.getReviewDB().getDB().insert("review_features", null, content);

        if (m_rfId == -1) {
            return false;
        } else {
            m_inserted = true;
            return true;
        }
    }


    /**
     * Returns true without touching the database, so a save after the first one always succeeds.
     */
    private boolean update() {

        // Nothing is updated for a feature
        return true;
    }
}

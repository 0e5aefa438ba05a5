/*
 * Holds one review_signatores row with its review_id, name and title, keyed by its id. insert
 * writes the row and keeps the generated id, and delete removes the row by that id. Unlike the pdf
 * record, these calls take no lock and open no transaction.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.caltator.reviewwizard.R;

public class ReviewSignatore
{
    private long m_reviewId;
    private long m_id;
    private String m_name;
    private String m_title;

    private Context m_context;

    /**
     * The application instance serves as the context, used only for the row-not-found message.
     */
    public ReviewSignatore () {
        m_context = ReviewApplication.instance();
    }

    public boolean equals(ReviewSignatore rhs)
    {
        return rhs != null && m_id == rhs.m_id;
    }

    public int compareTo(Object rhs)
    {
        if (!(rhs instanceof ReviewSignatore))
            throw new ClassCastException(ReviewSignatore.class.getName());

        // Orders by the difference of the ids, so lower ids sort first.
        return (int) (this.m_id - ((ReviewSignatore)rhs).m_id);
    }

    @Override
    public String toString()
    {
        return m_name;
    }

    public void setReviewId(long reviewId)
    {
        m_reviewId = reviewId;
    }

    public long getReviewId()
    {
        return m_reviewId;
    }

    public void setId(long id)
    {
        m_id = id;
    }

    public long getId()
    {
        return m_id;
    }

    public void setName(String name)
    {
        m_name = name;
    }

    public String getName() {
        return m_name;
    }

    public void setTitle(String title) { m_title = title; }

    public String getTitle() { return m_title; }

    public void delete() throws DBException.RowNotFound
    {
        SQLiteDatabase db = ReviewApplication.instance().getReviewDB().getDB();

        long cnt = db.delete("review_signatores",
                "id = " + m_id, null);

        if (cnt < 1)
            throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
    }

    /**
     * A null name or title is stored as an empty string, so these columns never receive NULL from
     * here.
     */
    private ContentValues getContentValues()
    {
        // create the signatore content values
        ContentValues content = new ContentValues();
        content.put("review_id", m_reviewId);

        if (m_name == null)
            content.put("name", "");
        else
            content.put("name", m_name);

        if (m_title == null)
            content.put("title", "");
        else
            content.put("title", m_title);

        return content;
    }

    /**
     * m_id becomes -1 when the insert fails, and the method then returns false.
     */
    public boolean insert()
    {
        ContentValues content = this.getContentValues();

        m_id =
            ReviewApplication.instance().getReviewDB().getDB().insert("review_signatores", null, content);

        return (m_id != -1);
    }
}

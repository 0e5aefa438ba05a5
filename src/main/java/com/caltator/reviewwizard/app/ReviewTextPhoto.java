package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.caltator.reviewwizard.R;

/**
 * A photo row in review_photos, tied to a review_facade entry by rf_id and rf_seq. m_changed
 * records whether the filename still has to be written by update.
 */
public class ReviewTextPhoto extends ReviewPhoto {
	
	private long	m_rfId;
	private int		m_rfSeq;
	private long	m_photoId;
	private boolean m_changed = true;

	public ReviewTextPhoto (Context context, RefDBHelper db, ReviewApplication app) {
		// Constructor
		super(context, db, app);
		// Field initialisers run after super() returns and before this line, so a new item always
		// starts unchanged. Only a later setFilename marks it.
		m_changed = false;
	}
	/**
	 * getRfId - returns the review_facade ID
	 * @return rfId the review_facade ID
	 */
	public long getRfId() {
		return m_rfId;
	}
	/**
	 * setRfId - setter for review_facade ID
	 * @param m_rfId
	 */
	public void setRfId(long m_rfId) {
		this.m_rfId = m_rfId;
	}
	/**
	 * getRfSeq - returns the review_facade sequence number
	 * @return rfSeq
	 */
	public int getRfSeq() {
		return m_rfSeq;
	}
	/**
	 * setRfSeq - setter for review_facade sequence number
	 * @param m_rfSeq
	 */
	public void setRfSeq(int m_rfSeq) {
		this.m_rfSeq = m_rfSeq;
	}
	/**
	 * getPhotoId - returns the photo ID
	 * @return photoId
	 */
	public long getPhotoId() {
		return m_photoId;
	}
	/**
	 * setPhotoId - setter for the photo ID
	 * @param m_photoId
	 */
	public void setPhotoId(long m_photoId) {
		this.m_photoId = m_photoId;
	}
	/**
	 * setFilename - sets the filename and marks the item as changed
	 * @param filename
	 */
	@Override
	public void setFilename(String filename) {
		super.setFilename(filename);
		m_changed = true; 
	}
	/**
	 * insert - inserts this item into the review_photos table
	 * @return inserted indicates whether the insert was successful
	 */
	public boolean insert() {
		boolean inserted = false;
		ContentValues content = new ContentValues();
		content.put("rf_id", m_rfId );  
		content.put("rf_seq", m_rfSeq );
		content.put("review_id", m_reviewId );
		if (m_filename != null){
			content.put("filename", m_filename);
		}else{ //Shouldn't happen
			content.putNull("filename");
		}
		if (this.getIsExternal()){
			content.put("is_external", 1);
		}else{
			content.put("is_external", 0);
		}
		SQLiteDatabase db = m_app.getReviewDB().getDB();
		// insert returns -1 on failure. On success the new row id becomes m_photoId, which update
		// and delete use as their key.
		long SQLok = db.insert("review_photos", null, content);
		if (SQLok!=-1) {
			m_photoId = SQLok;
			inserted = true;
		}
		return inserted;
	}
	/**
	 * update - updates the row that this item represents
	 * @return updated 
	 */
	public boolean update() {
		boolean updated = true;
		// When nothing has changed, the database is not touched and the result is true.
		if (m_changed) {
			ContentValues content = new ContentValues();
			if (m_filename != null){
				content.put("filename", m_filename);
			}else{
				content.putNull("filename");
			}
			final String SQLwhere = "photo_id = ?";
			String[] SQLwhereArgs = {new String(Long.toString(m_photoId))};
			SQLiteDatabase db = m_app.getReviewDB().getDB();
			long SQLok = db.update("review_photos", 
									content, 
									SQLwhere, 
									SQLwhereArgs);
			// When no row was updated m_changed stays set, so the next update writes the filename again.
			if (SQLok<1) updated = false;
			else m_changed = false;
		}
		return updated;
	}
	/**
	 * delete - deletes the item from the database
	 * @return deleted
	 * @throws DBException.RowNotFound 
	 */
	public boolean delete() throws DBException.RowNotFound {
		// Delete the row from db
		SQLiteDatabase db = m_app.getReviewDB().getDB();
		// Zero rows deleted is thrown as RowNotFound rather than returned, so this method only
		// ever returns true.
		if (db.delete("review_photos", 
						"photo_id = " + m_photoId, null)<= 0) {
			throw new DBException.RowNotFound (m_context.getResources().getString(R.string.strRowNotFound));
		}
		return true;
	}
}

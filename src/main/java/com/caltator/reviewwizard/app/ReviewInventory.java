/*
 * Stores one inventory item of a review facade as a row in review_inventory, tied to the facade by
 * rf id and rf sequence. Unlike the facade and feature classes, it keeps no inserted flag, so
 * callers choose insert or update. Both build the same columns through getContentValues. update
 * and delete find the row by the id that insert sets. equals, hashCode and compareTo use that id,
 * while InventorySortByName orders by quantity and name.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;

import com.caltator.reviewwizard.R;

import java.util.Comparator;

public class ReviewInventory implements Comparable<Object> {

	private int m_rfSeq;
	private int m_quantity;
	private int m_origInventoryId;
	private long m_id;
	private long m_rfId;
	private long m_reviewId;
	private String m_name;
	
	private RefDBHelper m_db;
	private Context m_context;
	private ReviewApplication m_app;
	
	
	/***
	 * Two objects are equal if ids are equal
	 */
	@Override
	public boolean equals(Object rhs) {
		
		return rhs instanceof ReviewInventory && m_id == ((ReviewInventory)rhs).m_id;
	}
	
	@Override
	public int hashCode() {
		
		return (int)m_id;
	}
	
	/***
	 * Compare by id
	 */
	public int compareTo(Object o) {
		
		if (!(o instanceof ReviewInventory))
			throw new ClassCastException(ReviewInventory.class.getName());
		
		return (int)(m_id - ((ReviewInventory)o).m_id);
	}
	
	/***
	 * Return the name of this
	 */
	public String toString() {
		
		return m_name;
	}
	
	
	/**
	 * Compares the quantity written as text, followed by the name, character by character.
	 * Quantity 10 "Bolt" gives "10Bolt" and quantity 2 "Axe" gives "2Axe", so the 10 sorts before
	 * the 2.
	 */
	public static class InventorySortByName implements Comparator<ReviewInventory> {

		public int compare(ReviewInventory lhs, ReviewInventory rhs) {

			String lhsString =  Integer.toString(lhs.m_quantity) + lhs.toString();
			String rhsString =  Integer.toString(rhs.m_quantity) + rhs.toString();
			
			return lhsString.compareTo(rhsString);
		}
	}	
	
	
	public ReviewInventory(RefDBHelper db, Context context,
			ReviewApplication app) {
		
		m_db = db;
		m_context = context;
		m_app = app;
	}
	
	
	public void setRfId(long rfId) {
		m_rfId = rfId;
	}
	
	
	public long getRfId() {
		return m_rfId;
	}	
	
	
	public void setRfSeq(int seq) {
		m_rfSeq = seq;
	}


	public int getRfSeq() {
		return m_rfSeq;
	}
	
	
	public void setId(long id) {
		m_id = id;
	}

	
	public long getId() {
		return m_id;
	}
	
	
	public void setReviewId(long reviewId) {
		m_reviewId = reviewId;
	}
	
	
	public long getReviewId() {
		return m_reviewId;
	}
	
	
	public void setOrigInventoryId(int invId) {
		m_origInventoryId = invId;
	}


	public int getOrigInventoryId() {
		return m_origInventoryId;
	}


	public int getQuantity() {
		return m_quantity;
	}


	public void setQuantity(int quantity) {
		m_quantity = quantity;
	}
	
	
	public void setName(String name) {
		m_name = name;
	}
	
	
	public String getName() {
		return m_name;
	}
	

	
	public void delete() throws DBException.RowNotFound {
		
		// If no row has this id, RowNotFound is thrown with the localized message.
		long rowsAffected = m_app.getReviewDB().getDB().delete("review_inventory", 
				"id = " + m_id, null);
		
		
		if (rowsAffected < 1)
			throw new DBException.RowNotFound(
					m_context.getResources().getString(R.string.strRowNotFound));
	}
	
	
	
	/**
	 * Every column except id, so insert and update write the same values.
	 */
	private ContentValues getContentValues() {

		ContentValues content = new ContentValues();
		content.put("review_id", m_reviewId);
		content.put("name", m_name);
		content.put("orig_inventory_id", m_origInventoryId);
		content.put("rf_id", m_rfId);
		content.put("rf_seq", m_rfSeq);
		content.put("quantity", m_quantity);
		
		
		return content;
	}

	
	public boolean insert() {
		
		ContentValues content = getContentValues();
		
		// The generated row id becomes this object's id. On failure the id is -1 and the method
		// returns false.
		m_id = m_app.getReviewDB().getDB().insert("review_inventory", null, content);
		
		return m_id == -1 ? false : true;
	}
	
	
	public boolean update() throws DBException.RowNotFound {
		
		ContentValues content = getContentValues();


		// If no row matches the current id, RowNotFound is thrown instead of returning false.
		long rowsAffected = m_app.getReviewDB().getDB().update("review_inventory", content, 
				"id = " + m_id, null);
		
		if (rowsAffected < 1)
			throw new DBException.RowNotFound(
					m_context.getResources().getString(R.string.strRowNotFound));
		
		return true;
	}

}

/*
 * Holds the schema steps for the review DB, built on DBHandle. Each applyVersion method adds
 * columns or tables and catches SQLiteException, printing its message, so a step that fails (for
 * example because a column already exists) stops only that step. Of these methods, only
 * applyVersion5 and applyVersion6 override DBHandle.
 */
package com.caltator.reviewwizard.app;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

public class ReviewDBHandle extends DBHandle {

	public ReviewDBHandle(Context c, String path, String name, int version) {
		super(c, path, name, version);
	}

	private void applyVersion2(SQLiteDatabase db)
	{
		// -- insert new column into review
		try {
			// The default is a one-space string, so existing rows get " " in level3.
			db.execSQL("ALTER TABLE review add column level3 text default \" \"");					
		} catch(SQLiteException ex) {
			System.out.println(ex.getMessage());
		}
	}

	private void applyVersion3(SQLiteDatabase db)
	{
		// -- insert new column into review_text
		try {
			db.execSQL("ALTER TABLE review_text add column required_to_fix integer default 0");					
		} catch(SQLiteException ex) {
			System.out.println(ex.getMessage());
		}
	}

	private void applyVersion4(SQLiteDatabase db)
	{
		// -- insert new columns into review
		try {
			// Both ALTERs share one try, so if the first fails, the external_image column is not
			// added.
			db.execSQL("ALTER TABLE review add column image text default \" \"");					
			db.execSQL("ALTER TABLE review add column external_image integer default 0");
		} catch(SQLiteException ex) {
			System.out.println(ex.getMessage());
		}
	}
	
	@Override
	protected void applyVersion5(SQLiteDatabase db)
	{
		// All five statements share one try: a failure stops the rest, so no table or index is
		// created if an earlier ALTER fails. Existing reviews are set to tid 1, while review_pdf
		// rows keep the default 0.
		try {
			// -- insert new column into review and review_pdf
			db.execSQL("ALTER TABLE review add column tid integer default 0");
			db.execSQL("ALTER TABLE review_pdf add column tid integer default 0");
			
			// -- set all existing tenant ids to 1!
			db.execSQL("update review set tid = 1");
			
			// -- also, additional review signatories
			db.execSQL("CREATE TABLE review_signatores (id INTEGER PRIMARY KEY AUTOINCREMENT, review_id INTEGER NOT NULL, title TEXT NOT NULL, name TEXT NOT NULL)");
			db.execSQL("CREATE INDEX review_signatores_ix1 ON review_signatores(review_id)");
		} catch(SQLiteException ex) {
			System.out.println(ex.getMessage());
		}    		
	}
	
	@Override
	protected void applyVersion6(SQLiteDatabase db)
	{
		try {
			// One try for all three ALTERs; if one fails, the ones after it are skipped. Existing
			// facades get type 0 and seq 9.
			db.execSQL("ALTER TABLE review_facades add column type integer not null default 0");					
			db.execSQL("ALTER TABLE review_facades add column seq integer not null default 9");					
			db.execSQL("ALTER TABLE review_photos add column is_external integer default 0");
		} catch(SQLiteException ex) {
			System.out.println(ex.getMessage());
		}    		
	} 
}

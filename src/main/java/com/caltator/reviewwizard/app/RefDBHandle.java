/*
 * Upgrades the reference database's schema and seed data for two schema versions by overriding the
 * applyVersion5 and applyVersion6 steps of DBHandle; the constructor only forwards its arguments.
 * Version 5 adds report types: it creates report_type and report_type_facades, adds a tid column
 * to question_facades, seeds a full and an interim type, and links facades and questions to each.
 * Version 6 adds ordering and type columns to facade, seeds a Property Summary facade with
 * fixed-id categories and questions linked under every report type, and creates and fills a
 * tip_of_the_day table. Version 6 relies on the report_type table that version 5 creates, because
 * its link inserts select one row per report type. Each step prints any SQLiteException and
 * rethrows it.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import com.caltator.reviewwizard.R;

public class RefDBHandle extends DBHandle 
{
	/**
	 * Forwards every argument unchanged to DBHandle; this subclass keeps no state of its own and
	 * only supplies the two upgrade steps.
	 */
	public RefDBHandle(Context context,String path,String db,int version) {
		super(context,path,db,version);
	}

	/**
	 * Builds the report-type tables, then seeds two types. The full type is inserted first into
	 * the new AUTOINCREMENT table, so it gets id 1, and the interim type gets id 2. The later
	 * statements hardcode tid 1 and tid 2 and depend on that order, so the two inserts must not be
	 * swapped or preceded by another report_type insert.
	 */
	@Override
	protected void applyVersion5(SQLiteDatabase db) 
	{
		// add in the review types
		String str;
		// An SQLiteException is printed and rethrown; the transaction that DBHandle.openDatabase
		// holds around this call then undoes the statements that ran before it.
		try
		{
			// create report types
			str = "CREATE TABLE report_type (";
			// AUTOINCREMENT starts a new table at 1 and never reuses an id after deletes, which is
			// what makes the hardcoded ids 1 and 2 below match the two seeded rows.
			str+= "id INTEGER PRIMARY KEY AUTOINCREMENT, ";
			str+= "name TEXT NOT NULL,";
			str+= "change_seq INTEGER NOT NULL,";
			str+= "preface TEXT,";
			str+= "preface_title TEXT,";
			// The on/off settings are INTEGER NOT NULL columns holding 0 or 1, so every insert
			// into report_type must supply all of them; both seed inserts below set every column
			// except id.
			str+= "preface_included INTEGER NOT NULL,";
			str+= "appendix TEXT,";
			str+= "appendix_title TEXT,";
			str+= "appendix_included INTEGER NOT NULL,";
			str+= "pdf_scale_images INTEGER NOT NULL,";
			str+= "pdf_small_images INTEGER NOT NULL,";
			str+= "pdf_signature INTEGER NOT NULL,"; 
			str+= "pdf_summary INTEGER NOT NULL,"; 
			str+= "pdf_summary_is_comments INTEGER NOT NULL,"; 
			str+= "pdf_images_in_comments INTEGER NOT NULL,"; 
			str+= "pdf_inventory INTEGER NOT NULL,";
			str+= "pdf_title TEXT NOT NULL,";
			str+= "pdf_graphic_orientation INTEGER NOT NULL,";
			str+= "pdf_graphic_file TEXT NOT NULL,"; 
			str+= "pdf_graphic_size INTEGER NOT NULL,";
			str+= "pdf_graphic_enabled INTEGER NOT NULL,";
			str+= "pdf_inc_required_to_fix INTEGER NOT NULL,";
			str+= "pdf_inc_tenant_box INTEGER NOT NULL,";
			str+= "pdf_facade_new_page INTEGER NOT NULL);"; 
			db.execSQL(str);

			// create link between review types and facades
			db.execSQL("CREATE TABLE report_type_facades (tid INTEGER NOT NULL,fid INTEGER NOT NULL," +
					"FOREIGN KEY (tid) REFERENCES report_type(id)," +
					"FOREIGN KEY (fid) REFERENCES facade(id));");

			// now link question/facade to review type
			db.execSQL("ALTER TABLE question_facades add column tid integer default 0");

			// A fresh ContentValues is made for each row so that keys set for one insert never
			// carry over into the next.
			ContentValues cv;

			// insert in the Full (default) report
			cv = new ContentValues();
			// Name, preface and appendix texts for the full type come from string resources, so
			// they follow the device language, while the interim type below gets empty strings for
			// the same fields.
			cv.put("name", this.getContext().getResources().getString(R.string.strDefaultRTypeName));
			cv.put("change_seq", 0);
			cv.put("preface", this.getContext().getResources().getString(R.string.strDefaultRTypePreface));
			cv.put("preface_title", this.getContext().getResources().getString(R.string.strDefaultRTypePrefaceTitle));
			cv.put("preface_included", 1);
			cv.put("appendix", this.getContext().getResources().getString(R.string.strDefaultRTypeAppendix));
			cv.put("appendix_title", this.getContext().getResources().getString(R.string.strDefaultRTypeAppendixTitle));
			cv.put("appendix_included", 0);
			// Most PDF settings of the full type are filled through the inherited getBoolean,
			// getString and getInt helpers, called with the same key as the column name, so this
			// type starts from whatever those helpers return for those keys.
			cv.put("pdf_scale_images", getBoolean(db,"pdf_scale_images"));
			cv.put("pdf_small_images", getBoolean(db,"pdf_small_images"));
			cv.put("pdf_signature",	getBoolean(db,"pdf_signature"));
			cv.put("pdf_summary", getBoolean(db,"pdf_summary"));
			cv.put("pdf_summary_is_comments", getBoolean(db,"pdf_summary_is_comments"));
			cv.put("pdf_images_in_comments", getBoolean(db,"pdf_images_in_comments"));
			cv.put("pdf_inventory",	getBoolean(db,"pdf_inventory"));
			cv.put("pdf_title",	getString(db,"pdf_title"));
			cv.put("pdf_graphic_orientation", getInt(db,"pdf_graphic_orientation"));
			cv.put("pdf_graphic_file", getString(db,"pdf_graphic_file"));
			cv.put("pdf_graphic_size", getInt(db,"pdf_graphic_size"));
			cv.put("pdf_graphic_enabled", getBoolean(db,"pdf_graphic_enabled"));
			cv.put("pdf_inc_required_to_fix", getBoolean(db,"pdf_inc_required_to_fix"));
			cv.put("pdf_inc_tenant_box", getBoolean(db,"pdf_inc_tenant_box"));
			// pdf_facade_new_page has no helper call; it is fixed at 1 here and at 0 for the
			// interim type.
			cv.put("pdf_facade_new_page", 1);
			// insertOrThrow raises an exception instead of returning -1, so a failed seed row
			// stops the step rather than leaving later links pointing at a missing type.
			db.insertOrThrow("report_type", null, cv);

			// link all existing facades and questions to the default report type
			db.execSQL("insert into report_type_facades (tid, fid) select 1, id from facade");
			// Moves every question_facades row that exists at this point from the column default 0
			// to tid 1. It has to run before the interim links at the end are added with tid 2, or
			// this update would turn those rows into tid 1 as well.
			db.execSQL("update question_facades set tid = 1");

			// and now we will create an 'Interim' review
			cv = new ContentValues();
			cv.put("name", this.getContext().getResources().getString(R.string.strDefaultRTypeNameInterim));
			cv.put("change_seq", 0);
			cv.put("preface", "");
			cv.put("preface_title", "");
			cv.put("preface_included", 0);
			cv.put("appendix", "");
			cv.put("appendix_title", "");
			cv.put("appendix_included", 0);
			// Except for the title and graphic settings, which come from the same helpers as for
			// the full type, the interim type's PDF flags are fixed literals. Both types therefore
			// start with the same title and graphic.
			cv.put("pdf_scale_images", 1);
			cv.put("pdf_small_images", 1);
			cv.put("pdf_signature",	0);
			cv.put("pdf_summary", 0);
			cv.put("pdf_summary_is_comments", 0);
			cv.put("pdf_images_in_comments", 1);
			cv.put("pdf_inventory",	0);
			cv.put("pdf_title",	getString(db,"pdf_title"));
			cv.put("pdf_graphic_orientation", getInt(db,"pdf_graphic_orientation"));
			cv.put("pdf_graphic_file", getString(db,"pdf_graphic_file"));
			cv.put("pdf_graphic_size", getInt(db,"pdf_graphic_size"));
			cv.put("pdf_graphic_enabled", getBoolean(db,"pdf_graphic_enabled"));
			cv.put("pdf_inc_required_to_fix", 0);
			cv.put("pdf_inc_tenant_box", 0);
			cv.put("pdf_facade_new_page", 0);
			db.insertOrThrow("report_type", null, cv);

			// add a general category/question for the new Interim report type only
			cv = new ContentValues();
			// The category and question use the fixed id 99999 so that the final link statement
			// can name the question without reading back a generated id. The question's
			// category_id points at this category.
			cv.put("id",99999);
			cv.put("name",getContext().getResources().getString(R.string.strDefaultRTypeCategoryGen));
			cv.put("change_seq",0);
			db.insertOrThrow("category", null, cv);

			cv = new ContentValues();
			cv.put("id",99999);
			cv.put("text_text", getContext().getResources().getString(R.string.strDefaultRTypeQuestionText));
			cv.put("help_text", getContext().getResources().getString(R.string.strDefaultRTypeQuestionHelpText));
			cv.put("type", 1);
			cv.put("category_id", 99999);
			cv.put("change_seq", 0);
			db.insertOrThrow("question",null, cv);

			// link all facades except facade 23 to the new interim review type
			db.execSQL("insert into report_type_facades (tid, fid) select 2, id from facade where id != 23");
			// Gives question 99999 one row per facade except facade 23, tagged tid 2. For example,
			// facades 1 to 30 give 29 rows. The full type gets no link to this question, so it
			// appears only under the interim type.
			db.execSQL("insert into question_facades (qid, fid, tid) select 99999, id, 2 from facade where id != 23");
		}
		catch (SQLiteException sqle)
		{
			System.out.println(sqle.getMessage());
			throw sqle;
		}
	}

	/**
	 * Extends facade with type and seq and renumbers the existing facades. It then seeds the
	 * Property Summary facade (id 120000) with five categories (120000 to 120004) and their
	 * questions (120000 to 120027, skipping 120014 and 120021), links each question to that facade
	 * under every report type, and finally creates and fills tip_of_the_day. Question ids come
	 * from the running counter newID, but the link and parent statements use literal ids, so both
	 * must change together.
	 */
	@Override
	protected void applyVersion6(SQLiteDatabase db) 
	{
		String str;
		try
		{
			// add types and 'seq' so that we can insert our
			// new 'Property Summary' area, and control it's order.
			db.execSQL("ALTER TABLE facade add column type integer not null default 0");
			// Default 9 fills seq for the existing rows only until the next statement overwrites
			// them. After that it applies only to facades inserted later without a seq, which then
			// sort after the Property Summary (1) and before the renumbered facades (11 and up).
			db.execSQL("ALTER TABLE facade add column seq integer not null default 9");
			// snapshot existing table and give them values in order of name
			db.execSQL("create temporary table temp_facade as select id, name from facade order by name");
			// The snapshot is filled in name order, so its rowids run 1..n alphabetically and each
			// facade's seq becomes rowid+10. For example, Bathroom, Hall and Kitchen get 11, 12
			// and 13. Every facade present at this point is in the snapshot, so none keeps the
			// default.
			db.execSQL("update facade set seq = (select rowid+10 from temp_facade tf where tf.id = facade.id)");
			// The snapshot is needed only for the renumbering above and is dropped straight away.
			db.execSQL("drop table temp_facade");
			
			// add in the property summary area, category and questions
			int newID = 120000;
			// category ids count up separately from the question ids
			int catID = newID;
			// seq 1 puts this facade ahead of every renumbered facade (11 and up) and of the
			// default 9. It is the only facade given type 1 here. SQLite reads a double-quoted
			// token that matches no column as a string literal, which is how the quoted names in
			// these statements are stored.
			str = "insert into facade (id, name, change_seq, seq, type) values(" +newID+ ", \"Property Summary\", 0, 1, 1)";
			db.execSQL(str);
			
			// add in a summary category/questions
			str = "insert into category(id, name, change_seq) values ("+newID+", \"Property Type\", 0)";
			db.execSQL(str);
			// The six property-type questions all belong to category 120000. The first uses newID
			// directly and the later ones subtract how far newID has moved: at 120003 the code
			// passes 120003-3, which is 120000 again.
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"House\""+
					",\"Check one of these values."+
					"  If property is a house, then select OK\""+
					",1,"+newID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Flat\""+
					",\"Check one of these values."+
					"  If property is a flat, then select OK\""+
					",1,"+(newID-1)+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Bungalow\""+
					",\"Check one of these values."+
					"  If property is a bungalow, then select OK\""+
					",1,"+(newID-2)+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Maisonette\""+
					",\"Check one of these values."+
					"  If property is a maisonette, then select OK\""+
					",1,"+(newID-3)+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Bedsit\""+
					",\"Check one of these values."+
					"  If property is a bedsit, then select OK\""+
					",1,"+(newID-4)+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Other\""+
					",\"Check one of these values." +
					"  If property is any other type, then select OK, and enter some details in the Comments tab\"" +
					",1,"+(newID-5)+", null, 0)";
			db.execSQL(str);
			
			// Each statement adds one row per report_type row present when the step runs, so with
			// the two types from version 5 each question gets two links. The literal qids 120000
			// to 120005 must match the ids the counter produced above.
			db.execSQL("insert into question_facades (qid, fid, tid) select 120000, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120001, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120002, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120003, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120004, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120005, 120000, id from report_type");

			// Makes the new facade available under every existing report type, which mirrors the
			// question links above it.
			db.execSQL("insert into report_type_facades(tid, fid) select id, 120000 from report_type");
			
			// From here on, categories take their ids from catID and questions from newID. The two
			// counters advance separately, which is why category ids stay at 1200xx while question
			// ids run ahead.
			newID++; // now 120006
			catID++; // now 120001
			str = "insert into category(id, name, change_seq) values ("+catID+", \"Inspection Details\", 0)";
			db.execSQL(str);
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"General\""+
					",\"Check one of these values.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Start of tenancy\""+
					",\"Check one of these values."+
					"  If the tenants are moving in, then select this item\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Mid tenancy\""+
					",\"Check one of these values."+
					"  If the tenants are remaining in residence, and this is an interm inspection, then select this item\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"End of tenancy\""+
					",\"Check one of these values."+
					"  If the tenants are exiting, then select this item\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Inspected by\""+
					",\"Enter the inspector details in the comments." +
					"  There is no need to select OK/NOT OK/NA for this item.\"" +
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			
			db.execSQL("insert into question_facades (qid, fid, tid) select 120006, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120007, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120008, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120009, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120010, 120000, id from report_type");
			
			newID++; // now 120011
			catID++; // now 120002
			str = "insert into category(id, name, change_seq) values ("+catID+", \"Furnishing\", 0)";
			db.execSQL(str);
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Fully furnished\""+
					",\"Check one of these values.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Partly furnished\""+
					",\"Check one of these values.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Unfurnished\""+
					",\"Check one of these values.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			// Id 120014 is never inserted. The link statements below skip it too (120013 then
			// 120015), so the two must stay in step if this increment changes.
			newID++; // skip 120014
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"With fixtures & fittings\""+
					",\"Check one of these values.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Without fixtures & fittings\""+
					",\"Check one of these values.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			
			// Furnishing links cover 120011 to 120013 and 120015 to 120016, matching the ids
			// actually inserted above.
			db.execSQL("insert into question_facades (qid, fid, tid) select 120011, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120012, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120013, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120015, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120016, 120000, id from report_type");
			
			newID++; // now 120017
			catID++; // now 120003
			str = "insert into category(id, name, change_seq) values ("+catID+", \"Services\", 0)";
			db.execSQL(str);
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Gas\""+
					",\"Check if gas is present at the property.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Gas safety certificate\""+
					",\"Check if a gas safety certificate is valid for the region and present\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Electricity\""+
					",\"Check if electricity is present at the property\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);
			newID++;
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Water metered\""+
					",\"Check if the water is metered at the property.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);			
			newID++;
			// Id 120021 is skipped in the same way as 120014, and neither the parent rows nor the
			// links mention it.
			newID++; // skip 120021, now 120022
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Gas reading\""+
					",\"Enter the gas reading in comments. No need to set OK/NOT OK\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);			
			newID++; // 120023
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Elec. reading\""+
					",\"Enter the electricity reading in comments. No need to set OK/NOT OK\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);			
			newID++; // 120024
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Water reading\""+
					",\"Enter the water reading in comments. No need to set OK/NOT OK\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);			
			
			// These parent rows tie the gas reading (120022) and the gas certificate (120018) to
			// the gas question (120017), the electricity reading (120023) to electricity (120019),
			// and the water reading (120024) to water metered (120020). Every row has
			// applies_if_yes set to 1.
			db.execSQL("insert into question_parents (id, parent_id, applies_if_yes) values (120022, 120017, 1)");
			db.execSQL("insert into question_parents (id, parent_id, applies_if_yes) values (120018, 120017, 1)");
			db.execSQL("insert into question_parents (id, parent_id, applies_if_yes) values (120023, 120019, 1)");
			db.execSQL("insert into question_parents (id, parent_id, applies_if_yes) values (120024, 120020, 1)");
			
			// Services links cover 120017 to 120020 and 120022 to 120024. The telephone questions
			// added later to the same category are linked separately further down.
			db.execSQL("insert into question_facades (qid, fid, tid) select 120017, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120018, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120019, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120020, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120022, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120023, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120024, 120000, id from report_type");
			
			// catID reaches 120004 here and is not advanced again, so the telephone questions
			// below derive their category by subtracting one.
			newID++; // now 120025
			catID++; // now 120004
			str = "insert into category(id, name, change_seq) values ("+catID+", \"Recommendations & Summary of Condition\", 0)";
			db.execSQL(str);
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Comments\""+
					",\"Enter any comments in the comments tab.  No need to specify OK/NOT OK." +
					"  Summarise any recommendations or findings on the overall property viewing.\""+
					",1,"+catID+", null, 0)";
			db.execSQL(str);			
			
			db.execSQL("insert into question_facades (qid, fid, tid) select 120025, 120000, id from report_type");

			// telephone questions belong to the 'Services' category
			newID++; //  now 120026
			// catID is 120004 at this point, so catID-1 gives 120003, the Services category.
			// Telephone questions therefore join Services rather than the Recommendations category
			// created just before.
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"Telephone\""+
					",\"Is a telephone connection available at the property.\""+
					",1,"+(catID-1)+", null, 0)";
			db.execSQL(str);
			newID++; //  now 120027
			str = "insert into question(id, text_text, help_text, type, category_id, feature_id, change_seq)" +
					"values ("+newID+
					",\"TelCo Provider\""+
					",\"Enter the telephone company in the comments if required.  No need to specify OK/NOT OK\""+
					",1,"+(catID-1)+", null, 0)";
			db.execSQL(str);
			// The provider question (120027) takes the telephone question (120026) as its parent,
			// using the same applies_if_yes value as the service readings.
			db.execSQL("insert into question_parents (id, parent_id, applies_if_yes) values (120027, 120026, 1)");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120026, 120000, id from report_type");
			db.execSQL("insert into question_facades (qid, fid, tid) select 120027, 120000, id from report_type");
			
			// The table has a single NOT NULL text column and no key, so each insert below simply
			// adds one row, 33 in all, and duplicate tips would be stored twice.
			db.execSQL("create table tip_of_the_day (tip TEXT NOT NULL)");
			String tip = "In later versions of Adobe Reader on Android, you can add signatures directly into the PDF report.  When you click on a generated PDF report, this will launch your phone's PDF app. If you are using Adobe Reader, this can allow you to inject signatures directly from the app - no need to print + sign separately.";
			// Each tip is spliced between double quotes, so the single quotes that several tips
			// contain pass through unchanged, but a tip must not itself contain a double quote.
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);

			// The remaining tips reuse the tip and str variables with the same concatenation
			// pattern; only the text changes.
			tip="You can generate a PDF report by 'long clicking' on a review.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "You can import photos or take photos of your own from inside the app.  You can also take photos in the inventory detail screen.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);

			tip = "Most list entries throughout the app will respond to 'long clicking' - try them out to see what they do!";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "You can rename rooms in the 'Areas' tab by 'long clicking' the room in question (eg., Bedroom 1 -> Master Bedroom)";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Cloning a review allows you to copy an existing review to a new review - useful if you want to change the report type from 'Full' to 'Interim' or vice versa.  You can even choose to not clone certain data such as address/signatures etc. if you have multiple units of the same configuration.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Clicking on an inventory item takes you to the detail screen which allows you to enter comments and photos.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);

			tip = "You can create your own Disclaimers and Declarations.  Go to the Settings->Review Types/Preface & Appendix tab to turn on/off the default, or write your own!";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);

			// Markup such as the angle-bracket keywords in this tip and the next is stored
			// verbatim as part of the text.
			tip = "You can turn off signatures at the front of the document in the Review Types configuration, and auto add it into the Appendices by adding a <signature> keyword where you require.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);

			tip = "Make a 'punch' difference in your Disclaimers/Declarations.  In the prefix tab of the Review Types, you can wrap text with <b> </b> which will make the contained bold (eg., <b>Please note:</b>)";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "You can send PDFs to dropbox, or google drive, rather than email if you prefer.  Make sure the appropriate apps are installed on your device and try it out!";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Want to share your review templates with other agents? You can use the 'Sync DB (Send)' - Reference Database - for importing onto another device.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Want to make a backup of your reviews? You can use the 'Sync DB (Send)' - Reviews Database.  Note: it does not copy photos or PDFs";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Have your own questions you want to add?  You can add them in Settings.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Want to define new areas or change existing ones? You can modify them in Settings.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Need to create questions that have dependencies on other questions?  You can set parent questions in the Settings/Questions area. (eg., Are there windows? [Y] -> Are they clean?)";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Need to have different types of reports (eg., periodic/beginning/end of tenancy)?  Create a new Review Type so that you can create different questions, and even set up different PDF output formats.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "If you have an optional item in an area (such as a ceiling fan, wooden floors, en-suite bathroom), you can add them as a feature and specific questions will be asked.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "When adding inventory in a room, if the Rent Protector cannot find what you are looking for, you can create it on the spot and it will be available in all future reviews.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Inventory items are usually allocated to areas for better displaying when you add items.  Check the Settings/Inventory area to see how they are assigned.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Review Types can have quite different PDF report configuration so that you can cater for different styles - you can even have different 'splash' graphics associated.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Have your own company logo and want to add it to the report?  Add a 'splash' graphic in Settings/Review Type area.  Position where and what size you want it.  As long as you leave white space in the centre for the auto-generated text, you can even have the splash graphic full page.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Want to specify the order of areas in the PDF report?  External areas before Internal? Take a look at the Settings/Areas screen and change the order.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "The Property Summary area uses a different (more condensed) format in the PDF to better suit summary information.  Ideal for less whitespace and quick visibility of an overview.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Want to add your own sections to the Property Summary in the PDF report?  Add questions and categories in the Settings and assign them to the 'Property Summary' area.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Click on the address/location of a review to launch its position on the google map.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Add signatures inside the Rent Protector for correct formatting in the PDF, or leave blank for a blank 'style' section that you can add later.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			// Tips are stored only as plain text; none of the settings they describe are changed
			// by this step.
			tip = "Only questions that are either OK/NOT OK, or have comments or pictures will be generated in the final PDF report.  For the Property Summary area, use N/A if you wish to exclude the item from appearing in the PDF.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "If you click the 'Action?' toggle in the question detail screen, you can create a list of items that need addressing.  These will be generated into an action list in the final PDF report. Don't like actions? You can turn their generation off in the Review Types PDF configuration. ";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "You can either have your photos generated along with the questions in a condensed/small format, or you can have them added at the end in referenced sections.  Check out the Review Types PDF configuration for more options. ";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "You can let the Rent Protector app generate an automated assessment of the different areas and insert them into the PDF report, or you can specify that the app should use your own comments from the questions themselves.  Check out the 'Review Types/PDF/Use comments for summary' for more info. ";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			tip = "Agents? Did you know that you can add your website or contact details using a QR code?  Simply add a splash graphic with a QR code embedded on it and position it on the front page.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
			// This is the last tip. Because it is inside the same try block, a failure on any tip
			// insert reaches the catch below like the schema statements do.
			tip = "Tired of typing comments? Why not try Android's voice recognition to text functionality.  Alternatively, use a different keyboard such as Swype for quicker typing.";
			str = "insert into tip_of_the_day (tip) values (\""+tip+"\")";
			db.execSQL(str);
			
		}
		catch (SQLiteException sqle)
		{
			// As in version 5, the message is printed and the same exception is rethrown, so the
			// caller still sees the failure.
			System.out.println(sqle.getMessage());
			throw sqle;
		}
	}

}

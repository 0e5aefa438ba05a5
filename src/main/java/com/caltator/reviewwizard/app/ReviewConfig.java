/*
 * Caches key–value settings from the system_config table (rows of id, param, value) in the
 * reference DB. load fills a map from every row plus a camera_available entry taken from the
 * device's camera feature. Getters read only the map and throw EntryNotFound for unknown keys;
 * setters change the map entry and then update its row by id. The WithDefault getters write a
 * missing key to the table and the map through addOrReplace. Booleans are stored as "1"/"0" and
 * integers as decimal text, and DB work locks on the helper from ReviewApplication.getDB().
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import java.util.HashMap;
import java.util.Map;

public class ReviewConfig
{
	/**
	 * Values used as the param column of system_config.
	 */
	public static final String NATIVE_CAMERA = "native_camera";
	public static final String INVENTORY_ENABLED = "inventory_enabled";
	public static final String INVENTORY_HIDDEN = "inventory_hidden";
	public static final String CAMERA_AVAILABLE = "camera_available"; 
	public static final String CAMERA_SIZE = "camera_size";
	public static final String LEVEL3_ENABLED = "level3_enabled";
	public static final String MAX_FACADES = "maximum_facades";
	public static final String PDF_TITLE = "pdf_title";
	public static final String PDF_SUMMARY = "pdf_summary";
	public static final String PDF_SUMMARY_IS_COMMENTS = "pdf_summary_is_comments";
	public static final String PDF_INVENTORY = "pdf_inventory";
	public static final String PDF_SMALL_IMAGES = "pdf_small_images";
	public static final String ROOM_NO_INVENTORY = "room_no_inventory";
	public static final String PDF_INC_TENANT_BOX = "pdf_inc_tenant_box";
	public static final String PDF_INC_REQUIRED_TO_FIX = "pdf_inc_required_to_fix";
	public static final String MAX_INVENTORY = "maximum_inventory";
	public static final String PDF_IMAGES_IN_COMMENTS = "pdf_images_in_comments";
	public static final String PDF_SCALE_IMAGES = "pdf_scale_images";
	public static final String PDF_SIGNATURE = "pdf_signature";
	public static final String PDF_GRAPHIC_ENABLED = "pdf_graphic_enabled";
	public static final String PDF_GRAPHIC_FILE = "pdf_graphic_file";
	public static final String PDF_GRAPHIC_ORIENTATION = "pdf_graphic_orientation";
	public static final String PDF_GRAPHIC_SIZE = "pdf_graphic_size";
	
	/**
	 * Codes 1–8 name the eight edge and corner positions; there is no code for the centre.
	 */
	public static final int GRAPHIC_ORIENTATION_TOP_LEFT = 1;
	public static final int GRAPHIC_ORIENTATION_TOP_MIDDLE = 2;
	public static final int GRAPHIC_ORIENTATION_TOP_RIGHT = 3;
	public static final int GRAPHIC_ORIENTATION_MIDDLE_LEFT = 4;
	public static final int GRAPHIC_ORIENTATION_MIDDLE_RIGHT = 5;
	public static final int GRAPHIC_ORIENTATION_BOTTOM_LEFT = 6;
	public static final int GRAPHIC_ORIENTATION_BOTTOM_MIDDLE = 7;
	public static final int GRAPHIC_ORIENTATION_BOTTOM_RIGHT = 8;
	
	/**
	 * Codes 1–5 run from one eighth to full size.
	 */
	public static final int GRAPHIC_SIZE_EIGHTH = 1;
	public static final int GRAPHIC_SIZE_QUARTER = 2;
	public static final int GRAPHIC_SIZE_HALF = 3;
	public static final int GRAPHIC_SIZE_THREE_QUARTER = 4;
	public static final int GRAPHIC_SIZE_FULL = 5;
	
	/**
	 * Holds only what load, insert and addOrReplace have put in; nothing is read from the DB on a
	 * lookup.
	 */
	private	Map<String, ConfigEntry> m_entries = new HashMap<String, ConfigEntry>();
	
	/**
	 * The argument is not used, so the map stays empty until load is called.
	 */
	public ReviewConfig(RefDBHelper db)
	{		
	}
	
	public boolean getBoolean(String param) throws EntryNotFound
	{
		ConfigEntry entry = m_entries.get(param);
		if(entry == null)
			throw new EntryNotFound();
		
		// Only the exact text "1" is true; "0", "true" or "" all read as false.
		return entry.value.equals("1") ? true : false;
	}

	public int getInteger(String param) throws EntryNotFound
	{
		ConfigEntry entry = m_entries.get(param);
		if(entry == null)
			throw new EntryNotFound();
		
		// Non-numeric text such as "" throws NumberFormatException, which is not caught here or in
		// getIntegerWithDefault.
		return Integer.parseInt(entry.value);
	}

	public String getString(String param) throws EntryNotFound
	{
		ConfigEntry entry = m_entries.get(param);
		if(entry == null)
			throw new EntryNotFound();
		
		return entry.value;
	}
	
	public void setBoolean(String param, boolean value) throws EntryNotFound
	{
		// -- camera availability comes from the device, not the DB
		if(param.equals(CAMERA_AVAILABLE))
			return;
		
		ConfigEntry entry = m_entries.get(param);
		if(entry == null)
			throw new EntryNotFound();
		
		// The map is changed before the DB write, so it already holds the new value if the update
		// below throws.
		if(value)
			entry.value = "1";
		else
			entry.value = "0";

		// -- update the DB
		ContentValues content = new ContentValues();
		content.put("value", entry.value);
		
		synchronized(ReviewApplication.instance().getDB())
		{				
			// The row is matched by the cached id; if zero rows change, the call throws
			// EntryNotFound.
			if(ReviewApplication.instance().getDB().getDB().update( "system_config", content, "id = " + entry.id, null ) < 1)
				throw new EntryNotFound();
		}
	}
	
	public String getStringWithDefault(String param, String val)
	{
		String retVal = null;
		try {
			retVal = getString(param);
		} catch (EntryNotFound e1) {
		}
		
		// Also reached when the key exists but its stored value is null; in both cases the default
		// is written and returned.
		if(retVal == null)
		{
			addOrReplace(param, val);
			retVal = val;			
		}
		
		return retVal;
	}

	/**
	 * A missing key stores the default as "1" or "0" and returns it unchanged.
	 */
	public boolean getBooleanWithDefault(String param, boolean val)
	{
		boolean retVal = val;
		
		try {
			retVal = getBoolean(param);
		} catch (EntryNotFound e) {
			addOrReplace(param, val == true ? "1" : "0");
		}

		return retVal;
	}

	/**
	 * Example: with no stored entry, getIntegerWithDefault(MAX_FACADES, 10) writes "10" and
	 * returns 10.
	 */
	public int getIntegerWithDefault(String param, int val)
	{
		int retVal = val;
		
		try {
			retVal = getInteger(param);
		} catch (EntryNotFound e) {
			addOrReplace(param, Integer.toString(val));
		}

		return retVal;
	}

	/**
	 * Updates the row and any cached entry when the param already exists in the DB. Otherwise it
	 * inserts and caches the row. SQLite errors are swallowed.
	 */
	private void addOrReplace(String param, String val)
	{
		Cursor cursor = null;
		ContentValues content = new ContentValues();
		content.put("value", val);
		
		try {
			synchronized(ReviewApplication.instance().getDB())
			{
				// Looks up the row by param with a bound argument, so the key text is never placed
				// into the SQL.
				cursor = ReviewApplication.instance().getDB().getDB().query( "system_config",
						new String[] { "value" },
						"param = ?",
						new String[] { param },
						null,
						null,
						null);

				if(cursor.moveToFirst())
				{
					ReviewApplication.instance().getDB().getDB().update( "system_config", content, "param = ?", new String[] { param } );
					// A row that exists in the DB but not in the map is updated in the DB only, so
					// later getters still throw EntryNotFound for it.
					if(m_entries.get(param) != null)
						m_entries.get(param).value = val;
				}
				else
				{
					ConfigEntry entry = new ConfigEntry();
					content.put("param", param);
					// insert returns the new row id as a long, cast to int here; Android returns
					// -1 when the insert fails.
					entry.id = (int)ReviewApplication.instance().getDB().getDB().insert( "system_config", null, content );
					entry.value = val;
					m_entries.put(param, entry);
				}
			}
		}
		catch(SQLiteException e ) {}
		finally {
			if(cursor != null)
				cursor.close();
		}

	}

	/**
	 * Same flow as setBoolean: the map changes first, then the row is updated by id.
	 */
	public void setString(String param, String value) throws EntryNotFound
	{
		// -- camera availability comes from the device, not the DB
		if(param.equals(CAMERA_AVAILABLE))
			return;

		ConfigEntry entry = m_entries.get(param);
		if(entry == null)
			throw new EntryNotFound();
		
		entry.value = value;

		// -- update the DB
		ContentValues content = new ContentValues();
		content.put("value", entry.value);
		
		synchronized(ReviewApplication.instance().getDB())
		{				
			if(ReviewApplication.instance().getDB().getDB().update( "system_config", content, "id = " + entry.id, null ) < 1)
				throw new EntryNotFound();
		}
	}

	/**
	 * Stores the decimal text of value, e.g. 12 becomes "12".
	 */
	public void setInteger(String param, int value) throws EntryNotFound
	{
		// -- camera availability comes from the device, not the DB
		if(param.equals(CAMERA_AVAILABLE))
			return;


		ConfigEntry entry = m_entries.get(param);
		if(entry == null)
			throw new EntryNotFound();
		
		entry.value = Integer.toString(value);

		// -- update the DB
		ContentValues content = new ContentValues();
		content.put("value", entry.value);
		
		synchronized(ReviewApplication.instance().getDB())
		{			
			if(ReviewApplication.instance().getDB().getDB().update( "system_config", content, "id = " + entry.id, null ) < 1)
				throw new EntryNotFound();
		}
	}

	/**
	 * Adds a new param only; an existing row raises RowExists, which is not an SQLiteException and
	 * so reaches the caller after the cursor is closed. Unlike the other DB methods here, this one
	 * does not take the helper lock.
	 */
	public void insert(String param, String value) throws RowExists
	{
		Cursor cursor = null;
		ContentValues content = new ContentValues();
		content.put("param", param);
		content.put("value", value);
		
		try {
			cursor = ReviewApplication.instance().getDB().getDB().query( "system_config",
					new String[] { "value" },
					"param = ?",
					new String[] { param },
					null,
					null,
					null);

			// -- already exists
			if(cursor.moveToFirst())
				throw new RowExists();

			ConfigEntry entry = new ConfigEntry();
			entry.id = (int)ReviewApplication.instance().getDB().getDB().insert( "system_config", null, content );
			entry.value = value;
			m_entries.put(param, entry);
		}
		catch(SQLiteException e ) {}
		finally {
			if(cursor != null)
				cursor.close();
		}
	}
	
	public void load()
	{
		Cursor cursor = null;

		synchronized(ReviewApplication.instance().getDB())
		{			
			PackageManager pm = ReviewApplication.instance().getDB().getContext().getPackageManager();
			
			// -- create the entry for "camera_available"
			ConfigEntry entry = new ConfigEntry();
			
			if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
				entry.value = "1";
			else
				entry.value = "0";
			
			// Put before the table rows are read, so a system_config row named camera_available
			// would replace this entry.
			m_entries.put(CAMERA_AVAILABLE, entry);			
			
			try {
				cursor = ReviewApplication.instance().getDB().getDB().query( "system_config",
						new String[] { "id", "param", "value" },
						null,
						null,
						null,
						null,
						null);
				// Column indexes follow the projection: 0 is id, 1 is param, 2 is value.
				if(cursor.moveToFirst())
				{
					do
					{
						entry = new ConfigEntry();
						entry.id = cursor.getInt(0);
						entry.value = cursor.getString(2);
						m_entries.put(cursor.getString(1), entry);
					} while(cursor.moveToNext());
				}
			}
			finally {
				if(cursor != null)
						cursor.close();
			}
		}
	}
	
	//
	// -- private internal class
	//
	private class ConfigEntry
	{
		/**
		 * The row id, used by the setters' "id = " update.
		 */
		public int id;
		public String value;		
	}

	/**
	 * Inner classes, so callers refer to them as ReviewConfig.EntryNotFound and
	 * ReviewConfig.RowExists.
	 */
	public class EntryNotFound extends Exception
	{
		private static final long serialVersionUID = -2792942894282512968L;
	}

	public class RowExists extends Exception
	{
		private static final long serialVersionUID = -535421965847586429L;		
	}
}

/*
 * Manages one SQLite file at m_path plus m_dbName. createDatabase copies the bundled asset of the
 * same name into place when no readable database is there. openDatabase then opens it read-write
 * and, when the stored version differs from the requested one, runs onUpgrade and the version
 * change in one transaction. onUpgrade records the old and new versions and raises a migration
 * flag for callers. Protected helpers read single values from the system_config table and fall
 * back to defaults on any error. getWritableDatabase returns null until openDatabase has
 * succeeded.
 */
package com.caltator.reviewwizard.app;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import com.caltator.reviewwizard.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class DBHandle 
{	
	private SQLiteDatabase m_db;
	private String m_path;
	private String m_dbName;
	private Context m_context;
	private int m_oldVersion;
	private int m_newVersion;
	private int m_version;
	private boolean m_migrateRequired;
	
	/**
	 * path is joined directly to the file name, so it must end with a separator.
	 */
	public DBHandle(Context context, String path, String db, int version)
	{
		m_path = path;
		m_dbName = db;
		m_context = context;
		m_version = version;
	}
	public SQLiteDatabase getWritableDatabase()
	{
		return m_db;	
	}
	public void onCreate(SQLiteDatabase db)
	{
		// no implementation required by DB Handle class
	}
    public void createDatabase() throws IOException
    {
 	   // A file counts as present only if SQLite can open it, so an unreadable file is replaced by
 	   // the asset copy.
 	   if (!exists())
 	   {
        	copyDatabase();
 	   }
    }	
	public void openDatabase() throws IOException
	{ 
		String strDBName = m_path + m_dbName;
		try
		{		
		    m_db = SQLiteDatabase.openDatabase(strDBName, null, SQLiteDatabase.OPEN_READWRITE);
		    // Example: a stored version of 3 with a requested version of 5 runs applyVersion4 and
		    // then applyVersion5 before the version is stamped as 5.
		    if (m_version != m_db.getVersion())
		    {
		    	// the steps and the new version commit together, or not at all
		    	m_db.beginTransaction();
		    	try
		    	{
		    		onUpgrade(m_db, m_db.getVersion(), m_version);
		    		m_db.setVersion(m_version);
		    		m_db.setTransactionSuccessful();
		    	}
		    	finally
		    	{
		    		m_db.endTransaction();
		    	}
		    }
		}
		catch (SQLiteException e)
		{
			// database could not be opened: keep a copy of the file on external storage
			File file = new File(strDBName);
			if (file.exists())
			{
				String strPath = ReviewApplication.SUBDIR + "/" + m_dbName;
				File existingFile = new File(Environment.getExternalStorageDirectory(), strPath);
				// An existing backup is never overwritten, so the first failed file kept on
				// external storage survives later failures.
				if (!existingFile.exists())
				{
					InputStream input = new FileInputStream(strDBName);
					OutputStream output = null;
					try
					{
						String newDBFileName = existingFile.getAbsolutePath();
						output = new FileOutputStream(newDBFileName);
						byte[] buffer = new byte[1024];
						int length;
						while ((length = input.read(buffer))>0)
						{
							output.write(buffer, 0, length);
						}
						output.flush();
					}
					finally
					{
						if (output != null)
							output.close();
						input.close();
					}
				}
			}
			// then tell the caller the open failed
			throw e;
		}			
    }
	private boolean exists()
	{
	    SQLiteDatabase db = null;
	    File file = new File(m_path);
	    String strFile;
	    if (!file.exists())
	    {
	    	// Creating the directory first gives copyDatabase's FileOutputStream a parent folder
	    	// to write into.
	    	file.mkdir();
	    }	    	    
	    try{
	    	strFile = m_path + m_dbName;	    	
	        db = SQLiteDatabase.openDatabase(strFile, null, SQLiteDatabase.OPEN_READONLY);
	    }
	    catch(SQLiteException e)
	    { 
	        //database does not exist
	    }
	    if(db != null)
	    {
	        db.close();
	    }
	    return db == null ? false : true;
	}	
	protected void copyDatabase() throws IOException 
	{ 
		InputStream input =  m_context.getAssets().open(m_dbName); 
		String newDBFileName = m_path + m_dbName;
		OutputStream output = new FileOutputStream(newDBFileName);
		byte[] buffer = new byte[1024];
		int length;
		// Copies in 1024-byte chunks until read returns -1 at the end of the asset.
		while ((length = input.read(buffer))>0)
		{
			output.write(buffer, 0, length);
		}
		output.flush();
		output.close();
		input.close();	
	}
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) 
    {
		m_oldVersion = oldVersion;
		m_newVersion = newVersion;
		// The flag is set on every call, even when no step applies, such as when the stored
		// version is higher than the requested one.
		m_migrateRequired = true;
	    // Each step runs only when oldVersion < n <= newVersion, and the steps run in ascending
	    // order, so several versions can be applied in one pass.
	    if ((newVersion >= 2) && (oldVersion < 2))
	        applyVersion2(db);
	    if ((newVersion >= 3) && (oldVersion < 3))
	        applyVersion3(db);
	    if ((newVersion >= 4) && (oldVersion < 4))
	        applyVersion4(db);
	    if ((newVersion >= 5) && (oldVersion < 5))
	        applyVersion5(db);
	    if ((newVersion >= 6) && (oldVersion < 6))
	        applyVersion6(db);
    }
	private void applyVersion2(SQLiteDatabase db)
	{
		
	}
	private void applyVersion3(SQLiteDatabase db)
	{
		
	}
	private void applyVersion4(SQLiteDatabase db)
	{
		
	}
	protected void applyVersion5(SQLiteDatabase db)
	{
		
	}	
	protected void applyVersion6(SQLiteDatabase db)
	{
		
	}	
	public synchronized void close()
	{
	    if(m_db != null)
	    {
	         m_db.close();       
	    }
	}
	public boolean migrateRequired()
	{
		return m_migrateRequired;
	}
	public void setOldVersion(int oldVersion)
	{
		m_oldVersion = oldVersion;
	}
	public int oldVersion()
	{
		return m_oldVersion;
	}
	public int newVersion()
	{
		return m_newVersion;
	}
	public boolean upgradeFileExists(int newVersion)
	{		
		boolean blnResult = false;
		String strFile;
		try
		{
			// The asset name is the version number, a dot, then the strRefDB string; version 6
			// gives "6." followed by that string.
			strFile = Integer.toString(newVersion) + "." + m_context.getResources().getString(R.string.strRefDB);
			m_context.getAssets().open(strFile);
			blnResult = true;
		}
		catch (IOException e)
		{
		
		}
		return blnResult;
	}
	protected boolean getBoolean(SQLiteDatabase db, String param)
	{
		boolean retVal = false;
		Cursor cursor = null;
		try
    	{
	        cursor = db.query("system_config", new String[]{"value"},
	        		"param = ?", new String[]{param}, null, null, null);	        
	        if (cursor.moveToFirst())
	        {
	        	// The value is read as an integer and any positive number means true. "0",
	        	// negative numbers, non-numeric text, a NULL value (parseInt rejects null) or a
	        	// missing row all give false.
	        	if (Integer.parseInt(cursor.getString(0)) > 0)
	        	{
	        		retVal = true;
	        	}
	        	else
	        	{
	        		retVal = false;
	        	}
	        }   	
    	}
    	catch (SQLiteException e)
    	{
    		//fall back to the default value
    	}
    	catch (NumberFormatException e)
    	{
    		//fall back to the default value
    	}
    	finally
    	{
    		if (cursor != null)
    		{
    			cursor.close();
    		}
    	}
    	return retVal;
	}
	protected int getInt(SQLiteDatabase db, String param)
	{
		int intValue = 0;
		Cursor cursor = null;
		try
    	{
	        cursor = db.query("system_config", new String[]{"value"},
	        		"param = ?", new String[]{param}, null, null, null);	        
	        if (cursor.moveToFirst())
	        {
	        	// For example, "12" gives 12; "abc", a NULL value or a missing param leave the
	        	// default 0.
	        	intValue = Integer.parseInt(cursor.getString(0));
	        }   	
    	}
    	catch (SQLiteException e)
    	{
    		//fall back to the default value
    	}
    	catch (NumberFormatException e)
    	{
    		//fall back to the default value
    	}
    	finally
    	{
    		if (cursor != null)
    		{
    			cursor.close();
    		}
    	}
    	return intValue;	
	}
	protected String getString(SQLiteDatabase db, String param)
	{
		String retVal = "";
		Cursor cursor = null;
		try
    	{
	        cursor = db.query("system_config", new String[]{"value"},
	        		"param = ?", new String[]{param}, null, null, null);	        
	        if (cursor.moveToFirst())
	        {
	        	// A NULL value is treated like a missing row and gives the empty-string default.
	        	if (!cursor.isNull(0))
	        		retVal = cursor.getString(0);
	        }   	
    	}
    	catch (SQLiteException e)
    	{
    		//fall back to the default value
    	}
    	catch (NumberFormatException e)
    	{
    		//fall back to the default value
    	}
    	finally
    	{
    		if (cursor != null)
    		{
    			cursor.close();
    		}
    	}
    	return retVal;
	}	
	protected Context getContext()
	{
		return m_context;
	}
}

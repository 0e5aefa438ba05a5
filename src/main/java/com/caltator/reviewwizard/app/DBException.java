/*
 * Database error type, a SQLiteException subclass, with nested RowExists and RowNotFound subtypes.
 * Callers can catch one specific case, or all of them through DBException or SQLiteException.
 * SQL_FAILURE gives callers a shared -1 result code.
 */
package com.caltator.reviewwizard.app;

import android.database.sqlite.SQLiteException;

public class DBException extends SQLiteException 
{
    private static final long serialVersionUID = 5315303446540647586L;
    public static final int SQL_FAILURE = -1;
    
    public DBException(String errMsg) 
    {
        super(errMsg);
    }
    
    public static class RowExists extends DBException
    {
        private static final long serialVersionUID = -6766756863421178450L;

        public RowExists(String errMsg) 
        {
            super(errMsg);
        }
    }
    
    public static class RowNotFound extends DBException
    {
    	private static final long serialVersionUID = -4235757107184709140L;

    	public RowNotFound(String errMsg) 
    	{
    		super(errMsg);
    	}
    }
}

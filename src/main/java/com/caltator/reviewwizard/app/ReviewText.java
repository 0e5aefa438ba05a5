/*
 * Models one review question and its answer: a key of rf_id and rf_seq, the owning review, a type,
 * a parent link, the response, a comment, photos and child questions split by the parent's answer.
 * Setters of stored fields raise a dirty flag, and update() writes only while that flag is up.
 * insert() binds fields to one compiled statement shared by all instances, and the SQLHelper
 * recompiles it each time the review database reports an open. getNextReviewPhoto inserts a photo
 * row first, then derives the file name from its new id and saves it.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A review question with its response, comment, photos and child questions.
 */
public class ReviewText
	{
	/**
	 * Response codes stored in the response column; the constructor starts every item at
	 * RESPONSE_UNSET.
	 */
	public final static int RESPONSE_UNSET = 0;
	public final static int RESPONSE_OK = 1;
	public final static int RESPONSE_NOTOK = 2;
	public final static int RESPONSE_NA = 3;
	/**
	 * Sentinel for m_rfParentSeq that isParentSet compares against; the constructor sets it.
	 */
	public final static int NO_PARENT_SET = -1;
	/**
	 * Values of m_type written to the type column; m_type starts at 0, so each getIsX returns
	 * false until a setIsX call.
	 */
	public final static int TYPE_FACADE = 1;
	public final static int TYPE_FEATURE = 2;
	public final static int TYPE_INVENTORY = 3;

	private ReviewApplication m_app;
	private Context m_context;
	/**
	 * Raised by every setter of a stored field; update() skips the write while it is false and
	 * lowers it after a successful write.
	 */
	private boolean m_changed;

	/**
	 * Together with m_rfSeq, this forms the key that equals() compares and that update() uses in
	 * its where clause.
	 */
	private long m_rfId;
	private int m_rfSeq;
	private long m_reviewId;
	private int m_type;
	
	private int m_rfParentSeq;
	private boolean m_appliesIfYes;
	private boolean m_requiredToFix;
	/**
	 * Boxed so null can mean unset: insert() binds NULL, and getContentValuesNoKey leaves the
	 * column out.
	 */
	private Long m_rfFeatureId;
	private Long m_inventoryId;
	
	private String m_question;
	private String m_helpText;
	private String m_subheading;
	private int m_response;
	private String m_comment;

	private List<ReviewTextPhoto> m_photos;
	/**
	 * Children are kept in two lists, one per parent answer, each created on first use.
	 */
	private List<ReviewText> m_childIfYes;
	private List<ReviewText> m_childIfNo;
	private ReviewText m_parent;

	private static String TAG = "com.caltator.reviewwizard.ReviewText";

	/**
	 * Shared by all instances; holds the compiled insert statement used by insert().
	 */
	private static SQLHelper m_sqlHelper = null;
	// **********************************************************************************************

	/**
	 * Creates a review item with no parent and an unset response.
	 */
	public ReviewText(Context context, RefDBHelper refDB, ReviewApplication app)
		{
		m_app = app;
		m_changed = false;
		m_rfParentSeq = NO_PARENT_SET;
		m_response = RESPONSE_UNSET;
		m_context = context;
		// Only the first instance builds the helper; later ones reuse it and its statement.
		// SQLHelper is a non-static inner class, so it keeps a reference to that first instance.
		if (null == m_sqlHelper)
			{
			createSQLStatement();
			}
		}
	
	
	/**
	 * Takes a ReviewText parameter, so it overloads Object.equals instead of overriding it and is
	 * chosen only when the argument's static type is ReviewText. A null argument gives false.
	 */
	public boolean equals(ReviewText rhs)
		{
		if ( (null != rhs) &&
				m_rfId == rhs.m_rfId &&
				m_rfSeq == rhs.m_rfSeq)
			{
			return true;
			}
		else
			{
			return false;
			}
		}
	
	/**
	 * Implements comparison based on rf_seq (used for sorting).
	 */
	public int compareTo(Object rhs) {
		if (!(rhs instanceof ReviewText)) {
			throw new ClassCastException(ReviewText.class.getName());
		}
		
		// A negative result sorts this item first; for example, seq 3 against seq 5 gives -2.
		int delta = m_rfSeq - ((ReviewText)rhs).m_rfSeq;
			
		return delta;
		}

	public String toString() {
		return m_question;
		}
	
	public void addChildIfAppliesYes(ReviewText rt)
		{
		if (null == m_childIfYes)
			{
			m_childIfYes = new ArrayList<ReviewText>();
			}
		m_childIfYes.add(rt);
		}
	
	public void addChildIfAppliesNo(ReviewText rt)
		{
		if (null == m_childIfNo)
			{
			m_childIfNo = new ArrayList<ReviewText>();
			}
		m_childIfNo.add(rt);
		}
	
	/**
	 * Returns true once either list exists, even an empty one, so a getChildrenIfYes or
	 * getChildrenIfNo call alone makes this return true.
	 */
	public boolean hasChildren()
		{
		if (null == m_childIfNo && null == m_childIfYes)
			{
			return false;
			}
		else
			{
			return true;
			}
		}
	
	/**
	 * Never returns null; the empty list it creates is kept, so callers can add to it directly.
	 */
	public List<ReviewText> getChildrenIfYes()
		{
		if (null == m_childIfYes)
			{
			m_childIfYes = new ArrayList<ReviewText>();
			}
		return m_childIfYes;
		}
	
	public List<ReviewText> getChildrenIfNo()
		{
		if (null == m_childIfNo)
			{
			m_childIfNo = new ArrayList<ReviewText>();
			}
		return m_childIfNo;
		}
	
	public void setParent(ReviewText rt)
		{
		m_parent = rt;
		}
	
	public ReviewText getParent()
		{
		return m_parent;
		}
	
    /**
     * The row is inserted before the name is built because the name needs the photo id the insert
     * assigns. For example, review 12 with photo id 7 gives SUBDIR/12_7.jpg under external
     * storage. Only a photo that both insert and update store is added to the list; otherwise the
     * method returns null.
     */
    public ReviewTextPhoto getNextReviewPhoto()
		{ 
    	ReviewTextPhoto photo = null;    	
    	boolean success = true;
    	photo = new ReviewTextPhoto(m_context, ReviewApplication.instance().getDB(), m_app);
    	photo.setReviewId(m_reviewId);
    	photo.setRfId(m_rfId);
    	photo.setRfSeq(m_rfSeq);
    	success = photo.insert();
    	if (success)
    		{
    		String reviewId = Long.toString(m_reviewId);
    		String photoId = String.valueOf(photo.getPhotoId());
    		
    		String nextFilename = new String(
    				ReviewApplication.SUBDIR + 
    				"/" + reviewId + "_" + photoId +".jpg"); 
    		
    		File file = new File(Environment.getExternalStorageDirectory(), nextFilename);
    		photo.setFile(file);
    		success = photo.update();
    		if (success)
        		{
    			getPhotos().add(photo);
        		}
    		else
    			{
    			photo = null;
    			}
    		}
    	else
    		{
    		photo = null;
    		}
    	return photo;
		}
    
    public List<ReviewTextPhoto> getPhotos()
    	{
    	if (null == m_photos)
    		{
    		m_photos = new ArrayList<ReviewTextPhoto>();
    		}
    	return m_photos;
    	}
    
    public void addPhoto(ReviewTextPhoto photo)
    	{
    	if (null != photo)
    		{
    		getPhotos().add(photo);
    		}
    	}
    
    /**
     * Deletes last photo from list of photos; silently succeeds if no 
     * photos exist in the list.
     * @return TRUE if successful
     */
    public boolean removeLastPhoto()
    	{
    	boolean success = true;
    	
    	if (null != m_photos && m_photos.size() != 0)
    		{
    		ReviewTextPhoto photo = m_photos.get(m_photos.size()-1);    		
    		File f = photo.getFile();
    		if (f.exists())
    			{
        		success = f.delete();
    			}
    		
    		if (success)
    			{
    	    	try
    				{    	    	
    				m_photos.remove(m_photos.size()-1);
    				success = photo.delete();
    				}
    	    	catch (DBException.RowNotFound e)
    				{
    				success = false;
    				}
    			}
    		}
    	
    	return success;
    	}
    
    /**
     * Returns false when no photo list exists or the photo is not in it. The result of the row
     * delete is not checked, so the return value reflects only the list removal and, if requested,
     * the file delete.
     */
    public boolean removePhoto(ReviewTextPhoto photo, boolean removeFile)
    	{
    	boolean success = false;
    	
    	if (null == m_photos)
    		{
    		return false;
    		}
    	else
    		{
        	if (m_photos.remove(photo))
        		{
        		photo.delete();
        		if (removeFile)
        			{
        			success = photo.deleteFile();
        			}
        		else
        			{
        			success = true;
        			}
        		}    		
    		}
    	return success;
    	}
    
	/**
	 * Every column except the key columns rf_id and rf_seq. A null feature or inventory id leaves
	 * that column out of the update, while a null subheading, help text or comment is written as
	 * NULL. Booleans are stored as 1 or 0.
	 */
	private ContentValues getContentValuesNoKey()
	    {
	    ContentValues content = new ContentValues();
	    content.put("review_id", m_reviewId);
	    content.put("type", m_type);
	    if (null != m_rfFeatureId)
		    {
	    	content.put("rf_feature_id", m_rfFeatureId);
		    }
	    if (null != m_inventoryId)
		    {
	    	content.put("inventory_id", m_inventoryId);
		    }
	    if (null != m_subheading)
		    {
	    	content.put("subheading", m_subheading);
		    }
	    else
		    {
		    content.putNull("subheading");	    
		    }
	    content.put("rf_parent_seq", m_rfParentSeq);
	    if (m_appliesIfYes)
		    {
	    	content.put("rf_parent_applies_if_yes", 1);
		    }
	    else
		    {
	    	content.put("rf_parent_applies_if_yes", 0);
		    }
	    if (m_requiredToFix)
		    {
	    	content.put("required_to_fix", 1);
		    }
	    else
		    {
	    	content.put("required_to_fix", 0);
		    }
	    content.put("question", m_question);	    
	    if (null != m_helpText)
		    {
		    content.put("help_text", m_helpText);	    
		    }
	    else
		    {
		    content.putNull("help_text");	    
		    }
	    content.put("response", m_response);	    
	    if (null != m_comment)
		    {
	    	content.put("comment", m_comment);
		    }
	    else
		    {
		    content.putNull("comment");	    
		    }	    
	    return content;
	    }

	/**
	 * Inserts this review_text into the database.
	 * @return TRUE if successful
	 */
	public boolean insert()
		{
		boolean rtn;
		
		m_sqlHelper.insertSQL.bindLong(1, m_rfId);  
		m_sqlHelper.insertSQL.bindLong(2, m_rfSeq);  
		m_sqlHelper.insertSQL.bindLong(3, m_reviewId);  
		m_sqlHelper.insertSQL.bindLong(4, m_type);  
		if (null != m_rfFeatureId)
			{
			m_sqlHelper.insertSQL.bindLong(5, m_rfFeatureId);  			
			}
		else
			{
			m_sqlHelper.insertSQL.bindNull(5);
			}
		if (null != m_inventoryId)
			{
			m_sqlHelper.insertSQL.bindLong(6, m_inventoryId);  			
			}
		else
			{
			m_sqlHelper.insertSQL.bindNull(6);
			}
		if (null != m_subheading)
			{
			m_sqlHelper.insertSQL.bindString(7, m_subheading);			
			}
		else
			{
			m_sqlHelper.insertSQL.bindNull(7);
			}
		m_sqlHelper.insertSQL.bindLong(8, m_rfParentSeq);  
		if (m_appliesIfYes)
			{
			m_sqlHelper.insertSQL.bindLong(9, 1);
			}
		else
			{
			m_sqlHelper.insertSQL.bindLong(9, 0);
			}
		if (null != m_question)
			{
			m_sqlHelper.insertSQL.bindString(10, m_question);			
			}
		else
			{
			m_sqlHelper.insertSQL.bindNull(10);
			}
		if (null != m_helpText)
			{
			m_sqlHelper.insertSQL.bindString(11, m_helpText);			
			}
		else
			{
			m_sqlHelper.insertSQL.bindNull(11);
			}
		m_sqlHelper.insertSQL.bindLong(12, m_response);  
		if (null != m_comment)
			{
			m_sqlHelper.insertSQL.bindString(13, m_comment);			
			}
		else
			{
			m_sqlHelper.insertSQL.bindNull(13);
			}
		if (m_requiredToFix)
			{
			m_sqlHelper.insertSQL.bindLong(14, 1);
			}
		else
			{
			m_sqlHelper.insertSQL.bindLong(14, 0);
			}
		
		// executeInsert returns -1 when the insert fails, otherwise the new row id.
		long id = m_sqlHelper.insertSQL.executeInsert();
		
		if (id == -1)
			{
			rtn = false;
			}
		else
			{
			rtn = true;
			}
		
		return rtn;
		}
	
	/**
	 * Updates review_text.
	 * Silently succeeds if no changes were made.
	 *
	 * @return TRUE if the update was successful.
	 */
	public boolean update()
		{
		try
			{
			Log.i(TAG, "Saving reviewtext (" + m_rfId + "," + m_rfSeq + ")...");
			// Logged before this check, so a no-op save still writes both log lines.
			if (!m_changed)
				{
				// Nothing to save
				return true;
				}
			
			// SQLHelper takes the same lock while it recompiles, so this write never runs at the
			// same time as a recompile.
			synchronized(ReviewApplication.instance().getReviewDB()) 
				{
				ContentValues content = getContentValuesNoKey();
			
				// The order rf_id, then rf_seq, matches the two placeholders in the where clause.
				String[] SQLwhere = new String[]{new String(Long.toString(m_rfId)),
						new String(Integer.toString(m_rfSeq))};
			
				// SQLiteDatabase.update returns the number of rows affected, so a key that matches
				// no row gives 0 and the method still reports success.
				long result = ReviewApplication.instance().getReviewDB().getDB().update("review_text", 
						content,
						"rf_id = ? and rf_seq = ?",
						SQLwhere);
				
				if (result == -1)
					{
					return false;
					}
				
				}
			
			// Lowered only after the write; returning early on -1 keeps it raised, so the next
			// call tries again.
			m_changed = false;
			return true;		
			}
		finally
			{
			// Runs on every exit, including both early returns.
			Log.i(TAG, "Saving reviewtext complete.");
			}
		}

 
	// **********************************************************************************************
	

	public long getRfId()
		{
		return m_rfId;
		}
	/**
	 * update() builds its where clause from the current key, so changing the key targets the row
	 * with the new key.
	 */
	public void setRfId(long mRfId)
		{
		m_changed = true;
		this.m_rfId = mRfId;
		}

	public int getRfSeq()
		{
		return m_rfSeq;
		}

	public void setRfSeq(int mRfSeq)
		{
		m_changed = true;
		this.m_rfSeq = mRfSeq;
		}
	
	public long getReviewId()
		{
		return m_reviewId;
		}

	public void setReviewId(long reviewId)
		{
		m_changed = true;
		m_reviewId = reviewId;
		}

	public int getRfParentSeq()
		{
		return m_rfParentSeq;
		}

	public void setRfParentSeq(int mRfParentSeq)
		{
		m_changed = true;
		this.m_rfParentSeq = mRfParentSeq;
		}

	/**
	 * Boxed at this point, so the getter returns null until a setter is called.
	 */
	public void setRfFeatureId(long featureId)
		{
		m_changed = true;
		m_rfFeatureId = new Long(featureId);
		}
	public Long getRfFeatureId()
		{
		return m_rfFeatureId;
		}

	public void setInventoryId(long id)
		{
		m_changed = true;
		m_inventoryId = new Long(id);
		}
	public Long getInventoryId()
		{
		return m_inventoryId;
		}

	public boolean isAppliesIfYes()
		{
		return m_appliesIfYes;
		}

	public void setAppliesIfYes(boolean mAppliesIfYes)
		{
		m_changed = true;
		this.m_appliesIfYes = mAppliesIfYes;
		}

	public void setRequiredToFix(boolean requiredToFix)
		{
		m_changed = true;
		m_requiredToFix = requiredToFix;
		}
	public boolean getRequiredToFix()
		{
		return m_requiredToFix;
		}

	public String getQuestion()
		{
		return m_question;
		}

	public void setQuestion(String mQuestion)
		{
		m_changed = true;
		this.m_question = mQuestion;
		}

	/**
	 * Does nothing while no photo list exists; otherwise it delegates to each photo.
	 */
	public void clearBitmaps()
		{
		if (null == m_photos)
			{
			return;
			}
		for(ReviewPhoto p: m_photos)
			{
			p.clearBitmaps();
			}
		}

	public String getHelpText()
		{
		return m_helpText;
		}

	public void setHelpText(String mHelpText)
		{
		m_changed = true;
		this.m_helpText = mHelpText;
		}

	public int getResponse()
		{
		return m_response;
		}

	public void setResponse(int mResponse)
		{
		m_changed = true;
		this.m_response = mResponse;
		}
		
	public String getComment()
		{
		return m_comment;
		}
	public void setComment(String mComment)
		{
		m_changed = true;
		this.m_comment = mComment;
		}

	/**
	 * The three type setters overwrite one another, so only the last call counts.
	 */
	public void setIsFacade()
		{
		m_changed = true;
		m_type = TYPE_FACADE;
		}
	public boolean getIsFacade()
		{
		return (TYPE_FACADE == m_type);
		}

	public void setIsFeature()
		{
		m_changed = true;
		m_type = TYPE_FEATURE;
		}
	public boolean getIsFeature()
		{
		return (TYPE_FEATURE == m_type);
		}

	public void setIsInventory()
		{
		m_changed = true;
		m_type = TYPE_INVENTORY;
		}
	public boolean getIsInventory()
		{
		return (TYPE_INVENTORY == m_type);
		}

	public String getSubheading()
		{
		return m_subheading;
		}
	
	public void setSubheading(String mSubheading)
		{
		m_changed = true;
		this.m_subheading = mSubheading;
		}

	public boolean isParentSet()
		{
		if (m_rfParentSeq != NO_PARENT_SET)
			{
			return true;
			}
		else
			{
			return false;
			}
		}

	public boolean hasPhotos()
		{
		if (null == m_photos || m_photos.size() == 0)
			{
			return false;
			}
		else
			{
			return true;
			}
		}
	
	/**
	 * An empty string counts as no comment.
	 */
	public boolean hasComments()
		{
		if (null == m_comment || m_comment.equals(""))
			{
			return false;
			}
		else
			{
			return true;
			}
		}
	
	
	/**
	 * Re-checks null before creating the helper. This is a synchronized instance method, so it
	 * locks the calling instance, not the class.
	 */
	private synchronized void createSQLStatement()
		{
		if (null == m_sqlHelper)
			{
			m_sqlHelper = new SQLHelper();
			}
		}

	/**
	 * Implements DBOpenCallback so that PreparedStatements can be 
	 * recreated when the database is opened. This is required 
	 * because preparedStatements are tied to a SQLiteDatabase object;
	 * closing and reopening the database may leave a previous
	 * statement hanging around.
	 */
	private class SQLHelper implements RefDBHelper.DBOpenCallback
		{
		/**
		 * Replaced whenever the database opens; insert() always reads the current statement
		 * through this field.
		 */
		public SQLiteStatement insertSQL;
		
		/**
		 * Compiles the statement before registering, so insert() has a statement before the first
		 * open callback arrives.
		 */
		public SQLHelper()
			{
			createSQLStatement();			
			ReviewApplication.instance().getReviewDB().registerForDBOpen(this);
			}
		
		@Override
		public void registerOpenDB(SQLiteDatabase theDB)
			{
			// Ignores theDB and compiles against the database held by the application's review DB.
			createSQLStatement();
			}
		
		private void createSQLStatement()
			{
			synchronized(ReviewApplication.instance().getReviewDB()) 
				{
				SQLiteDatabase db = ReviewApplication.instance().getReviewDB().getDB();
				
				// The statement compiled against the previous open is released first.
				if (null != insertSQL)
					{
					insertSQL.close();
					}
				// There are 14 placeholders; any new column must be added both here and at a
				// matching bind index in insert().
				insertSQL = db.compileStatement(
						"insert into review_text (" +
							"rf_id" +
							", rf_seq" +
							", review_id" +
							", type" +
							", rf_feature_id" +
							", inventory_id" +

							", subheading" +
							", rf_parent_seq" +
							", rf_parent_applies_if_yes" +

							", question" +							
							", help_text" +

							", response" +
							", comment" +
							", required_to_fix" +
							") values (?,?,?,?,?,?,?,?,?,?,?,?,?,?)");								
				}			
			}
		}	
	}

/*
 * Sets up storage and shared state when the app starts, then serves as the single access point to
 * the databases and the current review. onCreate creates the app folders on external storage and
 * the DB folder, seeds the reference DB from the review DB if it is missing, and makes per-version
 * backups of both DBs. It then opens the two DB helpers, copies bundled image assets into the DB
 * folder, and picks image and thumbnail sizes from the screen size class. Other code reaches it
 * through instance() to get the helpers, the one cached Review, and facades, texts and photos
 * found by id.
 */
package com.caltator.reviewwizard.app;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.util.Log;

import com.caltator.reviewwizard.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ReviewApplication extends Application {

	private static final String TAG = "com.caltator.reviewwizard.ReviewApplication";

	/**
	 * One-entry cache: getReview replaces it whenever a different review id is asked for, and
	 * resetReview clears it.
	 */
	private Review m_review;

	private RefDBHelper m_db;
	private ReviewDBHelper m_reviewDb;
	
	/**
	 * Assigned only as the last step of onCreate, so instance() returns null until onCreate has
	 * finished.
	 */
	private static ReviewApplication m_instance;
	
	/**
	 * Null until onCreate builds it as "reviewwizard/" plus the short app name; copyDb builds
	 * backup paths from it.
	 */
	public static String SUBDIR = null;
	
	public static final int NO_ITEM_SELECTED = -1;
	public static final int FAILED_TO_LOAD = -9;

	/**
	 * Filled in by onCreate from the screen size class; each thumbnail side is a quarter of the
	 * matching image side.
	 */
	private int m_imageW, m_imageH, m_thumbnailW, m_thumbnailH;
	    
    public static ReviewApplication instance() {
    	return m_instance;
    }
    
    @Override
    public void onCreate() {
    	super.onCreate();

    	SUBDIR = "reviewwizard/" + getResources().getString(R.string.strAppShort);
    	// The app folder is two levels below external storage, and File.mkdir creates only one
    	// level, so the "reviewwizard" parent is made first or appDir.mkdir would fail.
    	File appDir = new File(android.os.Environment.getExternalStorageDirectory(), SUBDIR);
    	if(appDir.exists() == false)
    	{
	    	File subdir = new File(android.os.Environment.getExternalStorageDirectory(), "reviewwizard");
	    	subdir.mkdir();
	    	appDir.mkdir();    	
	    	// An empty .nomedia file is the Android convention that keeps the media scanner out of
	    	// the folder; it is only created when the folder was new.
	    	File nomedia = new File(appDir.getAbsoluteFile(), ".nomedia");
	    	try {
				nomedia.createNewFile();
			} catch (IOException e) {
				Log.e(TAG, "Failed to create .nomedia : " + e.getMessage());
			}
    	}

    	String dbLoc = getResources().getString(R.string.strDBPath);
    	File dbDir = new File(dbLoc); 
    	if(!dbDir.exists())
    	{
    		// mkdir creates only the last path element, so the DB folder's parent must already
    		// exist.
    		dbDir.mkdir();
    	}
    	
    	// The reference DB is seeded before the versioned backups are taken, so a freshly seeded
    	// reference DB gets backed up too, and both steps run before the helpers below open the
    	// files.
    	checkNeedToCreateRefDB();
    	
    	copyDbVersion();
    	
    	// Same lock that getDB and getReviewDB take when they create helpers lazily.
    	synchronized(this)
    	{
    		if( m_db == null )
    		{
    			m_db = new RefDBHelper(this, getResources().getString(R.string.strDBPath), getResources().getString(R.string.strRefDB));
    			// The review helper is built on top of the reference helper just created.
    			m_reviewDb = new ReviewDBHelper(m_db, getResources().getString(R.string.strDBPath), getResources().getString(R.string.strReviewDB));
    		}
    	}
    	
    	// Each asset is copied only when absent, so a file already in the DB folder is never
    	// overwritten.
    	File yes = new File(getResources().getString(R.string.strDBPath), "yes.jpg");
    	if( yes.exists() == false )
    		copyFile("yes.jpg");

    	File no = new File(getResources().getString(R.string.strDBPath), "no.jpg");
    	if( no.exists() == false )
    		copyFile("no.jpg");

    	File banner = new File(getResources().getString(R.string.strDBPath), "default_banner.gif");
    	if( banner.exists() == false )
    		copyFile("default_banner.gif");

    	File banner_yourlogo = new File(getResources().getString(R.string.strDBPath), "default_banner_yourlogo.gif");
    	if( banner_yourlogo.exists() == false )
    		copyFile("default_banner_yourlogo.gif");

    	File yesBox = new File(getResources().getString(R.string.strDBPath), "yes_box.jpg");
    	if( yesBox.exists() == false )
    		copyFile("yes_box.jpg");

    	File noBox = new File(getResources().getString(R.string.strDBPath), "no_box.jpg");
    	if( noBox.exists() == false )
    		copyFile("no_box.jpg");

    	File empty = new File(getResources().getString(R.string.strDBPath), "empty.jpg");
    	if( empty.exists() == false )
    		copyFile("empty.jpg");

    	// -- set up images based on device size
    	// -- note that these are the defaults, and they are used
    	// -- in all cases where we don't see a match below
    	m_imageH = 960; m_imageW = 1280;
    	
    	// The mask keeps only the size class: SMALL gives 320x240, NORMAL and LARGE give 640x480,
    	// and any other class (such as XLARGE or undefined) keeps the 1280x960 default.
    	int screenLayout = getResources().getConfiguration().screenLayout;
    	switch(screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK)
    	{
	    case Configuration.SCREENLAYOUT_SIZE_SMALL:
	    	m_imageH = 240;
	    	m_imageW = 320;
	    	break;
    	case Configuration.SCREENLAYOUT_SIZE_NORMAL:
    	case Configuration.SCREENLAYOUT_SIZE_LARGE:
    		m_imageH = 480;
    		m_imageW = 640;
    		break;
    	default:
    		// No size match: the raw screenLayout value is printed to stdout and the defaults
    		// stay.
    		String layout = Integer.toString( getResources().getConfiguration().screenLayout ); 
    		System.out.println( layout );
    		break;
    	}

    	// Integer division: 960/4 = 240 and 1280/4 = 320; on a small screen, 240/4 = 60 and 320/4
    	// = 80.
    	m_thumbnailH = m_imageH / 4;
    	m_thumbnailW = m_imageW / 4;

    	m_instance = this;
    }

    
    /**
     * When the reference DB file is missing, copies the review DB into its place; when neither
     * file exists, nothing is created here.
     */
    private void checkNeedToCreateRefDB()
    {
    	// -- no reference DB yet?
    	File refDB = new File(getResources().getString(R.string.strDBPath), getResources().getString(R.string.strRefDB));
    	if(refDB.exists() == false)
    	{
    		// -- start it off as a copy of the review DB, if there is one
    		File homeDB = new File(getResources().getString(R.string.strDBPath), getResources().getString(R.string.strReviewDB));
    		if( homeDB.exists() == true )
    		{
    			copyFile(homeDB, refDB);
    		}
    	}
    }

    
    private void copyDbVersion()
    {
    	// -- copy the DBs to a copy named by version name
    	copyDb( getResources().getString(R.string.strReviewDB ) );
    	copyDb( getResources().getString(R.string.strRefDB ) );
    }
    
    /**
     * Backs up a DB once per app version to SUBDIR/<db>.<versionName> on external storage, e.g.
     * "x.db" at version "2.1" becomes "x.db.2.1". The version falls back to "xx" if the package
     * lookup fails. An existing backup is left as it is, and the open reference helper is closed
     * before copying.
     */
    private void copyDb(String db)
    {
    	// -- does this one exist
    	File orig = new File(getResources().getString(R.string.strDBPath), db);
    	if(orig.exists() == true)
    	{
			// -- version id
			String version = "xx";   	
	    	try {
	    		String pkg = getPackageName();
	    		PackageInfo pi = this.getPackageManager().getPackageInfo(pkg, 0);
	    		version = pi.versionName;
	    	}
	        catch (PackageManager.NameNotFoundException e) {
			}
	    	
    		File copy = new File(android.os.Environment.getExternalStorageDirectory(), SUBDIR + "/" + db + "." + version);
    		if(copy.exists() == false)
    		{
    			// -- see if we need to close the DB
    			if(m_db != null)
    				m_db.close();
    			
    			copyFile(orig, copy);
    		}
    		
    	}
    }
    
	public int getImageH() {
		return m_imageH;
	}

	public int getImageW() {
		return m_imageW;
	}

	public int getThumbnailImageH() {
		return m_thumbnailH;
	}

	public int getThumbnailImageW() {
		return m_thumbnailW;
	}

	/**
	 * Copies the bundled asset with this name into the DB folder, 1024 bytes at a time; an
	 * IOException is logged, not thrown.
	 */
	private void copyFile(String file)
	{
		int bytesRead;
	
		try {
		InputStream myInput = getAssets().open(file);
		OutputStream myOutput = null;
		try {
			// The name is appended directly to strDBPath, so the path must end with a separator to
			// match the File(dir, name) checks in onCreate.
			String outFileName = getResources().getString(R.string.strDBPath) + file;		
			myOutput = new FileOutputStream(outFileName);
			byte[] buffer = new byte[1024];
			
			// read returns -1 at end of stream, which ends the loop.
			while ((bytesRead = myInput.read(buffer))>0)
				myOutput.write(buffer, 0, bytesRead);
			
			myOutput.flush();
		} finally {
			if(myOutput != null)
				myOutput.close();
			myInput.close();
		}
		} catch(IOException err)
		{
			Log.e(TAG, "Failed to copy file (" + file + ") : " + err.getMessage());
		}
		
	}

	/**
	 * Copies one file to another, replacing any existing target; a failure is logged with the
	 * target path and not rethrown.
	 */
	public void copyFile(File in, File out)
	{
		int bytesRead;
	
		try {
		InputStream myInput = new FileInputStream(in);
		OutputStream myOutput = null;
		try {
			myOutput = new FileOutputStream(out.getAbsoluteFile());
			byte[] buffer = new byte[1024];
			
			while ((bytesRead = myInput.read(buffer))>0)
				myOutput.write(buffer, 0, bytesRead);
			
			myOutput.flush();
		} finally {
			if(myOutput != null)
				myOutput.close();
			myInput.close();
		}
		} catch(IOException err)
		{
			Log.e(TAG, "Failed to copy file (" + out + ") : " + err.getMessage());
		}
		
	}

    /**
     * The next getReview call will build and load the review again.
     */
    public void resetReview()
    {
    	m_review = null;
    }
    
	/**
	 * @return the db
	 */
	public RefDBHelper getDB() {
		
		// Creates the helper only if onCreate did not; unlike onCreate, this path also calls
		// loadReferenceData.
		if(m_db == null)
		{
			synchronized(this)
			{
				m_db = new RefDBHelper(this, this.getResources().getString(R.string.strDBPath), this.getResources().getString(R.string.strRefDB));
				m_db.loadReferenceData();
			}
		}
		
		return m_db;
	}

	/**
	 * Builds and loads a new Review when nothing is cached or the id differs. Switching back and
	 * forth between two ids therefore reloads each time.
	 */
	public Review getReview(long rid)
	{
		if(m_review == null || m_review.getReviewId() != rid)
		{
			// A review that fails to load is not kept.
			Review review = new Review( this.getApplicationContext(), getDB(), this);  
			review.setReviewId( rid );
			review.load();
			m_review = review;
		}
		
		return m_review;
	}

	/**
	 * Linear search of the review's facades by rfId; loads the review first if it is not cached,
	 * and returns null when no facade matches.
	 */
	public ReviewFacade getReviewFacade( long reviewId, long facade )
	{
		Review r = getReview(reviewId);
		ReviewFacade retVal = null;
		for( ReviewFacade f : r.getReviewFacades() )
		{
			if( f.getRfId() == facade )
			{				
				retVal = f;
				break;
			}
		}

		return retVal;
	}

	/**
	 * Looks in the facade's standard text first, then in its inventory text; the first entry whose
	 * rfSeq equals seq wins, and the result is null if the facade or the text is not found.
	 */
	public ReviewText getReviewText( long reviewId, long facade, int seq )
	{
		ReviewFacade rf = getReviewFacade( reviewId, facade );
		ReviewText retVal = null;

		if(rf != null)
		{
		// -- look in the standard review text
			ReviewTextAdapter rt = new ReviewTextAdapter( rf.getReviewText() );

			for( ReviewText t = rt.first(); t != null; t = rt.next() )
			{
				if( t.getRfSeq() == seq )
				{
					retVal = t;
					break;
				}
			}
        
		// -- didn't find?, check inventory text
			if( retVal == null )
			{
				for( ReviewText t : rf.getInventoryText() )
				{
					if( t.getRfSeq() == seq )
					{
						retVal = t;
						break;
					}
				}
			}
		}
    
		return retVal;    
	}

	/**
	 * Matches the photo by exact, case-sensitive filename; photos with a null filename are
	 * skipped, and the result is null if nothing matches.
	 */
	public ReviewTextPhoto getReviewPhoto( long reviewId, long facade, int seq, String photo )
	{
		ReviewText rt = getReviewText( reviewId, facade, seq );
		ReviewTextPhoto retVal = null;
    
		if( rt != null )
		{
			for( ReviewTextPhoto p : rt.getPhotos() )
			{
				if( p.getFilename() != null )
				{
					if( p.getFilename().equals( photo ) )
					{
						retVal = p;
						break;
					}
				}
			}        
		}
    
		return retVal;    
	}

	/**
	 * @return the reviewDb
	 */
	public ReviewDBHelper getReviewDB() {
		
		// Uses whatever m_db holds at this moment as the base helper for the review helper.
		if(m_reviewDb == null)
		{
			synchronized(this)
			{
				m_reviewDb = new ReviewDBHelper(m_db, this.getResources().getString(R.string.strDBPath), this.getResources().getString(R.string.strReviewDB));
			}
		}
		
		return m_reviewDb;
	}

}

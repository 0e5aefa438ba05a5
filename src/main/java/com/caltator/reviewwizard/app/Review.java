/*
 * Keeps one inspection review in memory and mirrors it into the review SQLite database: the review
 * row, its facades, the question text generated for each facade, and the features, inventory,
 * photos and signatores attached to them. A new review collects facades through addFacade or
 * addFacades, then insert writes the review, the facades and their questions in one transaction.
 * An existing review is filled by setReviewId followed by load, after which save runs update,
 * which applies pending facade deletions and then inserts pending facades. Features and inventory
 * are written at once by their own add, update and remove methods, each in its own transaction,
 * and signatores are written as they are added or removed. Most database work runs in blocks
 * synchronized on the shared RefDBHelper instance, and clone builds and stores a new review from
 * this one under another report type.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.caltator.reviewwizard.R;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.TreeMap;

/**
 * Ordering and equals(Review) use only the database review id, so two objects loaded from the same
 * row compare as equal whatever their other fields hold.
 */
public class Review implements Comparable<Object> {
	
	//---------------------------------------------------------------------
	// Member Variables
	
	private static final String TAG="com.caltator.reviewwizard.rent.Review";
	
	/**
	 * The level1 to level3 columns; m_level1 is also what toString returns and what clone replaces
	 * with the clone string when level 1 is not copied.
	 */
	private String m_level1;
	private String m_level2;
	private String m_level3;
	private String m_image;
	private boolean m_externalImage;
	private long m_reviewId;
	/**
	 * Supplies the facade set that clone picks from and the questions that insertReviewText
	 * generates; stored as the tid column, or 0 when null.
	 */
	private RefDBHelper.ReportType m_reportType;
	/**
	 * Facades already stored for this review. It stays null until load or insert creates the list,
	 * so methods that iterate it need one of those to have run first.
	 */
	private List<ReviewFacade> m_reviewFacades;
	private List<ReviewSignatore> m_signatores;
	/**
	 * Facades written by the current insert or update whose question text is not yet merged;
	 * copyNewFacadeToExisting moves them into m_reviewFacades. Null until the first insertFacades
	 * call.
	 */
	private List<ReviewFacade> m_newReviewFacades;
	/**
	 * Facades queued by removeReviewFacade; only update deletes them, through deleteReviewFacades.
	 */
	private List<ReviewFacade> m_deletedReviewFacades;
	/**
	 * Maps each facade's rf id to the facade, so loadPhotos can find the facade a photo row points
	 * to. Rebuilt by loadReviewFacades and by the no-argument insertFacades.
	 */
	private Map<Long, ReviewFacade> m_mapReviewFacades;
	private Date m_reviewDate;
	private ReviewApplication m_app;
	/**
	 * Pending reference facades, one entry per instance, so two kitchens means two entries.
	 * Consumed by insert or update and cleared afterwards.
	 */
	private List<RefDBHelper.Facade> m_facades;
	private boolean m_loaded;
	/**
	 * Only photos that addPhotosToTextOrDelete attached to a review text during load.
	 */
	private List<ReviewPhoto> m_allPhotos;
	/**
	 * Subheading given to questions that have no category and to loaded text whose subheading
	 * column is null.
	 */
	private String m_strMisc;
	/**
	 * Subheading given to every inventory text created by addInventory.
	 */
	private String m_strInventory;
	
	// Reference Items
	private Context m_context;
	private RefDBHelper m_refDb;
	
	//---------------------------------------------------------------------
	// Public Methods
	
	public Review(Context context, RefDBHelper refDb, ReviewApplication app) {
		
		m_context = context;
		m_refDb = refDb;
		m_app = app;
		// m_reviewFacades is left null here; it gets a list only from load or insert.
		m_facades = new ArrayList<RefDBHelper.Facade>();
		m_signatores = new ArrayList<ReviewSignatore>();
		m_loaded = false;
		m_allPhotos = new ArrayList<ReviewPhoto>();
		m_deletedReviewFacades = new ArrayList<ReviewFacade>();
		// Both subheading strings are read from resources once per review object.
		m_strMisc = m_context.getResources().getString(R.string.strMisc);
		m_strInventory = m_context.getResources().getString(R.string.strInventory);
		
	}
	
	/**
	 * Creates and stores a new review from this one under newReportType. The flags choose what
	 * carries over: the level texts (level 1 falls back to the clone string), the features and
	 * inventory of each facade, and the signatores. Returns null when the new review's insert
	 * fails.
	 */
	public Review clone(boolean cloneFeatures, boolean cloneInventory, boolean cloneL1, boolean cloneL2, boolean cloneL3, boolean cloneSignatores, RefDBHelper.ReportType newReportType) {
		
		//---------------------------------------------------------------------
		// Clone ourself
		
		Review retVal = new Review(m_context, m_refDb, m_app);
		retVal.setReportType(newReportType);
		if( cloneL1 ) {
			retVal.setLevel1(this.getLevel1());
		}
		else {
			retVal.setLevel1(m_context.getString(R.string.strClone));
		}
		if( cloneL2 ) {
			retVal.setLevel2(this.getLevel2());
		}
		if( cloneL3 ) {
			retVal.setLevel3(this.getLevel3());
		}
		
		//---------------------------------------------------------------------
		// Clone the facades
		
		{
		// Facade ids of this review with how many facades use each, e.g. two kitchens and one bath
		// give {kitchen: 2, bath: 1}.
		Map<Integer, Integer> newFacadeCounts = getCloneFacades();
		Iterator<Map.Entry<Integer, Integer>> newEntries = newFacadeCounts.entrySet().iterator();
		while( newEntries.hasNext() ) {
			Map.Entry<Integer, Integer> entry = newEntries.next();
			Integer id = entry.getKey();
			Integer count = entry.getValue();
			RefDBHelper.Facade f = new RefDBHelper.Facade();
			f.id = id.intValue();
			// The probe f has only its id set. contains and tailSet use the set's own ordering,
			// and first() of the tail returns the set's stored element that matches, so addFacades
			// gets that element rather than the bare probe. Facade ids the new report type lacks
			// are skipped, so the clone can have fewer facades.
			if( retVal.m_reportType.facades.contains(f) ) {
				SortedSet<RefDBHelper.Facade> sorted = retVal.m_reportType.facades.tailSet(f);
				f = sorted.first();
				retVal.addFacades(f, count.intValue());
			}
		}
		}
		
		//---------------------------------------------------------------------
		// Insert the clone (features, inventory, text, etc.)
		
		if( !retVal.insert() ) {
			// A null result also makes the signatore step below do nothing.
			retVal = null;
		}
		else if( retVal.m_reviewFacades.size() > 0 ) {
			
			//---------------------------------------------------------------------
			// Create a copy of each list and sort each by the ID.
			// These are our sets of facades to clone.
			
			List<ReviewFacade> orig = new ArrayList<ReviewFacade>();
			List<ReviewFacade> newF = new ArrayList<ReviewFacade>();
			orig.addAll(m_reviewFacades);
			newF.addAll(retVal.m_reviewFacades);
			// Collections.sort is stable, so facades sharing an original id keep their list order
			// and the first original pairs with the first clone of that id.
			Collections.sort(orig, new FacadeComparatorByOrigId());
			Collections.sort(newF, new FacadeComparatorByOrigId());
			
			//---------------------------------------------------------------------
			// Because duplicate facades are added, there may be mulitple entries
			// for each facadeID. We iterate through the original facade and new
			// facades. Since we sorted them, we expect, for each item in origFacade,
			// to find a new facade with the same ID and the same ORDER. This way,
			// we match up the individual facades with the original. Duplicates
			// won't have any original feature or inventory items added, but all
			// entries in the origFacade MUST get items added. 
			
			int curPos = 0;
			// Walks both sorted lists together. With originals [A, A, B] and a report type that
			// offers only B, the clones are [B]: both A entries fail the id test and are passed
			// over, and B matches the clone at position 0.
			for( ReviewFacade rf : orig ) {
				if( curPos >= newF.size() )	{
					break;
				}
				ReviewFacade cloneRf = newF.get(curPos);
				// When the ids differ this original has no counterpart in the clone, so curPos
				// stays where it is and the next original is tried against the same clone.
				if( cloneRf.getOrigFacadeId() == rf.getOrigFacadeId() ) {
					
					// Keep the original facade name on the clone
					if( !rf.getName().equals(cloneRf.getName()) ) {
						cloneRf.setName(rf.getName());
						cloneRf.update();
					}
					
					if( cloneFeatures ) {
						for( ReviewFeature rFeat : rf.getFeatures() ) {
							// The reference feature is looked up again by its original id; a
							// feature no longer in the reference data is skipped. Each addFeature
							// call commits its own transaction.
							RefDBHelper.Feature f = m_refDb.getFeature(rFeat.getOrigFeatureId());
							if( f != null ) {
								retVal.addFeature(cloneRf, f);
							}
						}
					}
					if( cloneInventory ) {
						for( ReviewInventory rInv : rf.getInventory() ) {
							RefDBHelper.Inventory i = m_refDb.getInventory(rInv.getOrigInventoryId());
							if( i != null ) {
								// The original quantity is carried over with the reference
								// inventory item.
								retVal.addInventory(cloneRf, i, rInv.getQuantity());
							}
						}
					}
					
					++curPos;
				}
			}
		}
		
		//---------------------------------------------------------------------
		// If successful, copy the signatores

		if( cloneSignatores ) {
			if( retVal != null ) {
				for( ReviewSignatore s : m_signatores ) {
					retVal.addSignatore(s.getTitle(), s.getName());
				}
			}
		}
		
		return retVal;
		
	}
	
	/**
	 * Counts this review's stored facades per original facade id; requires m_reviewFacades to be
	 * non-null.
	 */
	private Map<Integer, Integer> getCloneFacades() {
		
		Map<Integer, Integer> retVal = new HashMap<Integer, Integer>();
		
		for( ReviewFacade rf : m_reviewFacades ) {
			Integer found = retVal.get(rf.getOrigFacadeId());
			if( found == null ) {
				found = new Integer(0);
			}
			found = found + 1;
			retVal.put(rf.getOrigFacadeId(), found);
		}
		
		return retVal;
		
	}
	
	//---------------------------------------------------------------------
	// equals()
	// Returns true if we're equal to the review specified. In this case,
	// "equality" is strictly enforced by review ID.
	
	public boolean equals(Review rhs) {
		
		if( rhs == null ) {
			return false;
		}
		else if( m_reviewId == rhs.m_reviewId ) {
			return true;
		}
		return false;
		
	}

	//---------------------------------------------------------------------
	// compareTo()
	// Orders reviews by review ID only, so sorted sets of reviews are in
	// the order in which the reviews were inserted.
	
	public int compareTo(Object rhs) {
		
		if( !(rhs instanceof Review) ) {
			throw new ClassCastException(Review.class.getName());
		}
		
		// The id difference cast to int, e.g. ids 7 and 3 give 4, so a larger id sorts later.
		return (int)(m_reviewId - ((Review)rhs).m_reviewId);
		
	}
	
	//---------------------------------------------------------------------
	// toString()
	
	public String toString() {
		
		return m_level1;
		
	}

	//---------------------------------------------------------------------
	// setLevel1()
	
	public void setLevel1(String level1) {
		
		m_level1 = level1;
		
	}
	
	//---------------------------------------------------------------------
	// getLevel1()
	
	public String getLevel1() {
		
		return m_level1;
		
	}
	
	//---------------------------------------------------------------------
	// setLevel2()
	
	public void setLevel2(String level2) {
		
		m_level2 = level2;
		
	}

	//---------------------------------------------------------------------
	// getLevel2()
	
	public String getLevel2() {
		
		return m_level2;
		
	}

	//---------------------------------------------------------------------
	// setLevel3()
	
	public void setLevel3(String level3) {
		
		m_level3 = level3;
		
	}
	
	//---------------------------------------------------------------------
	// getLevel3()
	
	public String getLevel3() {
		
		return m_level3;
		
	}
	
	//---------------------------------------------------------------------
	// setImage()
	
	public void setImage(String image) {
		
		m_image = image;
		
	}

	//---------------------------------------------------------------------
	// getImage()
	
	public String getImage() {
		
		return m_image;
		
	}
	
	//---------------------------------------------------------------------
	// isExternalImage()
	// Sets whether the image is stored externally.
	
	public void isExternalImage(boolean isExternal) {
		
		m_externalImage = isExternal;
		
	}
	
	//---------------------------------------------------------------------
	// isExternalImage()
	
	public boolean isExternalImage() {
		
		return m_externalImage;
		
	}
	
	//---------------------------------------------------------------------
	// setReviewId()
	
	public void setReviewId(long reviewId) {
		
		m_reviewId = reviewId;
		
	}

	//---------------------------------------------------------------------
	// getReportType()
	
	public RefDBHelper.ReportType getReportType() {
		
		return m_reportType;
		
	}
	
	//---------------------------------------------------------------------
	// setReportType()
	
	public void setReportType(RefDBHelper.ReportType t) {
		
		m_reportType = t;
		
	}
	
	//---------------------------------------------------------------------
	// getReviewId()
	
	public long getReviewId() {
		
		return m_reviewId;
		
	}
	
	//---------------------------------------------------------------------
	// getDate()
	
	public Date getDate() {
		
		return m_reviewDate;
		
	}

	//---------------------------------------------------------------------
	// getDateString()
	// Returns a string in the format yyyy-MM-dd HH:mm:ss
	
	public String getDateString() {
		
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// Same pattern that loadReview parses and getContentValues writes.
		return dateFormat.format(m_reviewDate);
		
	}
	
	//---------------------------------------------------------------------
	// setDate()
	
	public void setDate(Date date) {
		
		m_reviewDate = date;
		
	}
	
	//---------------------------------------------------------------------
	// addFacade()
	// Adds a facade to be inserted when Insert() is called.
	
	public void addFacade(RefDBHelper.Facade f) {
		
		m_facades.add(f);
		
	}

	//---------------------------------------------------------------------
	// addFacades()
	
	public void addFacades(RefDBHelper.Facade f, int count) {
		
		// Adds the same facade object count times; a count of zero or less adds nothing.
		for( int i=0; i < count; i++ ) {
			m_facades.add(f);
		}
		
	}

	//---------------------------------------------------------------------
	// getReviewFacades()
	
	public List<ReviewFacade> getReviewFacades() {

		// Returns the field itself, so changes by the caller affect this review's list.
		return m_reviewFacades;
		
	}
	
	public List<ReviewSignatore> getSignatores() {
		
		// Returns the field itself; loadSignatores replaces it with a new list.
		return m_signatores;
		
	}
	
	//---------------------------------------------------------------------
	// addFeature()
	// Adds a review feature to the specified review facade
	
	public boolean addFeature(ReviewFacade rf, RefDBHelper.Feature f) {
		
		boolean ok = false;
		
		if( rf == null || f == null ) {
			return ok;
		}

		// Get the next available seq ID for this facade
		
		int nextSeq = rf.getNextSeqNo();
		
		// Shares one lock with every other database method here so transactions on the review
		// database do not interleave.
		synchronized(m_refDb) {
			
			//---------------------------------------------------------------------
			// INSERT ReviewFeature and Text (One transaction)
			
			SQLiteDatabase db = m_app.getReviewDB().getDB();
			try  {
				
				// Any early return below skips setTransactionSuccessful, so endTransaction in
				// finally rolls back both the feature row and the text already inserted.
				db.beginTransaction();
				
				ReviewFeature rFeature = new ReviewFeature(m_refDb, m_context, m_app);
				rFeature.setReviewId(m_reviewId);
				rFeature.setName(f.name);
				rFeature.setOrigFeatureId(f.id);
				
				// save gives the feature its rf id, which becomes the rf_feature_id of each
				// question text inserted for it.
				if( !rFeature.save() ) {
					return ok;
				}
				
				List<RefDBHelper.Question> qs = m_refDb.getQuestionsByFeature(f);
				
				if( !insertQuestionText(qs, rf, nextSeq, rFeature.getRfId()) ) {
					return ok;
				}
				
				db.setTransactionSuccessful();
				
				// The in-memory facade gains the feature only once the transaction has been marked
				// successful.
				rf.addFeature(rFeature);
				
				ok = true;
				
			}
			finally {
				db.endTransaction();
			}
			
		}
		
		return ok;
		
	}
	
	//---------------------------------------------------------------------
	// addInventory()
	// Adds an inventory item to the specified Review Facade
	
	public boolean addInventory(ReviewFacade rf, RefDBHelper.Inventory i, int quantity) {
		
		boolean ok = false;
		
		if( rf == null || i == null ) {
			return ok;
		}
		
		// Get the next available seq ID for this facade
		
		int nextSeq = rf.getNextSeqNo();
		
		synchronized(m_refDb) {
			
			//---------------------------------------------------------------------
			// INSERT ReviewInventory and ReviewText (One transaction)
			
			SQLiteDatabase db = m_app.getReviewDB().getDB();
			try {
			
				db.beginTransaction();
	
				ReviewInventory rInventory = new ReviewInventory(m_refDb, m_context, m_app);
				rInventory.setReviewId(m_reviewId);
				rInventory.setName(i.name);
				rInventory.setOrigInventoryId(i.id);
				rInventory.setQuantity(quantity);
				rInventory.setRfId(rf.getRfId());
				rInventory.setRfSeq(nextSeq);
				
				if( !rInventory.insert() ) {
					return ok;
				}
				
				ReviewText rText = new ReviewText(m_context, m_refDb, m_app);
				rText.setRfId(rf.getRfId());
				rText.setReviewId(m_reviewId);
				rText.setRfSeq(nextSeq);
				rText.setHelpText("");
				// The question reads as quantity, "x" and name, e.g. "3x Ladder"; updateInventory
				// rebuilds it in the same form.
				String text = Integer.toString(quantity) + "x " + i.name;
				rText.setQuestion(text);
				rText.setSubheading(m_strInventory);
				rText.setIsInventory();
				// Links the text to the inventory row; removeInventory deletes the text by this
				// id.
				rText.setInventoryId(rInventory.getId());
				rText.setResponse(ReviewText.RESPONSE_UNSET);
				
				if( !rText.insert() ) {
					return ok;
				}
				
				db.setTransactionSuccessful();
				
				rf.addInventoryText(rText);
				rf.addInventory(rInventory);
				
				ok = true;
			}
			finally {
				db.endTransaction();
			}
			
		}
		
		return ok;
		
	}
	
	//---------------------------------------------------------------------
	// removeInventory()
	// Deletes an inventory item and its text from the database. Throws
	// RowNotFound if the inventory item is not found.
	
	public boolean removeInventory(ReviewFacade rf, RefDBHelper.Inventory i) throws DBException.RowNotFound {
		
		// The facade's inventory is searched by the reference inventory id; when it is missing the
		// exception is thrown before any database work.
		ReviewInventory inv = rf.getInventory(i.id);
		if( inv == null ) {
			throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
		}

		synchronized(m_refDb) {
			
			//---------------------------------------------------------------------
			// Delete the entire thing. 

			SQLiteDatabase db = m_app.getReviewDB().getDB();
			try {
				
				db.beginTransaction();
				
				// Text rows go first, then the inventory row; if the inventory row is gone, the
				// throw below leaves the transaction unmarked and the text delete is rolled back.
				db.delete("review_text", "review_id = " + m_reviewId + " and inventory_id = " + inv.getId(), null);
				long rows = db.delete("review_inventory", "id = " + inv.getId(), null);
				if( rows <= 0 ) {
					throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
				}
				db.setTransactionSuccessful();
				
				// Stops at the first text whose inventory id matches, since addInventory creates
				// one text per inventory row.
				Iterator<ReviewText> iter = rf.getInventoryText().iterator();
				while( iter.hasNext() ) {
					ReviewText rt = iter.next();
					Long invId = rt.getInventoryId();
					if( invId != null && invId.longValue() == inv.getId() ) {
						iter.remove();
						break;
					}
				}
				rf.getInventory().remove(inv);
				
				return true;
				
			}
			finally {
				db.endTransaction();
			}
			
		}
		
	}

	//---------------------------------------------------------------------
	// updateInventory()
	// Updates the quantity of an inventory item and its question text.
	
	public boolean updateInventory(ReviewFacade rf, RefDBHelper.Inventory i, int quantity) {
		
		boolean ok = false;
		
		if( rf == null || i == null ) {
			return ok;
		}
		
		synchronized(m_refDb) {
			
			//---------------------------------------------------------------------
			// UPDATE ReviewInventory and ReviewText (One transaction)
			
			SQLiteDatabase db = m_app.getReviewDB().getDB();
			try {
			
				db.beginTransaction();
	
				// Looked up by the reference inventory id, as in removeInventory.
				ReviewInventory rInventory = rf.getInventory(i.id);
				rInventory.setQuantity(quantity);
				
				if( !rInventory.update() ) {
					return ok;
				}
				
				// Finds the text through the sequence number shared with the inventory row.
				ReviewText rText = rf.getText(rInventory.getRfSeq());
				if( rText == null ) {
					return ok;
				}
				
				String text = Integer.toString(quantity) + "x " + i.name;
				rText.setQuestion(text);
				
				if( !rText.update() ) {
					return ok;
				}
				
				db.setTransactionSuccessful();
				
				ok = true;
				
			}
			finally {
				db.endTransaction();
			}
			
		}
		
		return ok;
		
	}

	//---------------------------------------------------------------------
	// hasPhotos()
	
	public boolean hasPhotos() {
		
		boolean ok = false;
		// Stops at the first facade that reports a photo.
		for( ReviewFacade rf : m_reviewFacades ) {
			if( rf.hasPhotos() ) {
				ok = true;
				break;
			}
		}
		return ok;
		
	}
	
	//---------------------------------------------------------------------
	// removeFeature()
	
	public boolean removeFeature(ReviewFacade rf, RefDBHelper.Feature f, boolean removePhotos) throws DBException.RowNotFound {
		
		// Found by the reference feature id; a missing feature throws before the transaction
		// starts.
		ReviewFeature rFeature = rf.getFeature(f.id);
		if( rFeature == null ) {
			throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
		}

		synchronized(m_refDb) {
			
			//---------------------------------------------------------------------
			// Delete the entire thing. 

			SQLiteDatabase db = m_app.getReviewDB().getDB();
			try {
				
				db.beginTransaction();
				
				// Deletes every text row tagged with this feature's rf id, then the feature row;
				// no feature row means a throw and rollback of the text delete.
				db.delete("review_text", "review_id = " + m_reviewId + " and rf_feature_id = " + rFeature.getRfId(), null);
				long rows = db.delete("review_features", "rf_feature_id = " + rFeature.getRfId(), null);
				if( rows <= 0 ) {
					throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
				}
				
				// Removes every in-memory text of the feature, not just the first.
				Iterator<ReviewText> iter = rf.getReviewText().iterator();
				while( iter.hasNext() ) {
					ReviewText rt = iter.next();
					Long rfFeatureId = rt.getRfFeatureId();
					if( rfFeatureId != null && rfFeatureId == rFeature.getRfId() ) {
						// With removePhotos set, delete() and deleteFile() run for each photo of a
						// removed text during the loop, before the transaction is marked
						// successful.
						if( removePhotos && rt.hasPhotos() ) {
							for( ReviewTextPhoto p : rt.getPhotos() ) {
								p.delete();
								p.deleteFile();
							}
						}
						iter.remove();
					}
				}
				rf.getFeatures().remove(rFeature);
				
				db.setTransactionSuccessful();
				
				return true;
				
			}
			finally {
				db.endTransaction();
			}
			
		}
		
	}
	
	//---------------------------------------------------------------------
	// removeReviewFacade()
	// Marks a review facade for deletion when save() get called. 
	
	public void removeReviewFacade(ReviewFacade rf) {
		
		// Nothing is written here; only update deletes queued facades, and insert does not read
		// this list.
		m_deletedReviewFacades.add(rf);
		
	}

	//---------------------------------------------------------------------
	// load()
	// This method is used to load review items from the db when retrieving
	// an existing review.
	
	public void load() throws DBException.RowNotFound {
		
		Log.i(TAG, "Loading review ("+m_reviewId+")...");
		
		synchronized(m_refDb) {
			
			// Must run first: it sets the report type and fails with RowNotFound when the review
			// row is absent.
			loadReview();
			
			// Builds the facades, texts and m_mapReviewFacades that loadPhotos needs to place each
			// photo.
			loadReviewFacades();
			
			loadPhotos();
			
			loadSignatores();
			
			// Needs the texts loaded above; sorting by facade seq comes last.
			recalculatePercentages();
			
			sortReviewFacades();
			
		}
		
		// Reached only when no exception escaped, so a failed load leaves save inserting.
		m_loaded = true;
		
		Log.i(TAG, "Loading review complete.");
		
   }
	
	//---------------------------------------------------------------------
	// save()
	
	public boolean save(boolean removePhotos) {
		
		boolean retVal = false;
		// m_loaded is true after load() or a successful insert() and selects update over insert.
		// A failed insert leaves it false, so the next save inserts again.
		if( m_loaded ) {
			retVal = update(removePhotos);
		}
		else {
			retVal = insert();
		}
		return retVal;
		
	}
	
	//---------------------------------------------------------------------
	// update()
	// Updates an existing review
	
	public boolean update(boolean removePhotos) {
		
		Log.i(TAG, "Updating review ("+m_reviewId+")...");
		
		boolean retVal = false;
		
		synchronized(m_refDb) {
			
			SQLiteDatabase db = m_app.getReviewDB().getDB();
			// Every step below runs in this single transaction.
			db.beginTransaction();
			try {
				
				// Throws RowNotFound when no review row has this id; the exception passes out of
				// update and finally rolls back and clears m_facades.
				updateReview();
				
				// Deletions run before additions, so updateAddFacades numbers new facades against
				// the facades that remain.
				deleteReviewFacades(removePhotos);
				
				boolean insertOK = updateAddFacades();

				// Question text is generated only for facades added in this call;
				// m_newReviewFacades may still be null when none were ever added.
				if( insertOK && m_newReviewFacades != null && m_newReviewFacades.size() > 0 ) {
					insertOK = insertReviewText();
				}
				
				if( insertOK ) {
					copyNewFacadeToExisting();
					db.setTransactionSuccessful();
					retVal = true;
				}
			
			}
			finally {
				db.endTransaction();
				// Pending facades are dropped even when the update fails, so a retry must add them
				// again.
				m_facades.clear();
				Log.i(TAG, "Updating review complete.");
			}
			
		}
		
		return retVal;
		
	}
	
	//----------------------------------------------------------------------
	// insert()
	// Inserts a new review. Must be from the beginning. This includes all 
	// facades and questions. Use Update() to update existing reviews.
	
	public boolean insert() {
		
		Log.i(TAG, "Inserting review...");
		
		synchronized(m_refDb) {
			
			SQLiteDatabase db = m_app.getReviewDB().getDB();
			db.beginTransaction();
			try {
				
				// Sets m_reviewId, which the facade rows below need.
				if( !insertReview() ) {
					// Each early return leaves the transaction unmarked, so finally rolls it back,
					// m_loaded stays false and m_facades is kept for another attempt.
					return false;
				}
				
				if( !insertFacades() ) {
					return false;
				}
				
				// Needs the rf ids that insertFacades obtained for each facade.
				if( !insertReviewText() ) {
					return false;
				}
				
				copyNewFacadeToExisting();
				
				db.setTransactionSuccessful();
				
				// The row now exists, so later saves update it, and the pending facades are done.
				m_loaded = true;
				m_facades.clear();
			
			}
			finally {
			
				db.endTransaction();
				Log.i(TAG, "Inserting review ("+m_reviewId+") complete.");
			
			}
			
		}
		
		return true;
		
	}

	//---------------------------------------------------------------------
	// copyNewFacadeToExisting()
	// Copies new facades that were inserted to the existing review
	// facade list, then clears the new review facade list.
	
	private void copyNewFacadeToExisting() {
		
		// Null until an insertFacades call has created the list.
		if( m_newReviewFacades != null ) {
			for( ReviewFacade rf : m_newReviewFacades ) {
				m_reviewFacades.add(rf);
			}
			m_newReviewFacades.clear();
		}
		
	}
	
	//---------------------------------------------------------------------
	// delete()
	
	public boolean delete() throws DBException.RowNotFound {
		
		synchronized(m_refDb) {
			
			SQLiteDatabase db = m_app.getReviewDB().getDB();
			try {
				
				Log.i(TAG, "Delete reviews ("+m_reviewId+")...");
				
				db.beginTransaction();
				
				// Child tables are emptied first and the review row last; the in-memory state of
				// this object is left as it was.
				long photoRows = db.delete("review_photos", "review_id = " + m_reviewId, null);
				long textRows = db.delete("review_text", "review_id = " + m_reviewId, null);
				long facadeRows = db.delete("review_facades", "review_id = " + m_reviewId, null);
				long featureRows = db.delete("review_features", "review_id = " + m_reviewId, null);
				long inventoryRows = db.delete("review_inventory", "review_id = " + m_reviewId, null);
				long signatoreRows = db.delete("review_signatores", "review_id = " + m_reviewId, null);
				long reviewRows = db.delete("review", "review_id = " + m_reviewId, null);
				
				// A missing review row throws before setTransactionSuccessful, so every delete
				// above is rolled back.
				if( reviewRows <= 0 ) {
					throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
				}
				
				db.setTransactionSuccessful();
				
			}
			finally {
				db.endTransaction();
				Log.i(TAG, "Delete review complete");
			}
			
		}
		
		return true;
		
	}
	
	//---------------------------------------------------------------------
	// addSignatore()
	// Adds a signatore to a review and immediately inserts it into the
	// internal database.
	
	public boolean addSignatore(String title, String name) {
		
		boolean ok = false;
		
		ReviewSignatore signatore = new ReviewSignatore();
		// m_reviewId is 0 until insert or setReviewId sets it, so signatores added earlier are
		// linked to id 0.
		signatore.setReviewId(m_reviewId);
		signatore.setTitle(title);
		signatore.setName(name);
		
		// The signatore joins the list only when its insert succeeds.
		if( signatore.insert() ) {
			m_signatores.add(signatore);
			ok = true;
		}
		
		return ok;
		
	}
	
	//---------------------------------------------------------------------
	// removeSignatore()
	// Delets a signatore from the internal database immediately and removes
	// it from detached object memory.
	
	public void removeSignatore(ReviewSignatore signatore) {
		
		// The result of delete is not checked; the signatore leaves the list either way.
		signatore.delete();
		m_signatores.remove(signatore);
		
	}

	//---------------------------------------------------------------------
	// getAllPhotos()
	// Returns a list of every photo associated with this review.
	
	public List<ReviewPhoto> getAllPhotos() {
		
		return m_allPhotos;
		
	}
	
	//---------------------------------------------------------------------
	// Private Methods
	
	//---------------------------------------------------------------------
	// loadReview()
	
	private void loadReview() throws DBException.RowNotFound {
		
		Cursor cursor = null;
		try {
			// Column indexes below follow this array: 0 to 2 are the levels, 3 the date, 4 the
			// image, 5 the external flag, 6 the report type id.
			cursor = m_app.getReviewDB().getDB().query("review", new String[] {"level1", "level2", "level3", "review_date", "image", "external_image", "tid"}, "review_id = " + m_reviewId, null, null, null, null);
			if( !cursor.moveToFirst() ) {
				throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
			}
			else {
				m_level1 = cursor.getString(0);
				m_level2 = cursor.getString(1);
				m_level3 = cursor.getString(2);
				m_image = cursor.getString(4);
				// Stored as 1 for external and 0 otherwise, as getContentValues writes it.
				m_externalImage = cursor.getInt(5) == 1 ? true : false;
				int tid = cursor.getInt(6);
				// tid is 0 when the review was saved without a report type.
				m_reportType = m_refDb.getReportType(tid);
				SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
				try {
					m_reviewDate = dateFormat.parse(cursor.getString(3));
				}
				catch (ParseException e) {
					// An unparsable date leaves m_reviewDate null; the next getContentValues then
					// writes the current time.
					m_reviewDate = null;
				}
			}
		}
		catch (DBException.RowNotFound e) {
			// A missing review fails the load instead of leaving it empty.
			throw e;
		}
		catch (SQLiteException e) {
			// Database and other errors are only logged, so load continues with whatever fields
			// were set before the failure.
			Log.i(TAG, e.toString());
		}
		catch (Exception e) {
			Log.i(TAG, e.toString());
		}
		finally {
			if( cursor != null ) {
				cursor.close();
			}
		}
		
	}

	//---------------------------------------------------------------------
	// loadReviewFacades()
	
	private void loadReviewFacades() {
		
		m_reviewFacades = new ArrayList<ReviewFacade>();
		m_mapReviewFacades = new HashMap<Long, ReviewFacade>();
		// One row per review text joined to its facade, with the feature and inventory columns
		// filled only where the text points to them (left joins). Ordering by rf_id then rf_seq
		// keeps each facade's rows together and puts the text in sequence order.
		String SQL = 
				"SELECT rt.rf_id, rt.rf_seq, rf.name, rt.subheading, rt.rf_parent_seq,rt.rf_parent_applies_if_yes, rt.question, rt.help_text, rt.response, rt.comment, rt.type, rt.rf_feature_id, feat.orig_feature_id, rf.orig_facade_id, inv.id, inv.orig_inventory_id, inv.quantity, inv.name, rt.required_to_fix, rf.seq, rf.type " + 
				"FROM review_facades rf, review_text rt " + 
				"LEFT JOIN review_features feat " + 
				"ON rt.rf_feature_id = feat.rf_feature_id " +
				"LEFT JOIN review_inventory inv " + 
				"ON rt.inventory_id = inv.id " + 
				"WHERE rf.review_id = " + m_reviewId + " " + 
				"AND rf.rf_id = rt.rf_id " +  
				"ORDER BY rf.rf_id, rt.rf_seq ";
		
		Cursor c = null;
		
		try {
			
			c = m_app.getReviewDB().getDB().rawQuery(SQL, null);
			// prevRfId starts a new facade when rf_id changes; prevFeatureId creates one feature
			// per run of rows with the same rf_feature_id.
			long prevRfId = -1;
			long prevFeatureId = -1;
			if( c.moveToFirst() ) {
				ReviewFacade rf = null;
				ReviewText lastPossibleParent = null;
				do {
					long currRfId = c.getLong(0);
					if( currRfId != prevRfId ) {
						
						// Finish the previous facade by sorting its inventory
						
						if( rf != null ) {
							// When rf_id changes, the facade just finished gets its inventory and
							// inventory text sorted.
							rf.sortInventory();
							Collections.sort(rf.getInventoryText(), new ReviewTextAdapter.ReviewTextQuestionSort());
						}
						
						rf = new ReviewFacade(m_refDb, m_context, m_app);
						rf.setRfId(currRfId);
						rf.setName(c.getString(2));
						rf.setReviewId(m_reviewId);
						rf.setOrigFacadeId(c.getInt(13));
						rf.setSeq(c.getInt(19));
						rf.setType(c.getInt(20));
						prevRfId = currRfId;
						m_reviewFacades.add(rf);
						// Registered in the map so loadPhotos can find the facade by rf id.
						m_mapReviewFacades.put(rf.getRfId(), rf);
					}
					ReviewText rt = new ReviewText(m_context, m_refDb, m_app);
					rt.setRfId(rf.getRfId());
					rt.setReviewId(m_reviewId);
					rt.setRfSeq(c.getInt(1));
					String subheading = c.getString(3);
					// A null subheading column falls back to the misc string, matching
					// insertQuestionText's default.
					if( subheading == null ) {
						rt.setSubheading(m_strMisc);
					}
					else {
						rt.setSubheading(subheading);
					}
					rt.setRfParentSeq(c.getInt(4));
					rt.setAppliesIfYes(c.getInt(5) == 1 ? true : false);
					rt.setQuestion(c.getString(6));
					rt.setHelpText(c.getString(7));
					rt.setResponse(c.getInt(8));
					rt.setComment(c.getString(9));
					rt.setRequiredToFix(c.getInt(18) == 1 ? true : false);
					int type = c.getInt(10);
					if( type == ReviewText.TYPE_FACADE ) {
						rt.setIsFacade();
					}
					else if( type == ReviewText.TYPE_FEATURE ) {
						Integer origFeatureId = c.getInt(12);
						long currFeatureId = c.getLong(11);
						rt.setRfFeatureId(currFeatureId);
						rt.setIsFeature();
						// A feature object is created only when the id differs from the previous
						// feature row and neither id column is SQL NULL.
						if( currFeatureId != prevFeatureId && !c.isNull(11) && !c.isNull(12) )  {
							ReviewFeature rFeat = new ReviewFeature(m_refDb, m_context, m_app);
							rFeat.setRfId(currFeatureId);
							// insertQuestionText sets a feature question's subheading to the
							// feature name, so the name is recovered from it.
							rFeat.setName(rt.getSubheading());
							rFeat.setOrigFeatureId(origFeatureId);
							rFeat.setReviewId(m_reviewId);
							prevFeatureId = currFeatureId;
							rf.addFeature(rFeat);
						}
					}
					else if( type == ReviewText.TYPE_INVENTORY ) {
						rt.setIsInventory();
						// The inventory row id links the text to the inventory item built here,
						// with the text's sequence as its rf seq.
						Long invId = c.getLong(14);
						Integer origInventoryId = c.getInt(15);
						if( invId != null && origInventoryId != null ) {
							rt.setInventoryId(invId);
							ReviewInventory inv = new ReviewInventory(m_refDb, m_context, m_app);
							inv.setId(invId);
							inv.setOrigInventoryId(origInventoryId);
							inv.setQuantity(c.getInt(16));
							inv.setName(c.getString(17));
							inv.setReviewId(m_reviewId);
							inv.setRfId(rf.getRfId());
							inv.setRfSeq(rt.getRfSeq());
							rf.addInventory(inv);
						}
					}
					
					// Texts without a parent are top level and become the parent for the child
					// rows that follow; this relies on children coming right after their parent in
					// rf_seq order, which insertQuestionText produces.
					if( !rt.isParentSet() ) {
						if( rt.getIsInventory() ) {
							rf.addInventoryText(rt);
						}
						else {
							rf.addReviewText(rt);
						}
						lastPossibleParent = rt;
					}
					else {
						rf.addChildText(rt);
						if( rt.isAppliesIfYes() ) {
							// A child is linked to its parent's yes or no list according to
							// applies_if_yes, and also kept in the facade's child text.
							lastPossibleParent.addChildIfAppliesYes(rt);
						}
						else {
							lastPossibleParent.addChildIfAppliesNo(rt);
						}
						rt.setParent(lastPossibleParent);
						// Leave lastPossible parent intact
					}
					
				} while( c.moveToNext() );
			}
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
		
	}
	
	//---------------------------------------------------------------------
	// loadPhotos()
	// Loads all review photos for this review in one shot.
	
	private void loadPhotos() {
		
		Cursor c = null;
		try {
			
			// Rows come sorted by facade and sequence; the photos are attached only after the
			// whole cursor is read.
			c = m_app.getReviewDB().getDB().query("review_photos", new String[] {"photo_id", "rf_id", "rf_seq", "filename", "is_external"}, "review_id = " + m_reviewId, null, null, null, "rf_id, rf_seq");
			List<ReviewTextPhoto> photoList = new ArrayList<ReviewTextPhoto>();
			if( c.moveToFirst() ) {

				do {
					long photoId = c.getLong(0);
					long rfId = c.getLong(1);
					int rfSeq = c.getInt(2);
					String filename = c.getString(3);
					boolean isExternal = c.getInt(4) == 1;
					ReviewTextPhoto photo = new ReviewTextPhoto(m_context, m_refDb, m_app);
					photo.setPhotoId(photoId);
					photo.setRfId(rfId);
					photo.setRfSeq(rfSeq);
					photo.setIsExternal(isExternal);
					photo.setReviewId(m_reviewId);
					photo.setFilename(filename);				
					photoList.add(photo);
				}
				while( c.moveToNext() );
				
				// Called only when at least one photo row exists.
				addPhotosToTextOrDelete(photoList);
			}
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
	
	}
	
	//---------------------------------------------------------------------
	// loadSignatores()
	// Loads all review signatores
	
	private void loadSignatores() {
		
		Cursor c = null;
		try {
			
			c = m_app.getReviewDB().getDB().query("review_signatores", new String[] {"id", "review_id", "name", "title"}, "review_id = " + m_reviewId, null, null, null, null);
			// Replaces the list, so signatores added to it before load are dropped from memory.
			m_signatores = new ArrayList<ReviewSignatore>();
			if( c.moveToFirst() ) {

				do {
					
					long id = c.getLong(0);
					long reviewId = c.getLong(1);
					String name = c.getString(2);
					String title = c.getString(3);
					
					ReviewSignatore signatore = new ReviewSignatore();
					signatore.setId(id);
					signatore.setReviewId(reviewId);
					signatore.setName(name);
					signatore.setTitle(title);
					
					m_signatores.add(signatore);
					
				}
				while( c.moveToNext() );
				
			}
		}
		finally {
			if( c != null ) {
				c.close();
			}
		}
		
	}

	//---------------------------------------------------------------------
	// addPhotosToTextOrDelete()
	
	private void addPhotosToTextOrDelete(List<ReviewTextPhoto> photos) {
		
		// Add each photo to the ReviewText it belongs to, or, if not found,
		// delete the photo.
		
		for( ReviewTextPhoto p : photos ) {
			File f = p.getFile();
			// A photo is kept when it has no file or its file exists; otherwise delete() is called
			// on it.
			if( f == null || f.exists() ) {
				p.setFile(null);
				// Photos whose facade or text cannot be found by rf id and sequence also have
				// delete() called and are not added to m_allPhotos.
				ReviewFacade rf = m_mapReviewFacades.get(p.getRfId());
				if( rf == null ) {
					p.delete();
				}
				else {
					ReviewText rt = rf.getText(p.getRfSeq());
					if( rt == null ) {
						p.delete();
					}
					else {
						rt.addPhoto(p);
						m_allPhotos.add(p);
					}
				}
			}
			else {
				p.delete();
			}
		}
		
	}
	
	//---------------------------------------------------------------------
	// recalculatePercentages()
	
	public void recalculatePercentages() {
		
		for( ReviewFacade rf : m_reviewFacades ) {
			double total = 0;
			double totalDecided = 0;
			
			// Walks the facade's text through the adapter's first and next calls.
			ReviewTextAdapter adapter = new ReviewTextAdapter(rf.getReviewText());
			ReviewText i = adapter.first();
			while( i != null ) {
				
				// Inventory text does not count toward completion.
				if( !i.getIsInventory() ) {
					total = total + 1;
					if( i.getResponse() != ReviewText.RESPONSE_UNSET ) {
						totalDecided = totalDecided + 1;
					}
				}
				
				i = adapter.next();
			}
			
			// E.g. 3 answered of 10 gives 30, and 2 of 3 gives 66.67, cut to 66. With no countable
			// text 0/0 is NaN, which the int cast turns into 0.
			double percent = (totalDecided / total) * 100;
			rf.setPercentComplete((int)percent);
		}
		
	}

	//---------------------------------------------------------------------
	// getContentValues()
	
	private ContentValues getContentValues() {
		
		ContentValues content = new ContentValues();
		
		// Null fields are stored as SQL NULL rather than left out of the values.
		if( m_level1 == null ) {
			content.putNull("level1");
		}
		else {
			content.put("level1", m_level1);
		}
		
		if( m_level2 == null ) {
			content.putNull("level2");
		}
		else {
			content.put("level2", m_level2);
		}
		
		if( m_level3 == null ) {
			content.putNull("level3");
		}
		else {
			content.put("level3", m_level3);
		}
		
		if( m_image == null ) {
			content.putNull("image");
		}
		else {
			content.put("image", m_image);
		}
		
		if( m_externalImage ) {
			content.put("external_image", 1);
		}
		else {
			content.put("external_image", 0);
		}

		// A missing report type is stored as tid 0.
		if( m_reportType == null ) {
			content.put("tid", 0);
		}
		else {
			content.put("tid", m_reportType.id);
		}
		
		// A review without a date gets the current time here, and the field keeps it.
		if( m_reviewDate == null ) {
			m_reviewDate = new Date();
		}
		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		content.put("review_date", dateFormat.format(m_reviewDate));
		return content;
		
	}
	
	//---------------------------------------------------------------------
	// insertReview()
	
	private boolean insertReview() {
		
		ContentValues content = getContentValues();

		// SQLiteDatabase.insert returns -1 on failure, otherwise the new row id, which becomes
		// this review's id.
		m_reviewId = m_app.getReviewDB().getDB().insert("review", null, content);
		if( m_reviewId == -1 ) {
			return false;
		}
		
		return true;
		
	}

	/**
	 * Counts the list by facade id, e.g. [Kitchen, Kitchen, Bath] gives {Kitchen: 2, Bath: 1}.
	 */
	private Map<Integer, Integer> getFacadeCounts(List<RefDBHelper.Facade> facades) {
		
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();
		
		for( RefDBHelper.Facade f : facades ) {
			Integer count = counts.get(f.id);
			if( count == null )	{
				count = new Integer(1);
				counts.put(f.id, count);
			}
			else {
				count = count + 1;
				counts.put(f.id, count);
			}
		}
		
		return counts;
		
	}

	//---------------------------------------------------------------------
	// updateAddFacades()
	// Inserts a set of newly added facades. 
	// Each entry in m_facades contains one record for every facade.
	// Therefore, if there were two kitchens, there will be two kitchen
	// entries.
	
	private boolean updateAddFacades() {
		
		// With no pending facades there is nothing to insert, and m_newReviewFacades is left as it
		// was.
		Map<Integer, Integer> newFacadeCounts = getFacadeCounts(m_facades);
		if( newFacadeCounts.size() < 1 ) {
			return true;
		}
		
		// Determine if any new facades are entered along with the existing facades.
		// For instance, if there are two kitchens already and a Start New Review
		// is done with the option to clone facades, and then one additional kitchen 
		// is to be added, the additional kitchen will be the third item in the list.
		// Therefore, we enumerate the facades in the current item list, sort them, and
		// find the high number, then add 1.
		// eg. Kitchen 1, Kitchen 2, Kitchen 3 = Starting point: 3
		//     Kitchen, Kitchen 2 = Starting point: 2
		//     Kitchen 3 = Starting point: 3
		
		Map<Integer, Integer> existingFacadeCounts = new HashMap<Integer, Integer>();
		Map<Integer, Integer> totalFacadeCounts = new HashMap<Integer, Integer>();  // For calculating totals for new facades
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();  // For the insert
		
		for( ReviewFacade existing : m_reviewFacades ) {
			
			// Each facade id's starting point is the highest trailing number among the existing
			// names of that id, at least 1.
			int highCount = parseNumberFromExisting(existing);
			Integer curHighLevel = existingFacadeCounts.get(existing.getOrigFacadeId());
			if( curHighLevel == null ) {
				// Only set this first time
				curHighLevel = new Integer(1);
				existingFacadeCounts.put(existing.getOrigFacadeId(), curHighLevel);
			}
			
			if( highCount > curHighLevel ) {
				existingFacadeCounts.put(existing.getOrigFacadeId(), highCount);
				// counts also gets the starting point from the loop further down, so the new
				// facades of an id are numbered after it.
				counts.put(existing.getOrigFacadeId(), highCount);
			}
		}
		
		Iterator<Map.Entry<Integer, Integer>> newEntries = newFacadeCounts.entrySet().iterator();
		while( newEntries.hasNext() ) {
			Map.Entry<Integer, Integer> entry = newEntries.next();
			Integer id = entry.getKey();
			Integer count = entry.getValue();
			Integer total = totalFacadeCounts.get(id);
			if( total == null ) {
				totalFacadeCounts.put(id, count);
			}
			else {
				total = total + count;
				totalFacadeCounts.put(id, total);
			}
		}

		Iterator<Map.Entry<Integer, Integer>> existingEntries = existingFacadeCounts.entrySet().iterator();
		while( existingEntries.hasNext() ) {
			Map.Entry<Integer, Integer> entry = existingEntries.next();
			Integer id = entry.getKey();
			Integer count = entry.getValue();
			Integer total = totalFacadeCounts.get(id);
			// Totals add new and existing counts so that insertFacades numbers any id that ends up
			// with more than one facade.
			counts.put(id, count);  // Preload counts with starting point above
			if( total == null ) {
				totalFacadeCounts.put(id, count);
			}
			else {
				total = total + count;
				totalFacadeCounts.put(id, total);
			}
		}
		
		// E.g. existing "Kitchen" plus one new kitchen: start 1, total 2, and the new facade
		// becomes "Kitchen 2". Existing "Kitchen 1" and "Kitchen 2" plus one new: start 2, total
		// 3, giving "Kitchen 3". Existing names are never renamed.
		return insertFacades(totalFacadeCounts, counts);
		
	}

	/**
	 * Reads the run of digits at the end of the name: "Kitchen 12" gives 12, "Bath2" gives 2, and
	 * a name without trailing digits gives 1. A run too long for an int fails to parse and also
	 * gives 1.
	 */
	private int parseNumberFromExisting(ReviewFacade rf) {
		
		int retVal = 1;  // If no number found, then it counts as number 1
		
		String name = rf.getName();
		int length = name.length();
		
		int startPos = length;
		// Scans backwards from the end while characters are digits, so startPos ends at the first
		// digit of the run.
		for( int pos = length-1; pos >= 0; --pos ) {
			if( Character.isDigit(name.charAt(pos)) ) {
				--startPos;
			}
			else {
				break;
			}
		}
		
		if( startPos < length ) {
			try {
				String number = name.substring(startPos, length);
				retVal = Integer.parseInt(number);
			}
			catch (NumberFormatException e) {
				// Leave original value (1)
			}
		}
		
		return retVal;
		
	}
	
	//---------------------------------------------------------------------
	// insertFacades()
	// Inserts a set of newly added facades. 
	// Each entry in m_facades contains one record for every facade.
	// Therefore, if there were two kitchens, there will be two kitchen
	// entries.
	
	private boolean insertFacades() {
		
		// A new review has no existing facades, so totals come only from the pending list and
		// numbering starts at 1.
		Map<Integer, Integer> totalFacadeCounts = getFacadeCounts(m_facades);
		Map<Integer, Integer> counts = new HashMap<Integer, Integer>();  // For the insert
		// Starts the stored list and the rf id map empty; they fill as the facades are saved.
		m_reviewFacades = new ArrayList<ReviewFacade>(totalFacadeCounts.size());
		m_newReviewFacades = new ArrayList<ReviewFacade>(totalFacadeCounts.size());
		m_mapReviewFacades = new HashMap<Long, ReviewFacade>();
		
		return insertFacades(totalFacadeCounts, counts);
		
	}
	
	//---------------------------------------------------------------------
	// insertFacades()
	
	private boolean insertFacades(Map<Integer, Integer> totalFacadeCounts, Map<Integer, Integer> counts) {
		
		boolean ok = false;
		
		// Every entry of m_facades has a total, because both callers build the totals from that
		// list.
		m_newReviewFacades = new ArrayList<ReviewFacade>();
		for( RefDBHelper.Facade f : m_facades ) {
			Integer totalCount = totalFacadeCounts.get(f.id);
			String name = f.name;
			// Only an id with more than one facade gets numbered; a single facade keeps the plain
			// reference name.
			if( totalCount.intValue() > 1 ) {
				Integer count = counts.get(f.id);
				if( count == null )	{
					count = new Integer(1);
					counts.put(f.id, count);
				}
				else {
					count = count + 1;
					counts.put(f.id, count);
				}
				// E.g. two kitchens with an empty counts map become "Kitchen 1" and "Kitchen 2",
				// in m_facades order.
				name = name + " ";
				name = name + count.toString();
			}
			
			ReviewFacade rf = new ReviewFacade(m_refDb, m_context, m_app);
			rf.setName(name);
			rf.setReviewId(m_reviewId);
			rf.setOrigFacadeId(f.id);
			rf.setPercentComplete(0);
			rf.setSeq(f.seq);
			rf.setType(f.type);
			if( !rf.save() ) {
				// On a failed save both lists are emptied, including map entries from earlier
				// loads, and facades already saved are left to the caller's transaction.
				m_newReviewFacades.clear();
				m_mapReviewFacades.clear();
				return ok;
			}
			m_newReviewFacades.add(rf);
			m_mapReviewFacades.put(rf.getRfId(), rf);
		}
		
		ok = true;
		return ok;
		
	}
	
	//---------------------------------------------------------------------
	// insertReviewText()
	
	private boolean insertReviewText() {
		
		boolean ok = true;
		
		for( ReviewFacade rf : m_newReviewFacades ) {
			
			// Questions come from the review's report type and the facade's reference entry,
			// looked up by original facade id.
			RefDBHelper.Facade facade = m_refDb.getFacade(rf.getOrigFacadeId());
			List<RefDBHelper.Question> questions = m_refDb.getQuestionsByFacade(m_reportType, facade, null);
			sortQuestions(questions);
			// Facade questions are numbered from 1 with no feature id; the loop stops at the first
			// facade whose text fails.
			if( !insertQuestionText(questions, rf, 1, 0) ) {
				ok = false;
				break;
			}

		}
		
		return ok;
		
	}
	
	//---------------------------------------------------------------------
	// insertQuestionText()
	// For each question, add to entry to the given facade
	
	private boolean insertQuestionText(List<RefDBHelper.Question> questions, ReviewFacade rf, int seq, long featureId) {
		
		boolean ok = false;
		
		ReviewText lastPossibleParent = null;
		for( RefDBHelper.Question q : questions ) {
			ReviewText rText = new ReviewText(m_context, m_refDb, m_app);
			rText.setRfId(rf.getRfId());
			rText.setReviewId(m_reviewId);
			rText.setRfSeq(seq);
			rText.setQuestion(q.text);
			rText.setHelpText(q.helpText);
			rText.setAppliesIfYes(q.parentAppliesIfYes);
			// A question whose parent is set hangs under the most recent top-level text; if no
			// top-level text came before, it is treated as top level itself.
			if( q.parentQuestion == null || lastPossibleParent == null ) {
				lastPossibleParent = rText;
				rf.addReviewText(rText);
			}
			else {
				// The child records the parent's sequence number, which loadReviewFacades uses to
				// rebuild the tree.
				rText.setRfParentSeq(lastPossibleParent.getRfSeq());
				if( q.parentAppliesIfYes ) {
					lastPossibleParent.addChildIfAppliesYes(rText);
				}
				else {
					lastPossibleParent.addChildIfAppliesNo(rText);
				}
				rText.setParent(lastPossibleParent);
			}
			
			rText.setIsFacade();
			// The subheading is the category name or the misc string, and a feature question
			// overrides it with the feature name.
			if( q.category != null ) {
				rText.setSubheading(q.category.name);
			}
			else {
				rText.setSubheading(m_strMisc);
			}
			
			if( q.feature != null ) {
				rText.setSubheading(q.feature.name);
				rText.setIsFeature();
				rText.setRfFeatureId(featureId);
			}
			
			rText.setResponse(ReviewText.RESPONSE_UNSET);  // Default
			// A failed insert returns false with earlier rows of this call still written, leaving
			// rollback to the enclosing transaction.
			if( !rText.insert() ) {
				return ok;
			}
			
			// Sequence numbers go up by one per question, children included.
			++seq;
		}
		
		ok = true;
		return ok;
		
	}
	
	//---------------------------------------------------------------------
	// sortReviewFacades()
	
	private void sortReviewFacades() {
		
		// Orders facades by their seq field, ascending.
		Collections.sort(m_reviewFacades, new FacadeComparator());
		
	}
	
	//---------------------------------------------------------------------
	// sortQuestions()
	
	private void sortQuestions(List<RefDBHelper.Question> qs) {
		
		// First do a sort by sequence
		
		Collections.sort(qs, new QuestionBySeqNo());
		
		// Next, create a list of questions to reinsert and remove them from
		// the list.
		
		List<QuestionSortPair> reinsert = new ArrayList<QuestionSortPair>();
		
		// Child questions are taken out and kept, in id order, for reinsertion.
		Iterator<RefDBHelper.Question> iter = qs.iterator();
		while( iter.hasNext() ) {
			RefDBHelper.Question q = iter.next();
			if( q.parentQuestion != null ) {
				iter.remove();
				QuestionSortPair sortPair = new QuestionSortPair();
				sortPair.q = q;
				reinsert.add(sortPair);
			}
		}
		
		// Now reinsert each child question right after its parent question.
		
		for( int i=0; i < reinsert.size(); i++ ) {
			QuestionSortPair sp = reinsert.get(i);
			// A child whose parent is not in the list at that point is left out of the result.
			int pos = getPos(qs, sp.q.parentQuestion);
			if( pos >= 0 ) {
				// Each child goes directly after its parent, so with parent P and children of ids
				// 5 then 6 the list becomes P, 6, 5.
				qs.add(pos+1, sp.q);
			}
		}
		
		// Finally, break out by category
		
		Map<String, List<RefDBHelper.Question>> sortedByCategory = new TreeMap<String, List<RefDBHelper.Question>>();
		for( RefDBHelper.Question q : qs ) {
			String s;
			if( q.category != null ) {
				s = q.category.name;
			}
			else {
				// "0" sorts before category names that begin with a letter or a higher digit, so
				// uncategorized questions usually lead.
				s = "0";  // force 0's to the top
			}
			List<RefDBHelper.Question> entry = sortedByCategory.get(s);
			if( entry == null ) {
				entry = new ArrayList<RefDBHelper.Question>();
				sortedByCategory.put(s, entry);
			}
			entry.add(q);
		}
		
		// Rebuilds the list group by group in TreeMap key order, keeping the earlier order inside
		// each group.
		qs.clear();
		for( List<RefDBHelper.Question> list : sortedByCategory.values() ) {
			qs.addAll(list);
		}
		
	}
	
	/**
	 * First index where Question.equals matches rhs, or -1 when none does.
	 */
	private int getPos(List<RefDBHelper.Question> qs, RefDBHelper.Question rhs) {
		
		int i = 0;
		int pos = -1;
		for( RefDBHelper.Question q : qs ) {
			if( q.equals(rhs) ) {
				pos = i;
				break;
			}
			++i;
		}
		
		return pos;
	}

	//---------------------------------------------------------------------
	// deleteReviewFacades()
	// Deletes each pending review facade and removes it from the pending
	// list.
	
	private void deleteReviewFacades(boolean removePhotoFiles) {
		
		// Each queued facade is deleted through its own delete call and dropped from the stored
		// list; the queue is then emptied.
		for( ReviewFacade rf : m_deletedReviewFacades ) {
			rf.delete(removePhotoFiles);
			m_reviewFacades.remove(rf);
		}
		m_deletedReviewFacades.clear();
		
	}

	//---------------------------------------------------------------------
	// updateReview()
	
	private void updateReview() throws DBException.RowNotFound {
		
		ContentValues content = getContentValues();
		
		// No matching row means the review was not found, so RowNotFound is thrown.
		long rows = m_app.getReviewDB().getDB().update("review", content, "review_id = " + m_reviewId, null);
		if( rows < 1 ) {
			throw new DBException.RowNotFound(m_context.getResources().getString(R.string.strRowNotFound));
		}
		
	}
	
	//---------------------------------------------------------------------
	// Inner classes
	
	//---------------------------------------------------------------------
	// FacadeComparator
	
	private class FacadeComparator implements Comparator<ReviewFacade> {

		@Override
		public int compare(ReviewFacade lhs, ReviewFacade rhs) {
			
			// Ascending by seq.
			return lhs.getSeq() - rhs.getSeq();
			
		}
		
	}

	//---------------------------------------------------------------------
	// FacadeComparatorByOrigId
	
	private class FacadeComparatorByOrigId implements Comparator<ReviewFacade> {

		@Override
		public int compare(ReviewFacade lhs, ReviewFacade rhs) {
			
			// Ascending by original facade id; clone uses it to pair originals with their clones.
			return lhs.getOrigFacadeId() - rhs.getOrigFacadeId();
			
		}
		
	}
	
	//---------------------------------------------------------------------
	// QuestionBySeqNo
	
	private class QuestionBySeqNo implements Comparator<RefDBHelper.Question> {

		@Override
		public int compare(RefDBHelper.Question lhs, RefDBHelper.Question rhs) {
			// Orders questions by their id field.
			return lhs.id - rhs.id;
		}
		
	}

	//---------------------------------------------------------------------
	// QuestionSortPair

	private static class QuestionSortPair implements Comparable<Object> {

		/**
		 * Wraps a question taken out by sortQuestions for reinsertion; compareTo orders by pos.
		 */
		int pos;
		RefDBHelper.Question q;
	
		@Override
		public int compareTo(Object rhs) {
			
			if( !(rhs instanceof QuestionSortPair) ) {
				throw new ClassCastException("QuestionSortPair expected.");
			}
			return pos - ((QuestionSortPair)rhs).pos;
			
		}
		
		
	}

}

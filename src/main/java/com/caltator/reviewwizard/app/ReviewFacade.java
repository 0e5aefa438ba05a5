/*
 * Holds one facade of a review in memory: its question tree, inventory text, features and
 * inventory items, and saves it to or deletes it from review_facades and the related tables.
 * addReviewText, addInventoryText and addChildText also index each text by its sequence number for
 * getText. getNextSeqNo searches both yes/no child trees for the highest number in use. save
 * inserts the first time and updates after that, and the insert sets m_rfId, the key used by every
 * delete step. The photo and comment checks follow only the child branch that matches a parent's
 * response.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;

import com.caltator.reviewwizard.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReviewFacade {

    /**
     * Sorted by rf sequence number. A text added with a number already in use replaces the earlier
     * entry.
     */
    private Map<Integer, ReviewText> m_seqText;

    private long m_rfId;
    private long m_reviewId;
    private String m_name;
    private int m_origFacadeId; // Original ID from Facade table
    private int m_percentComplete;
    private int m_seq;
    private int m_type;
    /**
     * Decides whether save() calls insert or update. It becomes true after a successful insert or
     * update.
     */
    private boolean m_inserted;

    private List<ReviewText> m_questions;
    private List<ReviewText> m_inventoryText;
    private List<ReviewFeature> m_features;
    private List<ReviewInventory> m_inventory;

    private RefDBHelper m_db;
    private Context m_context;
    private ReviewApplication m_app;

    /***
     * Two objects are equal if the rf ids are equal
     */
    public boolean equals(ReviewFacade rhs) {

        // This overloads rather than overrides Object.equals, so collections and callers of
        // equals(Object) still compare by identity.
        return rhs != null && m_rfId == rhs.m_rfId;
    }

    /***
     * Compare by rf id
     */
    public int compareTo(Object rhs) {

        if (!(rhs instanceof ReviewFacade))
            throw new ClassCastException(ReviewFacade.class.getName());

        // Orders by the difference of the rf ids, for example ids 5 and 3 give 2.
        return (int) (m_rfId - ((ReviewFacade) rhs).m_rfId);
    }

    public String toString() {

        return m_name;
    }


    public ReviewFacade(RefDBHelper db, Context context, ReviewApplication app) {

        m_db = db;
        m_app = app;
        m_context = context;
        m_inserted = false;

        m_questions = new ArrayList<ReviewText>();
        m_inventoryText = new ArrayList<ReviewText>();

        m_features = new ArrayList<ReviewFeature>();
        m_inventory = new ArrayList<ReviewInventory>();

        m_seqText = new TreeMap<Integer, ReviewText>();
    }


    /**
     * Finds the highest rf sequence number by recursing into both child branches of each text. It
     * starts at 1, so an empty list returns 1.
     */
    private int getHighestSeqNo(List<ReviewText> text) {

        int retVal = 1;
        for (ReviewText rt : text) {
            if (rt.getRfSeq() > retVal)
                retVal = rt.getRfSeq();

            if (rt.getChildrenIfNo().size() > 0) {
                int child = getHighestSeqNo(rt.getChildrenIfNo());
                if (child > retVal) retVal = child;
            }

            if (rt.getChildrenIfYes().size() > 0) {
                int child = getHighestSeqNo(rt.getChildrenIfYes());
                if (child > retVal) retVal = child;
            }
        }

        return retVal;
    }


    /**
     * Returns the next legal sequence number for this facade
     */
    public int getNextSeqNo() {

        // If the highest question sequence is 7 and the highest inventory sequence is 4, the
        // result is 8. When both lists are empty the result is 2.
        int rtNextSeq = getHighestSeqNo(m_questions);
        int invNextSeq = getHighestSeqNo(m_inventoryText);

        int nextSeq;

        if (rtNextSeq > invNextSeq)
            nextSeq = rtNextSeq;
        else
            nextSeq = invNextSeq;

        nextSeq++;

        return nextSeq;
    }


    public List<ReviewText> getReviewText() {

        return m_questions;
    }


    public List<ReviewText> getInventoryText() {

        return m_inventoryText;
    }


    public List<ReviewInventory> getInventory() {
        return m_inventory;
    }


    public int getPercentComplete() {
        return m_percentComplete;
    }


    public void setRfId(long rfId) {
        m_rfId = rfId;
    }


    public long getRfId() {
        return m_rfId;
    }


    public void setReviewId(long reviewId) {
        m_reviewId = reviewId;
    }


    public long getReviewId() {
        return m_reviewId;
    }


    public void setName(String name) {
        m_name = name;
    }


    public String getName() {
        return m_name;
    }


    public int getOrigFacadeId() {
        return m_origFacadeId;
    }


    public void setOrigFacadeId(int mOrigFacadeId) {
        this.m_origFacadeId = mOrigFacadeId;
    }


    public void addReviewText(ReviewText rt) {
        m_questions.add(rt);

        m_seqText.put(rt.getRfSeq(), rt);
    }


    public void addInventoryText(ReviewText inv) {
        m_inventoryText.add(inv);

        m_seqText.put(inv.getRfSeq(), inv);
    }


    /**
     * Child texts are only indexed here. They are reached through their parent's child lists, not
     * through the top-level lists.
     */
    public void addChildText(ReviewText rt) {

        m_seqText.put(rt.getRfSeq(), rt);
    }


    public boolean save() {

        return m_inserted ? update() : insert();
    }


    public void addFeature(ReviewFeature feature) {
        m_features.add(feature);
    }


    public void addInventory(ReviewInventory inv) {
        m_inventory.add(inv);
    }


    public void sortInventory() {

        // Inventory items are ordered by their quantity-and-name string, and inventory text by
        // ReviewTextQuestionSort.
        Collections.sort(m_inventory,
                new ReviewInventory.InventorySortByName());
        Collections.sort(m_inventoryText,
                new ReviewTextAdapter.ReviewTextQuestionSort());
    }


    public List<ReviewFeature> getFeatures() {
        return m_features;
    }


    /**
     * Linear search that returns the first feature with a matching id, or null.
     */
    public ReviewFeature getFeature(int origFeatureId) {

        for (ReviewFeature rf : m_features)
            if (rf.getOrigFeatureId() == origFeatureId)
                return rf;

        return null;
    }


    public ReviewInventory getInventory(int origInvId) {

        for (ReviewInventory i : m_inventory) {
            if (i.getOrigInventoryId() == origInvId)
                return i;
        }

        return null;
    }


    public void setPercentComplete(int percent) {
        m_percentComplete = percent;
    }


    /*
     * Deletes this object's photos, text, features, inventory and the facade
     * itself from the database, optionally removing the photo files too.
     */
    public boolean delete(boolean removePhotos) throws DBException.RowNotFound {

        // Locks on the same RefDBHelper as ReviewDBHelper. The steps run in this order, so if a
        // feature or the facade row is missing and RowNotFound is thrown, the earlier deletions
        // have already happened and the later ones are skipped. When no exception is thrown, the
        // result is true.
        synchronized (m_db) {

            deletePhotos(removePhotos);
            deleteText();
            deleteFeatures();
            deleteFacade();
            deleteInventory();

            return true;
        }
    }


    private void deleteFacade() throws DBException.RowNotFound {

        long rowsAffected = m_app.getReviewDB().getDB().delete("review_facades",
                "rf_id = " + m_rfId, null);


        if (rowsAffected < 1)
            throw new DBException.RowNotFound(
                    m_context.getResources().getString(R.string.strRowNotFound));
    }


    private void deletePhotos(boolean removePhotos) {

        // The photo rows are always deleted. Files are removed only when removePhotos is true, and
        // only for photos found in the question tree, not in the inventory text.
        m_app.getReviewDB().getDB().delete("review_photos", "rf_id = " + m_rfId, null);

        if (removePhotos) {

            List<ReviewPhoto> photos = new ArrayList<ReviewPhoto>();
            getAllPhotos(photos, m_questions);

            for (ReviewPhoto photo : photos) {
                photo.deleteFile();
            }
        }
    }


    private void deleteText() {

        m_app.getReviewDB().getDB().delete("review_text", "rf_id = " + m_rfId, null);
    }


    private void deleteFeatures() {

        for (ReviewFeature rf : m_features)
            rf.delete();
    }


    private void deleteInventory() {

        m_app.getReviewDB().getDB().delete("review_inventory", "rf_id = " + m_rfId, null);
    }


    private boolean insert() {

        // seq and type are written only here, because update() changes only the name.
        ContentValues content = new ContentValues();
        content.put("review_id", m_reviewId);
        content.put("orig_facade_id", m_origFacadeId);
        content.put("name", m_name);
        content.put("seq", m_seq);
        content.put("type", m_type);

        m_rfId = m_app.getReviewDB().getDB().insert("review_facades", null, content);

        // SQLiteDatabase.insert returns -1 on failure, and that value stays in m_rfId.
        if (m_rfId == -1) {
            return false;
        } else {
            m_inserted = true;
            return true;
        }
    }


    public boolean update() {

        ContentValues content = new ContentValues();
        content.put("name", m_name);

        long rowsAffected = m_app.getReviewDB().getDB().update("review_facades", content,
                "rf_id = " + m_rfId, null);

        // update() returns a row count, so an update that matches zero rows still returns true and
        // marks the facade inserted.
        if (rowsAffected == -1) {
            return false;
        } else {
            m_inserted = true;
            return true;
        }
    }


    public boolean hasComments() {

        return hasComments(m_questions) || hasComments(m_inventoryText);
    }


    private boolean hasComments(List<ReviewText> qs) {

        for (ReviewText rt : qs) {

            // If a text has its own comments, the answer is true. Otherwise its children are
            // searched only on the yes branch for RESPONSE_OK and the no branch for
            // RESPONSE_NOTOK, so other responses skip the children.
            if (rt.hasComments())
                return true;
            else if (rt.hasChildren()) {
                // Check the children of the branch matching the response
                if ((ReviewText.RESPONSE_OK == rt.getResponse() && hasComments(rt.getChildrenIfYes()))
                        ||
                        (ReviewText.RESPONSE_NOTOK == rt.getResponse() && hasComments(rt.getChildrenIfNo())))
                    return true;
            }
        }

        return false;
    }


    /**
     * Returns whether this facade has any associated photos.
     */
    public boolean hasPhotos() {

        return hasPhotos(m_questions) || hasPhotos(m_inventoryText);
    }


    /**
     * Returns whether this feature has any associated photos
     */
    public boolean hasPhotos(ReviewFeature rf) {

        // Looks only at top-level questions whose rf feature id equals this feature's rf id. Texts
        // with a null feature id are skipped.
        for (ReviewText rt : m_questions) {

            Long rfFeatureId = rt.getRfFeatureId();

            if (rfFeatureId != null &&
                    rfFeatureId == rf.getRfId() &&
                    rt.hasPhotos())
                return true;
        }

        return false;
    }


    private boolean hasPhotos(List<ReviewText> qs) {

        for (ReviewText rt : qs) {

            if (rt.hasPhotos())
                return true;
            else if (rt.hasChildren()) {
                // Searches branches in the same way as hasComments: only the child branch that
                // matches the parent's response.
                if ((ReviewText.RESPONSE_OK == rt.getResponse() && hasPhotos(rt.getChildrenIfYes()))
                        ||
                        (ReviewText.RESPONSE_NOTOK == rt.getResponse() && hasPhotos(rt.getChildrenIfNo())))
                    return true;
            }
        }

        return false;
    }


    /**
     * Unlike hasPhotos, this collects photos from both child branches whatever the response, so
     * delete can find every file.
     */
    private void getAllPhotos(List<ReviewPhoto> retVal, List<ReviewText> qs) {

        for (ReviewText rt : qs) {

            retVal.addAll(rt.getPhotos());

            getAllPhotos(retVal, rt.getChildrenIfYes());
            getAllPhotos(retVal, rt.getChildrenIfNo());
        }
    }


    public boolean hasIssues() {

        // Steps through the questions with the adapter's first/next and returns true at the first
        // RESPONSE_NOTOK.
        ReviewTextAdapter rta = new ReviewTextAdapter(m_questions);

        for (ReviewText i = rta.first(); i != null; i = rta.next())
            if (i.getResponse() == ReviewText.RESPONSE_NOTOK)
                return true;

        return false;
    }


    public ReviewText getText(int seq) {

        // Returns null when no text was added with this sequence number.
        return m_seqText.get(seq);
    }


    public int getType() {

        return m_type;
    }


    public void setType(int type) {

        m_type = type;
    }


    public int getSeq() {

        return m_seq;
    }


    public void setSeq(int seq) {

        m_seq = seq;
    }
}

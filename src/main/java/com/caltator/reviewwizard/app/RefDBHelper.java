/*
 * Keeps the app's reference data in memory and in step with a SQLite database: categories,
 * facades, features, questions, inventory items, report types and tips. Each kind has a list
 * sorted by name, text or seq, plus an id map over the same objects. openDB creates or opens the
 * database through a RefDBHandle; when the handle reports a migration, it loads everything and
 * walks the version steps. Otherwise loadReferenceData must run before the getters, because the
 * getters read only the caches. The public insert, update and delete methods write the table row
 * and its link rows (question_facades, report_type_facades, inventory_facades, question_parents),
 * using a transaction where several rows are involved, and then patch the cached objects and put
 * them back in sort order. A status per row lets the update wrappers mark edited system rows as
 * amended, and the private merge routines change only rows still at system-initial.
 */
package com.caltator.reviewwizard.app;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.util.Log;

import com.caltator.reviewwizard.R;
import com.caltator.reviewwizard.app.DBException.RowExists;
import com.caltator.reviewwizard.app.DBException.RowNotFound;
import com.caltator.reviewwizard.app.ReviewConfig.EntryNotFound;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class RefDBHelper
{
    /**
     * Supplies DBHandle objects built from a context, a path, a name and a schema version; an
     * instance is handed over through setFactory.
     */
    public static interface DBHandleFactory
    {
        public DBHandle create( Context context, String path, String name, int version );
    }

    /**
     * Receives the writable database at the end of each openDB that gets through to the database,
     * the same object getDB returns afterwards.
     */
    public static interface DBOpenCallback
    {
        public void registerOpenDB( SQLiteDatabase db );
    }

    private static final String TAG = "com.caltator.reviewwizard.RefDBHelper";

    /**
     * Represents a lightweight facade model.
     */
    public static class Facade implements Comparable<Object>
    {
        /**
         * Identity is the id alone, so two Facade objects with the same id are equal even if name,
         * seq or type differ. This lets a copy made for editing find and remove the cached
         * instance from lists, and hashCode returns the same id to stay consistent.
         */
        @Override
        public boolean equals( Object oRhs )
        {
            boolean result = false;
            if( oRhs != null && oRhs instanceof Facade )
            {
                Facade rhs = (Facade) oRhs;
                if( id == rhs.id )
                    result = true;
            }
            return result;
        }

        @Override
        public int hashCode( )
        {
            return id;
        }

        /**
         * Natural order is ascending id, by subtracting the ids. ReportType keeps its facades in a
         * TreeSet, so this order decides both their iteration order there and which facades count
         * as duplicates. Any object that is not a Facade raises ClassCastException.
         */
        @Override
        public int compareTo( Object rhs )
        {
            if( !(rhs instanceof Facade) )
                throw new ClassCastException( "Facade expected." );
            return id - ((Facade) rhs).id;
        }

        public String toString( )
        {
            return name;
        }

        public int id;
        public String name;
        /**
         * Holds one of the outer STATUS_ values, read from and written to the change_seq column.
         */
        public int status;
        /**
         * Key of the facade order: loadFacades reads rows ordered by seq, and insertFacade and
         * updateFacade place an entry before the first cached facade with a larger seq.
         */
        public int seq;
        public int type;

        public static final int STD  = 0;
        public static final int CONDENSED = 1;
    }

    /**
     * Orders by seq ascending, the same key m_facades is kept in; facades with equal seq compare
     * as equal.
     */
    public static class FacadeSortBySeq implements Comparator<Facade>
    {
        @Override
        public int compare( Facade lhs, Facade rhs )
        {
            return lhs.seq - rhs.seq;
        }
    }

    /**
     * Uses String.compareTo, which is case-sensitive and puts uppercase letters before lowercase
     * ones; a facade without a name raises NullPointerException here.
     */
    public static class FacadeSortByName implements Comparator<Facade>
    {
        @Override
        public int compare( Facade lhs, Facade rhs )
        {
            return lhs.name.compareTo( rhs.name );
        }
    }

    /**
     * Reference item that feature-type questions point to through question.feature_id. Equality,
     * hash and natural order all use the id only, as for Facade.
     */
    public static class Feature implements Comparable<Object>
    {
        @Override
        public boolean equals( Object oRhs )
        {
            boolean result = false;

            if( oRhs != null && oRhs instanceof Feature )
            {
                Feature rhs = (Feature) oRhs;
                if( id == rhs.id )
                    result = true;
            }


            return result;
        }

        @Override
        public int hashCode( )
        {
            return id;
        }

        @Override
        public int compareTo( Object rhs )
        {
            if( !(rhs instanceof Feature) )
                throw new ClassCastException( "Feature expected." );
            return id - ((Feature) rhs).id;
        }

        public String toString( )
        {
            return name;
        }

        public int id;
        public String name;
        public int status;
    }

    /**
     * Name order by String.compareTo, case-sensitive, as used for the cached feature list.
     */
    public static class FeatureSortByName implements Comparator<Feature>
    {
        @Override
        public int compare( Feature lhs, Feature rhs )
        {
            return lhs.name.compareTo( rhs.name );
        }
    }

    /**
     * One row of the tip_of_the_day table; getAllTipOfTheDay hands out the cached list of these.
     */
    public static class TipOfTheDay
    {
        public String text;
    }

    /**
     * Inventory item with the facades linked to it through inventory_facades rows (iid, fid).
     * Equality and order use the id only, so a copy with the same id stands for the cached object
     * in List.remove and similar calls.
     */
    public static class Inventory implements Comparable<Object>
    {

        @Override
        public boolean equals( Object oRhs )
        {
            boolean result = false;
            if( oRhs != null && oRhs instanceof Inventory )
            {
                Inventory rhs = (Inventory) oRhs;
                if( id == rhs.id )
                    result = true;
            }
            return result;
        }

        @Override
        public int hashCode( )
        {
            return id;
        }

        @Override
        public int compareTo( Object rhs )
        {
            if( !(rhs instanceof Inventory) )
                throw new ClassCastException( "Inventory expected." );
            return id - ((Inventory) rhs).id;
        }

        public String toString( )
        {
            return name;
        }

        public int                 id;
        public String              name;
        public int                 status;
        /**
         * Filled by loadInventoryFacades at load time. A successful update replaces the whole list
         * with the list object of the edited copy.
         */
        public List<Facade>        facades = new ArrayList<Facade>( );
    }

    public static class InventorySortByName implements Comparator<Inventory>
    {
        @Override
        public int compare( Inventory lhs, Inventory rhs )
        {
            return lhs.name.compareTo( rhs.name );
        }
    }

    /**
     * Report template whose id is the tid used in report_type_facades and question_facades and in
     * the review table's tid column. Its boolean options map to the 1/0 integer columns of
     * report_type.
     */
    public static class ReportType implements Comparable<Object>
    {

        @Override
        public boolean equals( Object oRhs )
        {
            boolean result = false;
            if( oRhs != null && oRhs instanceof ReportType )
            {
                ReportType rhs = (ReportType) oRhs;
                if( id == rhs.id )
                    result = true;
            }
            return result;
        }

        @Override
        public int hashCode( )
        {
            return id;
        }

        @Override
        public int compareTo( Object rhs )
        {
            if( !(rhs instanceof ReportType) )
                throw new ClassCastException( "ReportType expected." );
            return id - ((ReportType) rhs).id;
        }

        public String toString( )
        {
            return name;
        }

        public int             id;
        public String          name;
        public int             status;
        /**
         * TreeSet ordered by Facade.compareTo: facades iterate in id order, and adding one whose
         * id is already present changes nothing.
         */
        public TreeSet<Facade> facades       = new TreeSet<Facade>( );
        /**
         * preface, appendix and their titles, as well as pdfTitle and pdfGraphicFile, are written
         * as empty strings when null. The nullable text columns come back as null only when the
         * column is NULL.
         */
        public String          preface;
        public boolean         prefaceIncluded;
        public String          appendix;
        public boolean         appendixIncluded;
        public boolean         pdfScaleImages;
        public boolean         pdfSignature;
        public boolean         pdfSummary;
        public boolean         pdfSummaryIsComments;
        public boolean         pdfImagesInComments;
        public boolean         pdfFacadeNewPage;
        public boolean         pdfInventory;
        public String          pdfTitle;
        public int             pdfGraphicOrientation;
        public String          pdfGraphicFile;
        public int             pdfGraphicSize;
        public boolean         pdfGraphicEnabled;
        public boolean         pdfIncRequiredToFix;
        public boolean         pdfIncTenantBox;
        public boolean         pdfSmallImages;
        public String          prefaceTitle;
        public String          appendixTitle;

    }

    /**
     * Grouping for facade-type questions, stored as question.category_id; compared and hashed by
     * id.
     */
    public static class Category implements Comparable<Object>
    {
        @Override
        public boolean equals( Object oRhs )
        {
            boolean result = false;
            if( oRhs != null && oRhs instanceof Category )
            {
                Category rhs = (Category) oRhs;
                if( id == rhs.id )
                    result = true;
            }
            return result;
        }

        @Override
        public int hashCode( )
        {
            return id;
        }

        @Override
        public int compareTo( Object rhs )
        {
            if( !(rhs instanceof Category) )
                throw new ClassCastException( "Category expected." );
            return id - ((Category) rhs).id;
        }

        public String toString( )
        {
            return name;
        }

        public int    id;
        public String name;
        public int    status;

    }

    /**
     * A question row plus its links: an optional parent from question_parents and report
     * type/facade pairs from question_facades. Equality, hash and order use the id only.
     */
    public static class Question implements Comparable
    {
        @Override
        public boolean equals( Object oRhs )
        {
            boolean result = false;
            if( oRhs != null && oRhs instanceof Question )
            {
                Question rhs = (Question) oRhs;
                if( id == rhs.id )
                    result = true;
            }
            return result;
        }

        @Override
        public int hashCode( )
        {
            return id;
        }

        @Override
        public int compareTo( Object rhs )
        {
            if( !(rhs instanceof Question) )
                throw new ClassCastException( "Question expected." );
            return id - ((Question) rhs).id;
        }

        public String toString( )
        {
            return text;
        }

        public int                 id;
        public String              text;
        public String              helpText;
        /**
         * When loaded, category is set only for facade-type questions and feature only for
         * feature-type ones. On insert and update, a feature with no pairs selects the feature
         * type, so which of these fields is filled decides the type.
         */
        public Category            category;
        public Feature             feature;
        /**
         * Question this one depends on, stored in question_parents under this question's id.
         * parentAppliesIfYes is written as applies_if_yes 1 or 0.
         */
        public Question            parentQuestion;
        public boolean             parentAppliesIfYes;
        /**
         * Report type and facade pairs, sorted by tid then fid after loading. Equality on both ids
         * lets containsAll and removeAll match pairs that were built elsewhere.
         */
        public List<LightweightMapping> reportFacades = new ArrayList<LightweightMapping>( );
        public int                 status;
        /**
         * TYPE_FACADE or TYPE_FEATURE. The field is private, yet the outer class reads and sets it
         * on every load, insert and update.
         */
        private int                type;
    }

    /**
     * Pair of a report type id (tid) and a facade id (fid), matching one question_facades row
     * apart from its question id.
     */
    public static class LightweightMapping implements Comparable<Object>
    {
        @Override
        public boolean equals( Object oRhs )
        {
            boolean result = false;
            if( oRhs != null && oRhs instanceof LightweightMapping )
            {
                LightweightMapping rhs = (LightweightMapping) oRhs;
                if( fid == rhs.fid && tid == rhs.tid )
                    result = true;
            }
            return result;
        }

        /**
         * The sum of the two ids keeps hashing consistent with equals. Pairs such as tid 1/fid 2
         * and tid 2/fid 1 share a hash, and equals then tells them apart.
         */
        @Override
        public int hashCode( )
        {
            return tid + fid;
        }

        // ordered by report type first, then facade
        @Override
        public int compareTo( Object rhs )
        {
            if( !(rhs instanceof LightweightMapping) )
                throw new ClassCastException( "LightweightMapping expected." );
            LightweightMapping r = (LightweightMapping) rhs;
            // Example: tid 2 with fid 9 sorts before tid 3 with fid 1; when tid is equal, fid
            // alone decides.
            return tid != r.tid ? tid - r.tid : fid - r.fid;

        }

        public int fid;
        public int tid;

        public String toString( )
        {
            return "tid = " + Integer.toString( tid ) + " fid = " + Integer.toString( fid );
        }
    }

    // data members and functions
    private List<Facade>                 m_facades;
    /**
     * Sorted caches handed out by the getAll methods: facades by seq, and categories, features,
     * inventory and report types by name, questions by text. The map of each gives id lookup over
     * the same objects, so every change has to touch a list and its map together.
     */
    private List<Feature>                m_features;
    private List<Category>               m_categories;
    private List<Question>               m_questions;
    private List<Inventory>              m_inventory;
    private List<ReportType>             m_reportTypes;
    /**
     * Kept in query order. loadReferenceData does not clear it, but loadTipOfTheDay replaces it
     * whenever a full load runs.
     */
    private List<TipOfTheDay>            m_tipOfTheDay;
    private Map<Integer, Facade>         m_facadesMap;
    private Map<Integer, Feature>        m_featuresMap;
    private Map<Integer, Question>       m_questionsMap;
    private Map<Integer, Inventory>      m_inventoryMap;
    /**
     * Facade id to the inventory items linked to that facade. getInventoryByFacade adds empty
     * entries on demand, and the add and remove mapping helpers edit the lists in place.
     */
    private Map<Integer, List<Inventory>> m_inventoryFacadeMap;
    private Map<Integer, ReportType>     m_reportTypesMap;
    private Map<Integer, Category>       m_categoriesMap;

    /**
     * Writable database from the RefDBHandle; null before the first successful open and after
     * close.
     */
    private SQLiteDatabase m_db;
    private String         m_dbName, m_dbPath;
    private Context        m_context;
    /**
     * Configuration backed by this helper. openDB and loadReferenceData create it, performLoad
     * loads it, and getConfig creates and loads one only when none exists.
     */
    private ReviewConfig   m_config;
    /**
     * Schema version given to the RefDBHandle that openDB creates when no handle was supplied.
     */
    private int            m_version;

    /**
     * Called in registration order at the end of each openDB that reaches the database.
     */
    private List<DBOpenCallback> m_callbacks;

    /**
     * The value SQLiteDatabase.insert returns when a row could not be inserted. The insert and
     * update methods also use it to mark a local sqlOK as failed.
     */
    private static final int SQL_FAILURE = -1;

    /**
     * Schema version used by the constructor that takes no version.
     */
    static private final int DB_VERSION                = 6;

    // question types
    private static final int TYPE_FACADE   = 1;
    /**
     * Values of question.type. A question with a feature and no report facades is stored as
     * TYPE_FEATURE, and any other question as TYPE_FACADE.
     */
    private static final int TYPE_FEATURE  = 2;


    /**
     * Created lazily by openDB from path, name and version, unless a constructor or setRefHandle
     * supplied one first.
     */
    private RefDBHandle m_refDbHandle;
    private ReviewDBHandle m_reviewDbHandle;
    private DBHandleFactory m_dbHandleFactory;

    /**
     * Row status kept in each table's change_seq column. The public update wrappers move
     * SYSTEM_INITIAL rows to SYSTEM_AMENDED, and the public insert methods write CLIENT_ADDITION.
     * The merge routines treat SYSTEM_DELETED entries as delete requests and act only on rows
     * still at SYSTEM_INITIAL.
     */
    public static final int STATUS_SYSTEM_INITIAL   = 0;
    public static final int STATUS_SYSTEM_AMENDED   = 1;
    public static final int STATUS_CLIENT_ADDITION  = 2;
    public static final int STATUS_SYSTEM_DELETED   = 3;

    /**
     * Stores the settings only and uses DB_VERSION. Nothing touches the database until openDB or
     * getDB runs.
     */
    public RefDBHelper( Context context, String dbPath, String dbName )
    {
        m_context = context;
        m_callbacks = new ArrayList<DBOpenCallback>( );
        m_version = DB_VERSION;

        this.m_dbPath = dbPath;
        this.m_dbName = dbName;
    }

    /**
     * Same as the previous constructor, but with an explicit schema version for the RefDBHandle
     * that openDB creates.
     */
    public RefDBHelper( Context context, int version, String dbPath, String dbName )
    {
        m_context = context;
        m_callbacks = new ArrayList<DBOpenCallback>( );
        m_version = version;

        this.m_dbPath = dbPath;
        this.m_dbName = dbName;
    }

    /**
     * Takes a ready RefDBHandle, so openDB uses it instead of building one. The path and name are
     * still used to locate stale upgrade files.
     */
    public RefDBHelper( Context context, RefDBHandle handle, int version, String dbPath, String dbName )
    {
        m_context = context;
        m_callbacks = new ArrayList<DBOpenCallback>( );
        m_refDbHandle = handle;
        m_version = version;

        this.m_dbPath = dbPath;
        this.m_dbName = dbName;
    }

    public void setFactory( DBHandleFactory value )
    {
        m_dbHandleFactory = value;
    }

    /**
     * Opens on first use and reopens when the handle reports it is no longer open, as after close.
     * If openDB failed with an IOException or SQLiteException before any database was opened, null
     * is returned.
     */
    public SQLiteDatabase getDB( )
    {
        if( m_db == null )
        {
            openDB( );
        }

        if( m_db != null && !m_db.isOpen( ) )
            openDB( );

        return m_db;
    }

    /**
     * A callback registered after an open is not called for that open; it first runs at the next
     * openDB.
     */
    public void registerForDBOpen( DBOpenCallback cb )
    {
        m_callbacks.add( cb );
    }

    public DBHandle getRefHandle( )
    {
        return m_refDbHandle;
    }

    public DBHandle getReviewHandle( )
    {
        return m_reviewDbHandle;
    }

    public void setRefHandle( RefDBHandle handle )
    {
        m_refDbHandle = handle;
    }

    public void setReviewHandle( ReviewDBHandle handle )
    {
        m_reviewDbHandle = handle;
    }

    /**
     * Has to succeed before any load or mutation, since the loaders and mutators work on m_db
     * directly.
     */
    public void openDB( )
    {
        Log.i( TAG, "Database opening..." );

        // The whole open runs under the helper's lock, so handle creation, opening, config
        // creation, migration and callbacks cannot interleave with other synchronized work on this
        // helper.
        synchronized( this )
        {
            if( m_refDbHandle == null )
                m_refDbHandle = new RefDBHandle( m_context,
                                                 m_dbPath,
                                                 m_dbName,
                                                 m_version );

            try
            {
                // createDatabase runs on every open. On IOException the method logs and returns,
                // leaving m_db as it was and calling no callback.
                m_refDbHandle.createDatabase( );
            }
            catch( IOException ex )
            {
                Log.e( TAG, ex.getMessage( ) );
                return;
            }

            try
            {
            m_refDbHandle.openDatabase( );
            }
            catch( SQLiteException ex )
            {
                Log.e( TAG, ex.getMessage( ) );
                return;
            }
            catch( IOException ex )
            {
                Log.e( TAG, ex.getMessage( ) );
                return;
            }
            // The writable database becomes the shared m_db only after both the create and the
            // open step succeeded.
            m_db = m_refDbHandle.getWritableDatabase( );


            // A fresh, unloaded config on every open. It gets loaded only through performLoad or,
            // if m_config is null, through getConfig.
            m_config = new ReviewConfig( this );

            // When the handle reports no migration, no reference data is loaded here, and callers
            // have to call loadReferenceData before using the getters.
            if( m_refDbHandle.migrateRequired( ) )
            {
                // we need to load up all data before migrating
                performLoad( );

                migrateDatabase( );
            }

            // notify all registered callbacks
            for( DBOpenCallback cb : m_callbacks )
                cb.registerOpenDB( m_db );
        }

        Log.i( TAG, "Database open complete." );
    }

    /**
     * Walks each version after the handle's old version, up to and including its new one; for old
     * 4 and new 6 it runs 5, then 6. Each step runs the schema changes. Only when an upgrade file
     * exists for that version are its data upgrade applied and the versioned file deleted.
     */
    private void migrateDatabase( )
    {
        for( int curVer = m_refDbHandle.oldVersion( ) + 1;
             curVer <= m_refDbHandle.newVersion( );
             ++curVer)
        {

            performSchemaChanges( curVer );

            if( upgradeFileExists( curVer ) )
            {
                performDataUpgrade( curVer );

                removeStaleDb( curVer );
            }

        }
    }

    private void removeStaleDb( int curVer )
    {
        // The stale file name puts the version between path and name: with path "db/", version 5
        // and name "ref.db" it is "db/5.ref.db".
        String file = m_dbPath + Integer.toString( curVer ) + "." + m_dbName;

        File fileHandle = new File( file );

        if( fileHandle.exists( ) )
        {
            fileHandle.delete( );
        }
    }

    private void performSchemaChanges( int curVer )
    {
    }

    private void performDataUpgrade( int version )
    {
    }

    /**
     * Applies an upgrade list id by id against the cache. A SYSTEM_DELETED entry deletes a cached
     * row still at SYSTEM_INITIAL. A SYSTEM_INITIAL entry rewrites a matching SYSTEM_INITIAL row,
     * or inserts when the id is unknown. Any other combination is skipped, so a row the user
     * amended (status 1) or added (status 2) stays as it is. Errors per entry are swallowed, so
     * later entries are still processed.
     */
    private void mergeCategories( List<Category> upgrade )
    {
        //no upgrades, no need to proceed
        if( upgrade.size( ) == 0 )
            return;

        Category existing;

        for( Category i : upgrade )
        {
            // Looks in the cache, not the table, so performLoad must have run first, as openDB
            // ensures before migrating.
            existing = getCategory( i.id );

            if( i.status == STATUS_SYSTEM_DELETED && existing != null &&
                existing.status == STATUS_SYSTEM_INITIAL )
                try
                {
                    deleteCategory( i.id );
                }
                catch (RowNotFound e )
                {
                    //do nothing
                }
                catch ( RowExists e )
                {
                    //do nothing
                }
                catch ( SQLiteException ex )
                {
                    // do nothing
                }

            else if( i.status == STATUS_SYSTEM_INITIAL && existing != null &&
                     existing.status == STATUS_SYSTEM_INITIAL )
            {
                try
                {
                    updateCategory( i );
                }
                catch ( RowNotFound rowNotFound )
                {
                    //do nothing
                }
                catch ( SQLiteException ex )
                {
                    // do nothing
                }
            }

            else if( i.status == STATUS_SYSTEM_INITIAL && existing == null )
            { insertCategory( i ); }
        }
    }

    /**
     * Same per-id rules as mergeCategories, applied to features. deleteFeature refuses features
     * still named by a question, and that RowExists is ignored, so such a feature stays.
     */
    private void mergeFeatures( List<Feature> upgrade )
    {
        //no upgrades, no need to proceed
        if( upgrade.size( ) == 0 )
            return;

        Feature existing;

        for( Feature i : upgrade )
        {
            existing = getFeature( i.id );

            if( i.status == STATUS_SYSTEM_DELETED && existing != null &&
                existing.status == STATUS_SYSTEM_INITIAL )
                try
                {
                    deleteFeature( i.id );
                }
                catch ( RowNotFound rowNotFound )
                {
                    //do nothing
                }
                catch ( RowExists rowExists )
                {
                    //do nothing
                }
                catch ( SQLiteException e )
                {
                    // do nothing
                }
            else if( i.status == STATUS_SYSTEM_INITIAL && existing != null &&
                     existing.status == STATUS_SYSTEM_INITIAL )
            {
                try
                {
                    updateFeature( i );
                }
                catch ( RowNotFound ex )
                {
                    //do nothing
                }
                catch ( SQLiteException ex )
                {
                    //do nothing
                }
            }
            else if( i.status == STATUS_SYSTEM_INITIAL && existing == null)
            { insertFeature( i ); }
        }
    }

    /**
     * Same rules for facades. deleteFacade refuses facades still linked from question_facades or
     * report_type_facades, and that RowExists is ignored, so such a facade stays.
     */
    private void mergeFacades(List<Facade> upgrade)
    {
        //no upgrades; no need to proceed
        if (upgrade.size() == 0)
            return;

        Facade existing;

        for( Facade i : upgrade )
        {
            existing = getFacade( i.id );

            if( i.status == STATUS_SYSTEM_DELETED && existing != null &&
                existing.status == STATUS_SYSTEM_INITIAL)
                try
                {
                    deleteFacade(i.id);
                }
                catch ( RowNotFound rowNotFound )
                {
                    //do nothing
                }
                catch ( RowExists rowExists )
                {
                    //do nothing
                }
                catch ( SQLiteException e )
                {
                    // do nothing
                }
            else if( i.status == STATUS_SYSTEM_INITIAL &&
                     existing != null && existing.status == STATUS_SYSTEM_INITIAL )
            {
                try
                {
                    updateFacade(i);
                }
                catch ( RowNotFound ex )
                {
                    //do nothing
                }
                catch ( SQLiteException ex )
                {
                    //do nothing
                }
            }
            else if( i.status == STATUS_SYSTEM_INITIAL && existing == null)
            { insertFacade(i); }
        }
    }

    /**
     * Same rules for inventory items. An update goes through updateInventoryRec with the cached
     * item, so the inventory_facades rows and per-facade lists are rebuilt from the upgrade
     * entry's facades.
     */
    private void mergeInventory(List<Inventory> upgrade)
    {
        //no upgrades, no need to proceed
        if( upgrade.size( ) == 0 )
            return;

        Inventory existing;
        for (Inventory i : upgrade)
        {
            existing = getInventory(i.id);

            if( i.status == STATUS_SYSTEM_DELETED && existing != null &&
                existing.status == STATUS_SYSTEM_INITIAL)
                try
                {
                    deleteInventory(i.id);
                }
                catch ( RowNotFound rowNotFound )
                {
                    //do nothing
                }
                catch ( SQLiteException e )
                {
                    // do nothing
                }
            else if( i.status == STATUS_SYSTEM_INITIAL && existing != null &&
                     existing.status == STATUS_SYSTEM_INITIAL )
            {
                // the facades are held in a lookup table, so a full record update is needed
                try
                {
                    updateInventoryRec( i, existing );
                }
                catch (RowNotFound rowNotFound)
                {
                    //do nothing
                }
                catch ( SQLiteException e )
                {
                    // do nothing
                }
            }
            else if( i.status == STATUS_SYSTEM_INITIAL && existing == null)
            { insertInventoryRec(i); }
        }
    }

    /**
     * Same per-id rules for questions, with one addition: a delete refused because another
     * question still names this one as parent is retried after the main loop. By then, children
     * deleted in the same list have removed their question_parents rows.
     */
    private void mergeQuestions(List<Question> upgrade)
    {
        //no upgrades, no need to proceed
        if( upgrade.size( ) == 0 )
            return;


        // Questions whose delete raised RowExists on the first pass.
        List<Question> parentQs = new ArrayList<Question>( );
        Question       existing;

        for( Question i : upgrade )
        {
            existing = getQuestion( i.id );

            if( i.status == STATUS_SYSTEM_DELETED && existing != null &&
                existing.status == STATUS_SYSTEM_INITIAL )
                try
                { deleteQuestion( i.id ); }
                catch ( RowNotFound rowNotFound )
                {
                    //do nothing
                }
                catch( RowExists ex )
                {
                    // parent still referenced - retry once the others are done
                    parentQs.add( i );
                }
                catch ( SQLiteException e )
                {
                    // do nothing
                }
            else if( i.status == STATUS_SYSTEM_INITIAL &&
                     existing != null && existing.status == STATUS_SYSTEM_INITIAL )
            {
                try
                {
                    updateQuestionRec( i, existing );
                }
                catch (RowNotFound rowNotFound)
                {
                    //do nothing
                }
                catch ( SQLiteException e )
                {
                    // do nothing
                }
            }

            else if( i.status == STATUS_SYSTEM_INITIAL && existing == null )
            { insertQuestionRec( i ); }
        }
        // Example: when parent 10 comes before its child 11 in the list, 10 first raises
        // RowExists, then 11 is deleted together with its parent link, and the retry removes 10.
        // Only SQLiteException is caught here, so RowExists or RowNotFound raised on retry leaves
        // this method.
        for( Question i : parentQs )
        {
            try
            { deleteQuestion( i.id ); }
            catch ( SQLiteException e )
            {
                // do nothing
            }
        }
    }

    private boolean upgradeFileExists(int version)
    {
        return m_refDbHandle.upgradeFileExists( version );
    }

    // this function might get called multiple times
    private void performLoad( )
    {
        // Runs only while m_categories is null: once loaded, further calls do nothing until
        // loadReferenceData clears the caches.
        synchronized( this )
        {
            if( m_categories == null )
            {
                // Order matters. Facades come before report types, whose facade links resolve
                // through m_facadesMap. Categories, features and report types come before
                // questions, whose loaders resolve ids through those maps. Tips depend on nothing.
                loadCategories( );
                loadTipOfTheDay(  );
                loadFacades( );
                loadFeatures( );
                loadReportTypes( );
                reloadQuestions( );
                // config must be loaded before the inventory
                // so that the inventory is only loaded if required
                m_config.load( );

                boolean inventoryHidden = false;
                try
                {
                     // A missing entry leaves inventoryHidden false, so inventory loads by
                     // default. When it is true, the inventory list and both inventory maps are
                     // not rebuilt by this load.
                     inventoryHidden = m_config.getBoolean( "inventory_hidden" );
                }
                catch ( EntryNotFound entryNotFound )
                {
                    // do nothing
                }
                if ( !inventoryHidden )
                {
                    loadInventory( );
                    loadInventoryFacades( );
                }
            }
        }
    }

    /**
     * Nulls the cached lists and maps so the guard in performLoad lets a full reload run, and
     * replaces the config so that reload reads it afresh. Report types and tips are not cleared
     * here, because their loaders replace them anyway.
     */
    public void loadReferenceData( )
    {
        m_categories        = null;
        m_facades           = null;
        m_features          = null;
        m_questions         = null;
        m_inventory         = null;

        m_categoriesMap     = null;
        m_facadesMap        = null;
        m_featuresMap       = null;
        m_questionsMap      = null;
        m_inventoryMap      = null;
        m_inventoryFacadeMap= null;

        m_config = new ReviewConfig( this );
        performLoad( );
    }

    /**
     * Creates and loads a config only when none exists; a config that openDB created is returned
     * as it is, loaded or not.
     */
    public ReviewConfig getConfig( )
    {
        if( m_config == null )
        {
            m_config = new ReviewConfig( this );
            m_config.load( );
        }

        return m_config;
    }

    /**
     * Closes only the database and keeps every cache. The next getDB goes through openDB again,
     * which re-runs createDatabase and notifies the callbacks once more.
     */
    public void close( )
    {
        Log.i( TAG, "Database closing..." );

        synchronized( this )
        {
            if( m_db != null )
                m_db.close( );

            m_db = null;
        }

        Log.i( TAG, "Database close complete." );
    }

    public Context getContext( )
    {
        return m_context;
    }

    /**
     * Copies into a new list, so callers can reorder or shorten the result without disturbing the
     * cached name order. The Category objects inside are the cached ones, and the caches must
     * already be loaded.
     */
    public List<Category> getAllCategories( )
    {
        List<Category> retVal = new ArrayList<Category>( );
        retVal.addAll( m_categories );
        return retVal;
    }

    /**
     * Returns the cached list itself, not a copy, so changes made by the caller show up in later
     * calls.
     */
    public List<TipOfTheDay> getAllTipOfTheDay( )
    {
        return m_tipOfTheDay;
    }


    /**
     * Writes a category row. On success it stores the row id in the object and adds the object to
     * the list and the map. A positive id, as merges pass from upgrade entries, is written
     * explicitly; zero or less lets SQLite assign one.
     */
    private boolean insertCategory( Category category )
    {
        boolean result = false;
        if( category != null )
        {
            synchronized( this )
            {
                ContentValues content = new ContentValues( );
                if( category.id > 0 )
                    content.put( "id", category.id );
                content.put( "name", category.name );
                content.put( "change_seq", category.status );

                // SQLiteDatabase.insert reports failure as -1 instead of throwing, which is why
                // the result is compared with SQL_FAILURE.
                long sqlOK = m_db.insert( "category", null, content );

                if( sqlOK != SQL_FAILURE )
                {
                    Log.i(TAG, "Category inserted: id = " + sqlOK);

                    //we have to search to where new item needs to be inserted
                    category.id = (int) sqlOK;

                    // Inserts before the first cached category whose name is not smaller, keeping
                    // the list in name order. With [Apple, Cherry], Banana is greater than Apple
                    // and not greater than Cherry, so it goes in at index 1; a name greater than
                    // every cached name is appended.
                    boolean added = false;
                    int index = 0;
                    for (Category c : m_categories) {
                        if (category.name.compareTo(c.name) <= 0) {
                            m_categories.add(index, category);
                            added = true;
                            break;
                        }
                        ++index;
                    }

                    if (!added)
                        m_categories.add(category);

                    m_categoriesMap.put(category.id, category);
                }

                if( sqlOK != SQL_FAILURE )
                    result = true;
            }
        }

        return result;
    }

    /**
     *
     Adds a new entry to the category lookup table, returns true for
     successful operation
     @param category The new category
     */
    public boolean insertCategory( String category )
    {
        boolean result = false;
        if( category != null )
        {
            Category c   = new Category( );
            // Id 0 leaves the id to SQLite, and CLIENT_ADDITION means the merge routines never
            // update or delete the new row.
            c.id         = 0;
            c.status     = STATUS_CLIENT_ADDITION;
            c.name       = category;

            result = insertCategory( c );
        }
        return result;
    }

    /**
     * Removes the category entry with the specified ID.
     * Returns true if successful, else throws an exception
     * @param id A valid ID of an existing Category
     * @throws RowExists If there are any Questions still associated with this category
     * @throws RowNotFound If the specified ID doesn't exist
     * @return Boolean true for successful execution
     */
    public boolean deleteCategory( int id ) throws RowExists, RowNotFound
    {
        Log.i( TAG, "Category deleted: id = " + id );

        // Any question row that still names this category makes the method throw RowExists before
        // anything is changed.
        String SQL = "SELECT category_id FROM question where category_id = " + Integer.toString( id );

        synchronized( this )
        {
            Cursor c = null;
            try
            {
                // Goes through getDB, so this query can reopen a closed database, whereas the
                // delete below uses m_db directly.
                c = getDB( ).rawQuery( SQL, null );
                if( c.moveToFirst( ) )
                    throw new RowExists(
                            m_context.getResources( ).getString( R.string.strRowExists ) );

                Category category = getCategory( id );

                if( category == null )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );

                // The cache entries are removed first and the table row second; RowNotFound is
                // thrown when the table held no row with this id.
                m_categories.remove( category );
                m_categoriesMap.remove( id );

                int count = m_db.delete( "category", "id = " + id, null );

                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );

            }
            finally
            {
                if( c != null )
                    c.close( );
            }
        }

        return true;
    }

    /**
     * Returns a category object for the specified ID, or null
     * if it does not exist
     * @param id A valid category ID
     * @return Category for operation successful, null if category does not exist.
     */
    public Category getCategory( int id )
    {
        return m_categoriesMap.get( id );
    }

    /**
     * Updates an existing category entry.  Throws an exception
     * if there are any error conditions
     * @param category A category object with valid fields
     * @return The result of the operation
     * @throws RowNotFound If the category doesn't exist
     */
    private boolean updateCategory( Category category ) throws RowNotFound
    {
        if( category != null )
        {
            // Only name and status are written; the id in the WHERE clause selects the row.
            ContentValues content = new ContentValues( );
            content.put( "name", category.name );
            content.put( "change_seq", category.status );

            synchronized( this )
            {
                int count = m_db.update( "category",
                                         content,
                                         "id = " + category.id,
                                         null );

                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );

                Log.i(TAG, "Category updated: id = " + category.id);

                //update the category list, resorting as necessary
                m_categories.remove( category );

                // The earlier remove matches by id, so the same object is re-placed at its new
                // name position with the scan used in insertCategory. The map needs no change,
                // because it already maps the id to this object.
                boolean added = false;
                int index = 0;
                for( Category c : m_categories )
                {
                    if( category.name.compareTo( c.name ) <= 0 )
                    {
                        m_categories.add( index, category );
                        added = true;
                        break;
                    }
                    ++index;
                }

                if( !added )
                    m_categories.add( category );

                return true;
            }
        }

        return false;
    }

    /**
     * This wrapper function retrieves the stored category, makes the changes,
     * and passes it to the function that performs the update
     * @param id The category to update
     * @param category The new category name
     * @throws RowNotFound
     * @return A boolean that confirms successful operation
     */
    public boolean updateCategory(int id, String category) throws RowNotFound
    {
        boolean result;

        if( category == null )
            result = false;
        else
        {
            // Works on the cached object itself, so the new name and the raised status are in
            // place before the table is written.
            Category i = getCategory( id );
            if( i == null )
                throw new RowNotFound(
                        m_context.getResources( ).getString( R.string.strRowNotFound ) );


            // ensure locally active records aren't overwritten
            if( i.status == STATUS_SYSTEM_INITIAL )
                i.status = STATUS_SYSTEM_AMENDED;

            i.name = category;

            result = updateCategory( i );
        }

        return result;
    }

    /**
     * Same copy-on-read as getAllCategories. It depends on inventory having been loaded, and
     * performLoad skips that when the config hides inventory.
     */
    public List<Inventory> getAllInventory( )
    {
        List<Inventory> retVal = new ArrayList<Inventory>( );
        retVal.addAll( m_inventory );
        return retVal;
    }


    /**
     * Resets the caller's object to a client addition with no id. SQLite then assigns the id,
     * which is written back into the object, and the object becomes the cached instance.
     */
    public boolean insertInventory( Inventory ins )
    {
        boolean result = false;
        if( ins != null )
        {
            ins.status = STATUS_CLIENT_ADDITION;
            ins.id = 0;
            result = insertInventoryRec( ins );
        }

        return result;

    }

    /**
     * Inserts the inventory row and one inventory_facades row per facade in a single transaction.
     * If any step fails, the transaction is never marked successful, so endTransaction rolls back
     * every row and the caches are left untouched.
     */
    private boolean insertInventoryRec( Inventory ins )
    {
        boolean result = false;

        if( ins != null )
        {
            ContentValues content = new ContentValues( );

            content.put( "name", ins.name );
            content.put( "change_seq", ins.status );

            if( ins.id > 0 )
               content.put( "id", ins.id );

            synchronized( this )
            {
                try
                {
                    m_db.beginTransaction( );

                    long sqlOK = SQL_FAILURE;

                    // insertOrThrow makes a failed insert arrive as an exception; it is caught
                    // here and leaves sqlOK at SQL_FAILURE.
                    try
                    { sqlOK = m_db.insertOrThrow( "inventory", null, content ); }
                    catch ( SQLiteException ex )
                    {
                        // ignored
                    }

                    if( sqlOK != SQL_FAILURE )
                    {
                        //for facades we need to set the id before doing mappings
                        ins.id = (int) sqlOK;
                        // The new id is stored before the loop because each link row needs it as
                        // iid. The first link that fails stops the loop and marks the whole insert
                        // as failed.
                        for (Facade f : ins.facades)
                            if (!insertInvFacade(ins, f)) {
                                sqlOK = SQL_FAILURE;
                                break;
                            }
                    }

                    if( sqlOK != SQL_FAILURE )
                    {
                        // Marked successful only after the item row and all of its links were
                        // written.
                        m_db.setTransactionSuccessful( );

                        Log.i(TAG, "Inventory inserted: id = " + ins.id );

                        boolean added = false;
                        int index = 0;
                        for( Inventory i : m_inventory )
                        {
                            if( ins.name.compareTo( i.name ) <= 0 )
                            {
                                m_inventory.add( index, ins );
                                added = true;
                                break;
                            }

                            ++index;

                        }

                        if( !added )
                            m_inventory.add( ins );

                        m_inventoryMap.put( ins.id, ins );
                        // Adds the new item to the inventory list of each of its facades, so
                        // getInventoryByFacade sees it at once.
                        addInventoryMappings( ins );
                    }

                    if( sqlOK != SQL_FAILURE )
                        result = true;

                }
                finally
                {
                    m_db.endTransaction( );
                }

            }
        }

        return result;
    }

    /**
     * The caller's facade list is copied into the new item, so later changes to that list do not
     * affect it; passing null raises NullPointerException from addAll.
     */
    public boolean insertInventory(String inv, List<Facade> facades)
    {
        Inventory ins = new Inventory( );
        ins.status = STATUS_CLIENT_ADDITION;
        ins.id = 0;
        ins.name = inv;
        ins.facades.addAll( facades );

        return insertInventoryRec( ins );
    }

    /**
     * Builds a client-added report type from the arguments and inserts it. Its facades go into a
     * TreeSet, so duplicate ids collapse and the facades are linked in id order.
     */
    public boolean insertReportType(String name,            List<Facade> facades,
                                    String preface,         String prefaceTitle,
                                    boolean prefaceIncluded,String appendix,
                                    String appendixTitle,   boolean appendixIncluded,
                                    boolean pdfScaleImages, boolean pdfSmallImages,
                                    boolean pdfSignature,   boolean pdfSummary,
                                    boolean pdfSummaryIsComments, boolean pdfImagesInComments,
                                    boolean pdfInventory,   String  pdfTitle,
                                    int     pdfGraphicOrientation,String pdfGraphicFile,
                                    int     pdfGraphicSize, boolean pdfGraphicEnabled,
                                    boolean pdfIncRequiredToFix, boolean pdfIncTenantBox,
                                    boolean pdfFacadeNewPage)
    {
        ReportType ins = new ReportType( );
        ins.status = STATUS_CLIENT_ADDITION;
        ins.id = 0;
        ins.name = name;

        ins.preface = preface;
        ins.prefaceTitle = prefaceTitle;
        ins.prefaceIncluded = prefaceIncluded;
        ins.appendix = appendix;
        ins.appendixTitle = appendixTitle;
        ins.appendixIncluded = appendixIncluded;

        ins.pdfScaleImages = pdfScaleImages;
        ins.pdfSmallImages = pdfSmallImages;
        ins.pdfSignature = pdfSignature;
        ins.pdfSummary = pdfSummary;
        ins.pdfSummaryIsComments = pdfSummaryIsComments;
        ins.pdfImagesInComments = pdfImagesInComments;

        ins.pdfInventory = pdfInventory;
        ins.pdfTitle = pdfTitle;
        ins.pdfGraphicOrientation = pdfGraphicOrientation;
        ins.pdfGraphicFile = pdfGraphicFile;
        ins.pdfGraphicSize = pdfGraphicSize;
        ins.pdfGraphicEnabled = pdfGraphicEnabled;
        ins.pdfIncRequiredToFix = pdfIncRequiredToFix;
        ins.pdfIncTenantBox = pdfIncTenantBox;
        ins.pdfFacadeNewPage = pdfFacadeNewPage;

        ins.facades.addAll( facades );

        return insertReportTypeRec( ins );
    }


    /**
     * Inserts a Report Type entry with optional reference to lightweight facades entry.
     * Returns false on failure.
     * @param insert is the fully specified report type object requiring insertion
     * @return boolean result for operation success
     */
    private boolean insertReportTypeRec( ReportType insert )
    {
        boolean result = false;

        if( insert != null )
        {
            // Null strings are written as empty strings and booleans as 1 or 0.
            // updateReportTypeRec writes the same encoding, and loadReportTypes reads the flags
            // back as greater than 0.
            ContentValues content = new ContentValues( );

            if( insert.name == null )
                content.put( "name", "" );
            else
                content.put( "name", insert.name );

            content.put( "change_seq", insert.status );

            if( insert.preface == null )
                content.put( "preface", "" );
            else
                content.put( "preface", insert.preface );

            if( insert.prefaceTitle == null )
                content.put( "preface_title", "" );
            else
                content.put( "preface_title", insert.prefaceTitle );

            content.put( "preface_included", insert.prefaceIncluded ? 1 : 0 );

            if( insert.appendix == null )
                content.put( "appendix", "" );
            else
                content.put( "appendix", insert.appendix );

            if( insert.appendixTitle == null )
                content.put( "appendix_title", "" );
            else
                content.put( "appendix_title", insert.appendixTitle );

            content.put( "appendix_included", insert.appendixIncluded ? 1 : 0 );

            content.put( "pdf_scale_images", insert.pdfScaleImages ? 1 : 0 );
            content.put( "pdf_small_images", insert.pdfSmallImages ? 1 : 0 );
            content.put( "pdf_signature", insert.pdfSignature ? 1 : 0 );
            content.put( "pdf_summary", insert.pdfSummary ? 1 : 0 );
            content.put( "pdf_summary_is_comments", insert.pdfSummaryIsComments ? 1 : 0 );
            content.put( "pdf_images_in_comments",  insert.pdfImagesInComments ? 1 : 0 );
            content.put( "pdf_inventory", insert.pdfInventory ? 1 : 0 );

            if( insert.pdfTitle == null )
                content.put( "pdf_title", "" );
            else
                content.put( "pdf_title", insert.pdfTitle );
            
            content.put( "pdf_graphic_orientation",insert.pdfGraphicOrientation );

            if( insert.pdfGraphicFile == null )
                content.put( "pdf_graphic_file",  "" );
            else
                content.put( "pdf_graphic_file",insert.pdfGraphicFile );

            content.put( "pdf_graphic_size", insert.pdfGraphicSize );
            content.put( "pdf_graphic_enabled", insert.pdfGraphicEnabled ? 1 : 0 );

            content.put( "pdf_inc_required_to_fix", insert.pdfIncRequiredToFix ? 1 : 0 );
            content.put( "pdf_inc_tenant_box", insert.pdfIncTenantBox ? 1 : 0 );
            content.put( "pdf_facade_new_page", insert.pdfFacadeNewPage ? 1 : 0 );

            // A positive id is kept, as merges need; otherwise SQLite assigns one.
            if( insert.id > 0 )
                content.put( "id", insert.id );

            synchronized( this )
            {
                try
                {
                    m_db.beginTransaction( );

                    long sqlOK = SQL_FAILURE;

                    try
                    { sqlOK = m_db.insertOrThrow( "report_type", null, content ); }
                    catch ( SQLiteException ex )
                    {
                        // ignored
                    }

                    // Returning inside the try still runs the finally, so the transaction is ended
                    // without being marked successful.
                    if( sqlOK == SQL_FAILURE )
                        return result;

                    //for facades we need to set the id before doing mappings
                    insert.id = (int) sqlOK;
                    // Each facade gets a report_type_facades row with this tid. The first failure
                    // stops the loop, and the report_type row is rolled back together with the
                    // links written so far.
                    for( Facade f : insert.facades )
                        if( !insertReportTypeFacade( insert, f ) )
                        {
                            sqlOK = SQL_FAILURE;
                            break;
                        }

                    if( sqlOK != SQL_FAILURE )
                    {
                        m_db.setTransactionSuccessful( );

                        Log.i(TAG, "Report Type inserted: id = " + insert.id );

                        boolean added = false;
                        int index = 0;
                        for( ReportType i : m_reportTypes )
                        {
                            if( insert.name.compareTo( i.name ) <= 0 )
                            {
                                m_reportTypes.add( index, insert );
                                added = true;
                                break;
                            }

                            ++index;

                        }

                        if( !added )
                            m_reportTypes.add( insert );

                        m_reportTypesMap.put( insert.id, insert );
                    }

                    if( sqlOK != SQL_FAILURE )
                        result = true;

                }
                finally
                {
                    m_db.endTransaction( );
                }

            }
        }

        return result;
    }


    /**
     * Removes the inventory entry with the specified ID.
     * Returns true if successful, else throws an ex
     * @param id A valid ID of an existing Inventory
     * @throws RowNotFound If the specified ID doesn't exist
     * @return Boolean true for successful execution
     */
    public boolean deleteInventory( int id ) throws RowExists, RowNotFound
    {
        Log.i( TAG, "Inventory deleted: id = " + id );

        // The existence check reads the cache only and runs before the lock is taken.
        Inventory inventory = getInventory( id );
        if( inventory == null )
            throw new RowNotFound(
                    m_context.getResources( ).getString( R.string.strRowNotFound ) );

        synchronized( this )
        {
            // No transaction here: the cache entry, the per-facade lists and the inventory_facades
            // rows are all gone before the inventory row itself is deleted.
            m_inventory.remove( inventory );
            m_inventoryMap.remove( id );

            // its facade links go too, from the per-facade lists and from inventory_facades
            if( !inventory.facades.isEmpty( ) )
            {
                removeInvMapFacades( inventory );
                deleteInvFacades( inventory );
            }

            int count = m_db.delete("inventory", "id = " + id, null);
            if( count <= 0 )
                throw new RowNotFound(
                        m_context.getResources( ).getString( R.string.strRowNotFound ) );

            return true;
        }
    }

    /**
     * Returns an inventory object for the specified id, or null
     * if it does not exist
     * @param id A valid inventory id
     * @return The specified inventory, null if inventory does not exist.
     */
    public Inventory getInventory(int id)
    {
        return m_inventoryMap.get( id );
    }

    /**
     * Returns a Report Type object for the specified id, or null
     * if it does not exist
     * @param id A valid report type id
     * @return The specified report type, null if report type does not exist.
     */
    public ReportType getReportType( int id )
    {
        return m_reportTypesMap.get( id );
    }

    /**
     * Returns a copy of the inventory object for the specified id, or null
     * if it does not exist
     * @param id A valid inventory id
     * @return An Inventory containing an independant copy of the originally associated inventory
     */
    public Inventory getInventoryForUpdate(int id)
    {
        Inventory retVal = null;


        Inventory i = m_inventoryMap.get( id );
        if( i != null )
        {
            retVal = new Inventory( );
            retVal.id = id;
            retVal.name = i.name;
            retVal.status = i.status;
            // A new list holding the same Facade objects, so the caller can add or remove facades
            // on the copy without touching the cache until updateInventory writes it back.
            retVal.facades.addAll( i.facades );
        }

        return retVal;
    }

    /**
     * Copies every field in the same way as getInventoryForUpdate. It uses a new TreeSet holding
     * the cached Facade objects, so an editor can change the copy freely until updateReportType
     * writes it back.
     */
    public ReportType getReportTypeForUpdate( int id )
    {
        ReportType retVal = null;


        ReportType i = m_reportTypesMap.get( id );
        if( i != null )
        {
            retVal = new ReportType( );
            retVal.id = id;
            retVal.name = i.name;
            retVal.status = i.status;
            retVal.facades.addAll( i.facades );
            retVal.preface = i.preface;
            retVal.prefaceTitle = i.prefaceTitle;
            retVal.prefaceIncluded = i.prefaceIncluded;
            retVal.appendix = i.appendix;
            retVal.appendixTitle = i.appendixTitle;
            retVal.appendixIncluded = i.appendixIncluded;
            retVal.pdfScaleImages = i.pdfScaleImages;
            retVal.pdfSmallImages = i.pdfSmallImages;
            retVal.pdfSignature = i.pdfSignature;
            retVal.pdfSummary = i.pdfSummary;
            retVal.pdfSummaryIsComments = i.pdfSummaryIsComments;
            retVal.pdfImagesInComments = i.pdfImagesInComments;
            retVal.pdfInventory = i.pdfInventory;
            retVal.pdfTitle = i.pdfTitle;
            retVal.pdfGraphicOrientation = i.pdfGraphicOrientation;
            retVal.pdfGraphicFile = i.pdfGraphicFile;
            retVal.pdfGraphicSize = i.pdfGraphicSize;
            retVal.pdfGraphicEnabled = i.pdfGraphicEnabled;
            retVal.pdfIncRequiredToFix = i.pdfIncRequiredToFix;
            retVal.pdfIncTenantBox = i.pdfIncTenantBox;
            retVal.pdfFacadeNewPage = i.pdfFacadeNewPage;
        }

        return retVal;
    }

    /**
     * Returns the list of Inventories for the specified facade; an empty list
     * is created and registered if none exists yet
     * @param f A valid facade object
     * @return A list of inventories associated to the specified facade, never null
     */
    public List<Inventory> getInventoryByFacade(Facade f )
    {
        // Returns the live list from m_inventoryFacadeMap, so adding to or removing from it
        // changes the cache. addInventoryMappings and removeInvMapFacades rely on this.
        List<Inventory> retVal = m_inventoryFacadeMap.get( f.id );

        if( retVal == null )
        {
            retVal = new ArrayList<Inventory>( );
            m_inventoryFacadeMap.put( f.id, retVal );
        }

        return retVal;
    }

    /**
     * Because the facades list is stored in a separate lookup table,
     * we want to clear that out each time
     * @param i Is a valid inventory object that is being updated
     * @param storedI The inventory object that is currently in the db
     * @return boolean result to confirm success for operation
     * @throws RowNotFound If the update relies on a non-existent entry
     */
    private boolean updateInventoryRec(Inventory i, Inventory storedI) throws RowNotFound
    {
        boolean result = false;

        if( i != null && storedI != null )
        {
            // Snapshot of the cached item, taken before anything changes. If the update fails,
            // this copy, not storedI, is put back into the list and the facade lists.
            Inventory oldI = getInventoryForUpdate( i.id );

            ContentValues content = new ContentValues( );
            if( i.name == null )
                content.put( "name", "" );
            else
                content.put( "name", i.name );

            content.put( "change_seq", i.status );

            synchronized( this )
            {
                // 0 means nothing has failed yet. Any failing step sets SQL_FAILURE, and that flag
                // decides in the finally block between the committed path and restoring the
                // snapshot.
                long sqlOK = 0;
                try
                {
                    m_db.beginTransaction( );

                    // storedI leaves the sorted list here and returns at its new name position
                    // only on success.
                    m_inventory.remove( storedI );

                    // remove stale facade mappings
                    if( !storedI.facades.isEmpty( ) )
                        try
                        {
                            // Old links leave both the per-facade lists and the table.
                            // deleteInvFacades raises RowNotFound when the table held no links for
                            // the item, and that is ignored.
                            removeInvMapFacades( storedI );
                            deleteInvFacades( i );
                        }
                        catch ( RowNotFound rowNotFound )
                        { }

                    // A missing row sets the failure flag before throwing, so the finally both
                    // rolls back and restores the snapshot, while RowNotFound still reaches the
                    // caller.
                    int count = m_db.update("inventory",
                                            content,
                                            "id = " + i.id,
                                            null);
                    if( count <= 0 )
                    {
                        sqlOK = SQL_FAILURE;
                        throw new RowNotFound(
                                m_context.getResources( ).getString( R.string.strRowNotFound ) );
                    }

                    storedI.name = i.name;
                    storedI.status = i.status;

                    // insert the new facade mappings
                    if( !i.facades.isEmpty( ) )
                        for( Facade f : i.facades )
                            if( !insertInvFacade( i, f ) )
                            {
                                sqlOK = SQL_FAILURE;
                                break;
                            }

                    if( sqlOK != SQL_FAILURE )
                    {
                        // From here on the cached item shares the list object with the edited copy
                        // i.
                        storedI.facades = i.facades;

                        m_db.setTransactionSuccessful( );

                        boolean added = false;
                        int index = 0;
                        for( Inventory inv : m_inventory )
                        {
                            if( storedI.name.compareTo( inv.name ) <= 0 )
                            {
                                m_inventory.add( index, storedI );
                                added = true;
                                break;
                            }

                            ++index;
                        }
                        if( !added )
                            m_inventory.add( storedI );

                        addInventoryMappings( storedI );

                        result = true;
                    }
                }
                finally
                {
                    // endTransaction commits only when setTransactionSuccessful ran; otherwise
                    // every write since beginTransaction, including the deleted links, is rolled
                    // back.
                    m_db.endTransaction( );

                    if( sqlOK == SQL_FAILURE )
                    {
                        Log.e(TAG, "Inventory failed to update: id = " + i.id);

                        // restore our version of the data
                        boolean added = false;
                        int index = 0;
                        for( Inventory inv : m_inventory )
                        {
                            if( oldI.name.compareTo( inv.name ) <= 0 )
                            {
                                m_inventory.add( index, oldI );
                                added = true;
                                break;
                            }

                            ++index;
                        }
                        if( !added )
                            m_inventory.add( oldI );

                        addInventoryMappings( oldI );
                    }
                    else
                        Log.i(TAG, "Inventory updated: id = " + i.id);
                }
            }
        }

        return result;
    }


    /**
     * Rewrites a report type and its report_type_facades rows in one transaction, following
     * updateInventoryRec. It takes a snapshot, removes the item from the list, deletes the old
     * links, updates the row and inserts the new links. On success it re-places the item by name;
     * on failure the finally restores the snapshot. It also drops question pairs for facades that
     * left the report type, both in question_facades and in the cached questions.
     */
    @SuppressWarnings( "ConstantConditions" )
    private boolean updateReportTypeRec(ReportType rt, ReportType storedRt) throws RowNotFound
    {
        boolean result = false;

        if( rt != null && storedRt != null )
        {
            ReportType oldRt = getReportTypeForUpdate( rt.id );

            ContentValues content = new ContentValues( );

            if( rt.name == null )
                content.put( "name", "" );
            else
                content.put( "name", rt.name );

            content.put( "change_seq", rt.status );

            if( rt.preface == null )
                content.put( "preface", "" );
            else
                content.put( "preface", rt.preface );

            if( rt.prefaceTitle == null )
                content.put( "preface_title", "" );
            else
                content.put( "preface_title", rt.prefaceTitle );

            content.put( "preface_included", rt.prefaceIncluded ? 1 : 0 );

            if( rt.appendix == null )
                content.put( "appendix", "" );
            else
                content.put( "appendix", rt.appendix );

            if( rt.appendixTitle == null )
                content.put( "appendix_title", "" );
            else
                content.put( "appendix_title", rt.appendixTitle );

            content.put( "appendix_included", rt.appendixIncluded ? 1 : 0 );

            content.put( "pdf_scale_images", rt.pdfScaleImages ? 1 : 0 );
            content.put( "pdf_small_images", rt.pdfSmallImages ? 1 : 0 );
            content.put( "pdf_signature", rt.pdfSignature ? 1 : 0 );
            content.put( "pdf_summary", rt.pdfSummary ? 1 : 0 );
            content.put( "pdf_summary_is_comments", rt.pdfSummaryIsComments ? 1 : 0 );
            content.put( "pdf_images_in_comments", rt.pdfImagesInComments ? 1 : 0 );
            content.put( "pdf_inventory", rt.pdfInventory ? 1 : 0 );

            if( rt.pdfTitle == null )
                content.put( "pdf_title", "" );
            else
                content.put( "pdf_title", rt.pdfTitle );

            content.put( "pdf_graphic_orientation", rt.pdfGraphicOrientation );

            if( rt.pdfGraphicFile == null )
                content.put( "pdf_graphic_file", "" );
            else
                content.put( "pdf_graphic_file", rt.pdfGraphicFile );

            content.put( "pdf_graphic_size", rt.pdfGraphicSize );
            content.put( "pdf_graphic_enabled", rt.pdfGraphicEnabled ? 1 : 0 );

            content.put( "pdf_inc_required_to_fix", rt.pdfIncRequiredToFix ? 1 : 0 );
            content.put( "pdf_inc_tenant_box", rt.pdfIncTenantBox ? 1 : 0 );
            content.put( "pdf_facade_new_page", rt.pdfFacadeNewPage ? 1 : 0 );


            synchronized( this )
            {
                long sqlOK = 0;
                try
                {
                    m_db.beginTransaction( );

                    m_reportTypes.remove(storedRt);

                    // remove stale facade mappings
                    if( !storedRt.facades.isEmpty( ) )
                        try
                        { deleteReportTypeFacades( rt ); }
                        catch ( RowNotFound rowNotFound )
                        { }

                    int count = m_db.update( "report_type",
                            content,
                            "id = " + rt.id,
                            null );
                    if( count <= 0 )
                    {
                        sqlOK = SQL_FAILURE;
                        throw new RowNotFound(
                                m_context.getResources( ).getString( R.string.strRowNotFound ) );
                    }

                    storedRt.name = rt.name;
                    storedRt.status = rt.status;
                    storedRt.preface = rt.preface;
                    storedRt.prefaceTitle = rt.prefaceTitle;
                    storedRt.prefaceIncluded = rt.prefaceIncluded;
                    storedRt.appendix = rt.appendix;
                    storedRt.appendixTitle = rt.appendixTitle;
                    storedRt.appendixIncluded = rt.appendixIncluded;
                    storedRt.pdfScaleImages = rt.pdfScaleImages;
                    storedRt.pdfSmallImages = rt.pdfSmallImages;
                    storedRt.pdfSignature = rt.pdfSignature;
                    storedRt.pdfSummary = rt.pdfSummary;
                    storedRt.pdfSummaryIsComments = rt.pdfSummaryIsComments;
                    storedRt.pdfImagesInComments = rt.pdfImagesInComments;
                    storedRt.pdfInventory = rt.pdfInventory;
                    storedRt.pdfTitle = rt.pdfTitle;
                    storedRt.pdfGraphicOrientation = rt.pdfGraphicOrientation;
                    storedRt.pdfGraphicFile = rt.pdfGraphicFile;
                    storedRt.pdfGraphicSize = rt.pdfGraphicSize;
                    storedRt.pdfGraphicEnabled = rt.pdfGraphicEnabled;
                    storedRt.pdfIncRequiredToFix = rt.pdfIncRequiredToFix;
                    storedRt.pdfIncTenantBox = rt.pdfIncTenantBox;
                    storedRt.pdfFacadeNewPage = rt.pdfFacadeNewPage;

                    // insert the new facade mappings
                    if( !rt.facades.isEmpty( ) )
                        for( Facade f : rt.facades )
                            if( !insertReportTypeFacade( rt, f ) )
                            {
                                sqlOK = SQL_FAILURE;
                                break;
                            }

                    if( sqlOK != SQL_FAILURE )
                    {
                        // Facades in the old set but not the new one, compared by id: old {1, 2,
                        // 3} and new {2, 4} give {1, 3}. Their question_facades rows for this
                        // report type are deleted inside the same transaction.
                        Set<Facade> removedFacades = null;

                        // question mappings to facades no longer in the report type are removed
                        if( storedRt.facades.size( ) > 0 )
                        {
                            removedFacades = cleardownUnusedReportTypeFacades( storedRt, rt );
                        }

                        // The comparison above needs the old set, so the new set may only be
                        // adopted after it has run.
                        storedRt.facades = rt.facades;

                        m_db.setTransactionSuccessful( );

                        boolean added = false;
                        int index = 0;
                        for( ReportType r : m_reportTypes )
                        {
                            if( storedRt.name.compareTo( r.name ) <= 0 )
                            {
                                m_reportTypes.add( index, storedRt );
                                added = true;
                                break;
                            }

                            ++index;
                        }
                        if( !added )
                            m_reportTypes.add( storedRt );

                        // do report type question references have to be cleared?
                        if( removedFacades != null && removedFacades.size( ) > 0 )
                            updateQuestionsWithRemovedReportTypes( storedRt, removedFacades );

                        result = true;
                    }
                }
                finally
                {
                    m_db.endTransaction( );

                    if( sqlOK == SQL_FAILURE )
                    {
                        Log.e(TAG, "Report Type failed to update: id = " + rt.id);

                        // restore our version of the data
                        boolean added = false;
                        int index = 0;
                        for( ReportType r : m_reportTypes )
                        {
                            if( oldRt.name.compareTo( r.name ) <= 0 )
                            {
                                m_reportTypes.add( index, oldRt );
                                added = true;
                                break;
                            }

                            ++index;
                        }
                        if( !added )
                            m_reportTypes.add( oldRt );
                    }
                    else
                        Log.i(TAG, "Report Type updated: id = " + rt.id);
                }
            }
        }

        return result;
    }

    /**
     * Builds a (tid, fid) pair for every removed facade and strips matching pairs from every
     * cached question. removeAll relies on LightweightMapping.equals comparing both ids, so the
     * newly built pairs match the stored ones.
     */
    private void updateQuestionsWithRemovedReportTypes( ReportType rt, Set<Facade> removed )
    {
        List<LightweightMapping> rtsToRemove = new ArrayList<LightweightMapping>();

        for( Facade f : removed )
        {
            LightweightMapping mapping = new LightweightMapping();
            mapping.tid = rt.id;
            mapping.fid = f.id;
            rtsToRemove.add( mapping );
        }

        for( Question q : m_questions )
        {
            q.reportFacades.removeAll( rtsToRemove );
        }

    }

    /**
     * Takes an edited object such as one from getInventoryForUpdate and finds the cached item by
     * its id. When the cached item is still SYSTEM_INITIAL, the edited object's status is raised
     * to SYSTEM_AMENDED, and that is the status written, so later merges leave the item alone.
     */
    public boolean updateInventory(Inventory i) throws RowNotFound
    {
        boolean result;

        if( i == null )
            result = false;
        else
        {

            Inventory storedI = getInventory( i.id );
            if( storedI == null )
                throw new RowNotFound(
                        m_context.getResources().getString(R.string.strRowNotFound) );


            // ensure locally active records aren't overwritten
            if( storedI.status == STATUS_SYSTEM_INITIAL )
                i.status = STATUS_SYSTEM_AMENDED;

            result = updateInventoryRec(i, storedI);
        }

        return result;
    }

    /**
     * For updating report types, which are slightly more complicated because the
     * technique re: facades is to wipe out all records and put fresh
     *
     * @param rt is the valid report type object to be updated
     * @return boolean result for success
     * @throws RowNotFound If the old report type can't be found, thus bypassing the update
     */
    public boolean updateReportType( ReportType rt ) throws RowNotFound
    {
        boolean result;

        if( rt == null )
            result = false;
        else
        {

            // Same status rule as updateInventory: the status on rt is what gets written, raised
            // to SYSTEM_AMENDED when the cached report type is still SYSTEM_INITIAL.
            ReportType storedRt = getReportType( rt.id );
            if( storedRt == null )
                throw new RowNotFound(
                        m_context.getResources().getString( R.string.strRowNotFound ) );


            // ensure locally active records aren't overwritten
            if( storedRt.status == STATUS_SYSTEM_INITIAL )
                rt.status = STATUS_SYSTEM_AMENDED;

            result = updateReportTypeRec( rt, storedRt );
        }

        return result;
    }

    // update of inventory facade entry means deleting all
    // and then putting again
    private void removeInvMapFacades(Inventory i)
    {
        // List.remove uses Inventory.equals, so an object with the same id, such as a snapshot
        // copy, removes the cached entry.
        for( Facade f : i.facades )
        {
            List<Inventory> inventory = getInventoryByFacade( f );
            inventory.remove( i );
        }
    }

    /**
     * Adds without checking for an existing entry, so each call lists the item once more under
     * each of its facades.
     */
    private void addInventoryMappings(Inventory i)
    {
        for( Facade f : i.facades )
        {
            List<Inventory> inventory = getInventoryByFacade( f );
            inventory.add( i );
        }
    }


    /**
     Returns a list of all facades, in sorted order
     @return All the facades in the database
     */
    public List<Facade> getAllFacades( )
    {
        // The copy is in seq order, the order m_facades is kept in.
        List<Facade> retVal = new ArrayList<Facade>( );
        retVal.addAll( m_facades );
        return retVal;
    }

    /**
     Adds a new entry to the facade lookup table, returns true for
     successful operation
     @param insert The new facade
     */
    private boolean insertFacade(Facade insert)
    {
        boolean result = false;
        if( insert != null )
        {
            ContentValues content = new ContentValues( );

            // A positive id, as merges pass from upgrade entries, is written explicitly; otherwise
            // SQLite assigns the id.
            if( insert.id > 0 )
                content.put( "id", insert.id );

            synchronized( this )
            {
                content.put( "name", insert.name );
                content.put( "change_seq", insert.status );
                content.put( "seq", insert.seq );
                content.put( "type", insert.type );

                long sqlOK = m_db.insert( "facade", null, content );

                if( sqlOK != SQL_FAILURE )
                {
                    Log.i( TAG, "Facade inserted: id = " + sqlOK );
                    insert.id = (int) sqlOK;

                    // we have to find out where the seq fits in the sorted list
                    boolean added = false;
                    int index = 0;
                    for( Facade f : m_facades )
                    {
                        // Strict less-than puts a new facade after existing ones with the same
                        // seq: for seqs [1, 3, 3, 5] a new seq 3 goes in at index 3, just before
                        // 5.
                        if( insert.seq < f.seq )
                        {
                            m_facades.add( index, insert );
                            added = true;
                            break;
                        }

                        ++index;
                    }

                    if( !added )
                        m_facades.add( insert );

                    m_facadesMap.put( insert.id, insert );
                }

                if( sqlOK != SQL_FAILURE )
                    result = true;
            }
        }

        return result;
    }

    /**
     *
     * Adds a new entry to the facade lookup table, returns true for
     * successful operation
     * @param facade The new facade
     */
    public boolean insertFacade( String facade, int type, int seq )
    {
        boolean result    = false;

        if( facade != null )
        {
            // type and seq are stored as given, and seq alone decides the position in m_facades.
            Facade insert   = new Facade( );
            insert.id       = 0;
            insert.name     = facade;
            insert.status   = STATUS_CLIENT_ADDITION;
            insert.type     = type;
            insert.seq      = seq;

            result = insertFacade( insert );
        }

        return result;
    }

    /**
     * Removes the report type entry with the specified ID.
     * Returns true if successful, else throws an ex
     * @param id A valid ID of an existing Report Type
     * @return Boolean true for successful execution
     */
    public boolean deleteReportType(int id) throws RowNotFound, RowExists
    {
        //check null value will be returned if id is not associated with any reviews
        String SQL = "SELECT tid FROM review where tid = " + Integer.toString( id );
        Cursor c = null;

        m_db.beginTransaction( );

        try
        {
            // The report type is looked up in the cache first, so an unknown id throws before any
            // delete.
            ReportType rt = m_reportTypesMap.get(id);
            if( rt == null )
                throw new RowNotFound( m_context.getResources( )
                        .getString( R.string.strRowNotFound ) );

            // Reviews live in another database, reached through
            // ReviewApplication.instance().getReviewDB(). Any review row with this tid blocks the
            // delete with RowExists.
            c = ReviewApplication.instance( ).getReviewDB( ).getDB( ).rawQuery( SQL, null );

            if ( c.moveToFirst( ) )
                throw new RowExists( m_context.getResources( )
                                             .getString( R.string.strRowExists ) );

            // delete facade associations first
            if( !rt.facades.isEmpty( ) )
                try
                {
                    m_db.delete( "report_type_facades",
                                 "tid = " + id,
                                 null);
                }
                catch( DBException ex )
                { }

            int count = m_db.delete( "report_type", "id = " + id, null );
            if( count <= 0 )
            {
                m_db.setTransactionSuccessful( );

                throw new RowNotFound(
                        m_context.getResources().getString(R.string.strRowNotFound) );
            }

            // need to clean up question references
            count = m_db.delete( "question_facades", "tid = " + id, null);

            m_reportTypes.remove( rt );
            m_reportTypesMap.remove( id );

            // Cached questions are scanned only when question_facades rows were deleted. The
            // iterator's remove is used because removing through the list inside a for-each loop
            // would raise ConcurrentModificationException.
            if( count > 0 )
                for( Question q : m_questions )
                {
                    for( Iterator<LightweightMapping> i = q.reportFacades.iterator( );
                         i.hasNext( ); )
                    {
                        LightweightMapping m = i.next();
                        if( m.tid == id )
                            i.remove();
                    }
                }

            m_db.setTransactionSuccessful( );

        }
        finally
        {
            if ( c != null )
                c.close();

            m_db.endTransaction( );
        }

        return true;
    }


    /**
     * Removes the facade entry with the specified ID.
     * Returns true if successful, else throws an ex
     * @param id A valid ID of an existing Facade
     * @throws RowExists If there are any Questions or Report Types still associated with this Facade
     * @throws RowNotFound If the specified ID doesn't exist
     * @return Boolean true for successful execution
     */
    public boolean deleteFacade( int id ) throws RowExists, RowNotFound
    {
        Log.i(TAG, "Facade deleted: id = " + id);

        // Two checks come before any change: a link in question_facades and a link in
        // report_type_facades each make the method throw RowExists.
        String SQL = "SELECT fid FROM question_facades where fid = " + Integer.toString(id);

        synchronized( this )
        {
            Cursor c = null;
            try
            {
                c = m_db.rawQuery( SQL, null );
                if( c.moveToFirst( ) )
                    throw new RowExists(
                            m_context.getResources( ).getString( R.string.strRowExists ) );

                SQL = "SELECT fid from report_type_facades where fid = " + Integer.toString( id );
                // The first cursor is closed before the variable is reused, since the finally
                // block closes only the last cursor assigned.
                c.close( );

                c = m_db.rawQuery( SQL, null );
                if( c.moveToFirst( ) )
                    throw new RowExists(
                            m_context.getResources( ).getString( R.string.strRowExists ) );


                Facade f = getFacade( id );

                if( f == null )
                    throw new RowNotFound(
                            m_context.getResources().getString( R.string.strRowNotFound ) );

                m_facades.remove( f );
                m_facadesMap.remove( id );

                int count = m_db.delete( "facade", "id = " + id, null );

                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources().getString( R.string.strRowNotFound ) );
            }
            finally
            {
                if( c != null )
                    c.close( );
            }

            return true;
        }
    }

    /**
     * Returns a facade object for the specified ID, or null
     * if it does not exist
     * @param id A valid facade ID
     * @return The specified facade, null if facade does not exist.
     */
    public Facade getFacade( int id )
    {
        return m_facadesMap.get( id );
    }

    /**
     * Writes name, type, seq and status, then re-places the facade by its possibly changed seq,
     * with the same tie rule as insertFacade.
     */
    private boolean updateFacade( Facade f ) throws RowNotFound
    {
        if( f != null )
        {
            ContentValues content = new ContentValues( );

            content.put( "change_seq", f.status );
            content.put( "name", f.name );
            content.put( "type", f.type );
            content.put( "seq", f.seq );

            synchronized( this )
            {
                int count = m_db.update(
                        "facade",
                        content,
                        "id = " + f.id,
                        null);

                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );


                Log.i(TAG, "Facade updated: id = " + f.id);

                // we have to update the order of sequence
                m_facades.remove( f );

                boolean added = false;
                int index = 0;
                for( Facade facade : m_facades )
                {
                    if( f.seq < facade.seq )
                    {
                        m_facades.add( index, f );
                        added = true;
                        break;
                    }

                    ++index;
                }

                if( !added )
                    m_facades.add( f );

                return true;
            }
        }

        return false;
    }

    /**
     * Edits the cached facade directly, raising SYSTEM_INITIAL to SYSTEM_AMENDED so merges skip it
     * later, then writes it through the private updateFacade.
     */
    public boolean updateFacade( int id, String name, int type, int seq ) throws RowNotFound
    {
        boolean result;

        if( name == null )
            result = false;
        else
        {
            Facade f = getFacade( id );
            if( f == null )
                throw new RowNotFound(
                        m_context.getResources( ).getString( R.string.strRowNotFound ) );

            // ensure locally active records aren't overwritten
            if( f.status == STATUS_SYSTEM_INITIAL )
                f.status = STATUS_SYSTEM_AMENDED;

            f.name = name;
            f.type = type;
            f.seq = seq;

            result = updateFacade( f );
        }

        return result;
    }

    /**
     * A copy of the cached features in name order; the elements are the cached objects.
     */
    public List<Feature> getAllFeatures( )
    {
        List<Feature> retVal = new ArrayList<Feature>( );
        retVal.addAll( m_features );
        return retVal;
    }

    /**
     Adds a new entry to the feature lookup table, returns true for
     successful operation
     @param feature The new feature
     */
    private boolean insertFeature( Feature feature )
    {
        boolean result = false;
        if( feature != null )
        {
            ContentValues content = new ContentValues( );
            // As for categories, a positive id is written explicitly, and on success the feature
            // is placed by name in the list and added to the map.
            if( feature.id > 0 )
                content.put( "id", feature.id );

            synchronized( this )
            {
                content.put( "name", feature.name );
                content.put( "change_seq", feature.status );

                long sqlOK = m_db.insert( "feature", null, content );

                if( sqlOK != SQL_FAILURE )
                {
                    Log.i(TAG, "Feature inserted: id = " + sqlOK);

                    //we have to search to where new item needs to be inserted
                    feature.id = (int) sqlOK;

                    boolean added = false;
                    int index = 0;
                    for( Feature f : m_features )
                    {
                        if( feature.name.compareTo( f.name ) <= 0 )
                        {
                            m_features.add( index, feature );
                            added = true;
                            break;
                        }

                        ++index;
                    }

                    if( !added )
                        m_features.add( feature );

                    m_featuresMap.put( feature.id, feature );
                }

                if( sqlOK != SQL_FAILURE )
                    result = true;
            }
        }

        return result;
    }

    /**
     *
     Adds a new entry to the feature lookup table, returns true for
     successful operation
     @param feature The new feature
     */
    public boolean insertFeature( String feature )
    {
        boolean result = false;
        if( feature != null )
        {
            Feature f   = new Feature( );
            f.id         = 0;
            f.name       = feature;
            f.status     = STATUS_CLIENT_ADDITION;

            result = insertFeature( f );
        }
        return result;
    }

    /**
     * Removes the feature entry with the specified ID.
     * Returns true if successful, else throws an ex
     * @param id A valid ID of an existing Feature
     * @throws RowExists If there are any Questions still associated with this feature
     * @throws RowNotFound If the specified ID doesn't exist
     * @return Boolean true for successful execution
     */
    public boolean deleteFeature( int id ) throws RowExists, RowNotFound
    {
        Log.i( TAG, "Feature deleted: id = " + id );

        // Any question row whose feature_id is this id blocks the delete with RowExists, before
        // the cache is touched.
        String SQL = "SELECT feature_id FROM question where feature_id = " + Integer.toString( id );

        synchronized( this )
        {
            Cursor c = null;
            try
            {
                c = m_db.rawQuery( SQL, null );
                if( c.moveToFirst( ) )
                    throw new RowExists(
                            m_context.getResources( ).getString( R.string.strRowExists ) );

                Feature f = getFeature( id );

                if( f == null )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );

                m_features.remove( f );
                m_featuresMap.remove( id );

                int count = m_db.delete( "feature", "id = " + id, null );

                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );

            }
            finally
            {
                if( c != null )
                    c.close( );
            }

            return true;
        }
    }

    /**
     * Returns a feature object for the specified ID, or null
     * if it does not exist
     * @param id A valid feature ID
     * @return The specified feature, null if feature does not exist.
     */
    public Feature getFeature( int id )
    {
        return m_featuresMap.get( id );
    }

    /**
     * Writes name and status, then takes the feature out of the list and re-inserts it at its name
     * position, as the private updateCategory does.
     */
    private boolean updateFeature( Feature feature ) throws RowNotFound
    {
        if( feature != null )
        {
            ContentValues content = new ContentValues( );

            content.put( "change_seq", feature.status );
            content.put( "name", feature.name );

            synchronized( this )
            {
                int count = m_db.update(
                        "feature",
                        content,
                        "id = " + feature.id,
                        null );

                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources().getString( R.string.strRowNotFound ) );

                Log.i(TAG, "Feature updated: id = " + feature.id);

                //update the feature list, resorting as necessary
                m_features.remove( feature );

                boolean added = false;
                int index = 0;
                for( Feature f : m_features )
                {
                    if( feature.name.compareTo( f.name ) <= 0 )
                    {
                        m_features.add( index, feature );
                        added = true;
                        break;
                    }
                    ++index;
                }

                if( !added )
                    m_features.add( feature );

                return true;
            }
        }
        return false;
    }

    /**
     * This wrapper function retrieves the stored feature, makes the changes,
     * and passes it to the function that performs the update
     * @param id Identifies the valid feature to update
     * @param feature The new feature name
     * @return The result of the operation, true for success
     * @throws RowNotFound If the old entry is not found, this operation is aborted
     */
    public boolean updateFeature( int id, String feature ) throws RowNotFound
    {
        boolean result;

        if( feature == null )
            result = false;
        else
        {
            // The cached feature itself is edited before the table write, so its new name is
            // visible at once.
            Feature f = getFeature( id );
            if( f == null )
                throw new RowNotFound(
                        m_context.getResources( ).getString( R.string.strRowNotFound ) );

            // ensure locally active records don't get dropped here
            f.name = feature;
            if( f.status == STATUS_SYSTEM_INITIAL )
                f.status = STATUS_SYSTEM_AMENDED;

            result = updateFeature( f );
        }

        return result;
    }

    /**
     * Obtains a list of all questions associated with the specified feature, which is
     * never null.  If the feature is null, then all questions are returned
     * @param feature The valid feature object
     * @return The result set
     */
    public List<Question> getQuestionsByFeature( Feature feature )
    {
        // Feature.equals compares ids and is false for null, so a question without a feature is
        // returned only when the argument is null.
        List<Question> retVal = new ArrayList<Question>( );
        for( Question q : m_questions )
            if( (q.feature != null && q.feature.equals( feature )) ||
                feature == null )
                retVal.add( q );

        return retVal;
    }

    /**
     * Returns a list of questions associated with the specified Facade, Category or both
     * As each parameter can be null, if it is null then a match on it doesn't
     * factor into the search
     * Returns and never null object.
     * @param reportType Is a valid review type object, can be null
     * @param facade The valid facade object
     * @param category Is a valid category object, can be null
     * @return A list of questions matching the specified criteria, never null
     */
    public List<Question> getQuestionsByFacade(ReportType reportType,
                                               Facade facade,
                                               Category category)
    {
        // A null filter matches everything. Given a facade only, any pair with that fid matches
        // whatever its report type; given a report type only, any pair with that tid matches.
        // Given both, a single pair must carry both ids. For report type 2 and facade 5, a
        // question holding (2, 7) and (3, 5) is left out, while one holding (2, 5) matches.
        List<Question> retVal = new ArrayList<Question>( );

        for( Question q : m_questions )
        {
            boolean matchOnCategory = false;
            boolean matchOnReportType = false;
            boolean matchOnFacade = false;

            // Category.equals is false for a null question category, so a category filter skips
            // questions that have none.
            if( (category != null && category.equals( q.category )) ||
                category == null )
                matchOnCategory = true;

            if( reportType == null )
                matchOnReportType = true;

            if( facade == null )
                matchOnFacade = true;

            if( !matchOnReportType || !matchOnFacade )
                for( LightweightMapping f : q.reportFacades )
                {
                    if( (!matchOnFacade && facade.id == f.fid && reportType == null) ||
                        (!matchOnReportType && reportType.id == f.tid && facade == null) ||
                        (!matchOnFacade && !matchOnReportType &&
                         reportType.id == f.tid && facade.id == f.fid ) )
                        matchOnFacade = matchOnReportType = true;

                    if( matchOnFacade && matchOnReportType )
                        break;
                }

            if( matchOnCategory && matchOnFacade && matchOnReportType )
                retVal.add( q );

        }

        return retVal;

    }

    /**
     * Obtains list of all facade type Questions sticking to the most restrictive criteria
     *
     * Null values are valid for both facades and categories.  A null facades list returns
     * all questions; a null category indicates no category restriction
     *
     * @param facades The required report type / facade mappings, or null
     * @param category Is the restricted category, or null to signify an unrestricted parameter
     * @return List of valid Questions
     */
    public List<Question> getQuestionsByFacadesRestricted( List<LightweightMapping> facades,
                                                           Category category)
    {
        List<Question> retVal = new ArrayList<Question>( );

        // A null list returns every question of both types, while a non-null list returns
        // facade-type questions only.
        if( facades == null )
            retVal.addAll( m_questions );
        else
        {

            // Sorts the caller's list in place, so the argument's order changes.
            Collections.sort(facades);

            //linear search through all questions
            for( Question q : m_questions )
            {
                if( q.type == TYPE_FACADE )
                {
                    boolean matchOnFacade = false;
                    boolean matchOnCategory;

                    if( category == null )
                        matchOnCategory = true;
                    else if( category.equals(q.category) )
                        matchOnCategory = true;
                    else
                        continue;


                    // containsAll compares pairs by tid and fid. Asking for (2, 5) and (2, 7)
                    // keeps a question holding (2, 5), (2, 7) and (3, 5), but drops one holding
                    // only (2, 5). An empty list keeps every facade-type question that passed the
                    // category check.
                    if (facades != null && !facades.isEmpty())
                        // if the question is not able to satisfy all facades,
                        // then it is dismissed
                        matchOnFacade = q.reportFacades.containsAll(facades);
                    else
                        matchOnFacade = true;

                    if (matchOnFacade && matchOnCategory)
                        retVal.add(q);
                }
            }
        }

        return retVal;
    }

    /**
     * Returns a question object for the specified ID, or null
     * if it does not exist
     * @param id A valid question ID
     * @return The specified question, null if question does not exist.
     */
    public Question getQuestion( int id )
    {
        return m_questionsMap.get( id );
    }

    /**
     * Returns an independent copy of the question for editing, or null
     * if it does not exist
     */
    public Question getQuestionForUpdate(int id)
    {
        Question retVal = null;

        Question q = m_questionsMap.get( id );
        if( q != null )
        {
            retVal  = new Question( );
            retVal.id = id;
            retVal.text = q.text;
            retVal.helpText = q.helpText;
            retVal.status = q.status;
            retVal.type = q.type;
            // The pair list is new but holds the cached pair objects. Feature, category and parent
            // are shared references; updateQuestionRec looks the parent up in the cache again.
            retVal.reportFacades.addAll(q.reportFacades);
            retVal.feature = q.feature;
            retVal.category = q.category;

            retVal.parentQuestion = q.parentQuestion;
            retVal.parentAppliesIfYes = q.parentAppliesIfYes;
        }

        return retVal;
    }

    /**
     * A copy in text order, the order loadQuestions reads and the question inserts and updates
     * keep.
     */
    public List<Question> getAllQuestions( )
    {
        List<Question> retVal = new ArrayList<Question>( );
        retVal.addAll( m_questions );
        return retVal;
    }

    /**
     * A copy of the cached report types in name order.
     */
    public List<ReportType> getAllReportTypes( )
    {
        List<ReportType> retVal = new ArrayList<ReportType>( );
        retVal.addAll( m_reportTypes );
        return retVal;
    }

    /**
     * Removes a question with its facade pairs and its own parent link in one transaction, and
     * throws RowExists while any question still names it as parent. Failures of the two link
     * deletes are ignored. The cache entries go before the question row is deleted, and
     * RowNotFound rolls back the link deletes.
     */
    public boolean deleteQuestion( int id ) throws RowNotFound, RowExists
    {
        //check null value will be returned if id is not associated with any other questions
        String SQL = "SELECT parent_id FROM question_parents where parent_id = " + Integer.toString( id );

        synchronized( this )
        {
            Cursor c = null;
            try
            {
                // The transaction starts inside the try, so the finally always ends it; when
                // RowExists or RowNotFound is thrown, nothing is marked successful and nothing is
                // committed.
                m_db.beginTransaction( );

                c = m_db.rawQuery( SQL, null );
                if( c.moveToFirst( ) )
                    throw new RowExists(
                            m_context.getResources( ).getString( R.string.strRowExists ) );


                Question q = m_questionsMap.get( id );

                if( q == null )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );

                if( !q.reportFacades.isEmpty( ) )
                    try
                    {
                        deleteQFacades( q );
                    }
                    catch( DBException ex )
                    { }

                if( q.parentQuestion != null )
                    try
                    {
                        deleteQParent( q );
                    }
                    catch( DBException ex )
                    { }

                m_questions.remove( q );
                m_questionsMap.remove( id );

                int count = m_db.delete( "question", "id = " + id, null );
                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );

                m_db.setTransactionSuccessful( );

            }
            finally
            {
                m_db.endTransaction( );

                if( c != null )
                    c.close( );
            }

            return true;
        }
    }

    /**
     * Writes a question, its question_facades pairs and its parent link in one transaction. On
     * success it places the question by text in the list and adds it to the map.
     */
    private boolean insertQuestionRec( Question q )
    {
        boolean result = false;
        if( q != null )
        {
            synchronized( this )
            {
                long sqlOK;

                try
                {
                    m_db.beginTransaction( );
                    ContentValues content = new ContentValues( );

                    if( q.text == null )
                        content.put( "text_text", "" );
                    else
                      content.put( "text_text", q.text );

                    if( q.helpText == null )
                        content.put( "help_text", "" );
                    else
                      content.put( "help_text", q.helpText );

                    // A feature with no report facades makes a feature-type question. Otherwise
                    // the question is facade-type, and category_id is written when a category is
                    // set. The chosen type is also written back into the object.
                    if( q.feature != null && q.reportFacades.isEmpty( ) )
                    {
                        content.put( "type", TYPE_FEATURE );
                        content.put( "feature_id", q.feature.id );
                        q.type = TYPE_FEATURE;
                    }
                    else
                    {
                        content.put( "type", TYPE_FACADE );
                        if( q.category != null )
                          content.put( "category_id", q.category.id );
                        q.type = TYPE_FACADE;
                    }


                    content.put( "change_seq", q.status );
                    if( q.id > 0 )
                        content.put( "id", q.id );

                    sqlOK = m_db.insert("question", null, content );

                    if( sqlOK != SQL_FAILURE )
                    {
                        q.id = (int) sqlOK;

                        if( !q.reportFacades.isEmpty( ) )
                            for( LightweightMapping f : q.reportFacades )
                                if( !insertQFacade(q, f) )
                                {
                                    sqlOK = SQL_FAILURE;
                                    break;
                                }
                    }

                    // The parent link needs the new id, so it is written after the insert and only
                    // if everything before it succeeded.
                    if( sqlOK != SQL_FAILURE && q.parentQuestion != null )
                        if( !insertParentQ( q ) )
                            sqlOK = SQL_FAILURE;

                    if( sqlOK != SQL_FAILURE )
                    {
                        Log.i(TAG, "Question inserted: id = " + q.id);

                        m_db.setTransactionSuccessful( );

                        boolean added = false;
                        int index = 0;
                        for( Question i : m_questions )
                        {
                            if( q.text.compareTo( i.text ) <= 0 )
                            {
                                m_questions.add( index, q );
                                added = true;
                                break;
                            }
                            ++index;
                        }

                        if( !added )
                            m_questions.add( q );

                        m_questionsMap.put( q.id, q );
                    }
                }
                finally
                {
                    m_db.endTransaction( );
                }

                if( sqlOK != SQL_FAILURE )
                    result = true;
            }
        }
        return result;
    }

    /**
     * Clears the id and marks a client addition on the caller's object, which becomes the cached
     * instance on success.
     */
    public boolean insertQuestion( Question q )
    {
        boolean result = false;
        if( q != null )
        {
            q.id      = 0;
            q.status  = STATUS_CLIENT_ADDITION;

            result = insertQuestionRec( q );
        }

        return result;
    }

    /**
     * Writes one question_facades row of qid, fid and tid. It returns false when an argument is
     * null or the insert returns -1.
     */
    private boolean insertQFacade(Question q, LightweightMapping f )
    {
        boolean result = false;
        if( q != null && f != null )
        {
            synchronized( this )
            {
                ContentValues content = new ContentValues( );
                content.put( "qid", q.id );
                content.put( "fid", f.fid );
                content.put( "tid", f.tid );

                if( m_db.insert( "question_facades", null, content ) != SQL_FAILURE )
                    result = true;
            }
        }
        return result;
    }

    /**
     * Writes one inventory_facades row of iid and fid. It returns false when an argument is null
     * or the insert returns -1.
     */
    private boolean insertInvFacade(Inventory i, Facade f )
    {
        boolean result = false;
        if( i != null && f != null )
        {
            synchronized( this )
            {
                ContentValues content = new ContentValues( );
                content.put( "iid", i.id );
                content.put( "fid", f.id );

                if( m_db.insert( "inventory_facades", null, content ) != SQL_FAILURE )
                    result = true;
            }
        }
        return result;
    }

    /**
     * Writes one report_type_facades row of tid and fid. It returns false when an argument is null
     * or the insert returns -1.
     */
    private boolean insertReportTypeFacade( ReportType rt, Facade f )
    {
        boolean result = false;
        if( rt != null && f != null )
        {
            synchronized( this )
            {
                ContentValues content = new ContentValues( );
                content.put( "tid", rt.id );
                content.put( "fid", f.id );

                if( m_db.insert( "report_type_facades", null, content ) != SQL_FAILURE )
                    result = true;
            }
        }
        return result;
    }

    /**
     * Stores the link under the child's id, with the parent id and applies_if_yes as 1 or 0.
     * Nothing is written for a question without a parent.
     */
    private boolean insertParentQ(Question q)
    {
        boolean result = false;
        if( q != null && q.parentQuestion != null )
        {
            synchronized( this )
            {
                ContentValues content = new ContentValues( );
                content.put( "id", q.id );
                content.put( "parent_id", q.parentQuestion.id );

                if( q.parentAppliesIfYes )
                    content.put( "applies_if_yes", 1 );
                else if( !q.parentAppliesIfYes )
                    content.put( "applies_if_yes", 0 );

                if( m_db.insert( "question_parents", null, content ) != SQL_FAILURE )
                    result = true;
            }
        }
        return result;
    }

    /**
     * Rewrites a question with the same snapshot, remove, update, relink and re-place steps as
     * updateInventoryRec. The id column the type does not use is written as NULL, so a question
     * that switches type loses its old feature_id or category_id.
     */
    private boolean updateQuestionRec( Question q, Question storedQ ) throws RowNotFound
    {
        boolean result = false;
        if( q != null && storedQ != null )
        {
            Question oldQ = getQuestionForUpdate( q.id );

            ContentValues content = new ContentValues( );
            content.put( "text_text", q.text );
            content.put( "help_text", q.helpText );

            content.put( "change_seq", q.status );

            if( q.feature != null && q.reportFacades.isEmpty() )
            {
                content.put( "type", TYPE_FEATURE );
                content.put( "feature_id", q.feature.id );
                content.putNull( "category_id" );

                // The cached type changes here, before the transaction starts and ahead of the row
                // update.
                storedQ.type = TYPE_FEATURE;
            }
            else
            {
                content.putNull( "feature_id" );
                content.put( "type", TYPE_FACADE );
                if( q.category != null )
                    content.put( "category_id", q.category.id );
                else
                    content.putNull( "category_id" );

                storedQ.type = TYPE_FACADE;
            }


            synchronized( this )
            {
                long    sqlOK = 0;
                try
                {
                    m_db.beginTransaction( );

                    m_questions.remove( storedQ );

                    int count = m_db.update("question",
                                            content,
                                            "id = " + q.id,
                                            null );

                    if( count <= 0 )
                    {
                        sqlOK = SQL_FAILURE;
                        throw new RowNotFound(
                                m_context.getResources( ).getString( R.string.strRowNotFound ) );
                    }

                    storedQ.text    = q.text;
                    storedQ.helpText = q.helpText;

                    storedQ.category = q.category;
                    storedQ.status  = q.status;

                    // Old pairs and the old parent link are deleted only when the cached question
                    // had them; RowNotFound from an empty table is ignored. q.id equals
                    // storedQ.id, so either one selects the same rows.
                    if( !storedQ.reportFacades.isEmpty( ) )
                        try
                        {
                            deleteQFacades( q );
                        }
                        catch( RowNotFound ex )
                        { }

                    if( storedQ.parentQuestion != null )
                        try
                        {
                            deleteQParent( q );
                        }
                        catch( RowNotFound ex )
                        { }

                    // insert the new facade mappings
                    if( !q.reportFacades.isEmpty() )
                        for( LightweightMapping f : q.reportFacades )
                            if( !insertQFacade( q, f ) )
                            {
                                sqlOK = SQL_FAILURE;
                                break;
                            }

                    if( sqlOK != SQL_FAILURE )
                    {
                        // Cleared first, so a question whose edited version has no parent ends up
                        // with none.
                        storedQ.parentQuestion = null;
                        if( q.parentQuestion != null )
                        {
                            // Looked up in the cache, so the stored question points at the cached
                            // parent rather than at the object the caller passed.
                            storedQ.parentQuestion = m_questionsMap.get(q.parentQuestion.id);
                            if( !insertParentQ( q ) )
                                sqlOK = SQL_FAILURE;
                        }
                    }

                    if( sqlOK != SQL_FAILURE )
                    {
                        // The caller's pair list becomes the cached one and is shared with q from
                        // here on.
                        storedQ.reportFacades   = q.reportFacades;
                        storedQ.feature         = q.feature;
                        storedQ.parentAppliesIfYes= q.parentAppliesIfYes;

                        m_db.setTransactionSuccessful( );

                        boolean added = false;
                        int index = 0;
                        for( Question i : m_questions )
                        {
                            if( storedQ.text.compareTo( i.text ) <= 0 )
                            {
                                m_questions.add( index, storedQ );
                                added = true;
                                break;
                            }

                            ++index;
                        }
                        if( !added )
                            m_questions.add( storedQ );

                        result = true;
                    }
                }
                finally
                {
                    m_db.endTransaction( );

                    if( sqlOK == SQL_FAILURE )
                    {
                        Log.e(TAG, "Question failed to update: id = " + q.id);

                        // restore original q
                        boolean added = false;
                        int index = 0;
                        for( Question i : m_questions )
                        {
                            if( oldQ.text.compareTo( i.text ) <= 0 )
                            {
                                m_questions.add( index, oldQ );
                                added = true;
                                break;
                            }

                            ++index;
                        }
                        if( !added )
                            m_questions.add( oldQ );
                    }
                    else
                        Log.i(TAG, "Question updated: id = " + q.id);
                }
            }
        }

        return result;
    }

    /**
     * Updates an existing question entry.  Throws an exception
     * if there are any error conditions
     * @param q A question object with valid fields
     * @return The result of the operation
     * @throws RowNotFound If the question doesn't exist
     */
    public boolean updateQuestion( Question q ) throws RowNotFound
    {
        boolean result;

        if( q == null )
            result = false;
        else
        {
            Question storedQ    = getQuestion( q.id );
            if( storedQ == null )
                throw new RowNotFound(
                        m_context.getResources().getString( R.string.strRowNotFound ) );


            // ensure locally active records don't get dropped - whoever called
            // us should have given us a copy of the data
            if( storedQ.status == STATUS_SYSTEM_INITIAL )
                q.status = STATUS_SYSTEM_AMENDED;

            result = updateQuestionRec( q, storedQ );
        }

        return result;
    }

    // qfacade entry means deleting all
    // and then putting again
    private void deleteQFacades(Question q) throws RowNotFound
    {
        // Zero deleted rows is reported as RowNotFound. Callers catch it when a question may have
        // no pairs at all.
        if( q != null )
        {
            synchronized( this )
            {
                int count = m_db.delete("question_facades", "qid = " + q.id, null);

                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );
            }
        }
    }

    // parent entry means deleting all
    // and then putting again
    private void deleteQParent( Question q )  throws RowNotFound
    {
        // Deletes the question_parents row keyed by this question's id, which is its link to its
        // own parent. Zero rows raises RowNotFound.
        if( q != null )
        {
            synchronized( this )
            {
                int count = m_db.delete( "question_parents", "id = " + q.id, null );
                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );
            }
        }
    }

    // inventory facade entry means deleting all
    // and then putting again
    private void deleteInvFacades(Inventory i)  throws RowNotFound
    {
        // Deletes every inventory_facades row of the item; zero rows raises RowNotFound, which the
        // update path ignores.
        if( i != null )
        {
            synchronized( this )
            {
                int count = m_db.delete( "inventory_facades", "iid = " + i.id, null);
                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );
            }
        }
    }

    /**
     * Deletes every report_type_facades row of the report type; zero rows raises RowNotFound,
     * which updateReportTypeRec ignores.
     */
    private void deleteReportTypeFacades(ReportType rt)  throws RowNotFound
    {
        if( rt != null )
        {
            synchronized( this )
            {
                int count = m_db.delete("report_type_facades", "tid = " + rt.id, null );
                if( count <= 0 )
                    throw new RowNotFound(
                            m_context.getResources( ).getString( R.string.strRowNotFound ) );
            }
        }
    }

    /**
     * Set difference by Facade.compareTo, worked on TreeSet copies so that neither report type's
     * own set changes. Each removed facade's question_facades rows for this report type are
     * deleted with bound arguments, and the removed set is returned for the cache update.
     */
    private Set<Facade> cleardownUnusedReportTypeFacades(ReportType storedRt, ReportType newRt)
    {
        Set<Facade> origFs = new TreeSet<Facade>(storedRt.facades);
        Set<Facade> newFs = new TreeSet<Facade>(newRt.facades);

        origFs.removeAll( newFs );

        for( Facade f : origFs )
        {
            m_db.delete( "question_facades", "tid = ? and fid = ?",
                         new String[]{
                                 Integer.toString( newRt.id ),
                                 Integer.toString( f.id )
                         } );
        }

        return origFs;
    }


    // we have to rebuild question list
    // mappings can be retrieved only if question list
    // has been constructed
    private void reloadQuestions( )
    {
        loadQuestions( );
        // Parent links and facade pairs look questions up in m_questionsMap, which loadQuestions
        // has just rebuilt.
        loadParentQuestionMaps( );
        loadQuestionFacadeMaps( );
    }

    /**
     * Rebuilds the list and map from the category table in name order. Both are created before the
     * null check, so with no database they are empty rather than null.
     */
    private void loadCategories( )
    {
        m_categories = new ArrayList<Category>( );
        m_categoriesMap = new HashMap<Integer, Category>( );

        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("category",
                        new String[] { "id",
                                "name",
                                "change_seq" },
                        null,
                        null,
                        null,
                        null,
                        "name");

                if( cursor.moveToFirst() )
                    do
                    {
                        Category category = new Category();
                        category.id = cursor.getInt(0);
                        category.name = cursor.getString(1);
                        category.status = cursor.getInt(2);

                        m_categories.add(category);
                        m_categoriesMap.put(category.id, category);
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }

    }

    /**
     * The query has no ORDER BY, so tips keep the order SQLite returns them in.
     */
    private void loadTipOfTheDay( )
    {
        m_tipOfTheDay = new ArrayList<TipOfTheDay>( );

        Cursor cursor = null;


        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("tip_of_the_day",
                        new String[] { "tip" },
                        null,
                        null,
                        null,
                        null,
                        null );

                if( cursor.moveToFirst() )
                    do
                    {
                        TipOfTheDay tip = new TipOfTheDay();
                        tip.text = cursor.getString(0);

                        m_tipOfTheDay.add(tip);
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }

    }

    /**
     * Loads the items only, in name order. Their facades are filled afterwards by
     * loadInventoryFacades, which finds the items through m_inventoryMap.
     */
    private void loadInventory( )
    {
        m_inventory = new ArrayList<Inventory>( );
        m_inventoryMap = new HashMap<Integer, Inventory>( );

        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("inventory",
                        new String[] { "id",
                                "name",
                                "change_seq" },
                        null,
                        null,
                        null,
                        null,
                        "name");

                if( cursor.moveToFirst() )
                    do
                    {
                        Inventory inv = new Inventory( );
                        inv.id = cursor.getInt(0);
                        inv.name = cursor.getString(1);
                        inv.status = cursor.getInt(2);

                        m_inventory.add(inv);
                        m_inventoryMap.put(inv.id, inv);
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }
    }

    /**
     * Rows come ordered by iid, so found is reused across consecutive rows of one item and looked
     * up again only when iid changes: rows (4, 1), (4, 2), (7, 1) need two map lookups.
     */
    private void loadInventoryFacades( )
    {
        m_inventoryFacadeMap = new HashMap<Integer, List<Inventory>>( );
        Cursor cursor = null;


        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("inventory_facades",
                        new String[] { "iid",
                                "fid" },
                        null,
                        null,
                        null,
                        null,
                        "iid");

                Inventory found = null;
                if( cursor.moveToFirst() )
                    do
                    {
                        int iid = cursor.getInt(0);
                        int fid = cursor.getInt(1);


                        if( found == null || iid != found.id)
                            found = m_inventoryMap.get( iid );

                        if( found != null )
                        {
                            // The per-facade list is registered before the facade is checked, so
                            // an unknown fid still leaves an empty list in the map, while the link
                            // itself is skipped.
                            List<Inventory> facadeInventory = m_inventoryFacadeMap.get( fid );
                            if( facadeInventory == null )
                            {
                                facadeInventory = new ArrayList<Inventory>( );
                                m_inventoryFacadeMap.put( fid, facadeInventory );
                            }

                            Facade f = getFacade( fid );

                            if( f != null)
                            {
                                facadeInventory.add( found );
                                found.facades.add( f );
                            }
                        }
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }
    }

    /**
     * Reads each row by fixed column positions that follow the projection order below. A column
     * added to the projection needs the matching index in the reader, or every later field shifts.
     */
    private void loadReportTypes( )
    {
        m_reportTypes = new ArrayList<ReportType>( );
        m_reportTypesMap = new HashMap<Integer, ReportType>( );

        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("report_type",
                                                new String[]{
                                                        "id",
                                                        "name",
                                                        "change_seq",
                                                        "preface",
                                                        "preface_included",
                                                        "appendix",
                                                        "appendix_included",
                                                        "pdf_scale_images",
                                                        "pdf_signature",
                                                        "pdf_summary",
                                                        "pdf_summary_is_comments",
                                                        "pdf_images_in_comments" ,
                                                        "pdf_inventory",
                                                        "pdf_title",
                                                        "pdf_graphic_orientation",
                                                        "pdf_graphic_file",
                                                        "pdf_graphic_size",
                                                        "pdf_graphic_enabled",
                                                        "pdf_inc_required_to_fix",
                                                        "pdf_inc_tenant_box",
                                                        "pdf_facade_new_page",
                                                        "preface_title",
                                                        "appendix_title",
                                                        "pdf_small_images"
                                                         },

                        null,
                        null,
                        null,
                        null,
                        "name");

                if( cursor.moveToFirst() )
                    do
                    {
                        ReportType reportType = new ReportType( );

                        reportType.id = cursor.getInt(0);
                        reportType.name = cursor.getString(1);
                        reportType.status = cursor.getInt(2);
                        // isNull checks keep preface, appendix and their titles null for NULL
                        // columns. Integer flags become true for any value above 0.
                        if( !cursor.isNull(3) )
                            reportType.preface = cursor.getString(3);
                        reportType.prefaceIncluded = cursor.getInt(4) > 0;
                        if( !cursor.isNull(5) )
                            reportType.appendix = cursor.getString(5);
                        reportType.appendixIncluded = cursor.getInt(6) > 0;

                        reportType.pdfScaleImages = cursor.getInt(7) > 0;
                        reportType.pdfSignature = cursor.getInt(8) > 0;
                        reportType.pdfSummary  = cursor.getInt(9) > 0;
                        reportType.pdfSummaryIsComments = cursor.getInt(10) > 0;
                        reportType.pdfImagesInComments = cursor.getInt(11) > 0;
                        reportType.pdfInventory = cursor.getInt(12) > 0;
                        reportType.pdfTitle = cursor.getString(13);
                        reportType.pdfGraphicOrientation = cursor.getInt(14);
                        reportType.pdfGraphicFile = cursor.getString(15);
                        reportType.pdfGraphicSize = cursor.getInt(16);
                        reportType.pdfGraphicEnabled = cursor.getInt(17) > 0;
                        reportType.pdfIncRequiredToFix = cursor.getInt(18) > 0;
                        reportType.pdfIncTenantBox= cursor.getInt(19) > 0;
                        reportType.pdfFacadeNewPage= cursor.getInt(20) > 0;
                        if( !cursor.isNull(21) )
                            reportType.prefaceTitle = cursor.getString(21);
                        if( !cursor.isNull(22) )
                            reportType.appendixTitle = cursor.getString(22);

                        reportType.pdfSmallImages = cursor.getInt(23) > 0;

                        m_reportTypes.add( reportType );
                        m_reportTypesMap.put( reportType.id, reportType );
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }

            // Facade links are loaded right away, still under the lock. This needs
            // m_reportTypesMap filled above and m_facadesMap from the earlier loadFacades.
            loadReportTypeFacades( );
        }
    }


    private void loadReportTypeFacades( )
    {
        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("report_type_facades",
                        new String[] { "fid",
                                       "tid" },
                        null,
                        null,
                        null,
                        null,
                        "tid");

                if( cursor.moveToFirst() )
                    do
                    {
                        int fid = cursor.getInt(0);
                        int tid = cursor.getInt(1);

                        ReportType r = m_reportTypesMap.get( tid );
                        Facade f = m_facadesMap.get( fid );

                        // A link is kept only when both its report type and its facade are cached;
                        // any other link is skipped.
                        if( r != null && f != null )
                        {
                            r.facades.add( f );
                        }
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }

        sortReviewTypeFacades( );
    }

    private void sortReviewTypeFacades( )
    {
    }

    /**
     * Loaded in seq order, the order that insertFacade and updateFacade keep by their seq
     * comparison.
     */
    private void loadFacades( )
    {
        m_facades = new ArrayList<Facade>( );
        m_facadesMap = new HashMap<Integer, Facade>( );

        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("facade",
                        new String[] { "id",
                                "name",
                                "change_seq",
                                "type",
                                "seq"},
                        null,
                        null,
                        null,
                        null,
                        "seq");

                if( cursor.moveToFirst() )
                    do
                    {
                        Facade facade = new Facade();
                        facade.id = cursor.getInt(0);
                        facade.name = cursor.getString(1);
                        facade.status = cursor.getInt(2);
                        facade.type = cursor.getInt(3);
                        facade.seq = cursor.getInt(4);

                        m_facades.add(facade);
                        m_facadesMap.put(facade.id, facade);
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }
    }

    // features are presented to the user in alphabetical order
    private void loadFeatures( )
    {
        // Created before the null check, so with no database the feature list and map are empty
        // rather than null.
        m_features = new ArrayList<Feature>( );
        m_featuresMap = new HashMap<Integer, Feature>( );

        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("feature",
                        new String[] { "id",
                                "name",
                                "change_seq" },
                        null,
                        null,
                        null,
                        null,
                        "name");

                if( cursor.moveToFirst() )
                    do
                    {
                        Feature feature = new Feature();
                        feature.id = cursor.getInt(0);
                        feature.name = cursor.getString(1);
                        feature.status = cursor.getInt(2);

                        m_features.add(feature);
                        m_featuresMap.put(feature.id, feature);
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }
    }

    /**
     * Category and feature ids resolve through maps that performLoad filled earlier; an id missing
     * from those maps leaves the field null.
     */
    private void loadQuestions( )
    {
        m_questions = new ArrayList<Question>( );
        m_questionsMap = new HashMap<Integer, Question>( );

        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("question",
                        new String[] { "id",
                                "text_text",
                                "help_text",
                                "type",
                                "category_id",
                                "feature_id",
                                "change_seq" },
                        null,
                        null,
                        null,
                        null,
                        "text_text");

                Question    q;
                if( cursor.moveToFirst() )
                    do
                    {
                        q = new Question();
                        q.id = cursor.getInt(0);
                        q.text = cursor.getString(1);
                        if( !cursor.isNull( 2 ) )
                          q.helpText = cursor.getString(2);

                        q.type = cursor.getInt(3);
                        // Only the column that matches the type is read: facade-type questions get
                        // a category, and feature-type ones get a feature.
                        if( q.type == TYPE_FACADE && !cursor.isNull(4))
                            q.category = m_categoriesMap.get( cursor.getInt(4) );
                        else if( q.type == TYPE_FEATURE && !cursor.isNull(5))
                            q.feature = m_featuresMap.get( cursor.getInt(5) );

                        q.status = cursor.getInt(6);

                        m_questions.add(q);
                        m_questionsMap.put(q.id, q);

                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );

            }
        }
    }

    private void loadParentQuestionMaps( )
    {
        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("question_parents",
                        new String[] { "id", "parent_id", "applies_if_yes" },
                        null,
                        null,
                        null,
                        null,
                        "id");

                Question q;
                Question parentQ;
                if( cursor.moveToFirst() )
                    do
                    {
                        int id = cursor.getInt(0);
                        int parentId = cursor.getInt(1);

                        q = m_questionsMap.get(id);
                        parentQ = m_questionsMap.get(parentId);

                        // A link naming a question or parent that is not cached is dropped.
                        if( q != null && parentQ != null )
                        {
                            q.parentQuestion = parentQ;
                            q.parentAppliesIfYes = cursor.getInt(2) > 0;
                        }
                    }
                    while( cursor.moveToNext() );

            }
            finally
            {
                if( cursor != null )
                    cursor.close( );
            }
        }
    }

    /**
     * Attaches (tid, fid) pairs to facade-type questions, skipping rows whose question, facade or
     * report type is not cached, or whose question is feature-type. Afterwards every question's
     * pairs are sorted by tid, then fid.
     */
    private void loadQuestionFacadeMaps( )
    {
        Cursor cursor = null;

        synchronized( this )
        {
            try
            {
                if( m_db == null ) return;

                cursor = m_db.query("question_facades",
                        new String[] { "qid", "fid", "tid" },
                        null,
                        null,
                        null,
                        null,
                        "qid");

                Question            q;
                Facade              facade;
                ReportType          r;
                LightweightMapping  mapping;
                if( cursor.moveToFirst() )
                    do
                    {
                        int qid = cursor.getInt(0);
                        int fid = cursor.getInt(1);
                        int tid = cursor.getInt(2);


                        q= m_questionsMap.get(qid);
                        facade = m_facadesMap.get(fid);
                        r = m_reportTypesMap.get(tid);

                        // perhaps the report types and facade were marked as deleted, tho their
                        // ids are retained
                        if( q != null && q.type == TYPE_FACADE &&
                            facade != null && r != null )
                        {
                            mapping = new LightweightMapping();
                            mapping.fid = fid;
                            mapping.tid = tid;

                            q.reportFacades.add(mapping);
                        }
                    }
                    while( cursor.moveToNext() );


                // sort these mappings for querying questions by the facades provided
                for( Question i : m_questions )
                    Collections.sort( i.reportFacades );
            }
            finally
            {
                if( cursor != null )
                    cursor.close( );

            }
        }

    }
}

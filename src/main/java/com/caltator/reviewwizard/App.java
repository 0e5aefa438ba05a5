/*
 * Main tabbed screen: the first tab lists saved reviews and generated PDFs from the review
 * database, and the second tab holds an expandable list of settings. onCreate wires up the views,
 * starts the licence check on full builds and runs InitialLoadTask, which reopens both databases,
 * loads reference data and the review list, then builds both tabs and sets m_loaded; until then
 * every navigation action only shows a wait toast. Slow work (loading, deleting, cloning, PDF
 * generation) runs in AsyncTasks that share the single m_progress dialog and refresh the list
 * through LoadAllReviewsTask afterwards. Database import and export copy database files and then
 * rerun InitialLoadTask so both databases are reopened over the new files. Licence callbacks write
 * volatile flags and post finishLicencing back to the UI thread through m_licencingHandler.
 */
package com.caltator.reviewwizard;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.provider.Settings;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;
import com.google.android.vending.licensing.LicenseCheckerCallback;
import com.google.android.vending.licensing.ServerManagedPolicy;
import com.caltator.pdf.PdfDocument;
import com.caltator.pdf.PdfException;
import com.caltator.pdf.PdfPanel;
import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.PDFReviewGenerator;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewDBHelper;
import com.caltator.reviewwizard.app.ReviewPdf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

// Main Program
public class App extends TabActivity {		
	/**
	 * Used as the entry ids in the export dialog and as the choice values in the import dialog;
	 * onActivityResult compares m_importDbChoice against OPT_EXP_REF_DB to decide which database
	 * file an import overwrites.
	 */
	private static final int OPT_EXP_REF_DB = 1;
	private static final int OPT_EXP_REVIEW_DB = 2;
	/**
	 * Request code for the file picker started by SyncImportChoice.ok; onActivityResult treats any
	 * other request code as a return from the create-review or open-review screens and reloads the
	 * list.
	 */
	private static final int SELECT_DB = 101;
	/**
	 * Passed to LicenseChecker as the key it uses to verify licence server responses.
	 */
	private static final String BASE64_PUBLIC_KEY = "YOUR_BASE64_PUBLIC_KEY";
    private static final byte[] SALT = new byte[] {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0
    };
    /**
     * Written by SyncImportChoice.setChoice before the file picker opens, and read when the picker
     * returns. Any value other than OPT_EXP_REF_DB, including the initial 0, takes the branch that
     * replaces the review database.
     */
    private int m_importDbChoice;
    private MyLicenseCheckerCallback m_licencer;
    private LicenseChecker m_licenceChecker;
    /**
     * Set to true in checkLicencing before any answer arrives, so a full build keeps working until
     * the licence server denies it. Lite builds never run the check, so here it stays false. It is
     * volatile because the licence callbacks write it and the UI thread reads it.
     */
    private volatile boolean m_licenceValid;    
    /**
     * Error code from MyLicenseCheckerCallback.applicationError; finishLicencing shows it in a
     * toast only when it is greater than zero.
     */
    private volatile int m_licencingAppError;
    private Handler m_licencingHandler;
	/**
	 * False while InitialLoadTask is loading. createReview, loadReview and the settings navigation
	 * methods check it and only show a wait toast until onPostExecute sets it to true.
	 */
	private volatile boolean m_loaded;
	private ListView m_lstReviews;
	private ExpandableListView m_lstAllSettings;
	/**
	 * Holds review and PDF entries in display order. Click and context-menu positions index
	 * straight into it. Each load task puts a new list here on a worker thread, so
	 * loadReviewsOnScreen builds a new adapter over the new list every time.
	 */
	private List<ReviewDBHelper.ReviewEntry> m_reviews;
	/**
	 * One dialog field shared by every task: each onPreExecute replaces it and the matching
	 * onPostExecute dismisses whatever it points to at that moment; onDestroy dismisses the last
	 * one.
	 */
	private ProgressDialog m_progress;
	/**
	 * Set in onCreateContextMenu. Read by onContextItemSelected and, after the delete
	 * confirmation, by deleteReview on the worker thread.
	 */
	private ReviewDBHelper.ReviewEntry m_selectedEntry;		// most recently selected review
	private Context m_context;	
	private ImageView m_imgInfo;
	private AllSettingsAdapter m_settingAdapter;
	/**
	 * Built once in setReferences. Yes deletes the review together with its photos, No deletes it
	 * and keeps the photos, and Cancel only closes the dialog.
	 */
	private AlertDialog m_promptForPictureRemoval;
	private ImageView m_imgTipOfTheDay;
	/**
	 * One-shot flag so the "generate PDF" hint toast shows at most once per activity instance, the
	 * first time the list holds exactly one entry.
	 */
	private boolean m_pdfHint;
	
	private void initCrittercism() 
	{
	}
	
	/** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setContentView must come before setReferences and displayPurchase, because both look up
        // views by id.
        super.onCreate(savedInstanceState);
                        
		setContentView(R.layout.main);
		
		m_pdfHint = true;
		// m_context must be set before setReferences and the load task run, since they read string
		// resources through it.
		m_context = this;
		
		// start licencing
		if (isFull())
		{
			// The handler is created on the UI thread so licence callbacks can post
			// finishLicencing back to it; it must exist before checkLicencing starts the
			// asynchronous check.
			m_licencingHandler = new Handler();
			checkLicencing();		
		}
        
		// load references
		setReferences();
		
		// populate screen
		m_loaded = false;
		// m_loaded is cleared before the task starts, so menu and list actions wait for the
		// databases to be reopened and the list loaded.
		InitialLoadTask loader = new InitialLoadTask();
		loader.execute();
		
		if (!this.isFull())
		{
			// Lite builds show the purchase banner right away; full builds show it only after
			// finishLicencing finds the licence invalid. It relies on m_lstReviews, which
			// setReferences has already assigned.
			displayPurchase();
		}
    }
    
    private boolean isFull()
    {
    	// Only two specific package names count as the full build. Every other package skips the
    	// licence check, gets the not-enabled toast for export and import, and shows the purchase
    	// banner.
    	return getPackageName().equals("com.caltator.reviewwizard.rent") || getPackageName().equals("com.caltator.reviewwizard.homeinspector");
    }
    
    /**
     * Groups are the keys of a TreeMap, so they appear sorted by their localized heading string,
     * not in the order they were added; m_underlyingKeys turns a group position into its key, and
     * a child position indexes that group's list.
     */
    class AllSettingsAdapter extends BaseExpandableListAdapter {
    		    	
    	/**
    	 * Maps a group heading to the setting rows shown under it.
    	 */
    	Map<String, List<SettingEntry>> m_underlyingMap;
    	/**
    	 * Snapshot of the map's keys in sorted order. It must be taken again after every put, or
    	 * the new group would not get a position.
    	 */
    	String[] m_underlyingKeys;
    	
    	public AllSettingsAdapter() {
    		// Builds three groups: reference-data screens, on/off configuration toggles and the
    		// PDF-settings pointer row.
    		Resources res = getResources();

    		ArrayList<SettingEntry> settings = new ArrayList<SettingEntry>();
    		SettingEntry entry = new SettingEntry();
    		entry.type = SettingEntry.TYPE_FACADE;
    		entry.typeName = res.getString(R.string.strFacadeTypes);
    		entry.typeDesc = res.getString(R.string.strFacadeSettingDesc);
    		entry.typeImage = R.drawable.floorplan;
    		settings.add(entry);
    		
    		entry = new SettingEntry();
    		entry.type = SettingEntry.TYPE_CATEGORY;
    		entry.typeName = res.getString(R.string.strCategories);
    		entry.typeDesc = res.getString(R.string.strCategorySettingDesc);    		
    		entry.typeImage = R.drawable.door;
    		settings.add(entry);
    		
    		entry = new SettingEntry();
    		entry.type = SettingEntry.TYPE_FEATURE;
    		entry.typeName = res.getString(R.string.strFeatures);
    		entry.typeDesc = res.getString(R.string.strFeatureSettingDesc);    		
    		entry.typeImage = R.drawable.feature;
    		settings.add(entry);
    		
    		entry = new SettingEntry();
    		entry.type = SettingEntry.TYPE_QUESTION;
    		entry.typeName = res.getString(R.string.strQuestions);
    		entry.typeDesc = res.getString(R.string.strQuestionSettingDesc);    		
    		entry.typeImage = R.drawable.question;
    		settings.add(entry);
    		
    		entry = new SettingEntry();
    		entry.type = SettingEntry.TYPE_REPORT_TYPE;
    		entry.typeName = res.getString(R.string.strReportType);
    		entry.typeDesc = res.getString(R.string.strReportTypeSettingDesc);    		
    		entry.typeImage = R.drawable.reporttype;
    		settings.add(entry);
    		
    		// The inventory row is left out only when the inventory_hidden flag is stored as true;
    		// a missing entry leaves invHidden false, so the row is shown.
    		boolean invHidden = false;
    		try
    		{
    			invHidden = ReviewApplication.instance().getDB().getConfig().getBoolean("inventory_hidden");
    		}
    		catch (ReviewConfig.EntryNotFound err)
    		{    			
    		}
    		
    		if (!invHidden)
    		{
	    		entry = new SettingEntry();
	    		entry.type = SettingEntry.TYPE_INVENTORY;
	    		entry.typeName = res.getString(R.string.strInventory);
	    		entry.typeDesc = res.getString(R.string.strInventorySettingDesc);    		
	    		entry.typeImage = R.drawable.inventory;
	    		settings.add(entry);
    		}
    		
    		// TreeMap orders the groups by the headings from the current locale's strings, so
    		// group positions can differ between languages.
    		m_underlyingMap = new TreeMap<String, List<SettingEntry>>();
    		m_underlyingMap.put(res.getString(R.string.strRefData), settings);
    		
    		ArrayList<SettingEntry> settings1 = new ArrayList<SettingEntry>();
    		SettingEntry entry1 = new SettingEntry();
    		entry1.type = SettingEntry.TYPE_INVENTORY_ENABLED;
    		entry1.typeName = res.getString(R.string.strInventoryEnabled);
    		entry1.typeDesc = res.getString(R.string.strInventoryEnabledDesc);    		
    		entry1.typeImage = R.drawable.inventory_enabled;
    		settings1.add(entry1);
    		
    		entry1 = new SettingEntry();
    		entry1.type = SettingEntry.TYPE_NATIVE_CAMERA;
    		entry1.typeName = res.getString(R.string.strCameraEnabled);
    		entry1.typeDesc = res.getString(R.string.strCameraEnabledDesc);    		
    		entry1.typeImage = R.drawable.camera_enabled;
    		settings1.add(entry1);
    		
    		m_underlyingMap.put(res.getString(R.string.strConfig), settings1);
    		m_underlyingKeys = m_underlyingMap.keySet().toArray(new String[]{});

    		ArrayList<SettingEntry> settings2 = new ArrayList<SettingEntry>();
    		SettingEntry entry2 = new SettingEntry();
    		entry2.type = SettingEntry.TYPE_PDF_MOVED;
    		entry2.typeName = res.getString(R.string.strPdfSettingsMoved);
    		entry2.typeDesc = res.getString(R.string.strPdfSettingsMovedDesc);    		
    		entry2.typeImage = R.drawable.pdf;
    		settings2.add(entry2);
    		
    		m_underlyingMap.put(res.getString(R.string.strPdfSettings), settings2);
    		// Taken again after the last put so the array covers all three groups.
    		m_underlyingKeys = m_underlyingMap.keySet().toArray(new String[]{});    		
    	}
    	
		public Object getChild(int groupPosition, int childPosition) {		
			// Group position to heading key, key to row list, then child position into that list.
			return m_underlyingMap.get(m_underlyingKeys[groupPosition]).get(childPosition);
		}

		/**
		 * Child ids are the row's position inside its own group.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
						
			// Recycled rows are refilled every time by restyleSelection, because a reused view may
			// have shown a different setting.
			View v = convertView;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(
					      Context.LAYOUT_INFLATER_SERVICE);
				v = inflater.inflate(R.layout.settingrow, null);			
			}
			
			SettingEntry entry = m_underlyingMap.get(m_underlyingKeys[groupPosition]).get(childPosition);
			if (entry != null)
			{
				restyleSelection(entry, v);
			}
			
			return v;
		}

		public int getChildrenCount(int groupPosition) {
			// Size of the row list stored under this group's heading.
			return m_underlyingMap.get(m_underlyingKeys[groupPosition]).size();
		}

		public Object getGroup(int groupPosition) {
			return m_underlyingKeys[groupPosition];
		}

		public int getGroupCount() {		
			// One group per heading stored in the map.
			return m_underlyingMap.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView;
			if (v == null)
			{
				LayoutInflater inflater = (LayoutInflater) getSystemService(
					      Context.LAYOUT_INFLATER_SERVICE);
				// Group headers use their own layout, and only the subheading text is filled in.
				v = inflater.inflate(R.layout.expandablelist_header, null);			
			}
			
			TextView txt = (TextView)v.findViewById(R.id.lblSubheading);			
			if (txt != null)
			{
				txt.setText(m_underlyingKeys[groupPosition]);
			}

			return v;
		}

		public boolean hasStableIds() {
			return true;
		}

		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
    	    	    	
    	/**
    	 * Fills a row's name, description and icon, then chooses its control. Navigation rows hide
    	 * the checkbox and show the play arrow; toggle rows show the checkbox, set from the stored
    	 * configuration. The click listener and tag are set again on every bind so a recycled row
    	 * always carries the current entry's type.
    	 */
    	private void restyleSelection(SettingEntry entry, View v) {
    		if (v != null && entry != null)
    		{
    			TextView name = (TextView)v.findViewById(R.id.lblSettingName);
    			TextView desc = (TextView)v.findViewById(R.id.lblSettingDesc);
    			
    			if (name != null) name.setText(entry.toString());
    			if (desc != null) desc.setText(entry.typeDesc);
    			
    			ImageView icon = (ImageView)v.findViewById(R.id.imgSetting);
    			if (icon != null)
    			{
    				icon.setBackgroundResource(entry.typeImage);
    			}
    			
    			CheckBox opt = (CheckBox)v.findViewById(R.id.optEnabled);
    			if (opt != null)
    			{
    				ImageView imgPlay = (ImageView)v.findViewById(R.id.imgPlay);
    				
    				opt.setOnClickListener(optionClicked);
    				// optionClicked reads this tag to learn which configuration key the checkbox
    				// controls.
    				opt.setTag(new Integer(entry.type));
    				
    				switch (entry.type)
    				{
    					case SettingEntry.TYPE_FACADE:
    					case SettingEntry.TYPE_CATEGORY:
    					case SettingEntry.TYPE_FEATURE:
    					case SettingEntry.TYPE_QUESTION:
    					case SettingEntry.TYPE_REPORT_TYPE:
    					case SettingEntry.TYPE_PDF_MOVED:
    					case SettingEntry.TYPE_INVENTORY:
    					{
    						// INVISIBLE rather than GONE keeps the checkbox's space, so text stays
    						// aligned across navigation and toggle rows.
    						opt.setVisibility(View.INVISIBLE);
    						
    						if (imgPlay != null)
    						{
    							imgPlay.setVisibility(View.VISIBLE);
    						}
    						
    						break;
    					}
    					case SettingEntry.TYPE_INVENTORY_ENABLED:
    					{
    						opt.setVisibility(View.VISIBLE);
    						
    						if (imgPlay != null)
    						{
    							imgPlay.setVisibility(View.INVISIBLE);
    						}
    						
    						try
    	    				{
    							// When inventory_enabled has never been stored, the catch below
    							// shows the box checked. native_camera instead defaults to
    							// unchecked through getBooleanWithDefault.
    							opt.setChecked(ReviewApplication.instance().getDB().getConfig().getBoolean("inventory_enabled"));
    	    				}
    	    				catch (ReviewConfig.EntryNotFound err)
    	    				{
    	    					opt.setChecked(true);
    	    				}
    						break;
    					}
    					case SettingEntry.TYPE_NATIVE_CAMERA:
    					{
    						opt.setVisibility(View.VISIBLE);
    						
    						if (imgPlay != null)
    						{
    							imgPlay.setVisibility(View.INVISIBLE);
    						}
    						
    						opt.setChecked(ReviewApplication.instance().getDB().getConfig().getBooleanWithDefault("native_camera", false));
    						
    						break;
    					}
    				}
    			}
    		}
    	}
    }
    
	/**
	 * Runs on the UI thread, posted by the licence callback. Example: applicationError(3) leaves
	 * m_licencingAppError at 3, so the toast shows the error text followed by "3", and because the
	 * licence is then invalid the purchase banner appears too.
	 */
	private void finishLicencing()
	{		
		if (m_licencingAppError > 0)
		{
			CharSequence text = m_context.getResources().getString(R.string.strLicencingAppError) + Integer.toString(m_licencingAppError);
			Toast.makeText(App.this, text, Toast.LENGTH_LONG).show();
		}
		
		if (!m_licenceValid)
		{
			displayPurchase();
		}
	}
	
	private void displayPurchase()
	{
		// Shows the purchase button and label, moves the review list above the button with a
		// 15-pixel bottom margin, shows the divider line and hides the tip-of-the-day image.
		ImageButton btnPurchase = (ImageButton) findViewById(R.id.btnPurchase);
		btnPurchase.setVisibility(View.VISIBLE);
		btnPurchase.setOnClickListener(onPurchase);
		
		TextView lblPurchase = (TextView) findViewById(R.id.lblPurchase);
		lblPurchase.setVisibility(View.VISIBLE);
		
		// place the review list above the purchase button
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		params.bottomMargin = 15;
		// The new RelativeLayout rule pins the list's bottom edge above the purchase button so the
		// button is not covered.
		params.addRule(RelativeLayout.ABOVE, R.id.btnPurchase);
		m_lstReviews.setLayoutParams(params);
		
		View line = findViewById(R.id.line1);
		line.setVisibility(View.VISIBLE);
		
		((ImageView) findViewById(R.id.imgTipOfTheDay)).setVisibility(View.GONE);
	}
	
	View.OnClickListener onPurchase = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{						
			// Opens the upgrade address held in a string resource with ACTION_VIEW, which the
			// system passes to whatever app handles it.
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(m_context.getResources().getString(R.string.strMarketUpgrade)));
			startActivity(intent);				
		}
	};
	
	/**
	 * Runs when the checkbox itself is tapped. The box has already toggled by then, so isChecked
	 * gives the new value and it is stored directly; compare onSettingClick, which handles taps on
	 * the rest of the row. The entry type comes from the tag set in restyleSelection.
	 */
	View.OnClickListener optionClicked = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{	
			Integer type = (Integer) v.getTag();
			ViewParent parent = v.getParent();
			if (parent instanceof View)
			{
				CheckBox optEnabled = (CheckBox) ((View)parent).findViewById(R.id.optEnabled);
				if (optEnabled != null)
				{
					boolean enabled = optEnabled.isChecked();
					
					switch (type)
					{						
						case SettingEntry.TYPE_INVENTORY_ENABLED:
						{																				
							try
							{
								// A missing-entry error from the store is ignored, so the box can
								// show a value that was not saved.
								ReviewApplication.instance().getDB().getConfig().setBoolean("inventory_enabled", enabled);
							}
							catch (ReviewConfig.EntryNotFound err)
							{
							}
							break;
						}
						case SettingEntry.TYPE_NATIVE_CAMERA:
						{
							try
							{
								ReviewApplication.instance().getDB().getConfig().setBoolean("native_camera", enabled);
							}
							catch (ReviewConfig.EntryNotFound err)
							{
							}
							break;
						}
					}
				}
			}
		}
	};
    
	// When expandable setting items are clicked
	ExpandableListView.OnChildClickListener onSettingClick = new ExpandableListView.OnChildClickListener() {
		// Tapping the row, not the checkbox, leaves the box unchanged, so the new value of a
		// toggle is the opposite of its current state; it is saved first and the box is updated
		// only if the save does not throw. The click counts as handled only when the row has an
		// optEnabled checkbox; otherwise false is returned and the list applies its default
		// handling.
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			
			boolean enabled;
			boolean handled = false;
			Object child = m_settingAdapter.getChild(groupPosition, childPosition);
			if (child instanceof SettingEntry)
			{
				SettingEntry entry = (SettingEntry) child;
				
				CheckBox opt = (CheckBox)v.findViewById(R.id.optEnabled);
				if (opt != null)
				{
					enabled = !opt.isChecked();		
					
					switch (entry.type)
					{
						case SettingEntry.TYPE_FACADE:
						{							
							facadeTypes();
							break;
						}
						case SettingEntry.TYPE_CATEGORY:
						{							
							categories();
							break;
						}
						case SettingEntry.TYPE_FEATURE:
						{							
							features();
							break;
						}
						case SettingEntry.TYPE_QUESTION:
						{							
							questions();
							break;
						}
						// Both the report-type row and the "PDF settings moved" row open the
						// report types screen.
						case SettingEntry.TYPE_REPORT_TYPE:						
						case SettingEntry.TYPE_PDF_MOVED:
						{							
							reportType();
							break;
						}
						case SettingEntry.TYPE_INVENTORY:
						{							
							inventory();
							break;
						}
						case SettingEntry.TYPE_INVENTORY_ENABLED:
						{							
							try
							{
								ReviewApplication.instance().getDB().getConfig().setBoolean("inventory_enabled", enabled);
								opt.setChecked(enabled);
							}
							catch (ReviewConfig.EntryNotFound err)
							{
							}
							break;
						}
						case SettingEntry.TYPE_NATIVE_CAMERA:
						{							
							try
							{
								ReviewApplication.instance().getDB().getConfig().setBoolean("native_camera", enabled);
								opt.setChecked(enabled);
							}
							catch (ReviewConfig.EntryNotFound err)
							{
							}
							break;
						}
					}
					
					handled = true;
				}
			}
			
			return handled;
		}
	};
    
    private void checkLicencing() 
    {
		// Treated as valid until the server answers, so a full build is usable while the
		// asynchronous check runs.
		m_licenceValid = true;
		
		String deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		
		// Create the callback for Google licencing		
		m_licencer = new MyLicenseCheckerCallback();						
			
		// Create the Google licencing object
		m_licenceChecker = new LicenseChecker(
	        	App.this, new ServerManagedPolicy(App.this,
	            new AESObfuscator(SALT, getPackageName(), deviceId)),
	            BASE64_PUBLIC_KEY);
		
		// check for valid licence
		m_licenceChecker.checkAccess(m_licencer);		
    }
    	  
    @Override
    public boolean onCreateOptionsMenu(Menu menu) 
    {
	    // Only two specific package names get the menu that includes database entries, and every
	    // other package gets the variant without them. This check does not match isFull, so one of
	    // those two packages shows export and import but gets the not-enabled toast.
	    MenuInflater inflater = getMenuInflater();
	    
	    String pkg = getPackageName();
	    if (pkg.equals("com.caltator.reviewwizard.rent") || pkg.equals("com.caltator.reviewwizard.rentlite"))
	    {
	    	inflater.inflate(R.menu.mainmenu, menu);
	    }
	    else
	    {
	    	inflater.inflate(R.menu.mainmenu_nodb, menu);
	    }
	    
	    return true;
    } 
    
    @Override
    public void onDestroy() 
    {
    	super.onDestroy();
    	
    	// Closes the reference database; the review database is not closed here.
    	ReviewApplication.instance().getDB().close();
		
		if (m_progress != null)
		{
			m_progress.dismiss();
		}
		
		if (m_licenceChecker != null)
		{
			// Lets the licence checker release its connection to the licensing service.
			m_licenceChecker.onDestroy();
		}
    }
    
    // Process menu items
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) 
    { 
	    // Returns true for the items handled here and otherwise defers to the superclass.
	    boolean handled = false;  	    
	    Toast toast;
	    String toastMessage;
	    int toastLength;
	    
	    switch (item.getItemId()) 
	    { 
	    	case R.id.mnuCreateReview: 
	    	{
	    		createReview();
	    		handled = true;
		        break;
	        }	    	 
		    case R.id.mnuExport:
		    {
		    	// Export and import run only on full builds; other builds get a toast saying the
		    	// feature is not enabled.
		    	if (this.isFull())
		    	{
		    		exportDB();
		    	}
		    	else
		    	{
		    		toastMessage = m_context.getResources().getString(R.string.strNotEnabledInLite);
		    		toastLength = Toast.LENGTH_LONG;
		    		toast = Toast.makeText(m_context, toastMessage, toastLength);
		    		toast.show();
		    	}
		    	handled = true;
		    	break;
		    }
		    case R.id.mnuImport:
		    {
		    	if (this.isFull())
		    	{
		    		promptDBImportSelect();
		    	}
		    	else
		    	{
		    		toastMessage = m_context.getResources().getString(R.string.strNotEnabledInLite);
		    		toastLength = Toast.LENGTH_LONG;
		    		toast = Toast.makeText(m_context, toastMessage, toastLength);
		    		toast.show();
		    	}
		    	handled = true;
		    	break;
		    }
		    case R.id.mnuTipOfTheDay:
		    {
		    	showTipOfTheDay(); 		    	
		    	handled = true;
		    	break;
		    }
		    case R.id.mnuInfo:
		    {
		    	InfoDialog dialog = new InfoDialog(m_context);
				dialog.show();
		    	
				handled = true;
		    	break;
		    }
	    } 
	    
	    if (!handled) { 
	      handled = super.onOptionsItemSelected(item);	  
	    } 
    
    	return handled; 
    } 
	
	private void setReferences()
	{
		// Runs once from onCreate after setContentView: it looks up views, builds the delete
		// confirmation dialog, creates the two tabs and attaches the click listeners.
		m_lstReviews = (ListView) findViewById(R.id.lstReviews);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(m_context.getResources().getString(R.string.strRemovePhotosWithReview))
		       .setCancelable(true)
		       .setPositiveButton(m_context.getResources().getString(R.string.strYes), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) 
		           {		        	   
		        	   // true asks deleteReview to delete the review's photos as well.
		        	   DeleteReviewTask task = new DeleteReviewTask();
		        	   task.execute(true);		        	   
		           }
		       })
		       .setNeutralButton(m_context.getResources().getString(R.string.strNo), new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) 
			           {
			        	   // false keeps the photos and deletes only the review.
			        	   DeleteReviewTask task = new DeleteReviewTask();
			        	   task.execute(false);
			           }
			       })
		       .setNegativeButton(m_context.getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) 
		           {
		                dialog.cancel();
		           }
		       });
		m_promptForPictureRemoval = builder.create();
		m_promptForPictureRemoval.setIcon(R.drawable.warning);
		m_promptForPictureRemoval.setTitle(m_context.getResources().getString(R.string.strRespond));
		
		Resources res = getResources();
		TabHost tabHost = getTabHost();

		// Prepares the tab host before tabs are added.
		tabHost.setup();
		
		// The localized title serves as both the tab's tag and its label.
		TabHost.TabSpec spec1 = tabHost.newTabSpec(res.getString(R.string.strReviewsByList));   
		spec1.setIndicator(res.getString(R.string.strReviewsByList), res.getDrawable(R.drawable.review));
		spec1.setContent(R.id.tabReviewsByList); 
		
		TabHost.TabSpec spec2 = tabHost.newTabSpec(res.getString(R.string.strSettings));   
		spec2.setIndicator(res.getString(R.string.strSettings), res.getDrawable(R.drawable.settings));
		spec2.setContent(R.id.tabSettings); 
		
		tabHost.addTab(spec1);
		tabHost.addTab(spec2);
		
		m_lstReviews.setOnItemClickListener(onReviewClicked);
		
		m_imgInfo = (ImageView) findViewById(R.id.imgHelp);
		m_imgInfo.setOnClickListener(onInfo);
		
		m_imgTipOfTheDay = (ImageView) findViewById(R.id.imgTipOfTheDay);
		m_imgTipOfTheDay.setOnClickListener(onTipOfTheDay);				
	}
	
	private void completeScreenSetup()
	{
		// Called from InitialLoadTask.onPostExecute after every full load, including the reloads
		// after import and export, so the settings adapter is rebuilt over the current
		// configuration each time.
		m_lstAllSettings = (ExpandableListView) findViewById(R.id.lstAllSettings);
		m_lstAllSettings.setOnChildClickListener(onSettingClick);
		
		m_settingAdapter = new AllSettingsAdapter();
		m_lstAllSettings.setAdapter(m_settingAdapter);
		// Expands every group so all setting rows are visible without the user opening each
		// heading.
		for (int i = 0; i < m_settingAdapter.getGroupCount(); i++)
		{
			m_lstAllSettings.expandGroup(i);
		}
	}
	
	View.OnClickListener onTipOfTheDay = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			showTipOfTheDay();			
		}
	};
	
	private void showTipOfTheDay()
	{
		// The same tip dialog is reached from the tip image and from the options menu.
		TipOfTheDayDialog dialog = new TipOfTheDayDialog(m_context);
		dialog.show();
	}

	View.OnClickListener onInfo = new View.OnClickListener() 
    {
		public void onClick(View v) 
		{
			InfoDialog dialog = new InfoDialog(m_context);
			dialog.show();
		}
	};
    
    AdapterView.OnItemClickListener onReviewClicked = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) 
		{					
			// The tapped position indexes m_reviews, the list the current adapter was built over.
			ReviewDBHelper.ReviewEntry entry = m_reviews.get(position);			
			
			// Only full builds with an invalid licence are blocked; lite builds skip this check
			// even though their flag stays false.
			if (!m_licenceValid && isFull())
			{
				Toast.makeText(App.this, m_context.getResources().getString(R.string.strLicencingNotValid), Toast.LENGTH_LONG).show();
			}
			else
			{
				// Reviews open through LoadReviewTask; PDF entries open in an external viewer.
				if (entry.type == ReviewDBHelper.ReviewEntry.TYPE_REVIEW)
				{
					loadReview(entry.id);
				}
				else if (entry.type == ReviewDBHelper.ReviewEntry.TYPE_PDF)
				{
					openPdf(entry.id);
				}
			}
		}
	};  
	
	private void openPdf(long id)
	{		
		// Loads the PDF record by id, and only a record with GENERATED status whose file still
		// exists is opened; any other case shows nothing.
		ReviewPdf pdf = new ReviewPdf(ReviewApplication.instance().getDB().getContext(), ReviewApplication.instance().getDB(), ReviewApplication.instance());
		try
		{
			pdf.setPdfId(id);
			pdf.load();
			if (pdf.getStatus() == ReviewPdf.STATUS_GENERATED)
			{
				File file = new File(pdf.getFilename());
				if (file.exists())
				{
					Uri path = Uri.fromFile(file);
					Intent pdfIntent = new Intent(Intent.ACTION_VIEW);
					pdfIntent.setDataAndType(path, "application/pdf");
					// FLAG_ACTIVITY_CLEAR_TOP is set on the viewer intent; a missing viewer app is
					// reported through the catch below.
					pdfIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

					try
					{
						startActivity(pdfIntent);
					}
					catch (ActivityNotFoundException e)
					{				
						Toast.makeText(this, m_context.getResources().getString(R.string.strNoPDFViewer), Toast.LENGTH_LONG).show();
					}
				}
			}
		}
		catch (DBException.RowNotFound err)
		{
			// A missing PDF row is reported with the exception's own message.
			Toast.makeText(this, err.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	private SaveStatus deleteReview(boolean deletePhotos)
	{
		// Starts as a failure with the generic delete-failure message, which stays unless the
		// delete reports success or SQLite supplies its own message.
		SaveStatus status = new SaveStatus();		
		status.ok = false;
		status.message = m_context.getResources().getString(R.string.strDeleteFail);
		
		try
		{
			// Runs on DeleteReviewTask's worker thread using the entry chosen through the context
			// menu.
			status.ok = ReviewApplication.instance().getReviewDB().deleteReview(m_selectedEntry.id, deletePhotos);
			// The cached review in the application object is reset whatever the delete returned.
			ReviewApplication.instance().resetReview();
			
			if (status.ok)
			{
				status.message = m_context.getResources().getString(R.string.strDeleteOK);
			}
		}
		catch (SQLiteException errMsg)
		{
			status.message = errMsg.getMessage();
		}			

		return status;
	}
	
	private void createReview()
	{
		if (!m_loaded)
    	{
    		Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
    	}
    	else
    	{    	    					
			// Started for a result with request code 0, so onActivityResult reloads the list when
			// the create screen closes.
			Intent myintent = new Intent(this, CreateReview.class);		
			startActivityForResult(myintent, 0);	
    	}
	}
	
	// View all categories
    private void categories()
    {
    	// Same pattern as the other settings screens: a wait toast while the first load runs,
    	// otherwise the screen is started without expecting a result.
    	if (!m_loaded)
    	{
    		Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
    	}
    	else
    	{
			// View Categories
			Intent categoriesIntent = new Intent(this, ViewCategories.class);	
			this.startActivity(categoriesIntent);		
    	}
    }
    
    // View all facade types
    private void facadeTypes()
    {
    	// Opens the facade types screen once loading has finished.
    	if (!m_loaded)
    	{
    		Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
    	}
    	else
    	{
			// View Facades
			Intent facadesIntent = new Intent(this, ViewFacades.class);	
			this.startActivity(facadesIntent);		
    	}
    }
    
    // View all features
    private void features()
    {
    	// Opens the features screen once loading has finished.
    	if (!m_loaded)
    	{
    		Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
    	}
    	else
    	{    	    					
			// View Features
			Intent featuresIntent = new Intent(this, ViewFeatures.class);	
			this.startActivity(featuresIntent);		
    	}
    }
    
    // View question/answer options
    private void questions()
    {
    	// Opens the question and answer screen once loading has finished.
    	if (!m_loaded)
    	{
    		Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
    	}
    	else
    	{    	    					
			// View Questions
			Intent questionsIntent = new Intent(this, ViewQuestions.class);	
			this.startActivity(questionsIntent);		
    	}
    }
    
    // View all inventory
    private void inventory()
    {
    	// Opens the inventory screen once loading has finished.
    	if (!m_loaded)
    	{
    		Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
    	}
    	else
    	{    	    					
			// View Inventory
			Intent inventoryIntent = new Intent(this, ViewInventory.class);	
			this.startActivity(inventoryIntent);		
    	}
    }
    
    // View all report types
    private void reportType()
    {
    	// Opens the report types screen once loading has finished; the PDF-settings row also lands
    	// here.
    	if (!m_loaded)
    	{
    		Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
    	}
    	else
    	{    	    					
			// View Report Types
			Intent intent = new Intent(this, ViewReportTypes.class);	
			this.startActivity(intent);		
    	}
    }
    
    private void loadReviewsOnScreen()
    {   	    
	    // A new adapter is built every time because ArrayAdapter keeps the list object it was
	    // given, and each load puts a new list in m_reviews.
	    ReviewAdapter adapter = new ReviewAdapter(this, R.layout.reviewrow);
	    m_lstReviews.setAdapter(adapter);
	    // Registering the list lets a long press on a row call onCreateContextMenu.
	    registerForContextMenu(m_lstReviews);
	    
	    setInfo();
	    
	    // Zero entries shows the intro toast. Exactly one entry shows the PDF hint, but only the
	    // first time, since m_pdfHint is then cleared.
	    if (m_reviews.size() < 1)
	    {
	    	String txt = getResources().getString(R.string.strIntro);
    		Toast toast = Toast.makeText(this, txt, Toast.LENGTH_LONG);
    		toast.show();
	    }
	    else if (m_pdfHint && m_reviews.size() == 1)
	    {
	    	m_pdfHint = false;
	    	Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strGeneratePDFHint);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
	    }
    }
    
    // context menu request
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
    {    
		  // Records the long-pressed entry, then inflates the review menu for review rows and the
		  // PDF menu for everything else. The header title is the first 10 characters of level1
		  // plus "...": "12 High Street" becomes "12 High St...", while "Flat 3" becomes "Flat
		  // 3...".
		  super.onCreateContextMenu(menu, v, menuInfo);
		  MenuInflater inflater = getMenuInflater();
		  
		  if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		  {
			  m_selectedEntry = m_reviews.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		  }
		  
		  if (m_selectedEntry != null)
		  {			  
			  if (m_selectedEntry.type == ReviewDBHelper.ReviewEntry.TYPE_REVIEW)
			  {
				  inflater.inflate(R.menu.reviewmenu, menu);
			  }
			  else
			  {
				  inflater.inflate(R.menu.pdfmenu, menu);
			  }
			  
			  m_selectedEntry = m_reviews.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
			  
			  final int max = 10;
			  int len = m_selectedEntry.level1.length() <= max ? m_selectedEntry.level1.length() : max;
			  String txt = m_selectedEntry.level1.substring(0, len);
			  txt += "...";
			  menu.setHeaderTitle(txt); 
			  menu.setHeaderIcon(R.drawable.expand);
		  }
      }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {    	   	
    	// Import result: the picked file is resolved to a path, first through the MediaStore DATA
    	// column and then from the URI's own path, and copied over the chosen database file.
    	String toastTxt;
    	int toastDuration;
    	Toast toast;
    	
    	if (requestCode == SELECT_DB)
    	{
    		if (resultCode == RESULT_OK)    		
			{
    			if (data != null)
				{
					String filePath = null;
				    Uri dbUri = data.getData();
				    
				    // getPath returns null when the provider has no DATA column, and the URI path
				    // is then used instead.
				    String selectedFilePath = getPath(dbUri);
				    if(selectedFilePath!=null)
				    {
				        filePath = selectedFilePath;
				    }
				    else
				    {
				        filePath = dbUri.getPath();
				    }
				    
				    File importDB = null;
				    if(filePath!=null)
				    {			    	
				    	File origDB;
		        		// The database being replaced is closed before its file is overwritten.
		        		// InitialLoadTask below reopens both databases, also after a failed copy.
		        		if (m_importDbChoice == OPT_EXP_REF_DB)
		        		{
		        			// The reference database is closed before its file is overwritten.
		        			ReviewApplication.instance().getDB().close();
		        			
		        			origDB = new File(getResources().getString(R.string.strDBPath), getResources().getString(R.string.strRefDB));
			    		}
		        		else
		        		{
		        			ReviewApplication.instance().getReviewDB().close();
		        			
		        			origDB = new File(getResources().getString(R.string.strDBPath), getResources().getString(R.string.strReviewDB));
		        		}
		        		
				        importDB = new File(filePath);
				        // The cached review is reset because it may come from the database being
				        // replaced.
				        ReviewApplication.instance().resetReview();
				        try
				        {				        				        
				        	// copyFile truncates the existing database file and writes the picked
				        	// file's bytes into it.
				        	copyFile(importDB, origDB); 
				        					        	
				        	// reload
				        	m_loaded = false;
							InitialLoadTask loader = new InitialLoadTask();
							loader.execute();
				        }
				        catch (IOException err)
		    			{
				        	toastTxt = err.toString();
				        	toastDuration = Toast.LENGTH_LONG;
		    	    		toast = Toast.makeText(getApplicationContext(), toastTxt, toastDuration);
		    	    		toast.show();		    	    		
		    	    		m_loaded = false;
		    	    		// After a failed copy the databases are still reopened, so the screen
		    	    		// keeps working with whatever file is now in place.
		    	    		new InitialLoadTask().execute();
		    			}
				    }  				    			
				}
			}    		
    	}
    	else
    	{
    		// assume it was a create or open review response    		
    		// reload reviews from database	
    		this.loadReviewsFromDB();
    		// Any other request code is treated as a return from creating or opening a review. The
    		// list is reloaded whatever the result, and the REVIEW_NOT_SET result also gets the
    		// out-of-memory message.
    		if (resultCode == ReviewFacades.REVIEW_NOT_SET)
    		{    		
    			toastTxt = m_context.getResources().getString(R.string.strMemoryErr);
            	toastDuration = Toast.LENGTH_LONG;
    			toast = Toast.makeText(m_context, toastTxt, toastDuration);
    			toast.show();
    		}
    	}
    }
    
    /**
     * Asks the content resolver for the MediaStore DATA column of the picked URI. It returns null
     * when no cursor comes back or the column is missing, which makes the caller fall back to the
     * URI path. managedQuery lets the activity manage the cursor's lifecycle.
     */
    private String getPath(Uri uri) 
    {
        String selectedImagePath = null;
        String[] filePathColumn = {MediaStore.MediaColumns.DATA};

        Cursor cursor = managedQuery(uri, filePathColumn, null, null, null);
        if (cursor != null)
        {
        	int column_index;
        	try
        	{
        		column_index = cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA);
        	}
        	catch (IllegalArgumentException err)
        	{
        		return selectedImagePath;
        	}
        	
        	cursor.moveToFirst();        	
            selectedImagePath = cursor.getString(column_index);
        }
        
        return selectedImagePath;
    }
    
    private void deletePdf(long id)
    {
    	// Loads the PDF record by id and deletes it. A DBException or SQLiteException replaces the
    	// default failure text with its own message and a long toast; on success the list is
    	// reloaded and a short confirmation shown.
    	ReviewPdf pdf = new ReviewPdf(ReviewApplication.instance().getDB().getContext(), ReviewApplication.instance().getDB(), ReviewApplication.instance());
    	boolean ok = false;
    	int duration = Toast.LENGTH_SHORT;
    	String message = this.getApplicationContext().getResources().getString(R.string.strDeleteFail);
    	try
    	{
    		pdf.setPdfId(id);
    		pdf.load();
    		ok = pdf.delete();
    	}
    	catch (DBException err)
    	{
    		message = err.getMessage();
    		duration = Toast.LENGTH_LONG;
    	}
    	catch (SQLiteException err)
    	{
    		message = err.getMessage();
    		duration = Toast.LENGTH_LONG;
    	}
    	
    	if (ok)
    	{
    		message = this.getApplicationContext().getResources().getString(R.string.strDeleteOK);
    		this.loadReviewsFromDB();
    	}
    	
    	Toast toast = Toast.makeText(this.getApplicationContext(), message, duration);
		toast.show();
    }
    
    private void emailPdf(long id)
    {
    	// Sends the generated file through an ACTION_SEND chooser, with a file URI built from the
    	// stored filename. A missing file gets its own toast naming the expected path and stops
    	// there. A toast at the end appears only when an exception prevented the send.
    	ReviewPdf pdf = new ReviewPdf(ReviewApplication.instance().getDB().getContext(), ReviewApplication.instance().getDB(), ReviewApplication.instance());
    	boolean ok = false;
    	int duration = Toast.LENGTH_SHORT;
    	String message = null;
    	try
    	{
    		pdf.setPdfId(id);
    		pdf.load();
    		
    		File file = new File(pdf.getFilename());
    	    if (!file.exists())
    	    {
    	    	String txt = m_context.getResources().getString(R.string.strNoPDFFile) + pdf.getFilename();
    	    	Toast.makeText(this, txt, Toast.LENGTH_LONG).show();
    	    	return;
    	    }
    		
    	    Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
    	    emailIntent.setType("*/*");
    	    emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + pdf.getFilename()));
    	    startActivity(Intent.createChooser(emailIntent, m_context.getResources().getString(R.string.strSendEmail))); 
    	    ok = true;
    	}
    	catch (DBException err)
    	{
    		message = err.getMessage();
    		duration = Toast.LENGTH_LONG;
    	}
    	catch (SQLiteException err)
    	{
    		message = err.getMessage();
    		duration = Toast.LENGTH_LONG;
    	}
    	
    	if (!ok)
    	{    		
    		Toast toast = Toast.makeText(this.getApplicationContext(), message, duration);
    		toast.show();
    	}
    }
    
    private void exportDB()
    {
    	// The export dialog calls back into OnExportListener, which does the copying and sending.
    	OnExportListener listener = new OnExportListener();
    	MultipleSelectDialog dialog = new MultipleSelectDialog(m_context, listener, ReviewApplication.instance());
		dialog.show();
    }
    
    public void copyFile(File sourceFile, File destFile) throws IOException {

        // Copies in 1024-byte chunks until read returns -1; a 2500-byte file is written as 1024,
        // 1024 and 452 bytes. FileOutputStream truncates any existing destination first.
        InputStream inputStream = new FileInputStream(sourceFile);
        OutputStream outputStream = new FileOutputStream(destFile.getAbsoluteFile());

        byte[] buffer = new byte[1024];
        int length;
        while ((length = inputStream.read(buffer)) > 0) {
            outputStream.write(buffer, 0, length);
        }
        outputStream.flush();
        outputStream.close();
        inputStream.close();
    }
    
    // menu choice from context menu requested
	@Override
	public boolean onContextItemSelected(MenuItem option) {    	
		// Works only after onCreateContextMenu has set m_selectedEntry. On a full build with an
		// invalid licence every item is refused with a toast and reported as consumed.
		boolean handled = false;
		
		if (m_selectedEntry != null)
		{		
			if (!m_licenceValid && isFull())
			{
				Toast.makeText(this, m_context.getResources().getString(R.string.strLicencingNotValid), Toast.LENGTH_LONG).show();
				return true;
			}
				
			switch (option.getItemId())
			{
				case R.id.mnuOpenPdf:
				{
					openPdf(m_selectedEntry.id);					
					handled = true;
					break;
				}
				case R.id.mnuDeletePdf:
				{
					deletePdf(m_selectedEntry.id);					
					handled = true;
					break;
				}
				case R.id.mnuEmailPdf:
				{
					emailPdf(m_selectedEntry.id);					
					handled = true;
					break;
				}
				case R.id.mnuOpenReview:
				{				
					loadReview(m_selectedEntry.id);	
					
					handled = true;
					break;
				}	
				case R.id.mnuDeleteReview:
				{
					// Deleting a review first goes through the Yes / No / Cancel dialog, which
					// decides whether the photos go too.
					m_promptForPictureRemoval.show();
					
					handled = true;
					break;
				}
				case R.id.mnuClone:
				{
					cloneReview(m_selectedEntry.id);
					
					handled = true;
					break;
				}
				case R.id.mnuGeneratePDF:
				{
					// The review id is the task parameter; the task creates its own PDF record and
					// file.
					GenerateReviewDocumentTask genDoc = new GenerateReviewDocumentTask();
					genDoc.execute(m_selectedEntry.id);
					
					handled = true;
					break;
				}
			}
			
		    if (!handled) 
		    {
		      handled = super.onContextItemSelected(option);	  
		    }
		}
		
	    return handled;
	}
	
	private void cloneReview(long reviewId)
	{
		// The listener supplies the choices the clone dialog shows and starts CloneReviewTask when
		// the dialog is confirmed.
		OnCloneListener listener = new OnCloneListener(reviewId);
    	CloneReviewDialog dialog = new CloneReviewDialog(m_context, listener, ReviewApplication.instance());
		dialog.show();
	}
	
	/**
	 * The dialog reads getOptions and getReportTypes, calls add once for each ticked option and
	 * setReportType for the chosen type, and then calls ok. Option ids and report type ids live in
	 * separate lists, so the numbers can overlap without clashing.
	 */
	private class OnCloneListener implements CloneReviewDialog.Response
	{
		private static final int OPT_CLONE_FEATURE = 1;
		private static final int OPT_CLONE_INVENTORY = 2;
		private static final int OPT_CLONE_ADDRESS = 3;
		private static final int OPT_CLONE_LEVEL2 = 4;
		private static final int OPT_CLONE_LEVEL3 = 5;
		private static final int OPT_CLONE_SIGNATORES = 6;
		
		/**
		 * Id of the report type chosen for the copy; 0 if setReportType was never called.
		 */
		int m_reportType;
		List<CloneReviewDialog.Entry> m_reportTypes;
		List<CloneReviewDialog.Entry> m_options;
		/**
		 * Options ticked in the dialog. A duplicate is harmless because includes only checks
		 * whether an id is present.
		 */
		List<CloneReviewDialog.Entry> m_applyOptions;
		long m_reviewId;
		
		public OnCloneListener(long reviewId)
		{
			m_reviewId = reviewId;
			
			m_options = new ArrayList<CloneReviewDialog.Entry>();
			m_reportTypes = new ArrayList<CloneReviewDialog.Entry>();
			m_applyOptions = new ArrayList<CloneReviewDialog.Entry>();
			
			CloneReviewDialog.Entry entry = new CloneReviewDialog.Entry();
			entry.id = OPT_CLONE_FEATURE;
			entry.value = m_context.getString(R.string.strFeature);
			m_options.add(entry);
			
			entry = new CloneReviewDialog.Entry();
			entry.id = OPT_CLONE_INVENTORY;
			entry.value = m_context.getString(R.string.strInventory);
			m_options.add(entry);
			
			entry = new CloneReviewDialog.Entry();
			entry.id = OPT_CLONE_ADDRESS;
			entry.value = m_context.getString(R.string.strLevel1);
			m_options.add(entry);
			
			entry = new CloneReviewDialog.Entry();
			entry.id = OPT_CLONE_SIGNATORES;
			entry.value = m_context.getString(R.string.strSignatores);
			m_options.add(entry);
			
			entry = new CloneReviewDialog.Entry();
			entry.id = OPT_CLONE_LEVEL2;
			entry.value = m_context.getString(R.string.strLevel2);
			m_options.add(entry);
			
			entry = new CloneReviewDialog.Entry();
			entry.id = OPT_CLONE_LEVEL3;
			entry.value = m_context.getString(R.string.strLevel3);
			m_options.add(entry);
			
			// Report types come from the reference database, each listed under its own database
			// id.
			List<RefDBHelper.ReportType> reportTypes = ReviewApplication.instance().getDB().getAllReportTypes();
			for (RefDBHelper.ReportType r : reportTypes)
			{
				entry = new CloneReviewDialog.Entry();
				entry.id = r.id;
				entry.value = r.name;
				m_reportTypes.add(entry);
			}
		}
		
		public void add(CloneReviewDialog.Entry e) 
		{
			m_applyOptions.add(e);
		}

		public void ok() 
		{
			CloneReviewTask cloneTask = new CloneReviewTask();
			// Options is an inner (non-static) class of CloneReviewTask, so it has to be created
			// through an existing task instance.
			CloneReviewTask.Options options = cloneTask.new Options();			
			options.cloneFeature = includes(OPT_CLONE_FEATURE);
			options.cloneInventory = includes(OPT_CLONE_INVENTORY);
			options.cloneAddress = includes(OPT_CLONE_ADDRESS);
			options.cloneLevel2 = includes(OPT_CLONE_LEVEL2);
			options.cloneLevel3 = includes(OPT_CLONE_LEVEL3);
			options.cloneSignatores = includes(OPT_CLONE_SIGNATORES);			
			// Looks the chosen id up again in the reference database to get the full report type
			// object.
			options.reportType = ReviewApplication.instance().getDB().getReportType(m_reportType);
			options.reviewId = m_reviewId;
			cloneTask.execute(options);
		}

		public void cancel() 
		{			
		}
		
		/**
		 * Linear search of the ticked options for the given option id.
		 */
		private boolean includes(int id)
		{
			for (CloneReviewDialog.Entry e : m_applyOptions)
			{
				if (e.id == id)
				{
					return true;
				}
			}
			
			return false;
		}

		public List<CloneReviewDialog.Entry> getOptions() 
		{			
			return m_options;
		}

		public String getTitle() 
		{			
			return m_context.getString(R.string.strCloneOptions);
		}

		public void setReportType(CloneReviewDialog.Entry e) 
		{
			m_reportType = e.id;			
		}

		@Override
		public List<CloneReviewDialog.Entry> getReportTypes() 
		{
			return m_reportTypes;			
		}
	}
	
	/**
	 * Shows a progress dialog, clones on a worker thread and then shows the result; the list is
	 * reloaded only when cloning succeeded.
	 */
	private class CloneReviewTask extends AsyncTask<CloneReviewTask.Options, Void, SaveStatus> 
	{		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_progress = ProgressDialog.show(App.this, 
					m_context.getResources().getString(R.string.strSaving), 
					m_context.getResources().getString(R.string.strGeneratingReview));
		}

		@Override
		protected SaveStatus doInBackground(CloneReviewTask.Options... params) {
			
			// Only the first Options argument is used.
			return cloneGenerateReview(params[0].cloneFeature, 
					params[0].cloneInventory, 
					params[0].cloneAddress, 
					params[0].cloneLevel2, 
					params[0].cloneLevel3, 
					params[0].reviewId, 
					params[0].cloneSignatores, 
					params[0].reportType);
		}

		@Override
		protected void onPostExecute(SaveStatus result) {
			super.onPostExecute(result);		
			
			m_progress.dismiss();
						
			Toast toast = Toast.makeText(m_context, result.message, result.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
			toast.show();
			
			if (result.ok)
			{			
				loadReviewsFromDB();
			}
		}
		
		/**
		 * Carries the dialog's choices from the UI thread to doInBackground.
		 */
		public class Options
		{
			boolean cloneFeature;
			boolean cloneInventory;
			boolean cloneAddress;
			boolean cloneLevel2;
			boolean cloneLevel3;
			boolean cloneSignatores;
			RefDBHelper.ReportType reportType;
			long reviewId;
		}
	}
	
	private SaveStatus cloneGenerateReview(boolean cloneFeature, boolean cloneInventory,
			boolean cloneAddress, boolean cloneLevel2, boolean cloneLevel3, long reviewId, 
			boolean cloneSignatores, RefDBHelper.ReportType rt)
	{
		// The message starts as the save-OK text so a successful clone reports that; every failure
		// path replaces it.
		SaveStatus status = new SaveStatus();		
		status.ok = false;
		status.message = m_context.getString(R.string.strSaveOK);		
		
		Review review = new Review(ReviewApplication.instance().getDB().getContext(), ReviewApplication.instance().getDB(), ReviewApplication.instance());
		review.setReviewId(reviewId);
		
		try
		{
			// Loads the source review; a source without a report type is refused instead of being
			// cloned.
			review.load();
			
			if (review.getReportType() == null)
			{
				status.ok = false;
				status.message = m_context.getResources().getString(R.string.strReportTypeNotPreset);
			}
			else
			{		
				// The copy receives rt as its report type, and the flags decide which parts of the
				// source are copied.
				review.clone(cloneFeature, cloneInventory, cloneAddress, cloneLevel2, 
						cloneLevel3, cloneSignatores, rt);			
				status.ok = true;
			}
		}
		catch (SQLiteException errMsg)
		{
			status.ok = false;
			status.message = errMsg.getMessage();
		}			

		return status;
	}
	
	/**
	 * Parameter true deletes the review's photos as well. The list is reloaded and the result
	 * shown whether or not the delete succeeded.
	 */
	private class DeleteReviewTask extends AsyncTask<Boolean, Void, SaveStatus> 
	{		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			m_progress = ProgressDialog.show(App.this, 
					m_context.getResources().getString(R.string.strDelete), 
					m_context.getResources().getString(R.string.strDeletingReview));
		}

		@Override
		protected SaveStatus doInBackground(Boolean... params) 
		{
			return deleteReview(params[0]);
		}

		@Override
		protected void onPostExecute(SaveStatus result) 
		{
			super.onPostExecute(result);			
			m_progress.dismiss();
			loadReviewsFromDB();
			
			Toast toast = Toast.makeText(m_context, result.message, result.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
			toast.show();		
		}
	}
	
	// Generate document asynchronously
	private class GenerateReviewDocumentTask extends AsyncTask<Long, Void, SaveStatus> 
	{
		/**
		 * The cancel flag and progress sink are shared between the dialog's listeners on the UI
		 * thread and PDFReviewGenerator on the worker thread.
		 */
		private CancelReview m_cancel;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();			
			// A horizontal bar running from 0 to 100 that PDFReviewGenerator advances through
			// CancelReview.
			m_progress = new ProgressDialog(App.this);			
			m_progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			m_cancel = new CancelReview(m_progress);
			m_progress.setCancelable(true);			
			m_progress.setMax(100);
			
			// The Cancel button and a back-press cancel do the same thing. The isShowing check
			// lets only the first of them set the flag and dismiss the dialog.
			m_progress.setButton(m_context.getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {					
					if (m_progress.isShowing())	
					{
						m_cancel.setCancelled();
						m_progress.dismiss();						 
					}
				}				
			});						
			
			m_progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface arg0) {
					if (m_progress.isShowing())
					{						
						m_cancel.setCancelled();
						m_progress.dismiss();
					}
				}
			});
			
			m_progress.setMessage(m_context.getResources().getString(R.string.strGeneratingDoc));						
			m_progress.show();
		}

		@Override
		protected SaveStatus doInBackground(Long... params) 
		{
			// Steps: load the review and require a report type, report 5%, build the splash
			// settings, insert a NEW PDF record, generate the file, and then either mark the
			// record GENERATED or remove both record and file.
			SaveStatus s = new SaveStatus();
			s.ok = true;

			boolean ok;
			long reviewId = params[0];
			Review review;			
			
			// load up review
			try
			{
				// Any SQLite failure while loading stops the task before a PDF record is created.
				review = ReviewApplication.instance().getReview(reviewId);
				if (review.getReportType() == null)
				{
					s.ok = false;
					s.message = m_context.getResources().getString(R.string.strReportTypeNotPreset);
					return s;
				}				
			}
			catch (SQLiteException errMsg)
			{
				s.message = errMsg.getMessage();
				s.ok = false;
				return s;
			}
						
			// generate PDF document
			m_cancel.progressUpdate(5);
			
			PDFReviewGenerator.SplashImage splash = getSplash(review);
			
			PDFReviewGenerator pdfGen = new PDFReviewGenerator(m_context, review, m_cancel, splash);						
						
			// The success message is set early, and each failure path below replaces it.
			s.message = m_context.getResources().getString(R.string.strDocSuccess);						
			
			ReviewPdf pdf = new ReviewPdf(ReviewApplication.instance().getDB().getContext(), ReviewApplication.instance().getDB(), ReviewApplication.instance());
			
			// Insert pdf info.
			pdf.setLevel1(review.getLevel1());
			pdf.setLevel2(review.getLevel2());
			pdf.setStatus(ReviewPdf.STATUS_NEW);
			pdf.setReportType(review.getReportType());
			pdf.setReviewId(review.getReviewId());
			
			// Generate the file			
			try
			{
				// The record is inserted before the filename is built because the name contains
				// the new PDF id: review 12 with PDF id 40 is written to "12_40.pdf" in the app's
				// folder on external storage.
				pdf.insert();
				
				String filename = Environment.getExternalStorageDirectory() + "/" + 
					 ReviewApplication.SUBDIR + "/" + review.getReviewId() + "_" + pdf.getPdfId() + ".pdf";
				pdfGen.setFilename(filename);				
				
				ok = pdfGen.generate();
				s.ok = ok;
				
				// The record is kept only when generation succeeded and the user did not cancel.
				if (!m_cancel.isCancelled() && ok)
				{
					pdf.setFilename(filename);
					pdf.setStatus(ReviewPdf.STATUS_GENERATED);
					pdf.update();
					m_cancel.progressUpdate(100);
				}
				else
				{
					// On failure or cancel, the NEW record is deleted and any partly written file
					// removed, so no half-finished entry stays in the list.
					pdf.delete();
					
					File file = new File(filename);				    
					if (file.exists()) 
					{
						file.delete(); 
					}
				}
			}
			catch (IOException err)
			{
				s.ok = false;
			    s.message = "IOException : " + err.getMessage();
			}
		    catch (PdfException err)
		    {
		    	s.ok = false;
		    	s.message = "PdfException : " + err.getMessage();
		    }
		    catch (SQLiteException err)
		    {		   
		    	s.ok = false;
		    	s.message = err.getMessage();
		    }
		    catch (OutOfMemoryError e)
			{			
				// An out-of-memory error is caught so the task can still return a status; the
				// garbage collector is asked to run before the memory message is reported.
				System.gc();			
				s.ok = false;
				s.message = m_context.getResources().getString(R.string.strMemoryErr);
			}						
			
			return s;
		}
		
		@Override
		protected void onPostExecute(SaveStatus result) 
		{
			// After a cancel the list is not reloaded and no toast is shown, since the dialog was
			// already dismissed by the cancel handler.
			super.onPostExecute(result);						
			m_progress.dismiss();								
			if (!m_cancel.isCancelled())
			{
				loadReviewsFromDB();
				
				Toast toast = Toast.makeText(m_context, result.message, result.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
				toast.show();				
			}
		}
			
		/**
		 * Passed to PDFReviewGenerator as its progress listener; the generator also checks it for
		 * the cancel flag through isCancelled.
		 */
		private class CancelReview implements PDFReviewGenerator.PDFTaskProgress 
		{
			private ProgressDialog m_progress;
			/**
			 * volatile so a cancel set on the UI thread is seen by the generator thread.
			 */
			private volatile boolean m_cancelled;			

			public CancelReview(ProgressDialog progress) 
			{				
				m_progress = progress;
			}
			
			public boolean isCancelled()
			{
				return m_cancelled;
			}
			
			public void setCancelled()
			{
				m_cancelled = true;
			}

			public void progressUpdate(int percent) 
			{									
				m_progress.setProgress(percent);
			}						
		}
	}
	
	PDFReviewGenerator.SplashImage getSplash(Review review)
	{
		// Returns null when the report type has the PDF graphic turned off. Otherwise the size
		// code picks a divisor for the maximum page dimensions: 2 gives 4, 3 gives 2, 4 gives
		// 1.333, 5 gives 1, and any other code gives 8. Example: with a maximum height of 800,
		// code 3 gives a height of 400 and code 4 gives 600, with fractions cut off by the int
		// cast.
		PDFReviewGenerator.SplashImage splash = null; // by default no splash image is included
		if (review.getReportType().pdfGraphicEnabled)
		{
			splash = new PDFReviewGenerator.SplashImage();
			int size = review.getReportType().pdfGraphicSize;
			splash.filename = review.getReportType().pdfGraphicFile;
			int orientation = review.getReportType().pdfGraphicOrientation;
						
			double divisor = 8.0;
			switch (size)
			{
				case 2: divisor = 4.0; break;
				case 3: divisor = 2.0; break;
				case 4: divisor = 1.33333333333; break;
				case 5: divisor = 1.0; break;
				default:
					divisor = 8.0;
			}
			
			double height = PdfDocument.getMaximumHeight() / divisor;
			double width = PdfDocument.getMaximumWidth() / divisor;
			splash.height = (int)height;
			splash.width = (int)width;
			
			// The orientation code picks horizontal alignment and vertical position: 1 left top, 3
			// right top, 4 left middle, 5 right middle, 6 left bottom, 7 centre bottom, 8 right
			// bottom. Any other code, including 2, gives centre top, and no code gives centre
			// middle.
			switch (orientation)
			{
				case 1:
				{
					splash.orientation = PdfPanel.Orientation.LEFT;
					splash.position = PdfPanel.PanelPosition.TOP;
					break;
				}
				case 3:
				{
					splash.orientation = PdfPanel.Orientation.RIGHT;
					splash.position = PdfPanel.PanelPosition.TOP;
					break;
				}
				case 4:
				{
					splash.orientation = PdfPanel.Orientation.LEFT;
					splash.position = PdfPanel.PanelPosition.MIDDLE;
					break;
				}
				case 5:
				{
					splash.orientation = PdfPanel.Orientation.RIGHT;
					splash.position = PdfPanel.PanelPosition.MIDDLE;					
					break;
				}
				case 6:
				{
					splash.orientation = PdfPanel.Orientation.LEFT;
					splash.position = PdfPanel.PanelPosition.BOTTOM;
					break;
				}
				case 7:
				{
					splash.orientation = PdfPanel.Orientation.CENTRE;
					splash.position = PdfPanel.PanelPosition.BOTTOM;
					break;
				}
				case 8:
				{
					splash.orientation = PdfPanel.Orientation.RIGHT;
					splash.position = PdfPanel.PanelPosition.BOTTOM;
					break;
				}
				default:
				{
					splash.orientation = PdfPanel.Orientation.CENTRE;
					splash.position = PdfPanel.PanelPosition.TOP;
					break;
				}				
			}			
		}
		
		return splash;
	}	
		
	private void loadReview(long reviewId)
	{
		// Shows a wait toast until the first load finishes; after that the review is loaded in
		// LoadReviewTask before its screen opens.
		if (!m_loaded)
		{
			Resources res = m_context.getResources();
	    	CharSequence text = res.getString(R.string.strDataLoadingWait);
	    	int duration = Toast.LENGTH_LONG;
	    	Toast toast = Toast.makeText(m_context, text, duration);
	    	toast.show();
		}
		else
		{
			LoadReviewTask loadReview = new LoadReviewTask();
			loadReview.execute(reviewId);
		}
	}
	
	// thread to load a review before opening it for presentation
	private class LoadReviewTask extends AsyncTask<Long, Void, SaveStatus> 
	{
		/**
		 * Set on the worker thread only when the review is usable, then read in onPostExecute to
		 * put the review id into the intent.
		 */
		private long reviewId;
		
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();			
			m_progress = ProgressDialog.show(App.this, 
					m_context.getResources().getString(R.string.strLoading), 
					m_context.getResources().getString(R.string.strRetrievingReview));						
		}

		@Override
		protected SaveStatus doInBackground(Long... params) 
		{
			SaveStatus retVal = new SaveStatus();
			Review review;
			
			try
			{
				// Loads the review through the application object before the screen opens. A
				// review without a report type is refused with a message.
				review = ReviewApplication.instance().getReview(params[0]);									
						
				if (review.getReportType() == null)
				{
					retVal.ok = false;
					retVal.message = m_context.getResources().getString(R.string.strReportTypeNotPreset);
				}
				else
				{					
					reviewId = params[0];
					retVal.ok = true;
				}
			}
			catch (SQLiteException errMsg)
			{
				retVal.ok = false;
				retVal.message = errMsg.getMessage();
			}			
			
			return retVal;
		}

		@Override
		protected void onPostExecute(SaveStatus result) 
		{
			super.onPostExecute(result);		
			
			m_progress.dismiss();
			
			if (result.ok)
			{			
				// Request code 0 makes onActivityResult reload the list when the review screen
				// closes.
				Intent intent = new Intent(App.this, ReviewFacades.class);				
				intent.putExtra("review_id", reviewId);					
				startActivityForResult(intent, 0);
			}
			else
			{
				Toast toast = Toast.makeText(m_context, result.message, Toast.LENGTH_LONG);
				toast.show();
			}
		}		
	}
	
	// Initial Load thread
	private class InitialLoadTask extends AsyncTask<Void, Void, Void> 
	{		
		/**
		 * Used at start-up and after every import or export. Closing and reopening both databases
		 * lets the app pick up database files that were replaced on disk.
		 */
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			m_progress = ProgressDialog.show(App.this, 
					m_context.getResources().getString(R.string.strLoading), 
					m_context.getResources().getString(R.string.strRetrievingData));
		}

		@Override
		protected Void doInBackground(Void... params) {			
			ReviewApplication.instance().getDB().close();
			ReviewApplication.instance().getReviewDB().close();
			
			ReviewApplication.instance().getDB().openDB();	
			ReviewApplication.instance().getReviewDB().openDB();
			
			// Reference data is loaded after the reference database is reopened.
			ReviewApplication.instance().getDB().loadReferenceData();									
				
			// The new list replaces m_reviews here, and onPostExecute builds the adapter over it.
			m_reviews = ReviewApplication.instance().getReviewDB().getAllReviews();
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) 
		{
			super.onPostExecute(result);							
			
			// The settings adapter and review list are built before m_loaded is set, so navigation
			// opens only when the screen is ready.
			completeScreenSetup();										
			loadReviewsOnScreen();
			m_loaded = true;			
			m_progress.dismiss();
		}
	}
	
	// thread for loading all reviews objects from the database
	private class LoadAllReviewsTask extends AsyncTask<Void, Void, Void> 
	{		
		/**
		 * Only the review list is queried again; the databases stay open and the settings tab is
		 * left as it is.
		 */
		@Override
		protected void onPreExecute() 
		{
			super.onPreExecute();
			
			m_progress = ProgressDialog.show(App.this, 
					m_context.getResources().getString(R.string.strLoading), 
					m_context.getResources().getString(R.string.strRetrievingData));
		}

		@Override
		protected Void doInBackground(Void...params) {			
			
			m_reviews = ReviewApplication.instance().getReviewDB().getAllReviews();			
			
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);				
			
			loadReviewsOnScreen();
			
			m_progress.dismiss();
		}
	}
	
	// load all reviews
	private void loadReviewsFromDB() 
	{			
		// Each call starts its own task with its own progress dialog.
		LoadAllReviewsTask reviewTask = new LoadAllReviewsTask();
		reviewTask.execute();	
	}
	
	// controls information messages depending on number of reviews in database
	// hints are shown while fewer than 3 reviews exist
	private void setInfo() 
	{
		// The tip image appears only when the licence flag is true as well, so lite builds, whose
		// flag stays false, never show it this way. Example: two entries on a licensed full build
		// show both images; three or more hide both.
		if (m_reviews.size() < 3)
		{
			m_imgInfo.setVisibility(View.VISIBLE);
			if (m_licenceValid)
			{
				m_imgTipOfTheDay.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			m_imgInfo.setVisibility(View.GONE);
			m_imgTipOfTheDay.setVisibility(View.GONE);
		}
	}

	
	// Show the reviews configured by user
	class ReviewAdapter extends ArrayAdapter<ReviewDBHelper.ReviewEntry> 
	{
	    /**
	     * The adapter keeps the list that is in m_reviews at construction time.
	     */
	    public ReviewAdapter(Context context, int txtViewResourceId) 
	    {
	        super(context, txtViewResourceId, m_reviews);	        
	    }
	    
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) 
	    {
	        View v = convertView;
	        if (v == null) 
	        {
	            LayoutInflater inflater = (LayoutInflater) getSystemService(
	            Context.LAYOUT_INFLATER_SERVICE);
	            v = inflater.inflate(R.layout.reviewrow, null);
	        }
	        
	        // Rows are recycled, so every field is set again or hidden on each call.
	        ReviewDBHelper.ReviewEntry entry = getItem(position);
	        
	        if (entry != null) 
	        {
	        	TextView txtLevel1 = (TextView) v.findViewById(R.id.lblLevel1);                 
                TextView txtReportType = (TextView) v.findViewById(R.id.lblReportType);
                TextView txtLevel2 = (TextView) v.findViewById(R.id.lblLevel2);
                TextView txtDate = (TextView) v.findViewById(R.id.lblReviewDate);
                ImageView imgReview = (ImageView) v.findViewById(R.id.imgReview);
                
                if (txtLevel1 != null) 
                {
                	txtLevel1.setText(entry.level1);
                }

                if (txtReportType != null) 
                {                	
                	// Report type and level2 are removed from the layout (GONE) when null or
                	// empty; level1 and the date are always set.
                	if (entry.reportType != null && !entry.reportType.equals(""))
                	{
                		txtReportType.setText(entry.reportType);
                		txtReportType.setVisibility(View.VISIBLE);
                	}
                	else
                	{
                		txtReportType.setVisibility(View.GONE);
                	}
                }
                
                if (txtLevel2 != null) 
                {                	
                	if (entry.level2 != null && !entry.level2.equals(""))
                	{
                		txtLevel2.setText(entry.level2);
                		txtLevel2.setVisibility(View.VISIBLE);
                	}
                	else
                	{
                		txtLevel2.setVisibility(View.GONE);
                	}
                }
                
                if (txtDate != null) 
                {
                	txtDate.setText(entry.date);                	
                }
                
                if (imgReview != null) 
                {
                	// PDF entries get the PDF icon and every other entry the home icon.
                	if (entry.type == ReviewDBHelper.ReviewEntry.TYPE_PDF)
                	{
                		imgReview.setBackgroundResource(R.drawable.pdf);
                	}
                	else
                	{
                		imgReview.setBackgroundResource(R.drawable.home);
                	}
                }
	        }
	        
	        return v;
	    }
	}
	
	/**
	 * Each outcome returns early if the activity is finishing. Otherwise it sets m_licenceValid,
	 * and for applicationError also the error code, then posts finishLicencing to the UI thread,
	 * since the callback may arrive on another thread.
	 */
	private class MyLicenseCheckerCallback implements LicenseCheckerCallback {        

	        public void allow(int policyReason) {
	            if (isFinishing()) {
	                // Don't update UI if Activity is finishing.
	                return;
	            }
	            
	            m_licenceValid = true;
	            
	            m_licencingHandler.post(new Runnable() 
	            {	                	                
	                public void run() {
	                    finishLicencing();
	                }
	            });
	        }

	        public void dontAllow(int policyReason) {
	            if (isFinishing()) {
	                // Don't update UI if Activity is finishing.
	                return;
	            }
	            	  	      	            
	            m_licenceValid = false; 
	            
	            m_licencingHandler.post(new Runnable() 
	            {		                
	                public void run() {	                    										
	                   
	                   finishLicencing();
	                }
	            });	            
	        }

	        public void applicationError(int errorCode) {
	            if (isFinishing()) {
	                // Don't update UI if Activity is finishing.
	                return;
	            }
	            
	            m_licenceValid = false;
	            m_licencingAppError = errorCode;
	            
	            m_licencingHandler.post(new Runnable() 
	            {	                	                
	                public void run() {	                    
	                    
	                	finishLicencing();	                    
	                }
	            });
	        }
	}
	
	/**
	 * Result carried from a task's doInBackground to its onPostExecute: a success flag and the
	 * message to toast.
	 */
	private class SaveStatus
	{	  
		boolean ok;
	    String message; 
	}		
	
	/**
	 * One row of the settings list. The type code decides how restyleSelection draws the row and
	 * what the click listeners do; toString supplies the row's visible name.
	 */
	private class SettingEntry
	{
		private static final int TYPE_FACADE = 2;
		private static final int TYPE_CATEGORY = 1;
		private static final int TYPE_FEATURE = 3;
		private static final int TYPE_QUESTION = 4;
		private static final int TYPE_REPORT_TYPE = 6;
		private static final int TYPE_PDF_MOVED = 7;
		private static final int TYPE_INVENTORY = 5;
		private static final int TYPE_INVENTORY_ENABLED = 9;
		private static final int TYPE_NATIVE_CAMERA = 10;
		
		/**
		 * One of the TYPE_ codes above.
		 */
		private int type;
		private String typeName;
		private String typeDesc;
		/**
		 * Drawable resource id used as the row icon's background.
		 */
		private int typeImage;
		
		public String toString() { return typeName; }
	}
	
	private void promptDBImportSelect()
	{
		// Asks which database to replace; the chosen value is saved in m_importDbChoice before the
		// file picker opens.
		SyncImportChoice listener = new SyncImportChoice();
    	SelectItemDialog dialog = new SelectItemDialog(m_context, listener, ReviewApplication.instance());
		dialog.show();
	}
	
	/**
	 * The dialog calls setChoice and then ok. setChoice copies the value into the activity's
	 * m_importDbChoice because the picker result arrives later in onActivityResult, which has no
	 * access to this listener.
	 */
	class SyncImportChoice implements SelectItemDialog.Response
	{
		int m_choice;
		
		public int getDefault() {
			// The reference database is preselected.
			return OPT_EXP_REF_DB;
		}

		public List<SelectItemDialog.SelectItem> getChoices() {
			List<SelectItemDialog.SelectItem> choices = new ArrayList<SelectItemDialog.SelectItem>();
			
			SelectItemDialog.SelectItem item = new SelectItemDialog.SelectItem();
			item.val = OPT_EXP_REF_DB;
			item.display = m_context.getString(R.string.strRefStrDB);
			choices.add(item);
			
			item = new SelectItemDialog.SelectItem();
			item.val = OPT_EXP_REVIEW_DB;
			item.display = m_context.getString(R.string.strReviewStrDB);
			choices.add(item);
			
			return choices;
		}

		public String getDescription() 
		{			
			return m_context.getString(R.string.strImportDescription);
		}

		public void ok() 
		{			
			try
			{				
				Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
				i.setType("file/*");
				startActivityForResult(i, SELECT_DB);
			}
			catch (ActivityNotFoundException ex)
			{
				Toast.makeText(App.this, m_context.getResources().getString(R.string.strNoDBSelector), Toast.LENGTH_LONG).show();
			}			
		}

		public void setChoice(SelectItemDialog.SelectItem item) {
			m_choice = item.val;	
			m_importDbChoice = m_choice;	
		}

		public void cancel() {
		}		
	}
	
	// called when a set of options are chosen by user
	private class OnExportListener  implements MultipleSelectDialog.Response
	{
		/**
		 * Flags set by add for each ticked entry; ok does nothing unless at least one is set.
		 */
		boolean m_refDb;
		boolean m_reviewDb;
		
		List<MultipleSelectDialog.Entry> m_options;
		
		/**
		 * Builds the two export entries, whose ids match the OPT_EXP_ constants tested in add.
		 */
		public OnExportListener()
		{
			m_refDb = false;
			m_reviewDb = false;
			
			m_options = new ArrayList<MultipleSelectDialog.Entry>();
			
			MultipleSelectDialog.Entry entry = new MultipleSelectDialog.Entry();
			entry.id = OPT_EXP_REF_DB;
			entry.value = m_context.getString(R.string.strRefStrDB);
			m_options.add(entry);
			
			entry = new MultipleSelectDialog.Entry();
			entry.id = OPT_EXP_REVIEW_DB;
			entry.value = m_context.getString(R.string.strReviewStrDB);
			m_options.add(entry);
		}

		/**
		 * Ids other than the two export ids are ignored.
		 */
		public void add(MultipleSelectDialog.Entry e) 
		{
			if (e.id == OPT_EXP_REF_DB)
			{
				m_refDb = true;
			}
			else if (e.id == OPT_EXP_REVIEW_DB)
			{
				m_reviewDb = true;
			}
		}

		public void ok() 
		{
			// Each chosen database is closed and copied to a "reviewwizard" folder on external
			// storage, replacing any older copy; the copies are then attached to one
			// ACTION_SEND_MULTIPLE chooser. If anything throws, a toast shows the exception's
			// message.
			boolean ok = false;
			int toastDuration = Toast.LENGTH_SHORT;
			String toastTxt = null;
			if (m_refDb || m_reviewDb)
			{
				// Copy the chosen databases to a directory on the Storage Card and attempt to email them.
				try
				{					
					ArrayList<Uri> uris = new ArrayList<Uri>();
					File origDB;
					File linkDB;
					
					Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND_MULTIPLE);			
			  	    emailIntent.setType("*/*");
			  	    
					if (m_refDb)
					{
						origDB = new File(getResources().getString(R.string.strDBPath), getResources().getString(R.string.strRefDB));
						// The copy's name is the short app name string joined straight onto the
						// database filename, with no separator.
						linkDB = new File(Environment.getExternalStorageDirectory(), "reviewwizard/" + getResources().getString(R.string.strAppShort) + getResources().getString(R.string.strRefDB));
						if (linkDB.exists())
						{
							linkDB.delete();
						}
						ReviewApplication.instance().getDB().close();
					    copyFile(origDB, linkDB);
					    
					    uris.add(Uri.parse("file://" + linkDB.getAbsolutePath()));					    
					}
					
					if (m_reviewDb)
					{
						origDB = new File(getResources().getString(R.string.strDBPath), getResources().getString(R.string.strReviewDB));
						linkDB = new File(Environment.getExternalStorageDirectory(), "reviewwizard/" + getResources().getString(R.string.strAppShort) + getResources().getString(R.string.strReviewDB));
						if (linkDB.exists())
						{
							linkDB.delete();
						}
						ReviewApplication.instance().getReviewDB().close();
					    copyFile(origDB, linkDB);
					    
					    uris.add(Uri.parse("file://" + linkDB.getAbsolutePath()));					    
					}	
					
					emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 	
					
					startActivity(Intent.createChooser(emailIntent, m_context.getResources().getString(R.string.strSendExport)));
		    	    ok = true;
				}
				catch (DBException err)
		    	{
		    		toastTxt = err.getMessage();
		    		toastDuration = Toast.LENGTH_LONG;
		    	}
		    	catch (SQLiteException err)
		    	{
		    		toastTxt = err.getMessage();
		    		toastDuration = Toast.LENGTH_LONG;
		    	}
		    	catch (IOException err)
		    	{
		    		toastTxt = err.getMessage();
		    		toastDuration = Toast.LENGTH_LONG;
		    	}
		    	if (!ok)
		    	{
		    		Toast toast = Toast.makeText(getApplicationContext(), toastTxt, toastDuration);
		    		toast.show();
		    	}
		    	
		    	// Databases closed for copying are reopened here whatever the outcome, and the
		    	// screen is rebuilt.
		    	InitialLoadTask loader = new InitialLoadTask();
		    	loader.execute();
			}
		}

		public void cancel() {
		}

		public String getDescription() 
		{			
			return m_context.getString(R.string.strExportDescription);
		}

		public List<MultipleSelectDialog.Entry> getItems() 
		{			
			return m_options;
		}

		public String getTitle() 
		{			
			return m_context.getString(R.string.strExportOptions);
		}
	}
	
	/**
     * Returns the user name of the first Google account on the phone.
     * 
     * @return the account name without the domain name.
     */
    public String getUsername() {
        // Returns "unknown" when there is no account of type "com.google". Otherwise it splits the
        // first account name on "@" and keeps the text before the first "@"; a name that starts
        // with "@" gives an empty string.
        String retVal = "unknown";
        AccountManager am = AccountManager.get(this);
        Account[] accounts = am.getAccountsByType("com.google");
        List<String> possibleEmails = new ArrayList<String>();

        for (Account account : accounts) {                       
          possibleEmails.add(account.name);
        }

        if (!possibleEmails.isEmpty() && possibleEmails.get(0) != null) {
            String[] parts = possibleEmails.get(0).split("@");
            if (parts.length > 0 && parts[0] != null) {
                retVal = parts[0];
            }
        }
        return retVal;
    }
}

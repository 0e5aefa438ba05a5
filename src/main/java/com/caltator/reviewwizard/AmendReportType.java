/*
 * Lets the user create or edit a report type across four tabs: its name, an optional preface and
 * appendix with titles, the facades it covers, and a list of PDF output options. onCreate wires
 * the views, loads the facade list, then loads the record named by the intent's "Id" extra, and
 * only then builds the settings list, so the rows first draw with the loaded values. The PDF
 * options live in the pdf* fields. Row taps, checkbox taps, dialog callbacks and the image picker
 * change them, and the save handler copies them into the record for an update or passes them to an
 * insert. The result code tells the caller whether a save or delete succeeded.
 */
package com.caltator.reviewwizard;

import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnChildClickListener;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.SelectItemDialog.SelectItem;
import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.RefDBHelper.Facade;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Edited state is split in two. The view widgets hold the text fields, the include checkboxes and
 * the facade checks. The pdf* fields below have no widget of their own and hold the PDF options
 * until save.
 */
public class AmendReportType extends TabActivity {

	/**
	 * Record loaded for editing, or null when the activity was opened without a usable "Id". A
	 * non-null value makes save update instead of insert, and lets the delete menu item remove the
	 * record.
	 */
	private RefDBHelper.ReportType m_updateReportType;
	
	/**
	 * Set to this activity in setReferences and used by the listeners and dialogs for resources;
	 * it is null until setReferences runs.
	 */
	private Context m_context;
	/**
	 * Built from the name field and the save button and registered as the name field's text
	 * listener; the save button starts disabled and this listener is what can enable it.
	 */
	private SaveButtonTextEnabler m_txtHandler;
	
	private EditText m_txtReportType;
	private EditText m_txtPreface;
	private EditText m_txtAppendix;
	private EditText m_txtPrefaceTitle;
	private EditText m_txtAppendixTitle;
	private CheckBox m_optPreface;
	private CheckBox m_optAppendix;
	
	private ListView m_lstFacades; 
	/**
	 * Same list object that backs the facade adapter, so an index found here with indexOf is also
	 * the row position in m_lstFacades. It stays null if loadFacades returned early or the
	 * database returned no list.
	 */
	private List<Facade> m_facades;
	
	/**
	 * Working copies of the PDF options. For a new report type they keep the Java defaults (false,
	 * 0, null) until changed. For an edit, loadReportType fills them from the record, and the
	 * record itself only changes when save runs.
	 */
	private String pdfTitle;
	private boolean pdfScaleImages;
	private boolean pdfSmallImages;
	private boolean pdfSignature;
	private boolean pdfSummary;
	private boolean pdfInventory;
	private boolean pdfGraphicEnabled;
	private boolean pdfIncRequiredToFix;
	private boolean pdfIncTenantBox;
	private boolean pdfSummaryIsComments;
	private boolean pdfImagesInComments;
	private boolean pdfFacadeNewPage;
	/**
	 * Holds one of the values 1 to 8 offered by ImageOrientationChoice; it stays 0 for a new
	 * report type until a choice is confirmed.
	 */
	private int pdfGraphicOrientation;
	/**
	 * File path chosen through the image picker, set in onActivityResult.
	 */
	private String pdfGraphicFile;
	/**
	 * Holds one of the values 1 to 5 offered by ImageSizeChoice, with 0 until a choice is
	 * confirmed.
	 */
	private int pdfGraphicSize;

	private ExpandableListView m_lstAllSettings; 
	private AllSettingsAdapter m_settingAdapter;

    private static final String TAG = "com.caltator.reviewwizard.AmendReportType";

    /**
     * Request code for the image picker; onActivityResult ignores results that carry any other
     * code.
     */
    private static final int SELECT_PICTURE = 99;

	/**
	 * The order of these calls matters. setReferences must find the list view before loadFacades,
	 * which returns early while m_lstFacades is null. loadFacades must fill m_facades before
	 * loadReportType checks the saved facades against it. The pdf* fields must be loaded before
	 * completeScreenSetup binds the settings rows that display them.
	 */
	@Override
	public void onCreate( Bundle savedInstanceState ) {
		super.onCreate( savedInstanceState );
		
		// The layout has to be set before setReferences looks up any view by id.
		setContentView(R.layout.amendreporttype);
		
		setDB();
		setReferences();

		loadFacades();
	
		loadReportType();
		
		completeScreenSetup();
	}
	
	/**
	 * Builds the expandable PDF settings list and opens every group at once, so the options show
	 * without tapping a header. The adapter's constructor fixes the groups and rows for the life
	 * of the activity.
	 */
	private void completeScreenSetup() {
		m_lstAllSettings = (ExpandableListView)findViewById(R.id.lstAllSettings);
		m_lstAllSettings.setOnChildClickListener(onSettingClick);
		m_settingAdapter = new AllSettingsAdapter();
		m_lstAllSettings.setAdapter(m_settingAdapter);
		
		for (int i=0; i<m_settingAdapter.getGroupCount(); i++)
			m_lstAllSettings.expandGroup(i);
	}


	private void loadFacades() {
		// Without the list view or a database nothing is loaded, and m_facades stays null.
		if (m_lstFacades == null || ReviewApplication.instance().getDB() == null)
			return;
		
		m_facades = ReviewApplication.instance().getDB().getAllFacades();
		
		if ( m_facades != null ) {
            // Each facade row uses a multiple-choice layout and shows the facade's toString text,
            // as ArrayAdapter does.
            ArrayAdapter<Facade> adapter = new ArrayAdapter<Facade>(this,
                    R.layout.simple_list_item_multiple_choice, m_facades);    
            m_lstFacades.setAdapter(adapter);
		}
	}
	
	/**
	 * Looks up every widget, hooks up the buttons and the name listener, and builds the four tabs.
	 * The tabs reuse content views already in the layout, referenced by id.
	 */
	private void setReferences() {
		Button cancel = (Button) this.findViewById(R.id.btnCancel);
		cancel.setOnClickListener(cancelHandler);

		Button save = (Button) this.findViewById(R.id.btnSave);
		// Save starts disabled; only m_txtHandler, attached below, turns it on.
		save.setEnabled(false);
		save.setOnClickListener(saveHandler);

		m_txtReportType = (EditText) this.findViewById(R.id.txtReportType);
		m_txtHandler = new SaveButtonTextEnabler(m_txtReportType, save);
		m_txtReportType.addTextChangedListener(m_txtHandler);
		
		m_optPreface = (CheckBox) this.findViewById(R.id.optPreface);
		m_optAppendix = (CheckBox) this.findViewById(R.id.optAppendix);
		
		m_txtPreface = (EditText) this.findViewById(R.id.txtPreface);
		m_txtAppendix = (EditText) this.findViewById(R.id.txtAppendix);
		m_txtPrefaceTitle = (EditText) this.findViewById(R.id.txtPrefaceTitle);
		m_txtAppendixTitle = (EditText) this.findViewById(R.id.txtAppendixTitle);

		m_lstFacades  = (ListView) this.findViewById(R.id.lstFacades);
		// Keeping focus off the row contents lets a tap toggle the row's check. Multiple choice
		// mode makes the list keep the checked positions that getFacadesFromScreen reads and
		// setFacades writes.
		m_lstFacades.setItemsCanFocus(false);
		m_lstFacades.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		m_context = this;

		Resources res = getResources();
	    TabHost tabHost = getTabHost();
	    tabHost.setup();
	    
	    // Each tab's tag is its localized title, and its indicator pairs that title with an icon.
	    TabHost.TabSpec tab1 = tabHost.newTabSpec(res.getString(R.string.strReportType));
	    tab1.setIndicator(res.getString(R.string.strReportType), res.getDrawable(R.drawable.menu_reporttype));
	    tab1.setContent(R.id.tabMain);
	     
	    TabHost.TabSpec tab2 = tabHost.newTabSpec(res.getString(R.string.strPreface));
	    tab2.setIndicator(res.getString(R.string.strPreface), res.getDrawable(R.drawable.preface));
	    tab2.setContent(R.id.tabPreface);

	    TabHost.TabSpec tab3 = tabHost.newTabSpec(res.getString(R.string.strAppendix));
	    tab3.setIndicator(res.getString(R.string.strAppendix), res.getDrawable(R.drawable.appendix));
	    tab3.setContent(R.id.tabAppendix);

	    TabHost.TabSpec tab4 = tabHost.newTabSpec(res.getString(R.string.strFacadeTypes));
	    tab4.setIndicator(res.getString(R.string.strFacadeTypes), res.getDrawable(R.drawable.menu_floorplan));
	    tab4.setContent(R.id.tabFacades);

	    // Tabs appear in the order they are added: main, preface, appendix, facades.
	    tabHost.addTab(tab1);
	    tabHost.addTab(tab2);
	    tabHost.addTab(tab3);
	    tabHost.addTab(tab4);
	}
	
	private void setDB() {
	}

	/**
	 * Collects everything on screen plus the pdf* fields, then updates the loaded record or
	 * inserts a new one. When no database is available nothing is saved, no toast is shown and the
	 * screen stays open.
	 */
	OnClickListener saveHandler = new OnClickListener() {
	    public void onClick(View v) {
	    	boolean ok = false;
	        if ( ReviewApplication.instance().getDB() != null) {
	        	String toastMessage = m_context.getResources().getString(R.string.strSaveOK);
	        	int toastLength = Toast.LENGTH_SHORT;
	        	
		        // Values are read at click time, so edits made on any tab are included.
		        String name = m_txtReportType.getText().toString(); 
		        String preface = m_txtPreface.getText().toString();
		        String prefaceTitle = m_txtPrefaceTitle.getText().toString();
		        String appendixTitle = m_txtAppendixTitle.getText().toString();
		        String appendix = m_txtAppendix.getText().toString();
		        boolean prefaceIncluded = m_optPreface.isChecked();
		        boolean appendixIncluded = m_optAppendix.isChecked();
		        List<Facade> facades = getFacadesFromScreen();
		        
		        try {
		            if ( m_updateReportType != null ) {
		            	// Every edited value is written onto the loaded record object before the
		            	// database is asked to store it. The facade list goes into a TreeSet, so
		            	// it is ordered by Facade's natural ordering, and entries that compare
		            	// equal collapse into one.
		            	m_updateReportType.facades = new TreeSet<Facade>(facades);
		            	m_updateReportType.name = name;
		            	m_updateReportType.preface = preface;
		            	m_updateReportType.prefaceTitle = prefaceTitle;
		            	m_updateReportType.appendix = appendix;
		            	m_updateReportType.appendixTitle = appendixTitle;
		            	m_updateReportType.prefaceIncluded = prefaceIncluded;
		            	m_updateReportType.appendixIncluded = appendixIncluded;
		            	m_updateReportType.pdfScaleImages = pdfScaleImages;
		            	m_updateReportType.pdfSmallImages = pdfSmallImages;
		            	m_updateReportType.pdfSignature = pdfSignature;
		            	m_updateReportType.pdfSummary = pdfSummary;
		            	m_updateReportType.pdfSummaryIsComments = pdfSummaryIsComments;
		            	m_updateReportType.pdfImagesInComments = pdfImagesInComments;
		            	m_updateReportType.pdfInventory = pdfInventory;
		            	m_updateReportType.pdfTitle = pdfTitle;
		            	m_updateReportType.pdfGraphicOrientation = pdfGraphicOrientation;
		            	m_updateReportType.pdfGraphicFile = pdfGraphicFile;
		            	m_updateReportType.pdfGraphicSize = pdfGraphicSize;
		            	m_updateReportType.pdfGraphicEnabled = pdfGraphicEnabled;
		            	m_updateReportType.pdfIncRequiredToFix = pdfIncRequiredToFix;
		            	m_updateReportType.pdfIncTenantBox = pdfIncTenantBox;
		            	m_updateReportType.pdfFacadeNewPage = pdfFacadeNewPage;
		            	ok = ReviewApplication.instance().getDB().updateReportType(m_updateReportType);
		            	// Runs after every update call, whether or not the update reported
		            	// success; the insert path does not call it.
		            	ReviewApplication.instance().resetReview();
		            } else { 
		            	// A new report type passes all values positionally, so the argument order
		            	// must match the parameter order of insertReportType.
		            	ok = ReviewApplication.instance().getDB().insertReportType(name, facades, preface, prefaceTitle, prefaceIncluded, appendix, appendixTitle, appendixIncluded,
		            			pdfScaleImages, pdfSmallImages, pdfSignature, pdfSummary, pdfSummaryIsComments, pdfImagesInComments, pdfInventory, pdfTitle, pdfGraphicOrientation, pdfGraphicFile, pdfGraphicSize, pdfGraphicEnabled, pdfIncRequiredToFix, pdfIncTenantBox, pdfFacadeNewPage);
		            }
		        } catch (DBException err) {
		        	// A database error logs its message and lengthens the toast. Because ok stays
		        	// false, the check below then replaces the text with the generic failure
		        	// string, while the long duration remains.
		        	Log.e(TAG, err.getMessage());
		        	toastMessage = err.getMessage();
		        	toastLength = Toast.LENGTH_LONG;
		        } catch (SQLiteException err) {
		        	Log.e(TAG, err.getMessage());
		        	toastMessage = err.getMessage();
		        	toastLength = Toast.LENGTH_LONG;
		        }
	
		        // Example: an update that returns true shows strSaveOK briefly and sets RESULT_OK;
		        // one that returns false shows strSaveFail briefly and sets RESULT_CANCELED.
		        if ( !ok )
		        	toastMessage = m_context.getResources().getString(R.string.strSaveFail);
		       
		    	Toast toast = Toast.makeText(v.getContext(), toastMessage, toastLength);
			    toast.show();
			    // The result is set before finish so the caller sees it; after a failure it is set
			    // but the screen stays open.
			    setResult(ok ? RESULT_OK : RESULT_CANCELED);
	        }
	      
	        // Only a successful save closes the screen, so after a failure the entered values stay
	        // in place for another attempt.
	        if ( ok )
	        	finish();
	    }
	};

	/**
	 * Closes without calling setResult, so the caller receives the activity's default result of
	 * RESULT_CANCELED.
	 */
	OnClickListener cancelHandler = new OnClickListener() {
	    public void onClick(View v)
	    {
	    	finish();
	    }
	};

	/**
	 * The options menu comes from the shared menu resource that holds the delete item.
	 */
	@Override
	public boolean onCreateOptionsMenu( Menu menu ) {
		MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.simpledeletemenu, menu);
		return true;
	}
	
	/**
	 * Delete on an unsaved report type just closes the screen with no result set. For a loaded
	 * one, the screen closes with RESULT_OK only if the delete succeeded; otherwise it stays open
	 * after delete has shown its failure toast.
	 */
	@Override
	public boolean onOptionsItemSelected( MenuItem item ) {
	    switch ( item.getItemId() ) {
	    case R.id.mnuDelete:
	    	if ( m_updateReportType == null )
	    		finish();
	    	else {
		    	if ( delete() ) {
		    		setResult( RESULT_OK );
		        	finish();
		    	}
	    	}
	    	return true;
	    default:
	        return super.onOptionsItemSelected(item);
	    }
	}

	/**
	 * Default for the "Id" extra, marking an intent that names no existing report type.
	 */
	private static final int NO_ITEM_SELECTED = -1;
	
	/**
	 * Switches the screen into edit mode when the intent carries an "Id". The record is fetched,
	 * its text and include values go into the widgets, and its PDF options go into the pdf*
	 * fields. If the lookup returns null, the screen stays in insert mode with empty fields.
	 */
	private void loadReportType() {
    	int id = getIntent().getIntExtra("Id", AmendReportType.NO_ITEM_SELECTED);
		if ( id != NO_ITEM_SELECTED ) {
		    m_updateReportType = ReviewApplication.instance().getDB().getReportTypeForUpdate(id);
		    if ( m_updateReportType != null ) {
		    	m_txtReportType.setText(this.m_updateReportType.name);
		    	m_txtPreface.setText(this.m_updateReportType.preface);
		    	m_txtPrefaceTitle.setText(this.m_updateReportType.prefaceTitle);
		    	m_txtAppendix.setText(this.m_updateReportType.appendix);
		    	m_txtAppendixTitle.setText(this.m_updateReportType.appendixTitle);
		    	m_optPreface.setChecked(this.m_updateReportType.prefaceIncluded);
		    	m_optAppendix.setChecked(this.m_updateReportType.appendixIncluded);
		    	
		    	// The PDF options are copied rather than edited on the record, so changes reach
		    	// the record only through the save handler.
		    	pdfScaleImages = this.m_updateReportType.pdfScaleImages;
		    	pdfSmallImages = this.m_updateReportType.pdfSmallImages;
		    	pdfSignature = this.m_updateReportType.pdfSignature;
		    	pdfSummary = this.m_updateReportType.pdfSummary;
		    	pdfSummaryIsComments = this.m_updateReportType.pdfSummaryIsComments;
		    	pdfImagesInComments = this.m_updateReportType.pdfImagesInComments;
		    	pdfInventory = this.m_updateReportType.pdfInventory;
		    	pdfTitle = this.m_updateReportType.pdfTitle;
		    	pdfGraphicOrientation = this.m_updateReportType.pdfGraphicOrientation;
		    	pdfGraphicFile = this.m_updateReportType.pdfGraphicFile;

		    	pdfGraphicSize = this.m_updateReportType.pdfGraphicSize;
		    	pdfGraphicEnabled = this.m_updateReportType.pdfGraphicEnabled;
		    	pdfIncRequiredToFix = this.m_updateReportType.pdfIncRequiredToFix;
		    	pdfIncTenantBox = this.m_updateReportType.pdfIncTenantBox;
		    	pdfFacadeNewPage = this.m_updateReportType.pdfFacadeNewPage;
		    	
		    	// Must run after loadFacades, since it matches the stored facades against
		    	// m_facades.
		    	setFacades();
		    }
		}
	}
	
	/**
	 * Walks every adapter position and keeps the checked ones in list order. Example: four rows
	 * with rows 1 and 3 checked give [row 1 facade, row 3 facade]. With none checked the result is
	 * an empty list, and that empty list is what gets saved.
	 */
	private List<Facade> getFacadesFromScreen() {
		List<Facade> facades = new ArrayList<Facade>();
		int count = m_lstFacades.getAdapter().getCount();
		if ( count > 0 ) {
			for ( int i=0; i<count; i++ ) {
				if ( m_lstFacades.isItemChecked(i) )
					facades.add((Facade)m_lstFacades.getItemAtPosition(i));
			}
		}
		return facades;
	}
	
	/**
	 * Checks the row of each facade stored on the record. indexOf relies on Facade equality
	 * against the freshly loaded list. A stored facade with no match (pos -1) is skipped, and
	 * because save collects only checked rows, it is left out of the record on the next save.
	 */
	private void setFacades() {
		if ( m_updateReportType == null || m_updateReportType.facades == null )
			return;
		

		for (Facade f : m_updateReportType.facades ) {
			int pos = m_facades.indexOf(f);
			if ( pos > -1 )
				m_lstFacades.setItemChecked(pos, true);
		}
	}
	
	
	/**
	 * Deletes the loaded record by id and reports the outcome in a toast; call it only when
	 * m_updateReportType is non-null. The text starts as the failure string and becomes the
	 * success string only when the database returns true. When an exception is caught, the
	 * exception text is shown for longer instead.
	 */
	private boolean delete() {
		boolean ok = false;
    	int toastLength = Toast.LENGTH_SHORT;
    	String toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);

		try {
	    	ok = ReviewApplication.instance().getDB().deleteReportType(m_updateReportType.id);
	    } catch (DBException err) {
	    	Log.e(TAG, err.getMessage());
	    	toastMessage = err.getMessage();
	    	toastLength = Toast.LENGTH_LONG;
	    } catch (SQLiteException err) {
	    	Log.e(TAG, err.getMessage());
	    	toastMessage = err.getMessage();
	    	toastLength = Toast.LENGTH_LONG;
	    }

		if ( ok )
			toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK);
	        	
    	Toast toast = Toast.makeText(getApplicationContext(), toastMessage, toastLength);
	    toast.show();
		
		return ok;
	}

	
    /**
     * Handles a tap on a setting row. A row counts as handled once its checkbox is found, and
     * restyleSelection leaves one in every row, only making it invisible for action rows. Toggle
     * rows flip their pdf* field; action rows open a dialog or picker. Example: pdfSummary is
     * false with the box unchecked, so enabled becomes true, pdfSummary becomes true and the box
     * is checked.
     */
    private OnChildClickListener onSettingClick = new OnChildClickListener() {

		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			boolean handled = false;
			Object o = m_settingAdapter.getChild(groupPosition, childPosition);
			
			if ( o instanceof SettingEntry ) {
				SettingEntry entry = (SettingEntry) o;

				CheckBox opt = (CheckBox)v.findViewById(R.id.optEnabled);
				if ( opt != null ) {
					handled = true;
					// A click on the row does not toggle the checkbox, so the new value is the
					// inverse of what the checkbox shows now, and the box is set to it below.
					boolean enabled = !opt.isChecked();
					
					if ( entry.type == SettingEntry.TYPE_PDF_GRAPHIC_ENABLED )
						pdfGraphicEnabled = enabled;
	
					switch (entry.type) {
					case SettingEntry.TYPE_PDF_SUMMARY:
						pdfSummary = enabled;
						break;
					case SettingEntry.TYPE_PDF_INVENTORY:
						pdfInventory  = enabled;
						break;
					case SettingEntry.TYPE_PDF_INC_REQUIRED_TO_FIX:
						pdfIncRequiredToFix = enabled;
						break;
					case SettingEntry.TYPE_PDF_INC_TENANT_BOX:
						pdfIncTenantBox = enabled;
						break;
					case  SettingEntry.TYPE_PDF_GRAPHIC_ENABLED: 
						pdfGraphicEnabled = enabled;
						break;
					case SettingEntry.TYPE_PDF_RENAME_TITLE:
						promptRenameDialog();
						break;
					case SettingEntry.TYPE_PDF_GRAPHIC_ORIENTATION:
						promptOrientationDialog();
						break;
					case SettingEntry.TYPE_PDF_GRAPHIC_SIZE:
						promptSizeDialog();
						break;
					case SettingEntry.TYPE_PDF_GRAPHIC_SELECT:
						promptGraphicSelect();
						break;
					case SettingEntry.TYPE_PDF_SUMMARY_IS_COMMENTS:
						pdfSummaryIsComments = enabled;
						break;
					case SettingEntry.TYPE_PDF_IMAGES_IN_COMMENTS:
						pdfImagesInComments = enabled;
						break;
					case SettingEntry.TYPE_PDF_FACADE_NEW_PAGE:
						pdfFacadeNewPage = enabled;
						break;
					case SettingEntry.TYPE_PDF_SCALE_IMAGES:
						pdfScaleImages = enabled;
						break;
					case SettingEntry.TYPE_PDF_SIGNATURE:
						pdfSignature = enabled;
						break;
					case SettingEntry.TYPE_PDF_SMALL_IMAGES:
						pdfSmallImages = enabled;
						break;
					}
					// Setting the box after the switch shows the new value without waiting for a
					// rebind; for action rows this changes a checkbox that is invisible.
					opt.setChecked(enabled);
				}
			}
	        
	    	return handled;
		}
    };
    
    /**
     * Handles a tap on the checkbox itself. The checkbox has already toggled by the time onClick
     * runs, so its current state is the new value, unlike the row handler, which has to invert it.
     * The setting type comes from the tag that restyleSelection puts on the box.
     */
    OnClickListener optionClicked = new OnClickListener() {

		public void onClick(View v) {
			Integer type = (Integer)v.getTag();
			
			// The box is found again through its parent row, so the listener works with whichever
			// recycled row view the adapter handed out.
			ViewParent parent = v.getParent();
			if ( parent instanceof View ) {
				CheckBox optEnabled = (CheckBox)((View)parent).findViewById(R.id.optEnabled);
				
				if ( optEnabled != null ) {
					boolean enabled = optEnabled.isChecked();
	
					switch (type) {
					case SettingEntry.TYPE_PDF_SUMMARY:
						pdfSummary = enabled;
						break;
					case SettingEntry.TYPE_PDF_INVENTORY:
						pdfInventory  = enabled;
						break;
					case SettingEntry.TYPE_PDF_INC_REQUIRED_TO_FIX:
						pdfIncRequiredToFix = enabled;
						break;
					case SettingEntry.TYPE_PDF_INC_TENANT_BOX:
						pdfIncTenantBox = enabled;
						break;
					case  SettingEntry.TYPE_PDF_GRAPHIC_ENABLED: 
						pdfGraphicEnabled = enabled;
						break;
					case SettingEntry.TYPE_PDF_RENAME_TITLE:
						promptRenameDialog();
						break;
					case SettingEntry.TYPE_PDF_GRAPHIC_ORIENTATION:
						promptOrientationDialog();
						break;
					case SettingEntry.TYPE_PDF_GRAPHIC_SIZE:
						promptSizeDialog();
						break;
					case SettingEntry.TYPE_PDF_GRAPHIC_SELECT:
						promptGraphicSelect();
						break;
					case SettingEntry.TYPE_PDF_SUMMARY_IS_COMMENTS:
						pdfSummaryIsComments = enabled;
						break;
					case SettingEntry.TYPE_PDF_IMAGES_IN_COMMENTS:
						pdfImagesInComments = enabled;
						break;
					case SettingEntry.TYPE_PDF_FACADE_NEW_PAGE:
						pdfFacadeNewPage = enabled;
						break;
					case SettingEntry.TYPE_PDF_SCALE_IMAGES:
						pdfScaleImages = enabled;
						break;
					case SettingEntry.TYPE_PDF_SIGNATURE:
						pdfSignature = enabled;
						break;
					case SettingEntry.TYPE_PDF_SMALL_IMAGES:
						pdfSmallImages = enabled;
						break;
					}
				}
			}
		}
    };
       
    /**
     * The dialog reads the current title from the listener and reports the edited text and the
     * user's answer back through it.
     */
    private void promptRenameDialog() {
		// prompt the user to rename the PDF title
		RenameDialog.Response renamePdfListener = new RenamePdfTitleListener();
		RenameDialog  alert = new RenameDialog( m_context, renamePdfListener, ReviewApplication.instance());
		alert.show();
	}

	/**
	 * Holds the typed title until ok commits it to pdfTitle, and cancel leaves pdfTitle as it was.
	 * If setText never ran before ok, pdfTitle becomes null.
	 */
	private class RenamePdfTitleListener implements RenameDialog.Response {
		
		String m_rename;
		
		public RenamePdfTitleListener() { }
		
		public void cancel() {
			// do nothing			
		}

		public String getName() {
			// return the current name
			return pdfTitle;
		}

		public void ok() {
			pdfTitle = m_rename;
		}

		public void setText(String rename) {
			m_rename = rename;
		}
	}	

    /**
     * Opens a choice dialog whose items and default come from ImageOrientationChoice.
     */
    private void promptOrientationDialog() {
		// prompt the user to choose an orientation
		SelectItemDialog.Response imageOrientationChoicer = new ImageOrientationChoice();
		SelectItemDialog  alert = new SelectItemDialog( m_context, imageOrientationChoicer, ReviewApplication.instance());
		alert.show();
	}

	/**
	 * Offers eight graphic positions numbered 1 to 8, row by row from top left to bottom right,
	 * with no centre entry. The number of the confirmed item becomes pdfGraphicOrientation.
	 * getDefault passes the current value, which is 0 for a new report type and matches none of
	 * the items.
	 */
	class ImageOrientationChoice implements SelectItemDialog.Response {
		
		int m_choice;
		public void cancel() { }

		public int getDefault() {
			return pdfGraphicOrientation;
		}

		public String getDescription() {
			return m_context.getResources().getString(R.string.strBlank);
		}

		public List<SelectItem> getChoices() {
			List<SelectItem> choices = new ArrayList<SelectItem>();
			
			SelectItem item = new SelectItem();
			item.val = 1;
			item.display = m_context.getResources().getString(R.string.strTopLeft);
			choices.add(item);

			item = new SelectItem();
			item.val = 2;
			item.display = m_context.getResources().getString(R.string.strTopMiddle);
			choices.add(item);

			item = new SelectItem();
			item.val = 3;
			item.display = m_context.getResources().getString(R.string.strTopRight);
			choices.add(item);

			item = new SelectItem();
			item.val = 4;
			item.display = m_context.getResources().getString(R.string.strMiddleLeft);
			choices.add(item);

			item = new SelectItem();
			item.val = 5;
			item.display = m_context.getResources().getString(R.string.strMiddleRight);
			choices.add(item);

			item = new SelectItem();
			item.val = 6;
			item.display = m_context.getResources().getString(R.string.strBottomLeft);
			choices.add(item);

			item = new SelectItem();
			item.val = 7;
			item.display = m_context.getResources().getString(R.string.strBottomMiddle);
			choices.add(item);

			item = new SelectItem();
			item.val = 8;
			item.display = m_context.getResources().getString(R.string.strBottomRight);
			choices.add(item);
			
			return choices;
		}

		/**
		 * Commits the last item passed to setChoice; if none was passed, m_choice is still 0 and
		 * that value is stored.
		 */
		public void ok() {
			pdfGraphicOrientation = m_choice; 
		}

		public void setChoice(SelectItem item) {
			m_choice = item.val;
		}
	}
	
    /**
     * Uses the same dialog as the orientation prompt, fed with the size choices instead.
     */
    private void promptSizeDialog() {
		// prompt the user to choose a size
		SelectItemDialog.Response imageSizeChoicer = new ImageSizeChoice();
		SelectItemDialog  alert = new SelectItemDialog( m_context, imageSizeChoicer, ReviewApplication.instance());
		alert.show();
	}

	/**
	 * Offers five graphic sizes, from an eighth (1) to full (5). The confirmed value becomes
	 * pdfGraphicSize, and the current value is offered as the default.
	 */
	class ImageSizeChoice implements SelectItemDialog.Response {
		
		int m_choice;
		public void cancel() { }

		public String getDescription() {
			return m_context.getResources().getString(R.string.strBlank);
		}

		public int getDefault() {
			return pdfGraphicSize;
		}

		public List<SelectItem> getChoices() {
			List<SelectItem> choices = new ArrayList<SelectItem>();
			
			SelectItem item = new SelectItem();
			item.val = 1;
			item.display = m_context.getResources().getString(R.string.strEighth);
			choices.add(item);

			item = new SelectItem();
			item.val = 2;
			item.display = m_context.getResources().getString(R.string.strQuarter);
			choices.add(item);

			item = new SelectItem();
			item.val = 3;
			item.display = m_context.getResources().getString(R.string.strHalf);
			choices.add(item);

			item = new SelectItem();
			item.val = 4;
			item.display = m_context.getResources().getString(R.string.strThreeQuarter);
			choices.add(item);

			item = new SelectItem();
			item.val = 5;
			item.display = m_context.getResources().getString(R.string.strFull);
			choices.add(item);
			
			return choices;
		}

		public void ok() {
			pdfGraphicSize = m_choice; 
		}

		public void setChoice(SelectItem item) {
			m_choice = item.val;
		}
	}

    /**
     * Asks any app that can supply content of an image MIME type to pick one; the outcome comes
     * back in onActivityResult under SELECT_PICTURE.
     */
    private void promptGraphicSelect() {
	    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
	    intent.setType("image/*");
	    startActivityForResult(intent, SELECT_PICTURE);
	}
	
    /**
     * Stores the picked image's path in pdfGraphicFile. The path resolved through the content
     * provider wins, and the URI's own path is the fallback; if both are null, the previous file
     * stays. Example: a media content URI whose DATA column holds a file path stores that file
     * path, not the URI path. Cancelled picks and other request codes are ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	
        if ( requestCode == SELECT_PICTURE && resultCode == RESULT_OK ) {
        	if ( data != null ) {
		        Uri selectedImageUri = data.getData();
		        
		        // plain path of the returned uri
		        String filePath = selectedImageUri.getPath();
		
		        // path resolved through the content provider
				String selectedImagePath = getPath(selectedImageUri);
	
				String splashFile = null;
				if ( selectedImagePath != null ) 
					splashFile = selectedImagePath;
				else if ( filePath != null )
					splashFile = filePath;

				if ( splashFile != null) {
					pdfGraphicFile = splashFile;
				}
        	}
        }
    }

    /**
     * Looks up the MediaStore DATA column for the URI with an activity-managed cursor and returns
     * the value in its first row. Returns null when the query yields no cursor or the provider has
     * no such column.
     */
    private String getPath(Uri uri) {
    	String path = null;
        String[] projection = { MediaStore.Images.Media.DATA };
        Cursor cursor = managedQuery(uri, projection, null, null, null);
        if(cursor != null){
        	int column_index;
        	try {
        		column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        	} catch (IllegalArgumentException error) {
        		return path;
        	}
            cursor.moveToFirst();
            path = cursor.getString(column_index);
        }
        return path;
    }

    
    /**
     * Two-level list of PDF settings, built once in the constructor and never changed. Groups are
     * the keys of a TreeMap, so they sort by title, and m_underlyingKeys freezes that order so a
     * group position indexes straight into it. One group currently holds every entry.
     */
    class AllSettingsAdapter extends BaseExpandableListAdapter {

		Map<String, List<SettingEntry>> m_underlyingMap;
		String[] m_underlyingKeys;
		
		public AllSettingsAdapter() {
			Resources res = getResources();			
			
			// Create the map of lists
			m_underlyingMap = new TreeMap<String, List<SettingEntry>>();

			
			// Set to false here, so the inventory entry is added.
			boolean invHidden = false;
			// PDF settings, keyed by the group name
			List<SettingEntry> settings = new ArrayList<SettingEntry>();
			SettingEntry entry;

			// Entries are added in display order, and the rows keep this list order.
			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_SIGNATURE;
			entry.typeName = res.getString(R.string.strPdfSignature);
			entry.typeDesc = res.getString(R.string.strPdfSignatureDesc);
			entry.typeImage = R.drawable.sign;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_SCALE_IMAGES;
			entry.typeName = res.getString(R.string.strPdfScaleImages);
			entry.typeDesc = res.getString(R.string.strPdfScaleImagesDesc);
			entry.typeImage = R.drawable.scale;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_SMALL_IMAGES;
			entry.typeName = res.getString(R.string.strPdfSmallImages);
			entry.typeDesc = res.getString(R.string.strPdfSmallImagesDesc);
			entry.typeImage = R.drawable.smallimages;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_SUMMARY;
			entry.typeName = res.getString(R.string.strPdfSummaryEnabled);
			entry.typeDesc = res.getString(R.string.strPdfSummaryEnabledDesc);
			entry.typeImage = R.drawable.pdf_summary;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_SUMMARY_IS_COMMENTS;
			entry.typeName = res.getString(R.string.strPdfSummaryIsCommentsEnabled);
			entry.typeDesc = res.getString(R.string.strPdfSummaryIsCommentsEnabledDesc);
			entry.typeImage = R.drawable.pdf_summary_is_comments;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_IMAGES_IN_COMMENTS;
			entry.typeName = res.getString(R.string.strPdfImagesInCommentsEnabled);
			entry.typeDesc = res.getString(R.string.strPdfImagesInCommentsEnabledDesc);
			entry.typeImage = R.drawable.pdf_images_in_comments;
			settings.add(entry);

			if ( !invHidden ) {
				entry = new SettingEntry();
				entry.type = SettingEntry.TYPE_PDF_INVENTORY;
				entry.typeName = res.getString(R.string.strPdfInventoryEnabled);
				entry.typeDesc = res.getString(R.string.strPdfInventoryEnabledDesc);
				entry.typeImage = R.drawable.pdf_inventory;
				settings.add(entry);
			}

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_RENAME_TITLE;
			entry.typeName = res.getString(R.string.strPdfRenameTitle);
			entry.typeDesc = res.getString(R.string.strPdfRenameTitleDesc);
			entry.typeImage = R.drawable.pdf_rename;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_INC_REQUIRED_TO_FIX;
			entry.typeName = res.getString(R.string.strPdfRequiredToFix);
			entry.typeDesc = res.getString(R.string.strPdfRequiredToFixDesc);
			entry.typeImage = R.drawable.actionenabled;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_INC_TENANT_BOX;
			entry.typeName = res.getString(R.string.strPdfTenantBox);
			entry.typeDesc = res.getString(R.string.strPdfTenantBoxDesc);
			entry.typeImage = R.drawable.otherfeedback;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_FACADE_NEW_PAGE;
			entry.typeName = res.getString(R.string.strPdfFacadeNewPage);
			entry.typeDesc = res.getString(R.string.strPdfFacadeNewPageDesc);
			entry.typeImage = R.drawable.otherfeedback;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_GRAPHIC_ENABLED;
			entry.typeName = res.getString(R.string.strPdfGraphicEnabled);
			entry.typeDesc = res.getString(R.string.strPdfGraphicEnabledDesc);
			entry.typeImage = R.drawable.splashenabled;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_GRAPHIC_SELECT;
			entry.typeName = res.getString(R.string.strPdfGraphicSelect);
			entry.typeDesc = res.getString(R.string.strPdfGraphicSelectDesc);
			entry.typeImage = R.drawable.splashimage;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_GRAPHIC_ORIENTATION;
			entry.typeName = res.getString(R.string.strPdfGraphicOrientation);
			entry.typeDesc = res.getString(R.string.strPdfGraphicOrientationDesc);
			entry.typeImage = R.drawable.pdfimageposition;
			settings.add(entry);

			entry = new SettingEntry();
			entry.type = SettingEntry.TYPE_PDF_GRAPHIC_SIZE;
			entry.typeName = res.getString(R.string.strPdfGraphicSize);
			entry.typeDesc = res.getString(R.string.strPdfGraphicSizeDesc);
			entry.typeImage = R.drawable.pdfimagesize;
			settings.add(entry);

			// The single group is keyed by its localized title, which also becomes its header
			// text.
			m_underlyingMap.put(res.getString(R.string.strPdfSettings), settings);
			
			m_underlyingKeys = m_underlyingMap.keySet().toArray(new String[0]);
		}

		public Object getChild(int groupPosition, int childPosition) {
			return m_underlyingMap.get(m_underlyingKeys[groupPosition]).get(childPosition);
		}

		/**
		 * Ids are plain positions, which stay valid because the entries never change after
		 * construction, as hasStableIds declares.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Reuses a recycled row when one is given. The row is fully rebound each time because it
		 * may still show another entry's text, icon, checkbox state and tag.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)AmendReportType.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.settingrow, null);
			}
			
			SettingEntry entry = m_underlyingMap.get(m_underlyingKeys[groupPosition]).get(childPosition);
			if ( entry != null ) {
				restyleSelection(entry, v);
			}

			return v;
		}

		public int getChildrenCount(int groupPosition) {
			return m_underlyingMap.get(m_underlyingKeys[groupPosition]).size();
		}

		public Object getGroup(int groupPosition) {
			return m_underlyingKeys[groupPosition];
		}

		public int getGroupCount() {
			return m_underlyingMap.size();
		}

		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		/**
		 * Header rows show the group key as their subheading.
		 */
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
			View v = convertView;
			
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)AmendReportType.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.expandablelist_header, null);
			}
			
			TextView txt = (TextView)v.findViewById(R.id.lblSubheading);
			if ( txt != null)
				txt.setText(m_underlyingKeys[groupPosition]);
			return v;
		}

		public boolean hasStableIds() {
			return true;
		}

		/**
		 * Every row is selectable, so child taps reach onSettingClick.
		 */
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		/**
		 * Fills a row from its entry. Toggle settings show the checkbox, set from the matching
		 * pdf* field, and hide the play icon. The rename, orientation, size and image-select
		 * settings hide the checkbox and show the play icon, since they act by opening something.
		 */
		private void restyleSelection(SettingEntry entry, View v) {
			// set the main display name
			if ( v != null && entry != null ) {
				TextView name = (TextView)v.findViewById(R.id.lblSettingName);
				TextView desc = (TextView)v.findViewById(R.id.lblSettingDesc);
				if ( name != null )
					name.setText(entry.toString());
				
				if ( desc != null )
					desc.setText(entry.typeDesc);
				
				// set the option image
				ImageView icon = (ImageView)v.findViewById(R.id.imgSetting);
				if ( icon != null )
					icon.setBackgroundResource(entry.typeImage);
				
				// either show or hide the option checkbox
				CheckBox opt = (CheckBox)v.findViewById(R.id.optEnabled);
				if ( opt != null) {
					ImageView imgPlay = (ImageView)v.findViewById(R.id.imgPlay); 
					// The listener and tag are set on every bind, so a recycled checkbox reports
					// the type of the entry it now shows.
					opt.setOnClickListener(optionClicked);
					opt.setTag(new Integer(entry.type));
					switch ( entry.type ) {
					case SettingEntry.TYPE_PDF_SUMMARY:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfSummary);
						break;
					case SettingEntry.TYPE_PDF_INVENTORY:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfInventory);
						break;
					case SettingEntry.TYPE_PDF_INC_REQUIRED_TO_FIX:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfIncRequiredToFix);
						break;
					case SettingEntry.TYPE_PDF_INC_TENANT_BOX:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfIncTenantBox);
						break;
					case SettingEntry.TYPE_PDF_GRAPHIC_ENABLED: 
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfGraphicEnabled);
						break;
					case SettingEntry.TYPE_PDF_RENAME_TITLE:
					case SettingEntry.TYPE_PDF_GRAPHIC_ORIENTATION:
					case SettingEntry.TYPE_PDF_GRAPHIC_SIZE:
					case SettingEntry.TYPE_PDF_GRAPHIC_SELECT:
						// hide the option checkbox and show the "play" image
						opt.setVisibility(View.INVISIBLE);
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.VISIBLE);
						break;
					case SettingEntry.TYPE_PDF_SUMMARY_IS_COMMENTS:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfSummaryIsComments);
						break;
					case SettingEntry.TYPE_PDF_IMAGES_IN_COMMENTS:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfImagesInComments);
						break;
					case SettingEntry.TYPE_PDF_FACADE_NEW_PAGE:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfFacadeNewPage);
						break;
					case SettingEntry.TYPE_PDF_SCALE_IMAGES:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfScaleImages);
						break;
					case SettingEntry.TYPE_PDF_SIGNATURE:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfSignature);
						break;
					case SettingEntry.TYPE_PDF_SMALL_IMAGES:
						if ( imgPlay != null ) 
							imgPlay.setVisibility(View.INVISIBLE);
						opt.setVisibility(View.VISIBLE);
						opt.setChecked(pdfSmallImages);
						break;
					}
				}
		    }
		}
    }

	
    /**
     * One row of the settings list. type selects both the pdf* field or prompt in the click
     * handlers and the row style in restyleSelection. typeName is the displayed name, through
     * toString; typeDesc is the second line; typeImage is the drawable resource for the icon.
     */
    private class SettingEntry {
    	
    	/**
    	 * Type codes are only compared with one another in the switch statements, so each must be
    	 * distinct; their values carry no other meaning in this file.
    	 */
    	private static final int TYPE_PDF_SIGNATURE = 6;
    	private static final int TYPE_PDF_SCALE_IMAGES = 7;
    	private static final int TYPE_PDF_SMALL_IMAGES = 8;
    	private static final int TYPE_PDF_SUMMARY = 10;
    	private static final int TYPE_PDF_INVENTORY = 11;
    	private static final int TYPE_PDF_RENAME_TITLE = 12;
    	private static final int TYPE_PDF_GRAPHIC_ORIENTATION = 13;
    	private static final int TYPE_PDF_GRAPHIC_SIZE = 14;
    	private static final int TYPE_PDF_GRAPHIC_SELECT = 15;
    	private static final int TYPE_PDF_GRAPHIC_ENABLED = 16;
    	private static final int TYPE_PDF_INC_REQUIRED_TO_FIX = 17;
    	private static final int TYPE_PDF_INC_TENANT_BOX = 18;
    	private static final int TYPE_PDF_SUMMARY_IS_COMMENTS = 19;	
    	private static final int TYPE_PDF_IMAGES_IN_COMMENTS = 20;
    	private static final int TYPE_PDF_FACADE_NEW_PAGE = 21;
    	
    	
    	private int type;
    	private String typeName;
    	private String typeDesc;
    	private int typeImage;
    	
    	@Override
		public String toString() {
    		return typeName;
    	}
    	
    }
}

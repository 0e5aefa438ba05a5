/*
 * Shows one area of a review as a tabbed screen: a grouped, expandable list of its questions, a
 * list of its features and, when the configuration allows, a list of its inventory. onCreate gets
 * the review and area ids from the intent or the saved state and loads both through
 * ReviewApplication. If either is missing it finishes early; otherwise it builds the tabs, dialogs
 * and lists in setReferences and the load methods. Tapping a question or inventory row opens
 * ReviewQuestionDetail, and onActivityResult rebuilds the matching list. Feature and inventory
 * edits are gathered by selection dialogs and context menus into shared pending lists, which
 * SaveFeatureTask and SaveInventoryTask apply to the review off the UI thread before reloading the
 * lists. The options menu can delete the whole area after asking whether its photos go too.
 */
package com.caltator.reviewwizard;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnCreateContextMenuListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TabHost.TabSpec;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewFeature;
import com.caltator.reviewwizard.app.ReviewInventory;
import com.caltator.reviewwizard.app.ReviewText;
import com.caltator.reviewwizard.app.ReviewTextAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class ReviewQuestionSummary extends TabActivity {

	/**
	 * Set to the activity itself in setReferences and used for intents, resources and toasts, so
	 * nothing that reads it may run before setReferences.
	 */
	private Context					m_context;
	/**
	 * Loaded by loadQuestions(); almost every method dereferences these two, so they must be
	 * non-null once onCreate passes its finishing check.
	 */
	private Review					m_review;
	private ReviewFacade			m_reviewFacade;
	/**
	 * Every question text of the area as fetched at load time; loadQuestions(ReviewFacade) filters
	 * it into m_questions, the subset actually shown.
	 */
	private List<ReviewText>		m_allQuestions;
	/**
	 * Rows are drawn from m_inventoryText, but the inventory context menu picks from m_inventory
	 * by the same position, so the two lists must keep the same order and length; loadInventory
	 * refreshes both together.
	 */
	private List<ReviewInventory>	m_inventory;
	private List<ReviewText>		m_inventoryText;
	/**
	 * The inventory views and m_selectedInventory are only set up when this is true, so code that
	 * touches them must be reachable only with inventory enabled.
	 */
	private boolean					m_invEnabled;
	private List<ReviewText>		m_questions;
	private List<ReviewFeature>		m_features;
	/**
	 * Pending inventory edits filled by OnSelectedInventoryListener, whose constructor replaces
	 * all three lists each time the dialog opens; SaveInventoryTask applies them as deletes, then
	 * inserts, then updates.
	 */
	private List<InventoryEntry>	m_insertInventory;
	private List<InventoryEntry>	m_updateInventory;
	private List<RefDBHelper.Inventory>				m_deleteInventory;
	/**
	 * Reference features to add on the next SaveFeatureTask; saveNewFeatures empties it after
	 * every run, whether or not the adds succeeded.
	 */
	private List<RefDBHelper.Feature>				m_newFeatures;
	/**
	 * Area features to remove on the next SaveFeatureTask: one entry after a context menu opens on
	 * the feature list, or every feature dropped in the selection dialog. removeOldFeatures
	 * empties it.
	 */
	private List<ReviewFeature>		m_selectedFeatures;
	/**
	 * The single inventory item a context menu was opened on; deleteInventory removes whatever it
	 * holds.
	 */
	private List<ReviewInventory>	m_selectedInventory;
	/**
	 * -1 when neither the intent nor the saved state supplied the id.
	 */
	private long					m_reviewId;
	private long					m_facadeId;
	private ReviewQuestionAdapter	m_lstAdapter;
	private ExpandableListView		m_lstQuestions;
	private ListView				m_lstFeatures;
	private ListView				m_lstInventory;
	private TextView				m_noFeatures;
	private TextView				m_noInventory;
	private ImageView				m_imgAddFeature;
	private ImageView				m_imgAddInventory;
	/**
	 * Which list opened the last context menu, FEATURE_SELECTED or INVENTORY_SELECTED, so
	 * onContextItemSelected deletes from the right one; 0 before any menu has opened.
	 */
	private int						m_contextMenu;
	
	/**
	 * Asked before deleting an area that has photos: Yes deletes it with its photos, No deletes it
	 * without removing them, Cancel only closes.
	 */
	private AlertDialog				m_promptForFacadePictureRemoval;
	/**
	 * Asked before removing features that have photos: Yes and No both start SaveFeatureTask,
	 * passing whether photos go too; Cancel leaves the pending feature lists as they are.
	 */
	private AlertDialog				m_promptForPictureRemoval;
	/**
	 * Plain confirmation for an area without photos; Yes calls deleteFacade(true), No only closes.
	 */
	private AlertDialog				m_promptForDelete;
	/**
	 * Progress window of whichever save task started last; both tasks write and dismiss this same
	 * field.
	 */
	private ProgressDialog			m_progress;
	
	private final static String TAG				= "com.caltator.reviewwizard.ReviewQuestionSummary";
	/**
	 * Request codes for ReviewQuestionDetail that tell onActivityResult which list to rebuild.
	 */
	private final static int	QUESTION_TEXT	= 1;
	private final static int	INVENTORY_TEXT	= 2;
	/**
	 * Values for m_contextMenu; they share numbers with the request codes above but are only
	 * compared with m_contextMenu.
	 */
	private final static int	FEATURE_SELECTED = 1;
	private final static int	INVENTORY_SELECTED = 2;
	
	/**
	 * Result code checked in onActivityResult for any request; a returning screen that sets it
	 * causes a long toast with the strMemoryErr text.
	 */
	public static int INVENTORY_NOT_SET = 500;

	
	/**
	 * Opens the detail screen for a tapped question, passing the review id, the area id and the
	 * question's sequence number. It returns false for any child that is not a ReviewText, so the
	 * list handles that click itself.
	 */
	private ExpandableListView.OnChildClickListener onQuestionClick = new ExpandableListView.OnChildClickListener() {

		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			boolean	retVal = true;			
			Object o = m_lstAdapter.getChild(groupPosition, childPosition);
			
			if(o instanceof ReviewText) {
				Intent i = new Intent(m_context, ReviewQuestionDetail.class);
				i.putExtra("review_id", m_review.getReviewId());
				i.putExtra("facade_id", m_reviewFacade.getRfId());
				i.putExtra("seq", ((ReviewText)o).getRfSeq());
				startActivityForResult(i, QUESTION_TEXT);
			}
			else {
				retVal = false;
			}

			return retVal;
		}
    	
	};
	
	//--------------------------------------------------------------------------------
    // 
    // public methods
    //
    //--------------------------------------------------------------------------------
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.reviewquestionsummary);
        // Resolves the ids and loads the review and area; on failure this has already set
        // FAILED_TO_LOAD and called finish, so the check below must come before anything that
        // dereferences them.
        loadQuestions(savedInstanceState);
        // the activity is already finishing when the review or the area could not be loaded
        if (isFinishing()) {
        	return;
        }
        // setReferences must come before the load methods, because they fill the list views it
        // looks up and it decides m_invEnabled.
        setReferences();
        loadQuestions(m_reviewFacade);
        loadFeatures();
        if (this.m_invEnabled) {
            loadInventory();
        }
        
        // Counts the question texts by walking the adapter from first() until next() returns null.
        // With exactly one, its detail screen is opened straight away on top of this one.
        ReviewTextAdapter rta = new ReviewTextAdapter(m_reviewFacade.getReviewText());
        ReviewText t;
        int count = 0;
        t = rta.first();
        while (t != null) {
        	count++;
        	t = rta.next();
        }

        if (count == 1) {
			Intent i = new Intent(m_context, ReviewQuestionDetail.class);
			i.putExtra("review_id", m_review.getReviewId());
			i.putExtra("facade_id", m_reviewFacade.getRfId());
			i.putExtra("seq", m_reviewFacade.getReviewText().get(0).getRfSeq());
			startActivityForResult(i, QUESTION_TEXT);        	
        }
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Rebuilds the grouped list so that response, comment and photo markers are redrawn and
    	// follow-up questions are chosen again from the current responses.
    	if (requestCode == QUESTION_TEXT) {
    		loadQuestions(m_reviewFacade);
    	}
    	else if (requestCode == INVENTORY_TEXT) {
    		loadInventory();
    	}
    	// Checked apart from the request code, so any returning screen can raise this toast.
    	if (resultCode == INVENTORY_NOT_SET) {
            Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strMemoryErr), Toast.LENGTH_LONG);
            toast.show();    		
    	}
    	
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu resource depends on whether the inventory tab exists.
        getMenuInflater().inflate(m_invEnabled ? R.menu.reviewquestionsummary : R.menu.simplequestionsummary, menu);
        return true;
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
    	boolean retVal = true;
    	
        switch (item.getItemId()) {
	        case R.id.mnuDelete:
	            // With photos, the three-way prompt lets the user keep or drop them; otherwise the
	            // plain confirmation is shown. Either way, the deletion itself only happens later
	            // in a dialog button handler.
	            if(m_reviewFacade.hasPhotos()) {
	            	m_promptForFacadePictureRemoval.show();
	            }
	            else {
	            	m_promptForDelete.show();
	            }
	            retVal = super.onOptionsItemSelected(item);
	        	break;
	        case R.id.mnuAddFeatures:
	        	addFeatures();
	        	break;
	        case R.id.mnuAddInventory:
	        	addInventory();
	        	break;
	        default:
	        	retVal = super.onOptionsItemSelected(item);
        }

        return retVal;
    }

    //--------------------------------------------------------------------------------
    // 
    // private methods
    //
    //--------------------------------------------------------------------------------

    private void setReferences() {
    	// Must be set first, because the dialogs built below read their resources through it.
    	m_context = this;
    	m_lstQuestions = (ExpandableListView)findViewById(R.id.lstQuestions);
    	m_lstFeatures = (ListView)findViewById(R.id.lstFeatures);
    	m_noFeatures = (TextView)findViewById(R.id.lblNoFeatures);
    	m_lstQuestions.setOnChildClickListener(onQuestionClick);
    	m_lstQuestions.setItemsCanFocus(false);

    	m_imgAddFeature = (ImageView)findViewById(R.id.imgAddFeature);
        m_imgAddFeature.setOnClickListener(addFeatureClicked);
        
        Resources res = getResources();
        TabHost tabHost = getTabHost(); 
        tabHost.setup(); 

        // Questions
        TabSpec tabQuestionSpec = tabHost.newTabSpec(res.getString(R.string.strQuestions));
        tabQuestionSpec.setIndicator(res.getString(R.string.strQuestions), res.getDrawable(R.drawable.menu_question));
        tabQuestionSpec.setContent(R.id.tabQuestions);

        // Features
        TabSpec tabFeatureSpec = tabHost.newTabSpec(res.getString(R.string.strFeatures));
        tabFeatureSpec.setIndicator(res.getString(R.string.strFeatures), res.getDrawable(R.drawable.menu_feature));
        tabFeatureSpec.setContent(R.id.tabFeatures); 

        tabHost.addTab(tabQuestionSpec);
        tabHost.addTab(tabFeatureSpec);
        
        
        // Now figure out if we need to show the inventory tab
        RelativeLayout lv;
        
        try {
            // The flags decide the tab like this: hidden true gives disabled; hidden false takes
            // inventory_enabled as is. If the first lookup throws, m_invEnabled keeps its default
            // false. If only the second throws, it stays true from the line that follows.
            boolean invHidden = ReviewApplication.instance().getDB().getConfig().getBoolean("inventory_hidden");
            this.m_invEnabled = !invHidden;
            if (!invHidden) {
            	this.m_invEnabled = ReviewApplication.instance().getDB().getConfig().getBoolean("inventory_enabled");
            }
        }
        catch (ReviewConfig.EntryNotFound err) {
        	Log.w(TAG, "Inventory config not found");
        }
        
        // When disabled, the inventory content is hidden and never added as a tab, and the
        // inventory fields set in the other branch stay null.
        if(!this.m_invEnabled) {
        	lv = (RelativeLayout)findViewById(R.id.tabInventory);
        	lv.setVisibility(View.GONE);
        	m_invEnabled = false;
        }
        else {
            // Show Inventory
            TabSpec tabInventorySpec = tabHost.newTabSpec(res.getString(R.string.strInventory));
            tabInventorySpec.setIndicator(res.getString(R.string.strInventory), res.getDrawable(R.drawable.menu_inventory));
            tabInventorySpec.setContent(R.id.tabInventory);
            tabHost.addTab(tabInventorySpec);
        
            // Set references
            m_imgAddInventory = (ImageView)findViewById(R.id.imgAddInventory);
            m_imgAddInventory.setOnClickListener(addInventoryClicked);
            m_noInventory = (TextView)findViewById(R.id.lblNoInventory);
            m_lstInventory = (ListView)findViewById(R.id.lstInventory);
            m_lstInventory.setOnItemClickListener(onInventorySelected);
            m_selectedInventory = new ArrayList<ReviewInventory>();
            
            // Context menu
            m_lstInventory.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {
				
				// The position comes from rows built from m_inventoryText but indexes m_inventory,
				// which is why both lists must line up. The selection is cleared first so it
				// always holds exactly the long-pressed item.
				public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
					getMenuInflater().inflate(R.menu.simpledeletemenu, menu);
					
			        if (menuInfo instanceof AdapterContextMenuInfo) {
			        	// Set context menu type for correct item removal
			        	m_contextMenu = INVENTORY_SELECTED;

			        	// Put the item on the list
			    	    m_selectedInventory.clear();
			            AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
			    	    m_selectedInventory.add(m_inventory.get(info.position));
			    	    menu.setHeaderTitle(m_selectedInventory.get(0).getName());
			    	    menu.setHeaderIcon(R.drawable.expand);
			        }
				}
			});        
        }

        // Needs m_reviewFacade, so setReferences may only run after a successful loadQuestions().
        setTitle(m_reviewFacade.getName());

    	// Context for removing item in list
        m_lstFeatures.setOnCreateContextMenuListener(new OnCreateContextMenuListener() {

			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
				getMenuInflater().inflate(R.menu.simpledeletemenu, menu);
				
		        if (menuInfo instanceof AdapterContextMenuInfo) {
		        	// Set context menu type for correct item removal
		        	m_contextMenu = FEATURE_SELECTED;
		        	
		        	// Set feature header
		    	    m_selectedFeatures.clear();
		            AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;
		    	    m_selectedFeatures.add(m_features.get(info.position));
		    	    menu.setHeaderTitle(m_selectedFeatures.get(0).getName());
		    	    menu.setHeaderIcon(R.drawable.expand);
		        }
			}
		});
        
        // Feature dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder
    	   .setMessage(m_context.getResources().getString(R.string.strRemovePhotosWithFeature))
    	   .setCancelable(true)
    	   .setPositiveButton(m_context.getResources().getString(R.string.strYes), 
    			   new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		       		   SaveFeatureTask saveTask = new SaveFeatureTask();
    		        	   // The flag reaches removeOldFeatures and from there
    		        	   // m_review.removeFeature as its removePhotos argument.
    		        	   saveTask.execute(true);
    		           }
    		       })
    		  .setNeutralButton(m_context.getResources().getString(R.string.strNo), 
    				  new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		       		   SaveFeatureTask saveTask = new SaveFeatureTask();
    		        	   saveTask.execute(false);
    		           }
    		       })
    		       .setNegativeButton(m_context.getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
        m_promptForPictureRemoval = builder.create();
        m_promptForPictureRemoval.setIcon(R.drawable.warning);
        m_promptForPictureRemoval.setTitle(m_context.getResources().getString(R.string.strRespond));
        
        
        // Facade dialog
        AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
        builder2
     	   .setMessage(m_context.getResources().getString(R.string.strRemovePhotosWithReviewFacade))
     	   .setCancelable(true)
     	   .setPositiveButton(m_context.getResources().getString(R.string.strYes), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   deleteFacade(true);
    		           }
    		       })
    		  .setNeutralButton(m_context.getResources().getString(R.string.strNo), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   deleteFacade(false);
    		           }
    		       })
    		       .setNegativeButton(m_context.getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		                dialog.cancel();
    		           }
    		       });
        m_promptForFacadePictureRemoval = builder2.create();
        m_promptForFacadePictureRemoval.setIcon(R.drawable.warning);
        m_promptForFacadePictureRemoval.setTitle(m_context.getResources().getString(R.string.strRespond));
        
        // Facade dialog
        AlertDialog.Builder builder3 = new AlertDialog.Builder(this);
        // Only two buttons here, so No merely closes and nothing is deleted.
        builder3
     	   .setMessage(m_context.getResources().getString(R.string.strConfirmFacadeDelete))
     	   .setCancelable(true)
     	   .setPositiveButton(m_context.getResources().getString(R.string.strYes), new DialogInterface.OnClickListener() {
    		           public void onClick(DialogInterface dialog, int id) {
    		        	   deleteFacade(true);
    		           }
    		       })
		  .setNeutralButton(m_context.getResources().getString(R.string.strNo), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.cancel();
		           }
		       });
        m_promptForDelete = builder3.create();
        m_promptForDelete.setIcon(R.drawable.warning);
        m_promptForDelete.setTitle(m_context.getResources().getString(R.string.strRespond));
        // Created after the context menu listeners that use them are registered; those listeners
        // only run later, when a menu opens.
        m_selectedFeatures = new ArrayList<ReviewFeature>();
        m_newFeatures = new ArrayList<RefDBHelper.Feature>();
    }
    
    /**
     * Both the add image on the features tab and the options menu item lead to addFeatures.
     */
    OnClickListener addFeatureClicked = new OnClickListener() {

		public void onClick(View v) {
			addFeatures();
		}

		
    };

    OnClickListener addInventoryClicked = new OnClickListener() {

		public void onClick(View v) {
			addInventory();
		}
    };
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	boolean	retVal;
    	
    	// An empty selection returns false, leaving the item unhandled. The inventory check is
    	// only reached when m_contextMenu is INVENTORY_SELECTED, which only the inventory list's
    	// listener sets, so m_selectedInventory, created only with inventory enabled, is not read
    	// while it is null.
    	if (m_contextMenu == FEATURE_SELECTED && m_selectedFeatures.size() < 1) {
    		retVal = false;
    	}
    	else if (m_contextMenu == INVENTORY_SELECTED && m_selectedInventory.size() < 1) {
    		retVal = false;
    	}
    	else {
	    	switch (item.getItemId()) {
	    		case R.id.mnuDelete:
	    			if (m_contextMenu == FEATURE_SELECTED) {
	    				// Deleting features so check for photos because those may be deleted too
	    				if (m_reviewFacade.hasPhotos(m_selectedFeatures.get(0))) {
	    					m_promptForPictureRemoval.show();
	    				}
	        			else {
	           		   		// Without photos the save starts at once with removePhotos false; any
	           		   		// features still pending in m_newFeatures are added by the same task
	           		   		// before the removal.
	           		   		SaveFeatureTask saveTask = new SaveFeatureTask();
	        	    	   	saveTask.execute(false);
	        			}
	    			}
	    			else {
	    				// Inventory deletes from the context menu run at once on the UI thread,
	    				// with no progress window.
	    				deleteInventory();
	    			}
	       			retVal = true;
	    			break;
	    		default:
	    			retVal = super.onContextItemSelected(item);
	    	}
    	}

    	return retVal;
    }

    /**
     * Maps each selected item back to its reference record through its original inventory id
     * before the review removes it, then reloads the list so the removal shows.
     */
    private void deleteInventory() {
		Review r = m_review;
		for (ReviewInventory i : m_selectedInventory) {
			r.removeInventory(m_reviewFacade, ReviewApplication.instance().getDB().getInventory(i.getOrigInventoryId()));
		}
		loadInventory();
    }
    
    /**
     * The listener collects the dialog's picks; nothing on the area changes until the listener's
     * ok() runs.
     */
    private void addFeatures() {
    	OnSelectedFeatureListener	listener = new OnSelectedFeatureListener();
    	SelectFeatureDialog			dialog = new SelectFeatureDialog(m_context, listener, ReviewApplication.instance());

    	dialog.show();
    }
    
    /**
     * Creating the listener resets the pending insert, update and delete lists, so edits from an
     * earlier dialog never carry over.
     */
    private void addInventory() {
    	OnSelectedInventoryListener	listener = new OnSelectedInventoryListener();
    	SelectInventoryDialog		dialog = new SelectInventoryDialog(m_context, listener, ReviewApplication.instance(), m_reviewFacade);
    	
    	dialog.show();
    }
    
    /**
     * Builds a new adapter over the freshly fetched list on every call; the empty label shows only
     * when that adapter has no rows.
     */
    private void loadFeatures() {
    	m_features = m_reviewFacade.getFeatures();
    	FeatureAdapter adapter = new FeatureAdapter(this, R.layout.refdatarow);
    	
    	m_lstFeatures.setAdapter(adapter);
    	
    	m_noFeatures.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }
    
    private void loadInventory() {
        // Both lists are read only after the area has sorted its inventory, so they are fetched
        // from the same sorted state.
        m_reviewFacade.sortInventory();
    	m_inventory = m_reviewFacade.getInventory();
    	m_inventoryText = m_reviewFacade.getInventoryText();
    	InventoryAdapter adapter = new InventoryAdapter(this, R.layout.refdatarow);
    	
    	m_lstInventory.setAdapter(adapter);
    	
    	m_noInventory.setVisibility(adapter.getCount() > 0 ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	// A save still running when the screen goes, e.g. on rotation, must not leave its progress
    	// window behind; the second dismiss in onPostExecute then does nothing.
    	if (m_progress != null) {
    		m_progress.dismiss();
    	}
    }

    @Override
    public void onSaveInstanceState(Bundle saveInstanceState) {
    	// Stores the ids that loadQuestions(Bundle) falls back to when the intent has no review
    	// id.
    	super.onSaveInstanceState(saveInstanceState);
    	saveInstanceState.putLong("review_id", m_review.getReviewId());
    	saveInstanceState.putLong("facade_id", m_reviewFacade.getRfId());
    }
    
    private void loadQuestions(Bundle savedInstanceState) {
        // -1 marks a missing extra. When the review id is missing and a bundle exists, both ids
        // come from the bundle, even if the intent carried a facade id.
        m_reviewId = getIntent().getLongExtra("review_id", -1);
        m_facadeId = getIntent().getLongExtra("facade_id", -1);
        if(m_reviewId == -1 && savedInstanceState != null) {
        	m_reviewId = savedInstanceState.getLong("review_id");
        	m_facadeId = savedInstanceState.getLong("facade_id");
        }
        
        loadQuestions();
    }

	/**
	 * Any Throwable while loading is logged and treated like a missing review or area: the
	 * activity returns FAILED_TO_LOAD and finishes. m_review is nulled first so a failure in
	 * getReview cannot leave an earlier review in place.
	 */
	private void loadQuestions() {
        try {
        	m_review = null;
        	m_review = ReviewApplication.instance().getReview(m_reviewId);
        	m_reviewFacade = ReviewApplication.instance().getReviewFacade(m_reviewId, m_facadeId);
        }
        catch (Throwable t) {
        	Log.e(TAG, "Could not load the area", t);
        }

        if(m_review == null || m_reviewFacade == null) {
			setResult(ReviewApplication.FAILED_TO_LOAD);
			finish();
			return;
		}
        m_allQuestions = m_reviewFacade.getReviewText();
	}
	
	/**
	 * Builds the visible list: every question without a parent, plus the yes-children of any
	 * question answered RESPONSE_OK and the no-children of any answered RESPONSE_NOTOK. For
	 * example, if top-level A is answered OK with yes-children B and C and no-child D, the list
	 * holds A, B and C. If A has no response, only A appears. Children are added whether or not
	 * their parent is itself shown.
	 */
	private void loadQuestions(ReviewFacade rf) {
		m_questions = new ArrayList<ReviewText>();
		for (ReviewText rt : m_allQuestions) {
			if(!rt.isParentSet()) {
				m_questions.add(rt);
			}
			
			// Response 1 is yes, 2 is no
			if(rt.hasChildren()) {
				if(rt.getResponse() == ReviewText.RESPONSE_OK) {
					for(ReviewText child: rt.getChildrenIfYes()) {
						m_questions.add(child);
					}
				}
				if(rt.getResponse() == ReviewText.RESPONSE_NOTOK) {
					for(ReviewText child: rt.getChildrenIfNo()) {
						m_questions.add(child);
					}
				}
			}
		}

        // The adapter starts a new group whenever the subheading differs from the previous item's,
        // so this sort has to keep equal subheadings next to each other.
        Collections.sort(m_questions, new ReviewTextAdapter.ReviewTextSubheadingSort());
        
        m_lstAdapter = new ReviewQuestionAdapter();
    	m_lstQuestions.setAdapter(m_lstAdapter);
    	// Every group is expanded so all visible questions show without tapping the headers.
    	for (int i = 0; i < m_lstAdapter.getGroupCount(); i++) {
    		m_lstQuestions.expandGroup(i);
    	}
	}
	
	/**
	 * Removes the area from the review and then saves the review, passing whether photos go too.
	 * Only when save returns true does it toast success and finish. A false return keeps the
	 * screen open with the failure text, and an SQLiteException shows its own message in a long
	 * toast.
	 */
	private void deleteFacade(boolean removePhotos) {
		boolean ok = false;
		String toastMessage = m_context.getResources().getString(R.string.strDeleteFail);
		int toastLength = Toast.LENGTH_SHORT;
		
		try {
			m_review.removeReviewFacade(m_reviewFacade);
			ok = m_review.save(removePhotos);
			if(ok) {
				toastMessage = m_context.getResources().getString(R.string.strDeleteOK);
			}
		}
		catch (SQLiteException err) {
			Log.e(TAG, err.getMessage());
			toastMessage = err.getMessage();
			toastLength = Toast.LENGTH_LONG;
		}

		Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
		toast.show();
		
		if(ok) {
			finish();
		}		
	}

	/**
	 * Runs on the save task's background thread. It adds features in list order and stops at the
	 * first that fails, leaving later ones unadded. The pending list is cleared in every case, so
	 * a failed add is not retried by the next save.
	 */
	private SaveStatus saveNewFeatures() {
		SaveStatus s = new SaveStatus();
		s.message = m_context.getResources().getString(R.string.strSaveOK);
		s.ok = true;

		try {
			for (RefDBHelper.Feature f : m_newFeatures) {
				s.ok = m_review.addFeature(m_reviewFacade, f);
				if(!s.ok) {
					s.message = m_context.getResources().getString(R.string.strSaveFail);
					break;
				}
			}
		}
		catch (SQLiteException err) {
			Log.e(TAG, err.getMessage());
			s.message = err.getMessage();
			s.ok = false;
		}
		
		m_newFeatures.clear();
		
		return s;
	}
	
	/**
	 * Each area feature is turned into a reference feature from its original id and name, the form
	 * removeFeature takes. It stops at the first failed removal, and an SQLiteException replaces
	 * the message with its own. The selection is cleared afterwards in every case.
	 */
	private SaveStatus removeOldFeatures(boolean removePhotos) {
		SaveStatus s = new SaveStatus();
		s.message = m_context.getResources().getString(R.string.strSaveOK);
		
		try {
			for (ReviewFeature f : m_selectedFeatures) {
				RefDBHelper.Feature f2 = new RefDBHelper.Feature();
				f2.id = f.getOrigFeatureId();
				f2.name = f.getName();
				s.ok = m_review.removeFeature(m_reviewFacade, f2, removePhotos);
				if(!s.ok) {
					s.message = m_context.getResources().getString(R.string.strSaveFail);
					break;
				}
			}
		}
		catch (SQLiteException err) {
			Log.e(TAG, err.getMessage());
			s.message = err.getMessage();
		}

		m_selectedFeatures.clear();
		
		return s;
	}
    
	//--------------------------------------------------------------------------------
    // 
    // inner classes
    //
    //--------------------------------------------------------------------------------
	
	private OnItemClickListener onInventorySelected = new OnItemClickListener() {

		// The position indexes m_inventoryText, the list InventoryAdapter draws, so the tapped
		// row's question opens; a null entry does nothing. Returning with INVENTORY_TEXT reloads
		// the inventory list.
		public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
	        ReviewText rt = m_inventoryText.get(position);
	        
	        if (rt != null) {
		        Intent i = new Intent(m_context, ReviewQuestionDetail.class);
				i.putExtra("review_id", m_review.getReviewId());
				i.putExtra("facade_id", m_reviewFacade.getRfId());
				i.putExtra("seq", rt.getRfSeq());
				startActivityForResult(i, INVENTORY_TEXT);
	        }

		}
	};

	/**
	 * Backed by m_features as it was when the adapter was built; loadFeatures makes a new adapter
	 * after each refetch instead of updating this one.
	 */
	class FeatureAdapter extends ArrayAdapter<ReviewFeature> {

        public FeatureAdapter(Context context, int txtResourceId) { 
            super(context, txtResourceId, m_features); 
        }
		
        public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			
            // Reuses a recycled row when one is given and inflates refdatarow only otherwise.
            if (v == null) { 
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.refdatarow, null);
            }
            
            ReviewFeature feature = m_features.get(position);
            
            if (feature != null) {
            	TextView txtName = (TextView)v.findViewById(R.id.lblName);
            	if (txtName != null) {
            		txtName.setText(feature.getName());
            	}
            }
            
            return v;
        }
	}

	/**
	 * Draws m_inventoryText with the question row layout. The comment and photo markers are set on
	 * every call, shown or hidden, because a recycled row may still carry the previous item's
	 * markers.
	 */
	class InventoryAdapter extends ArrayAdapter<ReviewText> {

        public InventoryAdapter(Context context, int txtResourceId) { 
            super(context, txtResourceId, m_inventoryText); 
        }
		
        public View getView(int position, View convertView, ViewGroup parent) {
        	View 				v = convertView;
            
            if (v == null) { 
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.reviewquestionrow, null);
            }
            
            ReviewText rt = m_inventoryText.get(position);
            
            if (rt != null) {
            	TextView txtName = (TextView)v.findViewById(R.id.lblQuestionText);
            	ImageView imgComment = (ImageView)v.findViewById(R.id.imgComment);
            	ImageView imgPicture = (ImageView)v.findViewById(R.id.imgPicture);

            	if (rt.hasComments()) { 
            		imgComment.setVisibility(ImageView.VISIBLE); 
            	}
        		else {
        			imgComment.setVisibility(ImageView.GONE);
        		}
            	
        		if (rt.hasPhotos()) {
            		imgPicture.setVisibility(ImageView.VISIBLE);
            	}
	           	else {
	           		imgPicture.setVisibility(ImageView.GONE);
	           	}
        		
            	if (txtName != null) {
            		txtName.setText(rt.getQuestion());
            	}
            }
            
            return v;
        }
	}

	/**
	 * Collects the full set of features picked in SelectFeatureDialog and, on ok(), compares it
	 * with the area's current features to find what to add and what to remove. Cancel needs no
	 * undo because the picks live only in this listener.
	 */
	private class OnSelectedFeatureListener implements SelectFeatureDialog.Response {
		List<RefDBHelper.Feature> m_applyFeatures;
		
		public OnSelectedFeatureListener() {
			m_applyFeatures = new ArrayList<RefDBHelper.Feature>();
		}
		
		public void addFeature(RefDBHelper.Feature f) {
			m_applyFeatures.add(f);
		}

		public void cancel() {
		}

		/**
		 * Hands the dialog the area's current features.
		 */
		public List<ReviewFeature> getSelectedFeatures() {
			return ReviewQuestionSummary.this.m_reviewFacade.getFeatures();
		}

		/**
		 * Replaces m_newFeatures with the picks not yet on the area, then queues every area
		 * feature missing from the picks. If any queued feature has photos, the photo prompt
		 * decides removePhotos and starts the save. Otherwise the save starts at once, but only if
		 * there is something to add or remove.
		 */
		public void ok() {
			m_newFeatures = getNewFeatures();
			// Only what this dialog removes is queued; a dismissed context menu or a cancelled photo
			// prompt may have left entries behind.
			m_selectedFeatures.clear();
			
			List<RefDBHelper.Feature> removedFeatures = getRemovedFeatures();
			boolean hasPhotos = false;
			for (RefDBHelper.Feature f : removedFeatures) {
				// Maps each removed reference feature back to the area's own feature by id, so
				// that hasPhotos and removeOldFeatures receive the area's object.
				ReviewFeature rFeat = m_reviewFacade.getFeature(f.id);
				if (m_reviewFacade.hasPhotos(rFeat)) {
					// Will have to ask about deleting photos if there are 
					// any associated with feature(s) being removed
					hasPhotos = true;
				}
				m_selectedFeatures.add(rFeat);
			}
			
			if (!hasPhotos) {
				// There are no photos associated with the features so 
				// just go ahead and save changes
				if (m_selectedFeatures.size() > 0 || m_newFeatures.size() > 0) {
					SaveFeatureTask saveTask = new SaveFeatureTask();
		    	   	saveTask.execute(false);
				}
			}
			else {
				// Make the user decide what to do about photos first
				m_promptForPictureRemoval.show();
			}
		}
		
		/**
		 * Matches on the reference id. If the area has features with original ids 3 and 5 and the
		 * user picks 5 and 7, only 7 is new.
		 */
		private List<RefDBHelper.Feature> getNewFeatures() {
			List<RefDBHelper.Feature> retVal = new ArrayList<RefDBHelper.Feature>();
			
			for(RefDBHelper.Feature f : m_applyFeatures) {
				boolean found = false;
				for (ReviewFeature exists : ReviewQuestionSummary.this.m_reviewFacade.getFeatures()) {
					if(f.id == exists.getOrigFeatureId()) {
						found = true;
						break;
					}
				}
				if(!found) {
					retVal.add(f);
				}
			}

			return retVal;
		}
		
		/**
		 * The reverse comparison: with the same area features 3 and 5 and picks 5 and 7, feature 3
		 * is returned, rebuilt as a reference feature from the area's id and name.
		 */
		private List<RefDBHelper.Feature> getRemovedFeatures() {
			List<RefDBHelper.Feature> retVal = new ArrayList<RefDBHelper.Feature>();
			
			for (ReviewFeature exists : ReviewQuestionSummary.this.m_reviewFacade.getFeatures()) {
				boolean found = false;
				for(int i = 0; i < m_applyFeatures.size(); i++) {
					RefDBHelper.Feature f = m_applyFeatures.get(i);
					if(f.id == exists.getOrigFeatureId()) {
						found = true;
						break;
					}
				}
				if(!found) {
					// The feature exists on the facade but isn't in the list of
					// features selected by the user so it must have been removed
					RefDBHelper.Feature f = new RefDBHelper.Feature();
					f.id = exists.getOrigFeatureId();
					f.name = exists.getName();
					retVal.add(f);
				}
			}
			
			return retVal;
		}
	}
	
	/**
	 * Fills the activity's pending inventory lists as the dialog reports changes; ok() applies
	 * them in the background and cancel() empties them.
	 */
	private class OnSelectedInventoryListener implements SelectInventoryDialog.Response {

		public OnSelectedInventoryListener() {
			ReviewQuestionSummary.this.m_insertInventory = new ArrayList<InventoryEntry>();
			ReviewQuestionSummary.this.m_updateInventory = new ArrayList<InventoryEntry>();
			ReviewQuestionSummary.this.m_deleteInventory = new ArrayList<RefDBHelper.Inventory>();
		}
		
		/**
		 * Queues a new item with its count for insertion.
		 */
		public void addInventory(RefDBHelper.Inventory i, int number) {
			InventoryEntry e = new InventoryEntry();
			e.count = number;
			e.item = i;
			ReviewQuestionSummary.this.m_insertInventory.add(e);
		}

		public void cancel() {
			ReviewQuestionSummary.this.m_insertInventory.clear();
			ReviewQuestionSummary.this.m_deleteInventory.clear();
			ReviewQuestionSummary.this.m_updateInventory.clear();
		}

		public List<ReviewInventory> getSelectedInventory() {
			return ReviewQuestionSummary.this.m_reviewFacade.getInventory();
		}

		/**
		 * The task reads the pending lists when it runs; they are not cleared afterwards, but the
		 * next dialog's listener replaces them.
		 */
		public void ok() {
			SaveInventoryTask task = new SaveInventoryTask();
			task.execute();
		}

		public void deleteInventory(RefDBHelper.Inventory i) {
			ReviewQuestionSummary.this.m_deleteInventory.add(i);
		}

		/**
		 * Queues a new count for an item already on the area.
		 */
		public void updateInventory(RefDBHelper.Inventory i, int number) {
			InventoryEntry e = new InventoryEntry();
			e.count = number;
			e.item = i;
			ReviewQuestionSummary.this.m_updateInventory.add(e);
		}
	}
	
	/**
	 * Pairs a reference inventory item with the count to insert or set.
	 */
	private class InventoryEntry {
		public int count;
		public RefDBHelper.Inventory item;
	}
	
	/**
	 * Groups m_questions by subheading for the expandable list. The map is a TreeMap, so groups
	 * appear in the keys' natural string order rather than in the sort order of m_questions, while
	 * questions keep their list order inside a group.
	 */
	class ReviewQuestionAdapter extends BaseExpandableListAdapter {

		Map<String, List<ReviewText>>	m_underlyingMap;
		String[]						m_underlyingKeys;
		
		public ReviewQuestionAdapter() {
			String curr;
			String prev = null;
			String heading;
			List<ReviewText> curSubheading = null;

			String misc = m_context.getResources().getString(R.string.strMisc);
			m_underlyingMap = new TreeMap<String, List<ReviewText>>();
			
			for (ReviewText rt : m_questions) {				
				curr = rt.getSubheading();
				if(curr == null) {
					// Group all the things w/o a subheading together
					curr = misc;
				}
				
				// A group starts only when the subheading changes. If an earlier subheading came
				// back after another, put would replace its list with a new one, which is why
				// m_questions is sorted first. When the run's first question is a feature
				// question, the key gets the strFeature text appended in brackets.
				if(!curr.equals(prev)) {
					curSubheading = new ArrayList<ReviewText>();
					if(rt.getIsFeature()) {
						heading = curr + " (" + m_context.getResources().getString(R.string.strFeature) + ")";
						m_underlyingMap.put(heading, curSubheading);
					}
					else {
						m_underlyingMap.put(curr, curSubheading);
					}
				}
				
				curSubheading.add(rt);

				prev = curr;
			}
			
			// Taken once, after all puts, so group position i maps straight to the i-th key of the
			// map.
			m_underlyingKeys = m_underlyingMap.keySet().toArray(new String[0]);
		}

		public Object getChild(int groupPosition, int childPosition) {
			// childPosition is relative to parent
			return m_underlyingMap.get(m_underlyingKeys[groupPosition]).get(childPosition);
		}

		/**
		 * Child and group ids are simply the positions passed in.
		 */
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}

		/**
		 * Fills the row's sequence number, question and help text, then lets restyleSelection set
		 * the markers.
		 */
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
            View v = convertView;
            ReviewText rt;
            
            if (v == null) { 
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.reviewquestionrow, null);
            }
            
            rt = m_underlyingMap.get(m_underlyingKeys[groupPosition]).get(childPosition);
            
            if (rt != null) {
            	TextView txtId = (TextView)v.findViewById(R.id.lblQuestionId);
            	TextView txtName = (TextView)v.findViewById(R.id.lblQuestionText);
            	TextView txtHelp = (TextView)v.findViewById(R.id.lblQuestionHelp);

            	if (txtId != null) {
            		txtId.setText(Integer.toString(rt.getRfSeq()));
            	}
            	
            	if (txtName != null) {
            		txtName.setText(rt.getQuestion());
            	}
            	
            	if (txtHelp != null) {
            		if (rt.getHelpText() != null) {
            			txtHelp.setText(rt.getHelpText());
            		}
            	}
            	
            	restyleSelection(rt, v);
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

		public View getGroupView(int groupPosition, boolean isExpanded,	View convertView, ViewGroup parent) {
            View v = convertView;
            
            if (v == null) { 
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.expandablelist_header, null);
            }
            
            TextView txt = (TextView)v.findViewById(R.id.lblSubheading);
            if (txt != null) {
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
		 * Shows exactly one of the yes, no and n/a icons for the three known responses and none
		 * for any other value, then the comment and photo markers. Every icon's visibility is set
		 * on each call because the row may be recycled from another question.
		 */
		private void restyleSelection(ReviewText rt, View v) {
			ImageView imgYes;

			if (v != null) {
				if (rt != null) {
					imgYes           = (ImageView)v.findViewById(R.id.imgYes);
		           	ImageView imgNo  = (ImageView)v.findViewById(R.id.imgNo);
		           	ImageView imgNa  = (ImageView)v.findViewById(R.id.imgNa);
		           	ImageView imgComment = (ImageView)v.findViewById(R.id.imgComment);
		           	ImageView imgPicture = (ImageView)v.findViewById(R.id.imgPicture);

		           	// Response 1 is yes, 2 is no, 3 is n/a
		        	switch(rt.getResponse()) {
		        		case ReviewText.RESPONSE_OK: {
		        			imgYes.setVisibility(ImageView.VISIBLE);
		        			imgNo.setVisibility(ImageView.GONE);
		        			imgNa.setVisibility(ImageView.GONE);
		        			break;
		        		}
		        		case ReviewText.RESPONSE_NOTOK: {
		        			imgYes.setVisibility(ImageView.GONE);
		        			imgNo.setVisibility(ImageView.VISIBLE);
		        			imgNa.setVisibility(ImageView.GONE);
		        			break;
		        		}
		        		case ReviewText.RESPONSE_NA: {
		        			imgYes.setVisibility(ImageView.GONE);
		        			imgNo.setVisibility(ImageView.GONE);
		        			imgNa.setVisibility(ImageView.VISIBLE);
		        			break;
		        		}
		        		default: {
		        			imgYes.setVisibility(ImageView.GONE);
		        			imgNo.setVisibility(ImageView.GONE);
		        			imgNa.setVisibility(ImageView.GONE);
		        		}
		        	}
		        	
		           	if (rt.hasComments()) { 
		        		imgComment.setVisibility(ImageView.VISIBLE); 
		        	}
		        	else {
		        		imgComment.setVisibility(ImageView.GONE);
		        	}
		        	
		           	if (rt.hasPhotos()) { 
		        		imgPicture.setVisibility(ImageView.VISIBLE); 
		        	}
		        	else {
		        		imgPicture.setVisibility(ImageView.GONE);
		        	}
				}
			}
		}
	}
    
    /**
     * Its single Boolean parameter is removePhotos. The add step runs first, and the removal runs
     * only if every add succeeded.
     */
    private class SaveFeatureTask extends AsyncTask<Boolean, Void, SaveStatus> {
    	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			// Shown on the UI thread before the background work starts; kept in m_progress so
			// onDestroy can also dismiss it.
			m_progress = ProgressDialog.show(ReviewQuestionSummary.this,		
	    			m_context.getResources().getString(R.string.strSaving),
	    			m_context.getResources().getString(R.string.strGeneratingReview));
		}
    	
		@Override
		protected SaveStatus doInBackground(Boolean... params) {
			SaveStatus s = saveNewFeatures();
			if (s.ok) {
				s = removeOldFeatures(params[0]);
			}
			return s;
		}
    	
		@Override
		protected void onPostExecute(SaveStatus result) {
			// Runs on the UI thread: closes the progress window and toasts the status, long on
			// failure. It then recalculates the review's percentages and rebuilds the question and
			// feature lists.
			super.onPostExecute(result);
			
			m_progress.dismiss();
			
			Toast toast = Toast.makeText(m_context, result.message, result.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
			toast.show();
			
			m_review.recalculatePercentages();
			
			loadQuestions(m_reviewFacade);
			loadFeatures();
		}
    }
    
    /**
     * Applies the pending inventory edits off the UI thread, then closes the progress window and
     * reloads the inventory list; no result or message is reported.
     */
    private class SaveInventoryTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			m_progress = ProgressDialog.show(ReviewQuestionSummary.this,		
	    			m_context.getResources().getString(R.string.strSaving),
	    			m_context.getResources().getString(R.string.strGeneratingReview));
		}

		@Override
		protected Void doInBackground(Void... params) {
			// Deletes go first, so an item that is both deleted and re-added in one dialog ends up
			// present.
			for (RefDBHelper.Inventory i : m_deleteInventory) {
				m_review.removeInventory(m_reviewFacade, i);
			}
			
			for (InventoryEntry e : m_insertInventory) {
				m_review.addInventory(m_reviewFacade, e.item, e.count);
			}	
			
			for (InventoryEntry e : m_updateInventory) {
				m_review.updateInventory(m_reviewFacade, e.item, e.count);
			}
			
			return null;
		}
    	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			m_progress.dismiss();
			loadInventory();
		}   
    }
    
    /**
     * Result of a feature save: the toast text and whether it succeeded.
     */
    private class SaveStatus {
    	String message;
    	boolean ok;
    }
}

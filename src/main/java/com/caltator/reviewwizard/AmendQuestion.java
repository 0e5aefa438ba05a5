/*
 * Lets the user create or edit a review question: its text, help text, either a feature or a
 * category with ticked report-type facades, and an optional parent question with a yes/no
 * condition. onCreate finds the views, loads the facade, category and feature lists, then fills
 * the widgets from the saved instance state or from the database. Each time the mode, category,
 * feature or set of ticked facades changes, the list of candidate parents is rebuilt from the
 * database. Choosing a different parent asks for confirmation, then copies that parent's feature
 * or category into the widgets and locks them. The category, feature and facade listeners are
 * attached only after loading and are detached while a parent's choices are copied, so selections
 * made in code do not rebuild the parent list midway. Save inserts or updates the question, the
 * menu deletes it, and RESULT_OK tells the caller the list changed.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.RefDBHelper.Category;
import com.caltator.reviewwizard.app.RefDBHelper.Facade;
import com.caltator.reviewwizard.app.RefDBHelper.Feature;
import com.caltator.reviewwizard.app.RefDBHelper.LightweightMapping;
import com.caltator.reviewwizard.app.RefDBHelper.Question;
import com.caltator.reviewwizard.app.RefDBHelper.ReportType;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AmendQuestion extends Activity {

	private final static String TAG = "com.caltator.reviewwizard.AmendQuestion";
	/**
	 * Id given to every blank spinner entry and the default when the "Id" extra is missing;
	 * getQuestionFromScreen and setPossibleParentQuestions turn an entry with this id into null.
	 */
	private final static int NO_ITEM_SELECTED = -1;
	
	private Context m_context;
	private SlidingDrawer m_slidingDrawer;
	private TextView m_lblCategory, m_lblFeature;
	private Spinner m_spnQuestions, m_spnCategories, m_spnFeatures;
	private AlertDialog m_alertForParentQ;
	private ExpandableListView m_lstFacades;
	private FacadeAdapter m_lstAdapter;
	private RadioButton m_optFacade, m_optFeature, m_optQuestionIfYes, m_optQuestionIfNo;
	private EditText m_txtText, m_txtHelpText;
	private RadioGroup m_rdgQuestionType;
	private RelativeLayout m_layoutMain, m_layoutQuestion;
	private SaveButtonTextEnabler m_txtHandler;
	/**
	 * m_question is the question loaded for editing and stays null when creating one.
	 * m_parentQuestion follows the parent spinner's current entry and m_prevParentQuestion holds
	 * the one before it, so the warning dialog's cancel button can put it back.
	 */
	private RefDBHelper.Question m_question, m_parentQuestion, m_prevParentQuestion;
	/**
	 * Ticked (report type id, facade id) mappings. When editing, this is the same list object as
	 * m_question.reportFacades, so ticking and unticking change that list in place.
	 */
	private List<RefDBHelper.LightweightMapping> m_facades;
	private List<RefDBHelper.ReportType> m_reportTypes;
	private List<RefDBHelper.Category> m_categories;
	private List<RefDBHelper.Question> m_questions;
	private List<RefDBHelper.Feature> m_features;
	/**
	 * Blank entries placed first in the feature and parent lists; m_emptyQuestion is replaced each
	 * time the parent list is rebuilt.
	 */
	private RefDBHelper.Feature m_emptyFeature;
	private RefDBHelper.Question m_emptyQuestion;
	private FacadeFeatureListener<RefDBHelper.Category> m_onCategorySelected;
	private FacadeFeatureListener<RefDBHelper.Feature> m_onFeatureSelected;
	private ParentSpinnerListener<RefDBHelper.Question> m_onParentQSelected;
	/**
	 * m_updatingForParent is true while the dialog copies a parent's choices and makes any
	 * parent-list rebuild leave the parent spinner without a listener. m_loaded turns true at the
	 * end of onCreate and must be true before the parent warning can show.
	 */
	private boolean m_updatingForParent, m_loaded;
		
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amendquestion);
        m_loaded=false;
        m_updatingForParent=false;
    
        // Views must be found before the lists load. Categories and features must be loaded before
        // loadQuestionIfRequired, which looks up positions in those lists and reads the spinners'
        // selected items.
        setViewReferences();    
        loadFacades();
    	loadCategories();
    	loadFeatures();
    	m_reportTypes = ReviewApplication.instance().getDB().getAllReportTypes();
    	loadQuestionIfRequired(savedInstanceState);
    	// Set last, because ParentSpinnerListener shows the parent warning only once this is true.
    	m_loaded=true;
    }
    
    @Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
    	// Writes the widget state under fixed keys that loadFromLastSavepoint reads back. The
    	// category, feature and parent are saved as ids and looked up again on restore.
    	saveInstanceState.putString("Text", m_txtText.getText().toString());
    	saveInstanceState.putString("HelpText", m_txtHelpText.getText().toString());
    	saveInstanceState.putBoolean("Facade", m_optFacade.isChecked());
    	Category category = (Category)m_spnCategories.getSelectedItem();
    	if(category!=null) saveInstanceState.putInt("CategoryId", category.id);
    	saveInstanceState.putBoolean("ParentAppliesIf", m_optQuestionIfYes.isChecked());
    	Feature feature = (Feature)m_spnFeatures.getSelectedItem();
    	if(feature!=null) saveInstanceState.putInt("FeatureId", feature.id);
    	
    	// Each mapping takes two slots, tid then fid. For (3,7) and (3,9): with i=0 it writes
    	// [0]=3, ++i makes 1 and writes [1]=7, i++ makes 2; the next pass writes [2]=3 and [3]=9,
    	// giving [3,7,3,9].
    	int[] saveFacades = new int[m_facades.size()*2];  // since a LightweightMapping stores a 2-part PK.
    	int i=0;
    	for(LightweightMapping m : m_facades) {
    		saveFacades[i] = m.tid;
    		saveFacades[++i] = m.fid;
    		i++;
    	}
    	saveInstanceState.putIntArray("Facades", saveFacades);
    	Question parentAtSave = (Question)m_spnQuestions.getSelectedItem();
    	if(parentAtSave!=null) saveInstanceState.putInt("ParentQuestion", parentAtSave.id);
    }
            
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simpledeletemenu, menu);
        return true;
    }    
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bReturn = false;
        switch (item.getItemId()) {
            case R.id.mnuDelete:
            	// A new, unsaved question has nothing to delete, so the screen just closes and
            	// sets no result.
            	if(m_question==null) {
            		finish();
            	} else if(delete()) {
            		// RESULT_OK tells the caller that the list changed.
            		setResult(RESULT_OK);
            		finish();
            	}
                bReturn = true;
                break;
            default:
                bReturn = super.onOptionsItemSelected(item);
                break;
        }
        return bReturn;
    }  
    
    private boolean delete() {
		// Returns whether the database reported success. The toast starts with the generic failure
		// text. A DBException or SQLiteException replaces it with the exception's message, shown
		// for longer, and success replaces it with the OK text.
		boolean ok=false;
		int toastLength=Toast.LENGTH_SHORT;
		String toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);       	
        try {
        	// m_question is non-null here, because onOptionsItemSelected calls this only when a
        	// question was loaded.
        	ok = ReviewApplication.instance().getDB().deleteQuestion(m_question.id);
        } catch (DBException err) {
    		Log.e(TAG, err.getMessage());
    		toastMessage=err.getMessage();
        	toastLength=Toast.LENGTH_LONG;
        } catch (SQLiteException err) {
    		Log.e(TAG, err.getMessage());
    		toastMessage=err.getMessage();
        	toastLength=Toast.LENGTH_LONG;
        }
        if(ok) {
        	toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK); 
        }
        Toast toast = Toast.makeText(getApplicationContext(), toastMessage, toastLength);
        toast.show();
        return ok;
    }
 
    private void setViewReferences() {
        m_context = this;
        Resources res=m_context.getResources();
        // Warning shown by ParentSpinnerListener when a different parent is picked. Proceed takes
        // over that parent's area or feature; cancel puts the previous parent back.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(res.getString(R.string.strParentToOverwrite))
        	   .setCancelable(true)
        	   .setPositiveButton(res.getString(R.string.strProceed), new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int id) {
	        		   // Setting the radio buttons below can still fire radioChecked. Because of
	        		   // the flag, any rebuild it makes leaves the parent spinner without a
	        		   // listener, and the removed auto listeners keep the spinner selections from
	        		   // starting rebuilds, so copying the parent cannot reopen this dialog.
	        		   m_updatingForParent=true;
	        		   disableAutoListeners();
	        		   // The widgets are unlocked only for the copy and locked again afterwards,
	        		   // so the question stays tied to its parent's area or feature.
	        		   enableFacadesAndFeatures();
	        		   // The feature spinner goes to its blank entry first, so a parent without a
	        		   // feature leaves no earlier feature selected.
	        		   clearFeatureAndFacade();
	        		   setFeatureOrFacade(m_parentQuestion);
	        		   decideRadioSelection();
	        		   disableFacadesAndFeatures();
	        		   m_updatingForParent=false;
	        		   // With the flag cleared, this rebuild attaches the parent listener. Setting
	        		   // the new adapter moves the spinner to the blank entry, so the parent is
	        		   // selected again on the next line.
	        		   setPossibleParentQuestions();
	        		   setParentQuestion(m_parentQuestion, m_optQuestionIfYes.isChecked());
					   enableAutoListeners();
					   m_spnQuestions.setOnItemSelectedListener(m_onParentQSelected);
	        	   }
        	   })
        	   .setNegativeButton(res.getString(R.string.strCancel), new DialogInterface.OnClickListener() {
	        	   public void onClick(DialogInterface dialog, int id) {
	        		   // Restores the parent held before the rejected choice and selects it again;
	        		   // the listener then sees that same parent as its previous value.
	        		   m_parentQuestion = m_prevParentQuestion;  		   
	        		   setParentQuestion(m_parentQuestion, m_optQuestionIfYes.isChecked());
	        		   dialog.cancel();
	        	   }
        	   });
        m_layoutMain=(RelativeLayout)findViewById(R.id.layoutMain);
        m_alertForParentQ = builder.create();
        m_alertForParentQ.setIcon(R.drawable.warning);
        m_alertForParentQ.setTitle(res.getString(R.string.strWarn));
    	
        m_lblCategory=(TextView)findViewById(R.id.lblCategory);
        m_lblFeature=(TextView)findViewById(R.id.lblFeature);
        m_spnCategories=(Spinner)findViewById(R.id.spnCategory);
        m_lstFacades=(ExpandableListView)findViewById(R.id.lstFacades);
        m_lstFacades.setItemsCanFocus(false);
        m_lstFacades.setOnChildClickListener(onFacadeClick);
        m_spnFeatures=(Spinner)findViewById(R.id.spnFeature);
        m_spnQuestions=(Spinner)findViewById(R.id.spnQuestion);
        m_slidingDrawer=(SlidingDrawer)findViewById(R.id.drawerQuestionRef);
        m_slidingDrawer.setOnDrawerOpenListener(onOpen);
        m_slidingDrawer.setOnDrawerCloseListener(onClose);
        m_optFeature=(RadioButton)findViewById(R.id.rdoFeature);
        m_optFacade=(RadioButton)findViewById(R.id.rdoFacade);
        m_rdgQuestionType=(RadioGroup)findViewById(R.id.rdgQuestionType);
    	m_rdgQuestionType.setOnCheckedChangeListener(radioChecked);
    	m_layoutQuestion=(RelativeLayout)findViewById(R.id.layoutQuestion);
    	m_txtText=(EditText)findViewById(R.id.txtText);
    	m_txtHelpText=(EditText)findViewById(R.id.txtHelpText);
    	m_optQuestionIfYes=(RadioButton)findViewById(R.id.rdoQuestionIfYes);
    	m_optQuestionIfNo=(RadioButton)findViewById(R.id.rdoQuestionIfNo);
        Button cancel = (Button) findViewById(R.id.btnCancel);
		cancel.setOnClickListener(cancelHandler);
		Button save = (Button) findViewById(R.id.btnSave);
		save.setEnabled(false); // only enabled when text is set!!
		save.setOnClickListener(saveHandler);   
		m_txtText=(EditText)findViewById(R.id.txtText);
		// The handler is given the save button and watches the question text.
		m_txtHandler = new SaveButtonTextEnabler(m_txtText, save);
		m_txtText.addTextChangedListener(m_txtHandler);   
    }
    
    private void loadQuestionIfRequired(Bundle saveInstanceState) {
    	// The caller passes the question id as the "Id" extra. Without it the screen creates a new
    	// question.
    	int qId = getIntent().getIntExtra("Id", NO_ITEM_SELECTED);
    	if(qId!=NO_ITEM_SELECTED) {
    		m_question = ReviewApplication.instance().getDB().getQuestionForUpdate(qId); 
    		m_facades = m_question.reportFacades;
    	} else {
    		// A new question starts with no ticked facades.
    		m_facades = new ArrayList<RefDBHelper.LightweightMapping>();
    		Context context = m_context;
        	String toastMessage = context.getResources().getString(R.string.strCreateQuestionHint);       	
            int toastLength = Toast.LENGTH_LONG;
            Toast toast = Toast.makeText(context, toastMessage, toastLength);
            toast.show();
    	}
    	// A non-null bundle means the activity is being recreated, so the state saved in
    	// onSaveInstanceState is used instead of the database copy. In both branches the radio
    	// mode decides which widgets show, and only then are the auto listeners attached, so
    	// selections made while loading do not start rebuilds through them.
    	if(null!=saveInstanceState) {
        	loadFromLastSavepoint(saveInstanceState);
        	decideRadioSelection();
    		enableAutoListeners();   
    	} else {
        	loadFromDB(); 
        	decideRadioSelection();
        	enableAutoListeners();
    	}	
	}
    
    private void loadFromLastSavepoint(Bundle saveInstanceState) {
    	m_txtText.setText(saveInstanceState.getString("Text"));
    	m_txtHelpText.setText(saveInstanceState.getString("HelpText"));
    	m_optFacade.setChecked(saveInstanceState.getBoolean("Facade"));
    	m_optFeature.setChecked(!saveInstanceState.getBoolean("Facade"));
       	// Bundle.getInt gives 0 for a missing key. A looked-up entry that is not in the list makes
       	// indexOf return -1, and the spinner keeps its current selection.
       	int categoryId = saveInstanceState.getInt("CategoryId");

    	int pos = m_categories.indexOf(ReviewApplication.instance().getDB().getCategory(categoryId));	
		if(pos>-1) m_spnCategories.setSelection(pos, true);  	
    	m_optQuestionIfYes.setChecked(saveInstanceState.getBoolean("ParentAppliesIf"));
    	m_optQuestionIfNo.setChecked(!saveInstanceState.getBoolean("ParentAppliesIf"));
    	int featureId = saveInstanceState.getInt("FeatureId");

    	pos = m_features.indexOf(ReviewApplication.instance().getDB().getFeature(featureId));	
		if(pos>-1) m_spnFeatures.setSelection(pos, true);      	
    	int[] facades = saveInstanceState.getIntArray("Facades");
    	// Clearing empties the list in place, which when editing is also m_question.reportFacades.
    	// The pairs are then read back: even slots hold tid and odd slots fid, so [3,7,3,9] gives
    	// (3,7) and (3,9).
    	m_facades.clear();
    	int tid=0, fid;
    	for(int i=0; i<facades.length; i++) {
    		if(i%2==0) { // store in pairs, for the first value...
    			tid=facades[i];
    		} else {   // and the second...
    			fid=facades[i];
    			LightweightMapping m = new LightweightMapping();
    			m.tid=tid;
    			m.fid=fid;
    			m_facades.add(m);
    		}
    	}
    	// The parent list depends on the restored mode, category, feature and facades, so it is
    	// rebuilt only after all of them are back.
    	setPossibleParentQuestions();
    	int parentId = saveInstanceState.getInt("ParentQuestion");      

    	pos = m_questions.indexOf(ReviewApplication.instance().getDB().getQuestion(parentId));	
		if(pos>-1) {
			// as in loadFromDB, the restored parent raises no warning
			m_parentQuestion=m_questions.get(pos);
			m_spnQuestions.setSelection(pos, true);  
			disableFacadesAndFeatures();
		}		
	}

    private void loadFromDB() {
    	// A new question has nothing to load, so its widgets keep their defaults.
    	if(m_question!=null) {
        	m_txtText.setText(m_question.text);
        	m_txtHelpText.setText(m_question.helpText);
        	// Mode and area come first because setPossibleParentQuestions reads them to find the
        	// candidates, and setParentQuestion can only select a parent that is in that list.
        	setFeatureOrFacade(m_question);
        	setPossibleParentQuestions();
           	if(m_question.parentQuestion!=null) {
           		// the stored parent counts as chosen already, so selecting it raises no warning
           		m_parentQuestion=m_question.parentQuestion;
           		setParentQuestion(m_question.parentQuestion, m_question.parentAppliesIfYes);
           		disableFacadesAndFeatures();
           	}   
    	} 
    }
    
    private void clearFeatureAndFacade() {
    	// Selects the blank feature entry; the category spinner and the ticked facades are left as
    	// they are.
    	int pos = m_features.indexOf(m_emptyFeature);	
		if(pos>-1) m_spnFeatures.setSelection(pos, true);  
    }
    
    private void setFeatureOrFacade(Question q) {
    	// A question with a feature is shown in feature mode; any other question, including one
    	// with neither feature nor category, is shown in facade mode.
    	if(q.feature!=null) {
    		m_optFeature.setChecked(true);
    		setFeature(q);
    	} else {
    		m_optFacade.setChecked(true);
    		setCategory(q);
    	}
    }
    
    private void setCategory(Question q) {
    	if(q.category!=null) {
	    	int pos = m_categories.indexOf(q.category);
			if(pos>-1) m_spnCategories.setSelection(pos, true);
    	} 
    }
    
    private void setFeature(Question q) {
    	if(q.feature!=null) {
	    	int pos = m_features.indexOf(q.feature);
			if(pos>-1) m_spnFeatures.setSelection(pos, true);
    	} 
    }
    
    /**
     * Selects q if it is in the current parent list and sets the yes/no radios to match, even when
     * q was not found. A null q selects the blank entry from the latest rebuild and leaves the
     * radios unchanged.
     */
    private void setParentQuestion(Question q, boolean appliesIfYes) {  
    	if(q!=null) {
	    	int pos = m_questions.indexOf(q);
			if(pos>-1) m_spnQuestions.setSelection(pos, true);
			m_optQuestionIfYes.setChecked(appliesIfYes);
			m_optQuestionIfNo.setChecked(appliesIfYes ? false:true);
    	} else {
        	int pos = m_questions.indexOf(m_emptyQuestion);
			m_spnQuestions.setSelection(pos, true);
    	}
    }

    private void loadFacades() {
    	// Returns early when the layout has no facade list.
    	if(m_lstFacades==null) return;	    
    	// The adapter's groups are these report types, so they must be loaded before the adapter
    	// is set.
    	m_reportTypes = ReviewApplication.instance().getDB().getAllReportTypes();
    	m_lstAdapter = new FacadeAdapter();
        m_lstFacades.setAdapter(m_lstAdapter);
    	// Row clicks go to onFacadeChildClick, which toggles both the checkbox and the mapping in
    	// m_facades.
    	m_lstFacades.setOnChildClickListener(onFacadeChildClick);    	    
    	// Every group starts expanded so all facades are visible.
    	for(int i=0; i<m_lstAdapter.getGroupCount(); i++) m_lstFacades.expandGroup(i);    	
    }
    
    private void loadCategories() {
        // Each step is skipped when its view, the database or the list is missing, which leaves
        // m_categories and m_onCategorySelected null.
        if(m_spnCategories!=null) {
        	if(ReviewApplication.instance().getDB()!=null) {
	        	m_categories = ReviewApplication.instance().getDB().getAllCategories();
	        	if (m_categories !=null) {	        		
	        		// set up a basic category, so that users can clear this choice ...
	        		RefDBHelper.Category emptyCategory = new Category();
	        		emptyCategory.id = NO_ITEM_SELECTED;
	        		emptyCategory.name = "";
	        		m_categories.add(0, emptyCategory);
	        		ArrayAdapter<RefDBHelper.Category> spinnerAdapter = new ArrayAdapter<RefDBHelper.Category>(
	        			this, android.R.layout.simple_spinner_item, m_categories);
	        		// Created here but attached only by enableAutoListeners, after the question
	        		// has been loaded.
	        		m_onCategorySelected = new FacadeFeatureListener<Category>(spinnerAdapter);
	                m_spnCategories.setAdapter(spinnerAdapter);	
	        	}
        	}
        }    	
    }
    
    private void loadFeatures() {
        if(m_spnFeatures!=null) {
        	if(ReviewApplication.instance().getDB()!=null) {
	        	m_features = ReviewApplication.instance().getDB().getAllFeatures();
	        	if (m_features !=null) {	  
	        		// set up a basic feature, so that users can clear this choice ...
	        		m_emptyFeature = new RefDBHelper.Feature();
	        		m_emptyFeature.id = NO_ITEM_SELECTED;
	        		m_emptyFeature.name = "";
	        		// Position 0 holds the blank feature, which clearFeatureAndFacade finds
	        		// through m_emptyFeature.
	        		m_features.add(0, m_emptyFeature);
	        		ArrayAdapter<RefDBHelper.Feature> spinnerAdapter = new ArrayAdapter<RefDBHelper.Feature>(
	        			m_context, android.R.layout.simple_spinner_item, m_features);
	        		m_onFeatureSelected = new FacadeFeatureListener<Feature>(spinnerAdapter);
	                m_spnFeatures.setAdapter(spinnerAdapter);
	        	}
        	}
        }    	        
    }
    
    /**
     * Rebuilds the parent list whenever the facade selection may have changed. An
     * ExpandableListView never calls an item click listener for its child rows, so the row and
     * checkbox handlers call this one after toggling a facade.
     */
    AdapterView.OnItemClickListener onFacadeClicked = new AdapterView.OnItemClickListener() {
    	// The row, position and id are ignored; optionClicked passes -1 for both position and id.
    	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    	    setPossibleParentQuestions();   
    	}
    };
    
    SlidingDrawer.OnDrawerOpenListener onOpen = new SlidingDrawer.OnDrawerOpenListener() {
		public void onDrawerOpened() {
			// The open drawer covers the editor, so both layouts are hidden until onClose shows
			// them again. For a new question, a hint matching the current mode is shown.
			m_layoutQuestion.setVisibility(View.GONE);
	    	m_layoutMain.setVisibility(View.INVISIBLE);
	    	if (m_question==null) {
	    		if ( m_optFacade.isChecked() ) {        	
	            	String toastMessage = m_context.getResources().getString(R.string.strCreateQuestionAreaHint);       	
	                int toastLength = Toast.LENGTH_LONG;
	                Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
	                toast.show();
	            }
	            else {            	
	            	String toastMessage = m_context.getResources().getString(R.string.strCreateQuestionFeatureHint);       	
	                int toastLength = Toast.LENGTH_LONG;
	                Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
	                toast.show();                
	            }
	    	}
		}  	
    };
    
    SlidingDrawer.OnDrawerCloseListener onClose = new SlidingDrawer.OnDrawerCloseListener() {
		public void onDrawerClosed() {
    		m_layoutQuestion.setVisibility(View.VISIBLE);
    		m_layoutMain.setVisibility(View.VISIBLE);		
		}  	
    };
    
    //=======================================================================
    // Radio button listener for setting up initial mode (using either an application area or feature)
    //=======================================================================
    RadioGroup.OnCheckedChangeListener radioChecked = new RadioGroup.OnCheckedChangeListener() {
        public void onCheckedChanged (RadioGroup group, int checkedId) {
        	// Feature mode and facade mode query candidate parents differently, so a mode change
        	// swaps the visible widgets and rebuilds the parent list.
        	decideRadioSelection(); 
    	    setPossibleParentQuestions();
        }        
    };
    
    //=======================================================================
	// 'Save' button
	//=======================================================================
	View.OnClickListener saveHandler = new View.OnClickListener() {
		public void onClick(View v) {
			 boolean ok=false;
			 // Saving works only under the two package names listed. Any other package shows the
			 // not-enabled message, and the screen stays open because ok stays false.
			 if  (getPackageName().equals("com.caltator.reviewwizard.rent") ||
					 getPackageName().equals("com.caltator.reviewwizard.homeinspector")) 
			 {
				 // With no database, nothing is saved and the screen stays open.
				 if (ReviewApplication.instance().getDB()!=null) {
		        	RefDBHelper.Question q = getQuestionFromScreen();
		        	boolean proceed = validateQuestion(m_question, q);
		        	if(!proceed) return;  // does not save if validation fails
		        	String toastMessage = m_context.getResources().getString(R.string.strSaveOK);
		        	int toastLength = Toast.LENGTH_SHORT;
					try {
			        	// m_question decides between update, where q carries its id and status,
			        	// and insert.
			        	if (m_question!=null) {  // simply update this questions details ...
			            	ok=ReviewApplication.instance().getDB().updateQuestion(q);
			        	} else {	     // create a new questions with the details provided...       	
			            	ok=ReviewApplication.instance().getDB().insertQuestion(q);
			        	}
			        } catch (DBException err) {
			    		Log.e(TAG, err.getMessage());
			    		toastMessage=err.getMessage();
			        	toastLength=Toast.LENGTH_LONG;
			        } catch (SQLiteException err) {
			    		Log.e(TAG, err.getMessage());
			    		toastMessage=err.getMessage();
			        	toastLength=Toast.LENGTH_LONG;
			        }
			        // A false result, including one after an exception, shows the generic failure
			        // text; the exception message goes only to the log. The result code is set
			        // before finishing so the caller learns whether the list changed.
			        if(!ok) {
			        	toastMessage = m_context.getResources().getString(R.string.strSaveFail);
			        	setResult(RESULT_CANCELED);
			        } else {
			        	setResult(RESULT_OK);
			        }
		            Toast toast = Toast.makeText(v.getContext(), toastMessage, toastLength);
		            toast.show();  
				 } 
			 }
			 else
			 {
				 String toastMessage = m_context.getResources().getString(R.string.strNotEnabledInLite);
         		 int toastLength = Toast.LENGTH_LONG;
         		 Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
				 toast.show();	
			 }
			 // Closes only after a successful save; a failed save leaves the edits on screen.
			 if(ok) finish(); // return to the previous screen (now that the details are saved)        			
		}
	};
	
	//=======================================================================
	// 'Cancel' button
	//=======================================================================
	View.OnClickListener cancelHandler = new View.OnClickListener() {
		public void onClick(View v) {
			finish(); // simply return to the previous screen, as the details are lost anyway!
		}
	};
	
	//=======================================================================
	// Handle the scenario where the user clicks on a facade area
	//=======================================================================
	private ExpandableListView.OnChildClickListener onFacadeClick = new ExpandableListView.OnChildClickListener() {		
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// The ids of the clicked child's report type and facade form the mapping key that is
			// toggled below.
			Object o = m_lstAdapter.getChild(groupPosition, childPosition);

			// the report type's facades are copied into a fresh list before looking up the child
			int tid = m_reportTypes.get(groupPosition).id;
			ArrayList<Facade> facades = new ArrayList<Facade>(m_reportTypes.get(groupPosition).facades);
			int fid = facades.get(childPosition).id;
			
        	if(o instanceof Facade) {
        		// the user is toggling the facade...
        		boolean found=false;
    			// The loop breaks right after removing, so the for-each iterator is never advanced
    			// over the changed list.
    			for(LightweightMapping m : m_facades) {  			
    				if(m.tid==tid && m.fid==fid) {
    					found=true;
    					m_facades.remove(m);
    					break; 
    				}
    			}
        		if(!found) {
        			LightweightMapping m = new LightweightMapping();
        			m.tid = tid;
        			m.fid = fid;
        			m_facades.add(m);	
        		} 
        		// true consumes the click; a child that is not a Facade is passed on.
        		return true;
        	}    
			return false;
        }	
    };
    
	//=======================================================================
	// adapters needed for 'Facades' based question setup
	//=======================================================================
	class FacadeAdapter extends BaseExpandableListAdapter {
		/**
		 * Groups are the entries of m_reportTypes, and children are each type's facades, indexed
		 * by position in a list copy of that type's facades; group and child ids are plain
		 * positions.
		 */
		public FacadeAdapter() {
		}
		
		public Object getChild(int groupPosition, int childPosition) {
			ArrayList<Facade> facades = new ArrayList<Facade>(m_reportTypes.get(groupPosition).facades);
			return facades.get(childPosition);
		}
		
		public long getChildId(int groupPosition, int childPosition) {
			return childPosition;
		}
		
		public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
				View convertView, ViewGroup parent) {
			View v = convertView;
			
			// A recycled row is reused as it is; restyleSelection resets its name, tag and tick
			// for the new facade.
			if (v == null) {
	            LayoutInflater vi = (LayoutInflater)AmendQuestion.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.simple_list_checkmark, null);
	        }
			
			ReportType r = m_reportTypes.get(groupPosition);
			// the report type's facades are copied into a fresh list before looking up the child
			ArrayList<Facade> facades = new ArrayList<Facade>(m_reportTypes.get(groupPosition).facades);
			Facade f = facades.get(childPosition);
			
			if (f != null) {
				restyleSelection(r, f, v);
			}
			
			return v;
		}
		 
		public int getChildrenCount(int groupPosition) {
			return m_reportTypes.get(groupPosition).facades.size();
		}
		
		public Object getGroup(int groupPosition) {
			return m_reportTypes.get(groupPosition);
		}
		
		public int getGroupCount() {
			return m_reportTypes.size();
		}
		
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}
		
		public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
				ViewGroup parent) {
			View v = convertView;	
			 
			if (v == null) {
	            LayoutInflater vi = (LayoutInflater)AmendQuestion.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.expandablelist_header, null);
	        }
			// The header shows the report type's name when the inflated layout has the subheading
			// label.
			TextView txt=(TextView)v.findViewById(R.id.lblSubheading);
			
			if(txt!=null) {
				txt.setText(m_reportTypes.get(groupPosition).name);
			}
			
			return v;
		}
		 
		public boolean hasStableIds() {
			return true;
		}
		 
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
		
		private void restyleSelection(ReportType r, Facade f, View v) {
			// The tick is worked out from m_facades on every bind, so a recycled checkbox never
			// keeps another row's state. A fresh mapping is built each time, so contains relies on
			// LightweightMapping equality. The mapping is stored as the checkbox tag for
			// optionClicked to read.
			if(v!=null && f!=null && r!=null) {
				TextView txtName=(TextView)v.findViewById(R.id.lblName);
				if(txtName!=null) {
					txtName.setText(f.name);
				}
		
				CheckBox enabled=(CheckBox)v.findViewById(R.id.optEnabled);			
				LightweightMapping m = new LightweightMapping();
				m.tid = r.id;
				m.fid = f.id;
				enabled.setOnClickListener(optionClicked);
				enabled.setTag(m);
				if(m_facades.contains(m)) {
					enabled.setChecked(true);
				} else {
					enabled.setChecked(false);
				}
			}
		}		 
	}
	
	View.OnClickListener optionClicked = new View.OnClickListener() {
		public void onClick(View v) {
			boolean enabled;
			// A CheckBox has already toggled itself when its click listener runs, so isChecked
			// gives the new state: ticked adds the tagged mapping and unticked removes it. The
			// parent list is then rebuilt through onFacadeClicked.
			LightweightMapping m = (LightweightMapping)v.getTag();
			ViewParent parent = v.getParent();
			if (parent instanceof View) {
				CheckBox optEnabled=(CheckBox)((View)parent).findViewById(R.id.optEnabled);
				if (optEnabled != null) {
					enabled = optEnabled.isChecked();
					if(enabled) {
						m_facades.add(m);
					} else {
						m_facades.remove(m);		
					}
					onFacadeClicked.onItemClick(m_lstFacades, v, -1, -1);
				}
			}
		}
	}; 
	
	//=======================================================================
	// Handle the scenario where the user clicks a facade row, toggling
	// its checkbox and adding or removing the matching mapping
	//=======================================================================
	private ExpandableListView.OnChildClickListener onFacadeChildClick = new ExpandableListView.OnChildClickListener() {		
		public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
			// Checks the report type, the facade and the row's checkbox in turn, and returns
			// false, leaving the click unhandled, if any of them is missing.
			ReportType r = m_reportTypes.get(groupPosition);
			if(r==null) {
				return false;
			}
			ArrayList<Facade> facades = new ArrayList<Facade>(m_reportTypes.get(groupPosition).facades);
			Facade f = facades.get(childPosition);			
			if(f==null) {
				return false;
			}	
			LightweightMapping m = new LightweightMapping();
			m.tid = r.id;
			m.fid = f.id;
			CheckBox opt=(CheckBox)v.findViewById(R.id.optEnabled);
			if(opt==null) {
				return false;
			}
			// The new state is the inverse of the current tick. It is applied to m_facades and set
			// on the checkbox here, then the parent list is rebuilt.
			boolean enabled=!opt.isChecked();
			if(enabled) {
				m_facades.add(m);
			} else {
				m_facades.remove(m);
			}
			opt.setChecked(enabled);
			onFacadeClicked.onItemClick(parent, v, childPosition, id);
			return true;
		}
	};
	
	 /**
	  * Any category or feature change alters which questions can be parents, so the parent list is
	  * rebuilt. A spinner locked for a chosen parent also reports its selection at its first
	  * layout; that report is no change and would drop the parent, so it is ignored.
	  */
	 private class FacadeFeatureListener<T>  implements AdapterView.OnItemSelectedListener {
		    public FacadeFeatureListener(ArrayAdapter<T> adapter) {
		    } 
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
				if(parent.isEnabled()) setPossibleParentQuestions();
			}
			public void onNothingSelected(AdapterView<?> parent) { }
	  }
	 
	 private class ParentSpinnerListener<T>  implements AdapterView.OnItemSelectedListener {
		    public ParentSpinnerListener(ArrayAdapter<T> adapter) {    
		    }
		    
			public void onItemSelected(AdapterView<?> parent, View v, int pos, long row) {
				// The current parent moves into m_prevParentQuestion before the new one is read;
				// this is what the dialog's cancel button restores.
				m_prevParentQuestion=m_parentQuestion;
				m_parentQuestion = (RefDBHelper.Question)m_spnQuestions.getSelectedItem();	
				// The widgets are re-enabled only when the blank entry is chosen. Choosing a new
				// parent asks first whether its areas and features are to be taken over.
				if((m_parentQuestion.id==NO_ITEM_SELECTED || (!m_loaded)) && m_parentQuestion.id==NO_ITEM_SELECTED) {
						enableFacadesAndFeatures();
				} else if(m_loaded && !m_parentQuestion.equals(m_prevParentQuestion)) {
						m_alertForParentQ.show();
				}
			}
			public void onNothingSelected(AdapterView<?> parent) { }
	  }
	 
	 /**
	  * Builds the question from the widgets. With a parent, the facades, feature and category are
	  * copied from the parent. Without one, only the feature or only the category is set,
	  * depending on the radio mode, and the blank entry becomes null. The id and status are copied
	  * only when editing.
	  */
	 private RefDBHelper.Question getQuestionFromScreen() {
		RefDBHelper.Question q = new RefDBHelper.Question();
		if(m_question!=null) {
			q.id=m_question.id;
			q.status=m_question.status;
		}		
		q.reportFacades = m_facades;
		q.text = m_txtText.getText().toString();
		q.helpText = m_txtHelpText.getText().toString();
		q.parentQuestion = (RefDBHelper.Question)m_spnQuestions.getSelectedItem();
		if(q.parentQuestion.id==NO_ITEM_SELECTED) q.parentQuestion = null;
		if(q.parentQuestion==null) {	
	       	if(m_optFeature.isChecked() ) {
	        	q.feature = (RefDBHelper.Feature)m_spnFeatures.getSelectedItem();
	    		if(q.feature.id==NO_ITEM_SELECTED) q.feature = null;         	
	       	} else {
	       		q.category=(RefDBHelper.Category)m_spnCategories.getSelectedItem();
	    		if(q.category.id==NO_ITEM_SELECTED) q.category = null;  
	       	}
		} else {
			if(q.parentQuestion!=null) {
				q.parentAppliesIfYes = m_optQuestionIfYes.isChecked();
				q.reportFacades = q.parentQuestion.reportFacades;
				q.feature = q.parentQuestion.feature;
				q.category = q.parentQuestion.category;
			}
		}
		return q;
	 }
	 
	 /*
	  * Currently accepts every question.
	  */
	 private boolean validateQuestion(RefDBHelper.Question from, RefDBHelper.Question to) {
		 return true;
	 }
	 
	 private void disableFacadesAndFeatures() {
			// Locks the mode radios, both spinners and the facade list while a parent decides the
			// question's area.
			m_optFacade.setEnabled(false);
			m_optFeature.setEnabled(false);
   		    m_spnFeatures.setEnabled(false);   		
   		    m_spnCategories.setEnabled(false);
   		    m_lstFacades.setEnabled(false); 
	 }
	 
	 private void enableFacadesAndFeatures() {
			// Unlocks the same widgets and also the radio group.
			m_optFacade.setEnabled(true);
			m_optFeature.setEnabled(true);
			m_rdgQuestionType.setEnabled(true);
   		    m_spnFeatures.setEnabled(true);   		
   		    m_spnCategories.setEnabled(true);
   		    m_lstFacades.setEnabled(true);
	 }
	
	 private void decideRadioSelection() {
		// Feature mode shows only the feature label and spinner. Facade mode shows the category
		// label, the category spinner and the facade list. The feature label is touched only when
		// it was found.
		if ( m_optFeature.isChecked() )
        {        	
           	m_lblCategory.setVisibility(View.GONE);    
        	if(m_lblFeature!=null) {
        		m_lblFeature.setVisibility(View.VISIBLE);  
        	}
        	m_spnCategories.setVisibility(View.GONE);       	
        	m_lstFacades.setVisibility(View.GONE);  
        	m_spnFeatures.setVisibility(View.VISIBLE);
        }
        else
        {            	          
        	m_lblCategory.setVisibility(View.VISIBLE); 
        	if(m_lblFeature!=null) {
        		m_lblFeature.setVisibility(View.GONE);
        	}
        	m_spnCategories.setVisibility(View.VISIBLE);      	
        	m_lstFacades.setVisibility(View.VISIBLE);
        	m_spnFeatures.setVisibility(View.GONE);
        }   		 
	 }
	 
	 private void enableAutoListeners() {
		 // Attaches the three listeners that rebuild the parent list on facade, category or
		 // feature changes; disableAutoListeners removes the same three.
		 m_lstFacades.setOnItemClickListener(onFacadeClicked);
		 m_spnCategories.setOnItemSelectedListener(m_onCategorySelected);
		 m_spnFeatures.setOnItemSelectedListener(m_onFeatureSelected);
	 }
	 
	 private void disableAutoListeners() {
		 m_lstFacades.setOnItemClickListener(null);
		 m_spnCategories.setOnItemSelectedListener(null);
		 m_spnFeatures.setOnItemSelectedListener(null);
	 }
	 
	 private void setPossibleParentQuestions() {
		   // Feature mode asks for questions with the selected feature. Facade mode asks with the
		   // ticked facades and the category. A blank entry is passed as null.
		   if(m_optFeature.isChecked()) {
	    	   Feature feature = (Feature)m_spnFeatures.getSelectedItem();
	    	   if(feature.id==NO_ITEM_SELECTED) feature=null;
	    	   m_questions = ReviewApplication.instance().getDB().getQuestionsByFeature(feature);
	       } else {
	    	   Category category = (Category)m_spnCategories.getSelectedItem();
	    	   if(category.id==NO_ITEM_SELECTED) category=null;
	    	   m_questions = ReviewApplication.instance().getDB().getQuestionsByFacadesRestricted(m_facades, category); 
	       }
		   // only top-level questions other than the one being edited may become a parent
		   Iterator<Question> iter = m_questions.iterator();
		   while(iter.hasNext()) {
			   Question q = iter.next();
			   if(q.equals(m_question) || q.parentQuestion!=null) iter.remove();
		   }
		   // A fresh blank entry is placed first, so position 0 means no parent after every
		   // rebuild.
		   m_emptyQuestion = new Question();
		   m_emptyQuestion.id = NO_ITEM_SELECTED;
		   m_emptyQuestion.text = "";
		   m_questions.add(0, m_emptyQuestion);
		   // A new adapter is built on every rebuild, and setting it moves the selection back to
		   // the first entry. Callers that keep a parent select it again afterwards, as the
		   // dialog's proceed path does.
		   ArrayAdapter<RefDBHelper.Question> spinnerAdapter = new ArrayAdapter<RefDBHelper.Question>(
				m_context, android.R.layout.simple_spinner_item, m_questions); 			
		   m_onParentQSelected = new ParentSpinnerListener<Question>(spinnerAdapter);
		   m_spnQuestions.setAdapter(spinnerAdapter);
		   // While a parent's choices are being copied, the spinner gets no listener, so the reset
		   // to the blank entry cannot re-enable the widgets or reopen the dialog. The proceed
		   // path attaches the listener again afterwards.
		   if(m_updatingForParent!=true) {
			   m_spnQuestions.setOnItemSelectedListener(m_onParentQSelected);
		   } else {
			   m_spnQuestions.setOnItemSelectedListener(null);
		   }
	 }
}

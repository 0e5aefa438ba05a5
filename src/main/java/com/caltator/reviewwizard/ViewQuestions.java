package com.caltator.reviewwizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.List;

/**
 * Displays Question text and details, which apply to individual reviews, and also provides
 * a central area for search functionality by which questions can be displayed.
 * <p>
 * Each Question item is ultimately displayed in a flattened list. This list can
 * be filtered to return specific values to the user.
 * The user may edit existing question items, create new question items, or
 * delete question items (it is recommended that only one of these options is
 * performed at any time to ensure data is managed as expected).
 * <p>
 * Creating and editing items is facilitated by calling
 * {@link AmendQuestion AmendQuestion}.
 */
public class ViewQuestions extends Activity
{
	/**
	 * Id given to the blank first entry of each filter spinner. A selection carrying this id is
	 * passed to the query as null.
	 */
	private static final int NO_ITEM_SELECTED = -1;
	
	private static final String TAG = "com.caltator.reviewwizard.ViewQuestions";
	private RadioGroup m_rdgFilter;
	private RadioButton m_optFeature;
	private ListView m_lstQuestions;
	private Spinner m_spnFacades;
	private Spinner m_spnCategories;
	private Spinner m_spnFeatures;
	private Spinner m_spnReportTypes;
	private TextView m_lblFeature;
	private TextView m_lblFacade;
	private TextView m_lblCategory;
	private Button m_btnFilter;
	private Context m_context;
	private RelativeLayout m_layoutMain;
	
	private List<RefDBHelper.Facade> m_facades;
	private List<RefDBHelper.Category> m_categories;
	private List<RefDBHelper.Feature> m_features;
	private List<RefDBHelper.Question> m_questions;
	private List<RefDBHelper.ReportType> m_reportTypes;
	
	private RefDBHelper.Question m_selectedQuestion;
	
	/**
	 * Mechanism that handles layout changes when the user changes the filter
	 * radio button, applying the correct layout options to ensure the screen matches
	 * the requested input.
	 */
	RadioGroup.OnCheckedChangeListener filterChecked = new RadioGroup.OnCheckedChangeListener()
	{

		public void onCheckedChanged(RadioGroup group, int checkedId)
		{
			checkEnableFilterGroup();
		}
	};
	
	/**
	 * Filters the data source accordingly.
	 */
	View.OnClickListener filterHandler = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			filter();

			// The drawer closes only when the filter found something, so an empty result, or none
			// without a database, leaves the filter open for another try.
			if (m_questions != null && !m_questions.isEmpty())
				m_slidingDrawer.animateClose();
		}
	};

	private SlidingDrawer m_slidingDrawer;
	/**
	 * Adjusts screen layout properties when the filter set is opened.
	 */
	SlidingDrawer.OnDrawerOpenListener onOpen = new SlidingDrawer.OnDrawerOpenListener()
	{
		public void onDrawerOpened()
		{
			// The results and the main layout are hidden while the filter drawer is open.
			m_lstQuestions.setVisibility(View.GONE);
			m_layoutMain.setVisibility(View.INVISIBLE);
		}
	};
	
	/**
	 * Adjusts screen layout properties when the filter set is closed.
	 */
	SlidingDrawer.OnDrawerCloseListener onClose = new SlidingDrawer.OnDrawerCloseListener()
	{
		public void onDrawerClosed()
		{
			m_lstQuestions.setVisibility(View.VISIBLE);
			m_layoutMain.setVisibility(View.VISIBLE);
		}
	};
	
	/**
	 * Calls the Amend Question activity, allowing the user to edit the existing data
	 * associated to the Question item selected in the list.
	 */
	AdapterView.OnItemClickListener onItemSelected = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Position indexes the m_questions list from the last filter, which is the list the
			// current adapter was built on.
			m_selectedQuestion = m_questions.get(position);
			
			Intent i = new Intent(ViewQuestions.this, AmendQuestion.class);
			i.putExtra("Id", m_selectedQuestion.id);
			startActivityForResult(i, 0);
		}
	};
	
	/**
	 * Default onCreate method that initialises UI control references and populates
	 * related objects that will display content like question or menu items.
	 */
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewquestions);
		Resources res = getResources();
	
		// The loaders check the spinner fields, so the references must be set first. filter reads
		// the spinner selections, so all loaders must run before it.
		setViewReferences();
		loadReportTypes();
		loadCategories();
		loadFacades();
		loadFeatures();
		registerForContextMenu(m_lstQuestions);
		
		// On a fresh start only a hint is shown and the list stays unfilled until the user
		// filters. When the screen is recreated, the filter is run again once the spinners have
		// taken their restored selections, which happens at their first layout.
		if (savedInstanceState == null)
        {   
        	String toastMessage = res.getString(R.string.strFilterHintText);
        	Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
        	toast.show();
        }
		else
			m_lstQuestions.post(new Runnable()
			{
				public void run()
				{
					filter();
				}
			});
	}

	/**
	 * Extracts Report Types from the database and outputs them to a listing for use
	 * by other controls within the view Questions, filter region.
	 */
	private void loadReportTypes()
	{
		// If the spinner or the database is missing, nothing is loaded and the spinner is left
		// without an adapter.
		if (m_spnReportTypes != null)
		{
			if (ReviewApplication.instance().getDB() != null)
			{
				m_reportTypes = ReviewApplication.instance().getDB().getAllReportTypes();
				if (m_reportTypes != null)
				{
					RefDBHelper.ReportType rvw = new RefDBHelper.ReportType();
					rvw.id = NO_ITEM_SELECTED;
					rvw.name = "";
					
					// Placed at index 0, so the blank entry is the spinner's default selection.
					m_reportTypes.add(0, rvw);
				
					ArrayAdapter<RefDBHelper.ReportType> adapter;
					adapter = new ArrayAdapter<RefDBHelper.ReportType>(this, 
							android.R.layout.simple_spinner_item,
							m_reportTypes);
					m_spnReportTypes.setAdapter(adapter);
				}
			}
		}
	}
	
	/**
	 * Inflates the options menu allowing the user to create new items.
	 * 
	 * @param menu - The menu to inflate.
	 * 
	 * @return Menu inflates without error, always return {@code true}.
	 */
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater mnuInflater = getMenuInflater();
		mnuInflater.inflate(R.menu.questionsmenu, menu);
		return true;
	}
	
	/**
	 * Calls the intent that allows the user to create a new question record when the user
	 * selects this option.
	 * 
	 * @param item - The menu item selected by the user.
	 * 
	 * @return Item selected is valid and behaves normally, return {@code true}.
	 */
    public boolean onOptionsItemSelected(MenuItem item)
    {	
   	    boolean retValue = false;
        switch (item.getItemId())
        {    	
            case R.id.mnuCreateQuestion:
            	createQuestion();
                 
            	retValue = true;
            	break;
         	
         	default:
         		retValue = super.onOptionsItemSelected(item);
         		break;
        }
        
        return retValue;
     }
    
    /**
     * Creates a context menu enabling the edit and delete of a selected question item
     * from the drop down list control.
     * 
     * @param menu - Menu related to the selected object
     * @param v - View that triggered the context menu callback
     * @param menuInfo - Contextual information related to the context menu options
     * 
     * @see {@link Activity#onCreateContextMenu(ContextMenu, View, ContextMenuInfo) Activity.onCreateContextMenu} method.
     */
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo)
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater mnuInflater = getMenuInflater();
        mnuInflater.inflate(R.menu.questionmenu, menu);
        
        AdapterView.AdapterContextMenuInfo info = null;
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
           info = (AdapterView.AdapterContextMenuInfo) menuInfo;
           
           m_selectedQuestion = m_questions.get(info.position);
           String head;
           
           // The header is always at most 20 characters of the text plus "...". A 50-character
           // question shows 23 characters; an 8-character one shows 11.
           int len = (m_selectedQuestion.text.length() <= 20) ? m_selectedQuestion.text.length() : 20;
           
           head = m_selectedQuestion.text.substring(0, len);
           head = head + "...";
           menu.setHeaderTitle(head);
           menu.setHeaderIcon(R.drawable.expand);   
        }
     }
    
    /**
     * Callback that fires when a question menu item is selected.
     * 
     * @param item - Selected menu item
     * 
     * @see {@link Activity#onContextItemSelected(MenuItem) Activity.onContextItemSelected} method.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
 	   boolean retValue = false;
 	   
 	   // Without a selection no action runs, and false is returned without calling the base class.
 	   if (m_selectedQuestion != null)
 	   {
		   switch (item.getItemId())
		   {
		       case R.id.mnuEditQuestion:
	    	   {
               	 Intent i = new Intent(ViewQuestions.this, AmendQuestion.class);
                 
                 i.putExtra("Id", m_selectedQuestion.id);
                 startActivityForResult(i, 0);
              	 retValue = true;
              	 break;
	           }
	       
	           case R.id.mnuDeleteQuestion:
	           {
	        	  boolean ok = false;
        		  int toastLength = Toast.LENGTH_SHORT;
        		  // The failure text is the default. An exception replaces it with its message and
        		  // a long toast, and success replaces it with the success text.
        		  String toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);
	        	  
	        	  try
	        	  {
	        		  ok = ReviewApplication.instance().getDB().deleteQuestion(m_selectedQuestion.id);		      
	        	  }
	        	  catch (DBException err)
		          {
		        	  Log.e(TAG, err.getMessage());
		        	  toastMessage = err.getMessage();
		        	  toastLength = Toast.LENGTH_LONG;
		          }
	        	  catch (SQLiteException err)
	        	  {
	        		  Log.e(TAG, err.getMessage());
	        		  toastMessage = err.getMessage();
	        		  toastLength = Toast.LENGTH_LONG;
	        	  }
		          
	        	  if (ok)
	        	  {
		          	  // The current filter is rerun to refresh the list. If the deleted question
		          	  // was the last match, the no-items toast also appears.
		          	  filter();
		          	  
		          	  toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK);	          	  
	        	  }

		          Toast toast = Toast.makeText(getApplicationContext(), toastMessage, toastLength);
				  toast.show();
				  
			      retValue = true;
	        	  break;
	           }
	        	  
	           default:
	           {
	               retValue = super.onContextItemSelected(item);
	               break;
	           }
	       }
 	   }
	   return retValue;
    }
    
    /**
	 * Callback method fired by the Android system, catches responses from intents
	 * that finalise execution.
	 * 
	 * @see {@link Activity#onActivityResult(int, int, Intent) Activity.onActivityResult} method.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (resultCode == RESULT_OK)
		{
			// No refresh when the database has been closed
			if (ReviewApplication.instance().getDB() == null)
				return;

			filter();
		}
	}
	
	/**
     * Calls the intent that allows the user to create new Questions.
     */
	private void createQuestion()
	{		   
        Intent i = new Intent(ViewQuestions.this, AmendQuestion.class);
        startActivityForResult(i, 0);
	}
	
	/**
	 * Sets UI control references and prepares the UI elements for user interaction
	 */
	private void setViewReferences()
	{
		// The application context is used for toasts, the feature spinner adapter and the question
		// adapters.
		m_context = getApplicationContext();
		
		m_lblCategory = (TextView) findViewById(R.id.lblCategory);
		m_lblFacade = (TextView) findViewById(R.id.lblFacade);
		m_lblFeature = (TextView) findViewById(R.id.lblFeature);
		
		m_spnCategories = (Spinner) findViewById(R.id.spnCategory);
		m_spnReportTypes = (Spinner) findViewById(R.id.spnReportType);
		m_spnFacades = (Spinner) findViewById(R.id.spnFacade);
		m_spnFeatures = (Spinner) findViewById(R.id.spnFeature);
		
		m_btnFilter = (Button) findViewById(R.id.btnFilter);
		m_btnFilter.setOnClickListener(filterHandler);
		m_lstQuestions = (ListView) findViewById(R.id.lstQuestions);
		m_lstQuestions.setOnItemClickListener(onItemSelected);
		m_slidingDrawer = (SlidingDrawer) findViewById(R.id.sldFilter);
		m_slidingDrawer.setOnDrawerOpenListener(onOpen);
		m_slidingDrawer.setOnDrawerCloseListener(onClose);
		m_optFeature = (RadioButton) findViewById(R.id.rdoFilterByFeature);
		m_rdgFilter = (RadioGroup) findViewById(R.id.rdgFilter);
		m_rdgFilter.setOnCheckedChangeListener(filterChecked);
		// This must run after the labels, spinners and radio button above are assigned, because it
		// changes their visibility.
		checkEnableFilterGroup();	
		// Must be assigned before animateOpen, because the open listener hides this layout.
		m_layoutMain = (RelativeLayout) findViewById(R.id.layoutMain);

		// The drawer opens on start, so the filter is the first thing the user sees.
		m_slidingDrawer.animateOpen();
	}
	
	/**
	 * Extracts Facades from the database and outputs them to a listing for use
	 * by other controls within the view Questions, filter region.
	 */
	private void loadFacades()
	{
		if (m_spnFacades != null)
		{
			if (ReviewApplication.instance().getDB() != null)
			{
				m_facades = ReviewApplication.instance().getDB().getAllFacades();
				if (m_facades != null)
				{
					RefDBHelper.Facade fac = new RefDBHelper.Facade();
					fac.id = NO_ITEM_SELECTED;
					fac.name = "";
					
					m_facades.add(0, fac);
				
					ArrayAdapter<RefDBHelper.Facade> adapter;
					adapter = new ArrayAdapter<RefDBHelper.Facade>(this, 
							android.R.layout.simple_spinner_item,
							m_facades);
					m_spnFacades.setAdapter(adapter);
				}
			}
		}
	}
	
	/**
	 * Extracts Categories from the database and outputs them to a listing for use
	 * by other controls within the view Questions, filter region.
	 */
	private void loadCategories()
	{
		if (m_spnCategories != null)
		{
			if (ReviewApplication.instance().getDB() != null)
			{
				m_categories = ReviewApplication.instance().getDB().getAllCategories();
				if (m_categories != null)
				{
					RefDBHelper.Category cat = new RefDBHelper.Category();
					cat.id = NO_ITEM_SELECTED;
					cat.name = "";
					
					m_categories.add(0, cat);
				
					ArrayAdapter<RefDBHelper.Category> adapter;
					adapter = new ArrayAdapter<RefDBHelper.Category>(this, 
							android.R.layout.simple_spinner_item,
							m_categories);
					m_spnCategories.setAdapter(adapter);
				}
			}
		}
	}
	
	/**
	 * Extracts Features from the database and outputs them to a listing for use
	 * by other controls within the view Questions, filter region.
	 */
	private void loadFeatures()
	{
		if (m_spnFeatures != null)
		{
			if (ReviewApplication.instance().getDB() != null)
			{
				m_features = ReviewApplication.instance().getDB().getAllFeatures();
				if (m_features != null)
				{
					RefDBHelper.Feature feat = new RefDBHelper.Feature();
					feat.id = NO_ITEM_SELECTED;
					feat.name = "";
					
					m_features.add(0, feat);
				
					ArrayAdapter<RefDBHelper.Feature> adapter;
					adapter = new ArrayAdapter<RefDBHelper.Feature>(m_context, 
							android.R.layout.simple_spinner_item,
							m_features);
					m_spnFeatures.setAdapter(adapter);
				}
			}
		}	
	}
	
	/**
	 * Samples user input and initiates filtration based on that input, the filtered
	 * output is then used to construct a list of view objects to construct in the
	 * interface in subsequent API calls.
	 */
	private void filter()
	{
		// Feature filtering applies only when its radio button is checked. Any other state filters
		// by facade.
		if (m_optFeature.isChecked())
			filterByFeature();
		else
			filterByFacade();

		// Each filter method replaces m_questions, so this check sees the latest result. Without a
		// database they leave it as it was, null before any filter.
		if (m_questions != null && m_questions.isEmpty())
		{
        	String toastMessage = m_context.getResources().getString(R.string.strNoItems);
        	Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
        	toast.show();
		}
	}
	
	/**
	 * If required, performs a database operation of selecting question items using
	 * a facade based on the selection of combo box controls within the filter dialog.
	 */
	private void filterByFacade()
	{
		if (ReviewApplication.instance().getDB() != null)
		{
			RefDBHelper.ReportType rvw = (RefDBHelper.ReportType) m_spnReportTypes.getSelectedItem();
			RefDBHelper.Category cat = (RefDBHelper.Category) m_spnCategories.getSelectedItem();
			RefDBHelper.Facade fac = (RefDBHelper.Facade) m_spnFacades.getSelectedItem();
			
			// A blank sentinel selection becomes null, so that filter is passed to the query as
			// null.
			if (rvw.id == NO_ITEM_SELECTED)
				rvw = null;
			
			if (cat.id == NO_ITEM_SELECTED)
				cat = null;
			
			if (fac.id == NO_ITEM_SELECTED)
				fac = null;
			
			m_questions = ReviewApplication.instance().getDB().getQuestionsByFacade(rvw, fac, cat);
			// A new adapter is built on the new result list for every filter.
			QuestionAdapter adapter = new QuestionAdapter(m_context, R.layout.refdatarow, m_questions);
			m_lstQuestions.setAdapter(adapter);
		}
	}

	/**
	 * If required, performs a database operation of selecting question items using
	 * a feature based on the selection of the combo box control within the filter dialog.
	 */
	private void filterByFeature()
	{
		if (ReviewApplication.instance().getDB() != null)
		{
			RefDBHelper.Feature feat = (RefDBHelper.Feature) m_spnFeatures.getSelectedItem();
			if (feat.id == NO_ITEM_SELECTED)
				feat = null;
			
			m_questions = ReviewApplication.instance().getDB().getQuestionsByFeature(feat);
			QuestionAdapter adapter = new QuestionAdapter(m_context, R.layout.refdatarow, m_questions);
			m_lstQuestions.setAdapter(adapter);
		}
	}

	/**
	 * Enable the controls relevant to the selected filter type, feature or facade.
	 */
	private void checkEnableFilterGroup()
	{
		if (m_optFeature.isChecked())
			enableFeatureSearch();
		else
			enableFacadeSearch();
	}

	/**
	 * Enable Facade combo box controls only.
	 */
	private void enableFacadeSearch()
	{
		// The report type spinner is shown and hidden together with the facade group.
		m_lblFeature.setVisibility(View.GONE);
		m_spnFeatures.setVisibility(View.GONE);
		m_lblCategory.setVisibility(View.VISIBLE);
		m_lblFacade.setVisibility(View.VISIBLE);
		m_spnCategories.setVisibility(View.VISIBLE);
		m_spnFacades.setVisibility(View.VISIBLE);
		m_spnReportTypes.setVisibility(View.VISIBLE);
	}

	/**
	 * Enable Feature combo box controls only.
	 */
	private void enableFeatureSearch()
	{
		m_lblFeature.setVisibility(View.VISIBLE);
		m_spnFeatures.setVisibility(View.VISIBLE);
		m_lblCategory.setVisibility(View.GONE);
		m_lblFacade.setVisibility(View.GONE);
		m_spnCategories.setVisibility(View.GONE);
		m_spnFacades.setVisibility(View.GONE);
		m_spnReportTypes.setVisibility(View.GONE);
	}

	/**
	 * Adapter class that is employed by the list view control to display question
	 * items that are retrieved from the database.
	 */
	class QuestionAdapter extends ArrayAdapter<RefDBHelper.Question>
	{
		/**
		 * This field shadows the outer m_questions. Each adapter keeps the list it was built with,
		 * even after a later filter replaces the outer field.
		 */
		private List<RefDBHelper.Question> m_questions;

		public QuestionAdapter(Context context, int txtResourceId, List<RefDBHelper.Question> questions)
		{
			super(context, txtResourceId, questions);
			m_questions = questions;
		}
		
		/**
		 * Returns the view that represents the question item specified by the position field.
		 * 
		 * @param position - The index of the list item to show. 
		 * @param convertView - A previously created row view to reuse, or null.
		 * @param parent - The view group the row belongs to.
		 * 
		 * @see {@link ArrayAdapter#getView(int, View, ViewGroup) ArrayAdapter.getView} method.
		 */
		public View getView(int position, View convertView, ViewGroup parent)
		{
			View v = convertView;
			if (v == null)
			{
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.refdatarow, null);
			}
	        
			RefDBHelper.Question q = m_questions.get(position);
	        if (q != null)
	        {
	        	TextView txtId = (TextView) v.findViewById(R.id.lblId);
	        	TextView txtName = (TextView) v.findViewById(R.id.lblName);
	            
	            if (txtId != null)
	            {
	            	txtId.setText(Integer.toString(q.id));
	            }
	            
	            if (txtName != null)
	            {
	            	txtName.setText(q.text);
	            }
	        }
	        
	        return v;
		}	
	}
}

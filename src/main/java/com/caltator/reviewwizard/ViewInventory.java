package com.caltator.reviewwizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Displays Inventory names, which apply to individual reviews, and also provides
 * a central area for search functionality by which inventory can be displayed.
 * <p>
 * Each Inventory item is ultimately displayed in a flattened list. This list can
 * be filtered to return specific values to the user.<p>
 * The user may edit existing inventory items, create new inventory items, or
 * delete inventory items (it is recommended that only one of these options is
 * performed at any time to ensure data is managed as expected).
 * <p>
 * Creating and editing items is facilitated by calling
 * {@link AmendInventory AmendInventory}.
 */
public class ViewInventory extends Activity
{
	/**
	 * Log tag for every message this screen writes.
	 */
	private static final String TAG = "com.caltator.reviewwizard.ViewInventory";

	private ImageButton m_imgSearch;
	private EditText 	m_txtSearch;
	private ListView 	m_lstInventory;
	private TextView    m_empty;
	
	private InventoryAdapter m_adapter;
	
	/**
	 * The filtered list shown on screen. It backs the adapter, so list positions index into it
	 * directly.
	 */
	private List<RefDBHelper.Inventory> m_inventory;
	/**
	 * Every inventory item read from the database. Searches always filter from this list and never
	 * change it.
	 */
	private List<RefDBHelper.Inventory> m_allInventory;
	
	private RefDBHelper.Inventory m_selectedInventory;
	
	/**
	 * Callback handler that executes when the user initiates a search.
	 */
	View.OnClickListener onSearch = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			applySearch();
		}
	};
	
	/**
	 * Callback handler which enables the editing of a selected item.
	 */
	AdapterView.OnItemClickListener onItemSelected = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// Position is an index into m_inventory, which is the list the current adapter was
			// built on.
			m_selectedInventory = m_inventory.get(position);
			
			Intent i = new Intent(ViewInventory.this, AmendInventory.class);
			// Editing passes the item id under "Id". createInventory starts the same activity
			// without it.
			i.putExtra("Id", m_selectedInventory.id);
			// Every launch uses request code 0, so onActivityResult can ignore the code and
			// refresh on any OK result.
			startActivityForResult(i, 0);
		}
	};
	
	/**
	 * Default onCreate method that initialises UI control references and populates
	 * related objects that will display content like inventory or menu items.
	 */
	public void onCreate(Bundle savedInstanceState)
	{		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.viewinventory);
        
        // The control references must exist first, because loadInventory uses the list, the empty
        // label and the search field.
        setReferences();
		// The master load must come before the adapter is built, because the adapter constructor
		// takes m_inventory.
		loadMasterInventory();
		loadInventory();
		registerForContextMenu(m_lstInventory);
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
		mnuInflater.inflate(R.menu.inventorymenu, menu);
		return true;
	}
	
	/**
	 * Calls the intent that allows the user to create new inventory when the user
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
            case R.id.mnuCreateInventory:
                createInventory();
                
         	    retValue = true;
         	    break;
         	
         	default:
         		retValue = super.onOptionsItemSelected(item);
         		break;
        }
        
        return retValue;
     }
    
    /**
     * Creates the context menu enabling the edit and delete of a selected inventory item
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
        mnuInflater.inflate(R.menu.inventoryitemmenu, menu);
        
        AdapterView.AdapterContextMenuInfo info = null;
        // Only a long press on a list row carries an AdapterContextMenuInfo. Any other menu keeps
        // the previously selected item.
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
           info = (AdapterView.AdapterContextMenuInfo) menuInfo;
           
           m_selectedInventory = m_inventory.get(info.position);
           menu.setHeaderTitle(m_selectedInventory.name);
           menu.setHeaderIcon(R.drawable.expand);    
        }
     }
    
    /**
     * Callback that fires when a context menu item is selected.
     * 
     * @param item - Selected menu item
     * 
     * @see {@link Activity#onContextItemSelected(MenuItem) Activity.onContextItemSelected} method.
     */
    public boolean onContextItemSelected(MenuItem item)
    {
 	   boolean retValue = false;
 	   
 	   // With nothing selected, no action runs and false is returned without calling the base
 	   // class.
 	   if (m_selectedInventory != null)
 	   {
		   switch (item.getItemId())
		   {
		       case R.id.mnuEditInventory:
	    	   {
	           	  Intent i = new Intent(ViewInventory.this, AmendInventory.class);
	              
	              i.putExtra("Id", m_selectedInventory.id);
	              startActivityForResult(i, 0);
	           	   retValue = true;
	           	   break;
	           }
	       
	           case R.id.mnuDeleteInventory:
	           {
	        	  boolean ok = false;
	        	  // The failure text is the default. An exception replaces it with its own message
	        	  // and a long toast, and a successful delete replaces it with the success text. A
	        	  // false return with no exception shows the default as a short toast.
	        	  String toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);
	        	  int toastLength = Toast.LENGTH_SHORT;
	        	  
	        	  try
	        	  {
	        		  ok = ReviewApplication.instance().getDB().deleteInventory(m_selectedInventory.id);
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
	        		  // The master list is reloaded first, because that resets m_inventory to the
	        		  // full set. applySearch then reapplies the current search text, so the
	        		  // filter stays in place after a delete.
	        		  loadMasterInventory();
		          	  applySearch();
		          	  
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
     * Calls the intent that allows the user to create new Inventory items.
     */
    private void createInventory()
    {
        Intent i = new Intent(ViewInventory.this, AmendInventory.class);
        startActivityForResult(i, 0);
    }
	
	/**
	 * Loads all of the inventory from the database and resets the displayed list
	 * to the full set.
	 */
	private void loadMasterInventory()
    {
    	// This resets the displayed list to everything. Callers that want the search kept must
    	// call applySearch afterwards.
    	m_allInventory = ReviewApplication.instance().getDB().getAllInventory();
    	
    	// A separate copy, so that the clear() in applySearch empties only the displayed list and
    	// never m_allInventory.
    	m_inventory = new ArrayList<RefDBHelper.Inventory>();
    	m_inventory.addAll(m_allInventory);
    }
	
	/**
	 * Sets UI control references and prepares the UI elements for user interaction
	 */
	private void setReferences()
	{
		m_imgSearch = (ImageButton)findViewById(R.id.imgSearch);
		m_imgSearch.setOnClickListener(onSearch);

		m_txtSearch = (EditText) findViewById(R.id.txtSearch);
		
		m_lstInventory = (ListView) findViewById(R.id.lstInventory);
		m_empty = (TextView) findViewById(R.id.empty);
					
		m_lstInventory.setOnItemClickListener(onItemSelected);
	}
	
	/**
	 * Samples user input and initiates filtration based on that input, the filtered
	 * output is then used to construct a list of view objects to construct in the
	 * interface in subsequent API calls.
	 */
	private void applySearch()
	{
		// A blank search shows every item; otherwise the input is treated as a
		// case-insensitive regular expression, and an invalid pattern is reported
		// to the user.
		m_inventory.clear();
		try
		{
			// Only an exactly empty field counts as blank. A single space is compiled as a pattern
			// and matches only names that contain a space.
			if (m_txtSearch.getText().toString().equals(""))
				m_inventory.addAll(m_allInventory);
			else
			{
				// A pattern that fails to compile throws here, before any item is added. The list
				// then stays empty and the empty label shows.
				Pattern p = Pattern.compile(m_txtSearch.getText().toString(), Pattern.CASE_INSENSITIVE);
				// One Matcher is reset for each name instead of a new one per item. find() matches
				// anywhere in the name, so "ab" matches both "Crab" and "ABC".
				Matcher m = p.matcher("");
				for (RefDBHelper.Inventory i : m_allInventory)
				{
					m.reset(i.name);
					if (m.find())
						m_inventory.add(i);
				}
			}
		}
		catch (PatternSyntaxException err)
		{			
			Log.e(TAG, "Pattern: " + err.getPattern() + " Error: " + err.getMessage());
				
			String toastMessage = getApplicationContext().getResources().getString(R.string.strPatternFailure);
			Toast toast = Toast.makeText(getApplicationContext(), toastMessage, Toast.LENGTH_LONG);
			toast.show();
		}
		
		// The list is rebuilt even after a pattern error, so the screen always reflects
		// m_inventory.
		loadInventory();
	}
	
	private void loadInventory()
	{
		// A new adapter is built on every refresh, wrapping whatever list m_inventory holds at
		// this moment.
		m_adapter = new InventoryAdapter(this, R.layout.refdatarow);
		m_lstInventory.setAdapter(m_adapter);
		
		// The empty label is shown or hidden here by hand, based on the size of the filtered list.
		m_empty.setVisibility(m_inventory.size() > 0 ? View.GONE : View.VISIBLE);
			
		// Hide the keyboard that may still be open from the search field
    	InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(m_txtSearch.getWindowToken(), 0);
	}
	
	/**
	 * Callback method fired by the Android system, catches responses from intents
	 * that finalise execution.
	 * 
	 * @see {@link Activity#onActivityResult(int, int, Intent) Activity.onActivityResult} method.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// A cancelled edit or create leaves the list unchanged.
		if (resultCode == RESULT_OK)
		{
			// No refresh when the database has been closed
			if (ReviewApplication.instance().getDB() == null)
				return;
			
			// Reload, then apply the search, in that order, for the same reason as after a delete.
			loadMasterInventory();
			applySearch();
			
		}
	}

	/**
	 * Adapter class that is employed by the Inventory List Control, Inventory View
	 * to display changes made to the underlying data source.
	 */
	class InventoryAdapter extends ArrayAdapter<RefDBHelper.Inventory>
	{

		public InventoryAdapter(Context context, int txtResourceId)
		{
			// The adapter takes its count from the list passed here, while getView reads the
			// m_inventory field. Any code that replaces that field must therefore rebuild the
			// adapter, as loadInventory does.
			super(context, txtResourceId, m_inventory);
		}
		
		/**
		 * Returns the view that represents the inventory item specified by the position field.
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
	        
			RefDBHelper.Inventory i = m_inventory.get(position);
	        if (i != null)
	        {
	        	TextView txtId = (TextView) v.findViewById(R.id.lblId);
	        	TextView txtName = (TextView) v.findViewById(R.id.lblName);
	            
	            // The id and name labels are each optional in the row layout. A row without one of
	            // them is still filled in.
	            if (txtId != null)
	            {
	            	txtId.setText(Integer.toString(i.id));
	            }
	            
	            if (txtName != null)
	            {
	            	txtName.setText(i.name);
	            }
	        }
	        
	        return v;
		}
		
	}
}

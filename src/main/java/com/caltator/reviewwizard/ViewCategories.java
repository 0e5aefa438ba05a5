/*
 * Lists every category the database helper returns and lets the user open, create or delete one.
 * loadCategories fetches the list into m_categories and wraps it in a fresh CategoryAdapter, whose
 * getView reads rows back from that same field. A tap, the edit context item and the create menu
 * item all start AmendCategory for a result, and the first two pass the category id under "Id". A
 * RESULT_OK return reloads the list. m_selectedCategory is set by a tap or while the context menu
 * is built, and the context item handler acts on whatever it then holds.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.app.ListActivity;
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
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.RefDBHelper.Category;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.List;

/**
 * List activity class for presenting a list of all categories defined in the database 
 * and supporting managing those categories.
 *
 */
public class ViewCategories extends ListActivity {
	/**
	 * Log tag used when a delete throws.
	 */
	private static final String TAG = "com.caltator.reviewwizard.ViewCategories";
	/**
	 * Rebuilt on every reload rather than refilled in place.
	 */
	private CategoryAdapter m_categoryAdapter;
	/**
	 * Replaced as a whole by each loadCategories; list positions index into it because the current
	 * adapter was built from it.
	 */
	private List<RefDBHelper.Category> m_categories;
	/**
	 * Reference to the category selected by the user
	 */
	private RefDBHelper.Category m_selectedCategory;
	
	// attach listeners to controls
	AdapterView.OnItemClickListener onItemSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The position indexes the list the current adapter was built from, so the tapped row
			// maps to the same Category object.
			m_selectedCategory = m_categories.get(position);
			Intent categoriesIntent = new Intent(ViewCategories.this, AmendCategory.class);
			categoriesIntent.putExtra("Id", m_selectedCategory.id);
			// Every launch in this class uses request code 0; onActivityResult ignores the code
			// and reloads on any RESULT_OK.
			startActivityForResult(categoriesIntent, 0);
		}
	};
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refdatalist);
        
        setReferences();
        // Must run before any tap or long press, since both handlers index into m_categories,
        // which is null until this first load.
        loadCategories();
		registerForContextMenu(getListView());
	}
	
	
	private void setReferences() {
		getListView().setOnItemClickListener(onItemSelected);		
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categoriesmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Starts true so the create item reports the event as handled; any other item takes the
		// superclass result.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.mnuCreateCategory:
			createCategory();
			break;
		default:
			returnValue = super.onOptionsItemSelected(item);
		}
		return returnValue;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.categorymenu, menu);

		// Only a long press on a list row supplies AdapterContextMenuInfo; otherwise the menu has
		// no header and m_selectedCategory keeps its previous value.
		if (menuInfo instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;

			// Records the long-pressed row, because onContextItemSelected receives no position and
			// acts on this field instead.
			m_selectedCategory = m_categories.get(info.position);
			menu.setHeaderTitle(m_selectedCategory.name);
			menu.setHeaderIcon(R.drawable.expand);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Stays false while nothing has been selected, so the menu event is left unconsumed.
		boolean returnValue = false;
		if (m_selectedCategory != null) {
			switch (item.getItemId()) {			
			case R.id.mnuEditCategory:
				Intent categoriesIntent = new Intent(ViewCategories.this, AmendCategory.class);
				categoriesIntent.putExtra("Id", m_selectedCategory.id);
				startActivityForResult(categoriesIntent, 0);
				returnValue = true;
				break;
				
			case R.id.mnuDeleteCategory:
				boolean ok = false;
				// Default result is a short toast with the generic failure text, which is what
				// shows when deleteCategory returns false without throwing.
				int toastLength = Toast.LENGTH_SHORT;
				String toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);
				try {
					ok = (ReviewApplication.instance().getDB().deleteCategory(m_selectedCategory.id));
				} catch (DBException err) {
					// Either exception type swaps in its own message as a long toast; ok stays
					// false, so the list is not reloaded.
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				} catch (SQLiteException err) {
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				}
				
				// Example: deleteCategory returns true, so the success text replaces the failure
				// default, the list is reloaded without the deleted row, and a short toast shows.
				if (ok) {
					toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK);
					// refresh categories displayed
					loadCategories();
				}
				
				Toast toast = Toast.makeText(getApplicationContext(), 
						toastMessage, 
						toastLength);
				toast.show();
				
				// Delete reports the event as handled whether or not it succeeded.
				returnValue = true;
				break;
			default:
				returnValue = super.onContextItemSelected(item);
			}			
		}
		return returnValue;
	}
	
	/**
	 * Open new activity for creating a category
	 */
	private void createCategory() {
		Intent categoriesIntent = new Intent(ViewCategories.this, AmendCategory.class);
		// No "Id" extra is added, which is the only difference from the edit launches.
		startActivityForResult(categoriesIntent, 0);
	}
	
	private void loadCategories() {
		// reload categories from the database
		m_categories = ReviewApplication.instance().getDB().getAllCategories();
		// The adapter constructor hands m_categories to ArrayAdapter, so the field has to be
		// assigned on the line above first.
		m_categoryAdapter = new CategoryAdapter(ViewCategories.this, 
				R.layout.refdatarow);
		setListAdapter(m_categoryAdapter);	
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Any other result code, such as the user backing out, leaves the current list on screen;
		// the reload also needs the database helper to exist.
		if (resultCode == Activity.RESULT_OK && 
				ReviewApplication.instance().getDB() != null) { 
			// refresh display
			loadCategories();		
		}
	}
	
	class CategoryAdapter extends ArrayAdapter<Category> {
		
		public CategoryAdapter(Context context,
				int txtResourceId) {
			// ArrayAdapter takes its item count from this list, and getView below reads the same
			// field by position.
			super(context, txtResourceId, m_categories);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View categoryView = convertView;
			// Reuses a recycled row view when the list supplies one and inflates a new row only
			// when it does not.
			if (categoryView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				categoryView = inflater.inflate(R.layout.refdatarow, null);
			}
			Category category = m_categories.get(position);
			if (category != null) {
				TextView txtId = (TextView) categoryView.findViewById(R.id.lblId);
				TextView txtName = (TextView) categoryView.findViewById(R.id.lblName);
				// A row layout missing either label still renders; the id shows as decimal text,
				// e.g. 42 becomes "42".
				if (txtId != null)
					txtId.setText(Integer.toString(category.id));
				if (txtName != null)
					txtName.setText(category.name);
			}
			return categoryView;
		}
	}
    
}

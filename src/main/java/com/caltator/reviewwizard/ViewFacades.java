/*
 * Shows every facade the database helper returns and lets the user open, create or delete one.
 * loadFacades stores the list in m_facades and builds a new FacadeAdapter whose getView reads rows
 * from that field. Tapping a row, the edit context item and the create menu item each start
 * AmendFacade for a result, the first two with the facade id under "Id". A RESULT_OK return
 * triggers a reload. m_selectedFacade is shared state set on tap or context menu creation and read
 * by the context item handler.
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
import com.caltator.reviewwizard.app.RefDBHelper.Facade;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.List;

/**
 * List activity class for presenting a list of all facades defined in the database 
 * and supporting managing those facades.
 *
 */
public class ViewFacades extends ListActivity {
	
	/**
	 * Log tag for delete failures.
	 */
	private static final String TAG = "com.caltator.reviewwizard.ViewFacades";
	/**
	 * A new adapter is made on each reload.
	 */
	private FacadeAdapter m_facadeAdapter;
	/**
	 * Swapped wholesale on reload; list positions index into it since the adapter wraps it.
	 */
	private List<RefDBHelper.Facade> m_facades;
	/**
	 * Reference to the facade selected by the user
	 */
	private RefDBHelper.Facade m_selectedFacade;

	// attach listeners to controls
	AdapterView.OnItemClickListener onItemSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The position refers to the list the current adapter wraps, so it selects the tapped
			// facade.
			m_selectedFacade = m_facades.get(position);
			Intent facadesIntent = new Intent(ViewFacades.this, AmendFacade.class);
			facadesIntent.putExtra("Id", m_selectedFacade.id);
			// All launches here use request code 0, and onActivityResult does not check it.
			startActivityForResult(facadesIntent, 0);
		}
	};
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refdatalist);
        
        setReferences();
        // Has to come before any user interaction, since the click and context handlers index into
        // m_facades, which is null until loaded.
        loadFacades();
		registerForContextMenu(getListView());
	}


	private void setReferences() {
		getListView().setOnItemClickListener(onItemSelected);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.facadesmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True marks the create item as handled; other items return whatever the superclass
		// reports.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.mnuCreateFacade:
			createFacade();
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
		inflater.inflate(R.menu.facademenu, menu);

		// Only a long press on a row carries AdapterContextMenuInfo; otherwise no header is set
		// and the earlier selection stays.
		if (menuInfo instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;

			// Kept for onContextItemSelected, which gets no position and works from this field.
			m_selectedFacade = m_facades.get(info.position);
			menu.setHeaderTitle(m_selectedFacade.name);
			menu.setHeaderIcon(R.drawable.expand);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Remains false when no facade is selected, leaving the event unconsumed.
		boolean returnValue = false;
		if (m_selectedFacade != null) {
			switch (item.getItemId()) {			
			case R.id.mnuEditFacade:
				Intent facadesIntent = new Intent(ViewFacades.this, AmendFacade.class);
				facadesIntent.putExtra("Id", m_selectedFacade.id);
				startActivityForResult(facadesIntent, 0);
				returnValue = true;
				break;
				
			case R.id.mnuDeleteFacade:
				boolean ok = false;
				// Short toast with the generic failure text unless something below changes it;
				// this covers deleteFacade returning false without an exception.
				int toastLength = Toast.LENGTH_SHORT;
				String toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);
				try {
					ok = (ReviewApplication.instance().getDB().deleteFacade(m_selectedFacade.id));
				} catch (DBException err) {
					// An exception replaces the text with its message as a long toast, and ok
					// stays false so no reload happens.
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				} catch (SQLiteException err) {
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				}
				
				// Example: deleteFacade returns true, so the success text is used, the list
				// reloads without that facade, and the toast stays short.
				if (ok) {
					toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK);
					// refresh facades displayed
					loadFacades();
				}
				
				Toast toast = Toast.makeText(getApplicationContext(), 
						toastMessage, 
						toastLength);
				toast.show();
				
				// Handled regardless of whether the delete worked.
				returnValue = true;
				break;
			default:
				returnValue = super.onContextItemSelected(item);
			}			
		}
		return returnValue;
	}

	/**
	 * Open new activity for creating a facade
	 */
	private void createFacade() {
		Intent facadesIntent = new Intent(ViewFacades.this, AmendFacade.class);
		// Without an "Id" extra, unlike the edit launches.
		startActivityForResult(facadesIntent, 0);
	}
	
	private void loadFacades() {
		// reload facades from the database
		m_facades = ReviewApplication.instance().getDB().getAllFacades();
		// ArrayAdapter receives m_facades through the constructor, so the assignment above must
		// happen first.
		m_facadeAdapter = new FacadeAdapter(ViewFacades.this, 
				R.layout.refdatarow);
		setListAdapter(m_facadeAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Cancelled or other results keep the current list; the reload also requires the database
		// helper to be present.
		if (resultCode == Activity.RESULT_OK && 
				ReviewApplication.instance().getDB() != null) { 
			// refresh display
			loadFacades();		
		}
	}
	
	class FacadeAdapter extends ArrayAdapter<Facade> {
		
		public FacadeAdapter(Context context,
				int txtResourceId) {
			// The adapter counts items from this list; getView reads the same field by position.
			super(context, txtResourceId, m_facades);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View facadeView = convertView;
			// Inflates a row only when the list has no recycled view to reuse.
			if (facadeView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				facadeView = inflater.inflate(R.layout.refdatarow, null);
			}
			Facade facade = m_facades.get(position);
			if (facade != null) {
				TextView txtId = (TextView) facadeView.findViewById(R.id.lblId);
				TextView txtName = (TextView) facadeView.findViewById(R.id.lblName);
				// Missing labels are skipped instead of failing; an id such as 9 shows as "9".
				if (txtId != null)
					txtId.setText(Integer.toString(facade.id));
				if (txtName != null)
					txtName.setText(facade.name);
			}
			return facadeView;
		}
	}
    
}

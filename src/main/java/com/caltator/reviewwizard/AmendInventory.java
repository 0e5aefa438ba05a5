/*
 * Edits an inventory: a name plus any number of facades picked from a multiple-choice list.
 * onCreate binds the views first, then fills the list with every facade from the database, then,
 * if an "Id" extra names an existing inventory, prefills its name and checks its facades. Save
 * collects the checked rows and either updates the loaded inventory or inserts a new one, then
 * toasts, sets the result and closes on success. Delete removes the loaded inventory, or just
 * closes when none was loaded.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteException;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.ArrayList;
import java.util.List;

public class AmendInventory extends Activity {

	private static final String TAG = "com.caltator.reviewwizard.AmendInventory";
	private static final int NO_ITEM_SELECTED = -1;
	private Context m_context;
	private RefDBHelper.Inventory m_updateInventory;
	private List<RefDBHelper.Facade> m_facades;
	private SaveButtonTextEnabler m_txtHandler;
	private ListView m_lstFacades;
	private EditText m_txtInventory;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.amendinventory);

		// setReferences must run first because both loaders use the views it finds, and
		// loadFacades must precede loadInventory because setFacades searches m_facades.
		setReferences();
		loadFacades();
		loadInventory();
	}

	private void loadFacades() {
		if(m_lstFacades != null && ReviewApplication.instance().getDB() != null) {
			// The adapter is given this same list, so an index in m_facades is also the row
			// position in the ListView.
			m_facades = ReviewApplication.instance().getDB().getAllFacades();
			if(m_facades != null) {
				ArrayAdapter<RefDBHelper.Facade> adapter = new ArrayAdapter<RefDBHelper.Facade>(
						this, R.layout.simple_list_item_multiple_choice, m_facades);
				m_lstFacades.setAdapter(adapter);
			}
		}
	}

	private void setReferences() {
		Button btnCancel = (Button)findViewById(R.id.btnCancel);
		btnCancel.setOnClickListener(cancelHandler);

		Button btnSave = (Button)findViewById(R.id.btnSave);
		btnSave.setEnabled(false);
		btnSave.setOnClickListener(saveHandler);

		m_txtInventory = (EditText)findViewById(R.id.txtInventory);
		m_txtHandler = new SaveButtonTextEnabler(m_txtInventory, btnSave);
		m_txtInventory.addTextChangedListener(m_txtHandler);

		m_lstFacades = (ListView)findViewById(R.id.lstFacades);
		m_lstFacades.setItemsCanFocus(false);
		// Multiple-choice mode makes isItemChecked and setItemChecked track each row
		// independently.
		m_lstFacades.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		m_context = this.getApplicationContext();
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.simpledeletemenu, menu);
		return true;
	}



	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		int menuId = item.getItemId();
		switch(menuId){
		case R.id.mnuDelete:
			if(m_updateInventory == null){
				finish();
			} else if(delete()) {
				setResult(RESULT_OK);
				finish();
			}
			ret = true;
			break;
		default:
			ret = super.onOptionsItemSelected(item);
			break;
		}
		return ret;
	}



	private void loadInventory() {
		Intent intent = this.getIntent();
		// Only -1 counts as "no item", so any other value, including 0, is looked up.
		int id = intent.getIntExtra("Id", NO_ITEM_SELECTED);  
		if(id != NO_ITEM_SELECTED && ReviewApplication.instance().getDB() != null) {
			m_updateInventory = ReviewApplication.instance().getDB().getInventoryForUpdate(id);
			if(m_updateInventory != null){
				m_txtInventory.setText(m_updateInventory.name);
				// Runs only after the facade list is loaded, so checked rows line up with the
				// adapter.
				setFacades();
			}
		}
	}



	/**
	 * Returns the checked facades in list order. The result is empty, never null, when none are
	 * checked, also when loadFacades set no adapter.
	 */
	private List<RefDBHelper.Facade> getFacadesFromScreen() {
		List<RefDBHelper.Facade> selectedFacades 
			= new ArrayList<RefDBHelper.Facade>();
		int count = m_lstFacades.getCount();
		if(count > 0) {
			for(int i=0; i<count; i++){
				if(m_lstFacades.isItemChecked(i)){
					selectedFacades.add(
						(RefDBHelper.Facade)m_lstFacades.getItemAtPosition(i));
				}
			}
		}
		return selectedFacades;
	}

	private void setFacades() {
		if(m_updateInventory != null && m_updateInventory.facades != null) {
			for(RefDBHelper.Facade f : m_updateInventory.facades) {
				// indexOf matches through equals; a facade absent from the full list gives -1 and
				// is skipped. For example, with the list [A, B, C] and an inventory holding [C],
				// row 2 is checked.
				int pos = m_facades.indexOf(f);
				if(pos > -1){
					m_lstFacades.setItemChecked(pos, true);
				}
			}
		}
	}

	/**
	 * Called only when m_updateInventory is set. The toast text starts as the failure string,
	 * becomes the exception message with a long duration if the database throws, and becomes the
	 * success string when the database returns true; that boolean is returned.
	 */
	private boolean delete(){
		boolean ret = false;
		int toastLength = Toast.LENGTH_SHORT;
		String toastMessage = this.getApplicationContext().getResources().getString(R.string.strDeleteFail);
		try {
			ret = ReviewApplication.instance().getDB().deleteInventory(m_updateInventory.id);
		} catch (DBException err) {
			Log.e(TAG, err.getMessage());
			toastMessage = err.getMessage();
			toastLength = Toast.LENGTH_LONG;
		} catch (SQLiteException err) {
			Log.e(TAG, err.getMessage());
			toastMessage = err.getMessage();
			toastLength = Toast.LENGTH_LONG;
		}
		if(ret == true){
			toastMessage = this.getApplicationContext().getResources().getString(R.string.strDeleteOK);
		}
		Toast toast = Toast.makeText(this.getApplicationContext(), toastMessage, toastLength);
		toast.show();
		return ret;
	}

	View.OnClickListener cancelHandler = new View.OnClickListener() {
		public void onClick(View v) {
			finish();
		}
	};


	View.OnClickListener saveHandler = new View.OnClickListener() {
		public void onClick(View v) {
			boolean objectSaved = false;
			if(ReviewApplication.instance().getDB() != null){
				String toastMessage = m_context.getResources().getString(R.string.strSaveOK);
				List<RefDBHelper.Facade> selectedFacades;
				int toastLength = Toast.LENGTH_SHORT;
				String name = "";
				int result = Activity.RESULT_OK;
				name = m_txtInventory.getText().toString();
				// Read before the try so the update and insert paths both use the same checked
				// list.
				selectedFacades = getFacadesFromScreen();
				try {
					if(m_updateInventory != null){
						// The loaded object is changed in place before the database call, so it
						// keeps the new name and facades even if saving fails.
						m_updateInventory.facades = selectedFacades;
						m_updateInventory.name = name;
						objectSaved = ReviewApplication.instance().getDB().
								updateInventory(m_updateInventory);
					} else {
						objectSaved = ReviewApplication.instance().getDB().
								insertInventory(name, selectedFacades);
					}
				} catch (DBException err) {
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				} catch (SQLiteException err) {
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				}
				// A caught exception also ends here, and the generic failure text replaces the
				// exception message; only the long duration remains.
				if(objectSaved == false) {
					toastMessage = m_context.getResources().getString(R.string.strSaveFail);
					result = Activity.RESULT_CANCELED;
				}
				Toast toast = Toast.makeText(v.getContext(), toastMessage, toastLength);
				toast.show();
				setResult(result);
			}
			// A failed or skipped save keeps the activity open so the user can retry.
			if(objectSaved == true){
				finish();
			}
		}
	};
}

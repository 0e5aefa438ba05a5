/*
 * Presents every feature from the database helper and supports opening, creating and deleting
 * them. loadFeatures fills m_features and installs a new FeatureAdapter that reads rows from that
 * field. Tapping a row, the edit context item and the create menu item each start AmendFeature for
 * a result, with the feature id under "Id" except when creating. A RESULT_OK return reloads the
 * list. m_selectedFeature holds the row chosen by a tap or long press and is what the context item
 * handler deletes or edits.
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
import com.caltator.reviewwizard.app.RefDBHelper.Feature;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.List;

/**
 * List activity class for presenting a list of all features defined in the database 
 * and supporting managing those features.
 *
 */
public class ViewFeatures extends ListActivity {
	
	/**
	 * Log tag for errors raised during delete.
	 */
	private static final String TAG = "com.caltator.reviewwizard.ViewFeatures";
	/**
	 * Recreated on each reload rather than updated.
	 */
	private FeatureAdapter m_featureAdapter;
	/**
	 * Replaced on every reload; list positions index into it because the adapter wraps it.
	 */
	private List<RefDBHelper.Feature> m_features;
	/**
	 * Reference to the feature selected by the user
	 */
	private RefDBHelper.Feature m_selectedFeature;

	// attach listeners to controls
	AdapterView.OnItemClickListener onItemSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position,
				long id) {
			// The position indexes the list behind the current adapter, picking the tapped
			// feature.
			m_selectedFeature = m_features.get(position);
			Intent featuresIntent = new Intent(ViewFeatures.this, AmendFeature.class);
			featuresIntent.putExtra("Id", m_selectedFeature.id);
			// Request code 0 is shared by all launches; onActivityResult reloads on RESULT_OK
			// without checking it.
			startActivityForResult(featuresIntent, 0);
		}
	};
	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refdatalist);
        
        setReferences();
        // Needed before any tap or long press, as both handlers read m_features, which is null
        // until this runs.
        loadFeatures();
		registerForContextMenu(getListView());
	}


	private void setReferences() {
		getListView().setOnItemClickListener(onItemSelected);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.featuresmenu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// True reports the create item as handled; any other item falls through to the superclass.
		boolean returnValue = true;
		switch (item.getItemId()) {
		case R.id.mnuCreateFeature:
			createFeature();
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
		inflater.inflate(R.menu.featuremenu, menu);

		// Only a row long press supplies AdapterContextMenuInfo; without it the header is not set
		// and the previous selection is kept.
		if (menuInfo instanceof AdapterContextMenuInfo) {
			AdapterContextMenuInfo info = (AdapterContextMenuInfo)menuInfo;

			// Saved so onContextItemSelected, which gets no position, knows which feature to act
			// on.
			m_selectedFeature = m_features.get(info.position);
			menu.setHeaderTitle(m_selectedFeature.name);
			menu.setHeaderIcon(R.drawable.expand);
		}
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Left false when no feature is selected, so the event is not consumed.
		boolean returnValue = false;
		if (m_selectedFeature != null) {
			switch (item.getItemId()) {			
			case R.id.mnuEditFeature:
				Intent featuresIntent = new Intent(ViewFeatures.this, AmendFeature.class);
				featuresIntent.putExtra("Id", m_selectedFeature.id);
				startActivityForResult(featuresIntent, 0);
				returnValue = true;
				break;
				
			case R.id.mnuDeleteFeature:
				boolean ok = false;
				// Starts as a short generic failure toast, which is shown if deleteFeature returns
				// false without throwing.
				int toastLength = Toast.LENGTH_SHORT;
				String toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);
				try {
					ok = (ReviewApplication.instance().getDB().deleteFeature(m_selectedFeature.id));
				} catch (DBException err) {
					// On either exception its message becomes a long toast; ok stays false, so the
					// list is not reloaded.
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				} catch (SQLiteException err) {
					Log.e(TAG, err.getMessage());
					toastMessage = err.getMessage();
					toastLength = Toast.LENGTH_LONG;
				}
				
				// Example: deleteFeature returns true, so the success text replaces the default,
				// the list reloads without that feature, and a short toast appears.
				if (ok) {
					toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK);
					// refresh features displayed
					loadFeatures();
				}
				
				Toast toast = Toast.makeText(getApplicationContext(), 
						toastMessage, 
						toastLength);
				toast.show();
				
				// The delete item is marked handled whatever the outcome.
				returnValue = true;
				break;
			default:
				returnValue = super.onContextItemSelected(item);
			}			
		}
		return returnValue;
	}

	/**
	 * Open new activity for creating a feature
	 */
	private void createFeature() {
		Intent featuresIntent = new Intent(ViewFeatures.this, AmendFeature.class);
		// No "Id" extra is sent here, which is what separates creating from editing.
		startActivityForResult(featuresIntent, 0);
	}
	
	private void loadFeatures() {
		// reload features from the database
		m_features = ReviewApplication.instance().getDB().getAllFeatures();
		// The constructor passes m_features to ArrayAdapter, so it must be assigned on the line
		// above first.
		m_featureAdapter = new FeatureAdapter(ViewFeatures.this, 
				R.layout.refdatarow);
		setListAdapter(m_featureAdapter);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Results other than RESULT_OK leave the list unchanged; a reload also needs the database
		// helper to exist.
		if (resultCode == Activity.RESULT_OK && 
				ReviewApplication.instance().getDB() != null) { 
			// refresh display
			loadFeatures();		
		}
	}
	
	class FeatureAdapter extends ArrayAdapter<Feature> {
		
		public FeatureAdapter(Context context,
				int txtResourceId) {
			// ArrayAdapter takes its count from this list, and getView reads the same field by
			// position.
			super(context, txtResourceId, m_features);
		}
		
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View featureView = convertView;
			// A recycled row is reused when given; otherwise a new one is inflated.
			if (featureView == null) {
				LayoutInflater inflater = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				featureView = inflater.inflate(R.layout.refdatarow, null);
			}
			Feature feature = m_features.get(position);
			if (feature != null) {
				TextView txtId = (TextView) featureView.findViewById(R.id.lblId);
				TextView txtName = (TextView) featureView.findViewById(R.id.lblName);
				// Either label may be absent without failing; an id such as 3 appears as "3".
				if (txtId != null)
					txtId.setText(Integer.toString(feature.id));
				if (txtName != null)
					txtName.setText(feature.name);
			}
			return featureView;
		}
	}
    
}

/*
 * Edits one feature name. When started with a positive "Id" extra and the application database is
 * available, the activity loads that feature and prefills the text field, so Save updates it;
 * otherwise Save inserts a new feature. Save and Delete each show a toast with the outcome, set
 * RESULT_OK on success and close the activity only when the database call reports success. The
 * Delete menu item just closes the activity when no feature was loaded.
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

public class AmendFeature extends Activity {

	private static final String TAG = "com.caltator.reviewwizard.AmendFeature";
	private Context m_context;
	private RefDBHelper.Feature m_updateFeature;
	private SaveButtonTextEnabler m_txtHandler;
    private EditText m_txtFeature;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amendfeature);
        
        Button btnCancel = (Button)findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(cancelHandler);
        
        Button btnSave = (Button)findViewById(R.id.btnSave);
        // Save starts disabled; the SaveButtonTextEnabler built from the field and this button is
        // registered below to react to text changes.
        btnSave.setEnabled(false);
        btnSave.setOnClickListener(saveHandler);
        
        EditText txtFeature = (EditText)findViewById(R.id.txtFeature);
        m_txtHandler = new SaveButtonTextEnabler(txtFeature, btnSave);
        txtFeature.addTextChangedListener(m_txtHandler);
        
        m_txtFeature = (EditText)findViewById(R.id.txtFeature);
        
        Intent intent = this.getIntent();
		// A missing extra yields -1, and the check below requires a value above zero, so both -1
		// and 0 mean a new feature.
		int featureId = intent.getIntExtra("Id", -1);
    	if(featureId > 0 
    			&& ReviewApplication.instance().getDB() != null){
    		m_updateFeature = ReviewApplication.instance().getDB().getFeature(featureId);
    	}
    	// m_updateFeature stays null when the lookup finds nothing, which sends Save down the
    	// insert path.
    	if(m_updateFeature != null && m_txtFeature != null){
			m_txtFeature.setText(m_updateFeature.name);
    	}
    	
    	// saveHandler reads its toast strings through this application context.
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
	    		// With no loaded feature there is nothing to delete, so the activity closes
	    		// without setting a result.
	    		if(m_updateFeature == null){
	    			finish();
	    		} else if(deleteFeature()) {
	    			setResult(Activity.RESULT_OK);
	    			finish();
	    		}
	    		// The item counts as handled whether or not the delete succeeded.
	    		ret = true;
	    		break;
	    	default:
	    		ret = super.onOptionsItemSelected(item);
	    		break;
		}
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
	      // Without a database nothing happens: no toast, no result, and the activity stays open.
	      if(ReviewApplication.instance().getDB() != null){
	    	  String toastMessage = m_context.getResources().getString(R.string.strSaveOK);
	    	  int toastLength = Toast.LENGTH_SHORT;
	    	  String featureName = "";
	    	  int result = Activity.RESULT_OK;
	    	  featureName = m_txtFeature.getText().toString();
	    	  try {
		    	  if(m_updateFeature != null){
		    		  objectSaved = ReviewApplication.instance().getDB().
			    			updateFeature(m_updateFeature.id, featureName);
		    	  } else {
		    		  objectSaved = ReviewApplication.instance().getDB().
		    			insertFeature(m_txtFeature.getText().toString());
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
	    	  // A caught exception leaves objectSaved false, so the generic failure text replaces
	    	  // the exception message; only the long toast length set in the catch remains.
	    	  if(objectSaved == false) {
	    		  toastMessage = m_context.getResources().getString(R.string.strSaveFail);
	    		  result = Activity.RESULT_CANCELED;
	    	  }
	    	  Toast toast = Toast.makeText(v.getContext(), toastMessage, toastLength);
	    	  toast.show();
	    	  // The result is set before finish so the caller receives RESULT_OK or
	    	  // RESULT_CANCELED.
	    	  setResult(result);
	      }
	      if(objectSaved == true){
	    	  finish();
	      }
	    }
	  };

	/**
	 * Called only when m_updateFeature is set. The toast text starts as the delete-failure string,
	 * becomes the exception message with a long duration if the database throws, and becomes the
	 * success string when the database reports true; that same boolean is returned.
	 */
	private boolean deleteFeature(){
		boolean ret = false;
		int toastLength = Toast.LENGTH_SHORT;
		String toastMessage = this.getApplicationContext().getResources().getString(R.string.strDeleteFail);
		try {
  			ret = ReviewApplication.instance().getDB().deleteFeature(m_updateFeature.id);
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
}

/*
 * Activity that creates, renames or deletes a category. onCreate reads an "Id" extra; a positive
 * id loads that category and prefills the name, otherwise saving inserts a new one. The save
 * button starts disabled and is handed, with the name field, to SaveButtonTextEnabler, which is
 * registered as that field's text watcher. Saving toasts the outcome, sets RESULT_OK or
 * RESULT_CANCELED, and closes the screen only on success; the menu's delete closes with RESULT_OK
 * only when the delete succeeds.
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

/**
 * This class is used to add/edit/delete a category from the system
 */
public class AmendCategory  extends Activity{
    private EditText m_txtCategory;
    private SaveButtonTextEnabler m_txtHandler;
    /**
     * Assigned at the end of onCreate; the save handler reads it, which works because clicks
     * arrive only after onCreate has finished.
     */
    private Context m_context;

    // If updating/deleting an existing category, this will store it
    private RefDBHelper.Category m_updateCategory;

    private final static String TAG = "com.caltator.reviewwizard.AmendCategory";

    /**
     * This will store the supplied category in the database.
     */
    View.OnClickListener saveHandler = new View.OnClickListener() {
            public void onClick(View v) {
                String toastMessage;
                int toastLength = Toast.LENGTH_SHORT;
                boolean ok=false;

                // With no database the click does nothing: no toast, no result and the screen
                // stays open.
                if (ReviewApplication.instance().getDB() != null) {
                    toastMessage = m_context.getResources().getString(R.string.strSaveOK);
                    String categoryName = m_txtCategory.getText().toString();
                    
                    // A thrown DBException or SQLiteException leaves ok false, so it ends up as a
                    // failed save below.
                    try {
                        if (m_updateCategory != null) {
                            ok = ReviewApplication.instance().getDB().updateCategory(m_updateCategory.id, categoryName);
                        }
                        else {
                            ok = ReviewApplication.instance().getDB().insertCategory(m_txtCategory.getText().toString());
                        }
                    }
                    catch (DBException err) {
                        Log.e(TAG, err.getMessage());
                        toastMessage = err.getMessage();
                        toastLength = Toast.LENGTH_LONG;
                    }
                    catch (SQLiteException err) {
                        Log.e(TAG, err.getMessage());
                        toastMessage = err.getMessage(); // TODO: Improve error
                        toastLength = Toast.LENGTH_LONG;
                    }
                    
                    int result = Activity.RESULT_OK;

                    // Any failure, including a caught exception, replaces the message with the
                    // generic save-failed text, so the exception message only reaches the log
                    // while the toast keeps the long duration.
                    if (!ok) {
                        toastMessage = m_context.getResources().getString(R.string.strSaveFail);
                        result = Activity.RESULT_CANCELED;
                    }

                    Toast toast = Toast.makeText(v.getContext(), toastMessage, toastLength);
                    toast.show();
                    setResult(result);
                }

                // On failure the screen stays open so the user can edit the name and try again.
                if (ok) { // Return to the previous activity
                    finish();
                }
            }
        };

    View.OnClickListener cancelHandler = new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        };


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.amendcategory);

        Button cancel = (Button) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(cancelHandler);

        Button save = (Button) findViewById(R.id.btnSave);
        save.setEnabled(false);
        save.setOnClickListener(saveHandler);

        EditText txtCategory = (EditText) findViewById(R.id.txtCategory);
        m_txtHandler = new SaveButtonTextEnabler(txtCategory, save);
        txtCategory.addTextChangedListener(m_txtHandler);

        m_txtCategory = (EditText) findViewById(R.id.txtCategory);

        // See whether we're updating an existing category
        Intent intent = getIntent();
        // Defaults to -1, and only ids above zero are looked up, so a missing, zero or negative id
        // means a new category.
        int categoryId = intent.getIntExtra("Id", -1);

        if (categoryId > 0) {
            if (ReviewApplication.instance().getDB() != null) {
                m_updateCategory = ReviewApplication.instance().getDB().getCategory(categoryId);
            }
        }

        if (m_updateCategory != null) {
            if (m_txtCategory != null) {
                m_txtCategory.setText(m_updateCategory.name);
            }
        }

        // Application context is used for resource strings in the save handler.
        m_context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simpledeletemenu, menu);
 
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal = false;

        switch (item.getItemId()) {
        case R.id.mnuDelete:
            retVal = true;
            // With nothing to delete the screen just closes, without setting a result.
            if (m_updateCategory == null) {
                finish();
            }
            else {
                // On a failed delete the screen stays open; deleteCategory has already shown why.
                if (deleteCategory()) { // Delete was successful. Return to the caller and CONFIRM the change
                    setResult(Activity.RESULT_OK);
                    finish();
                }    
            }
            break;
        default:
            retVal = super.onOptionsItemSelected(item);
            break;
        }

        return retVal;
    }
 
    /**
     * Delete the selected category
     */
    private boolean deleteCategory() {
        boolean ok=false;
        String toastMessage;
        int toastLength = Toast.LENGTH_SHORT;

        // Starts with the failure text; only success replaces it with the OK text.
        toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);

        try {
            // Only reached when m_updateCategory is non-null, as onOptionsItemSelected checks
            // first.
            ok = ReviewApplication.instance().getDB().deleteCategory(m_updateCategory.id);
        }
        catch (DBException err) {
            Log.e(TAG, err.getMessage());
            // Unlike save, an exception message here reaches the toast, because only success
            // overwrites toastMessage.
            toastMessage = err.getMessage();
            toastLength = Toast.LENGTH_LONG;
        }
        catch (SQLiteException err) {
            Log.e(TAG, err.getMessage());
            toastMessage = err.getMessage(); // TODO: Improve error
            toastLength = Toast.LENGTH_LONG;
        }

        if (ok) {
            toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK);
        }

        Toast toast = Toast.makeText(getApplicationContext(), toastMessage, toastLength);
        toast.show();
        
        return ok;
    }
}

/*
 * Activity that creates, edits or deletes a facade, holding its name, a sequence number and a
 * summary flag. onCreate reads an "Id" extra; a positive id loads that facade and prefills the
 * name, sequence and checkbox, otherwise saving inserts a new facade. The save button starts
 * disabled and is handed, with the name field only, to SaveButtonTextEnabler as that field's text
 * watcher. Saving stores the checkbox as type 1 when checked and 0 otherwise, toasts the outcome,
 * sets the activity result and closes only on success; the menu's delete closes with RESULT_OK
 * only when it succeeds.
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
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

public class AmendFacade extends Activity
{
    private EditText m_txtFacade;
    private EditText m_txtSeq;
    /**
     * Checked means a summary facade, stored as type 1; AddFacadeDialog shows these bold and
     * allows only one per review.
     */
    private CheckBox m_optSummary;

    private SaveButtonTextEnabler m_txtHandler;
    /**
     * Assigned at the end of onCreate and used by the save handler for resource strings.
     */
    private Context m_context;

    // If updating/deleting an existing facade, this will store it
    private RefDBHelper.Facade m_updateFacade;

    private final static String TAG = "com.caltator.reviewwizard.AmendFacade";

    /**
     * This will store the supplied facade in the database.
     * The facade type is 1 for a summary facade, 0 otherwise.
     */
    View.OnClickListener saveHandler = new View.OnClickListener() {
            public void onClick(View v) {
                String toastMessage;
                int toastLength = Toast.LENGTH_SHORT;
                boolean ok=false;

                // With no database the click does nothing: no toast, no result and the screen
                // stays open.
                if (ReviewApplication.instance().getDB() != null) {
                    String facadeName = m_txtFacade.getText().toString();
                    toastMessage = m_context.getResources().getString(R.string.strSaveOK);
                    
                    try {
                        if (m_updateFacade != null) {
                            // The sequence field must hold a whole number. Integer.parseInt throws
                            // NumberFormatException on empty or non-numeric text, and nothing is saved.
                            ok = ReviewApplication.instance().getDB().updateFacade(m_updateFacade.id, facadeName, 
                                                                                   m_optSummary.isChecked() ? 1 : 0,
                                                                                   Integer.parseInt(m_txtSeq.getText().toString()));
                        }
                        else {
                            // The insert path parses the sequence the same way, so an empty or
                            // non-numeric sequence also fails here.
                            ok = ReviewApplication.instance().getDB().insertFacade(m_txtFacade.getText().toString(),
                                                                                   m_optSummary.isChecked() ? 1 : 0,
                                                                                   Integer.parseInt(m_txtSeq.getText().toString()));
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
                    catch (NumberFormatException err) {
                        Log.e(TAG, err.getMessage());
                        toastLength = Toast.LENGTH_LONG;
                    }
                    
                    int result = Activity.RESULT_OK;

                    // Any failure replaces the message with the save-failed text, so caught
                    // exception messages only reach the log.
                    if (!ok) {
                        toastMessage = m_context.getResources().getString(R.string.strSaveFail);
                        result = Activity.RESULT_CANCELED;
                    }

                    Toast toast = Toast.makeText(v.getContext(), toastMessage, toastLength);
                    toast.show();
                    setResult(result);
                }

                // On failure the screen stays open with the entered values for another attempt.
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
        setContentView(R.layout.amendfacade);

        Button cancel = (Button) findViewById(R.id.btnCancel);
        cancel.setOnClickListener(cancelHandler);

        Button save = (Button) findViewById(R.id.btnSave);
        save.setEnabled(false);
        save.setOnClickListener(saveHandler);

        EditText txtFacade = (EditText) findViewById(R.id.txtFacade);
        // Only the name field is watched, so the sequence can still be empty when save is pressed.
        m_txtHandler = new SaveButtonTextEnabler(txtFacade, save);
        txtFacade.addTextChangedListener(m_txtHandler);

        m_txtFacade = (EditText) findViewById(R.id.txtFacade);
        m_txtSeq = (EditText) findViewById(R.id.txtSeq);
        m_optSummary = (CheckBox) findViewById(R.id.optSummary);

        // See whether we're updating an existing facade
        Intent intent = getIntent();
        // Defaults to -1, and only ids above zero are looked up, so a missing or non-positive id
        // means a new facade.
        int facadeId = intent.getIntExtra("Id", -1);

        if (facadeId > 0) {
            if (ReviewApplication.instance().getDB() != null) {
                m_updateFacade = ReviewApplication.instance().getDB().getFacade(facadeId);
            }
        }

        if (m_updateFacade != null) {
            if (m_txtFacade != null) {
                m_txtFacade.setText(m_updateFacade.name);
                m_txtSeq.setText(Integer.toString(m_updateFacade.seq));
                // Type 1 maps back to a checked box, matching the 1 or 0 the save handler writes.
                m_optSummary.setChecked(m_updateFacade.type == 1);
            }
        }

        m_context = getApplicationContext();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.simpledeletemenu, menu);
 
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retVal = false;

        switch (item.getItemId()) {
        case R.id.mnuDelete:
            retVal = true;
            // With nothing to delete the screen just closes, without setting a result.
            if (m_updateFacade == null) {
                finish();
            }
            else {
                // On a failed delete the screen stays open; deleteFacade has already toasted the
                // reason.
                if (deleteFacade()) { // Delete was successful. Return to the caller and CONFIRM the change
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
     * Delete the selected facade
     */
    private boolean deleteFacade() {
        boolean ok=false;
        String toastMessage;
        int toastLength = Toast.LENGTH_SHORT;

        // Starts with the failure text; only a successful delete replaces it with the OK text.
        toastMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);

        try {
            // Only reached when m_updateFacade is non-null, as onOptionsItemSelected checks first.
            ok = ReviewApplication.instance().getDB().deleteFacade(m_updateFacade.id);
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

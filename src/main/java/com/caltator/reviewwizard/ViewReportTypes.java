/*
 * Lists the report types held in the reference database and lets the user create, edit or delete
 * them. onCreate takes the database helper from the application object, loads the list and
 * registers the long-press menu. Tapping a row or choosing Edit opens AmendReportType with the
 * row's id under the "Id" extra, while the options-menu create action opens it without one.
 * m_selectedReportType is shared between the row tap, the context-menu header and
 * onContextItemSelected. A RESULT_OK from AmendReportType reloads the list.
 */
package com.caltator.reviewwizard;

import android.app.Application;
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
import android.widget.ArrayAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.RefDBHelper.ReportType;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.List;

public class ViewReportTypes extends ListActivity
{
	private static final String TAG = "com.caltator.reviewwizard.ViewReportTypes";
	/**
	 * Rebuilt on every reload, because it wraps the list object that m_reportTypes pointed to when
	 * it was built.
	 */
	private ReportTypeAdapter m_reportTypeAdapter;
	/**
	 * Row order here is the adapter's order, so list positions index straight into it.
	 */
	private List<ReportType> m_reportTypes;
	private RefDBHelper m_db;
	private ReportType m_selectedReportType;
	
	@Override
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.refdatalist);
        // Must run before loadReportTypes, which queries m_db.
        setDB();
        setReferences();
        loadReportTypes();
        registerForContextMenu(getListView());
    }
	private void setReferences()
	{
		getListView().setOnItemClickListener(onItemSelected);
	}
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.reporttypesmenu, menu);
	    return true;
	}
    @Override
    public boolean onOptionsItemSelected(MenuItem item) 
    {
        boolean blnReturn;
        switch (item.getItemId()) 
        {
        	case R.id.mnuCreateReportType:
        		createReportType();
        		blnReturn = true;
        		break;
        	default:
        		blnReturn = super.onOptionsItemSelected(item);
        }
        return blnReturn;
    }
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) 
    {
        super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.reporttypemenu, menu);
        if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
        {
        	// The menu position indexes m_reportTypes directly, which is valid because the adapter
        	// was built over this same list.
        	m_selectedReportType = m_reportTypes.get(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        	menu.setHeaderTitle(m_selectedReportType.name);
        	menu.setHeaderIcon(R.drawable.expand);
        }
    }
    @Override
    public boolean onContextItemSelected(MenuItem item) 
    {
        boolean blnReturn = false;
        Intent reportTypeIntent;
        // A menu opened without adapter info leaves no selection, so the method returns false
        // without acting.
        if (m_selectedReportType != null)
        {
	        switch (item.getItemId()) 
	        {
	            case R.id.mnuEditReportType:	            	
	            	reportTypeIntent = new Intent(this, AmendReportType.class);
					reportTypeIntent.putExtra("Id", m_selectedReportType.id);
					startActivityForResult(reportTypeIntent, 0);
					blnReturn = true;
					break;
	            case R.id.mnuDeleteReportType:
	            	boolean blnResult = false;
	            	// Defaults give a short failure toast; for example, if deleteReportType
	            	// returns false without throwing, the user sees strDeleteFail briefly.
	            	int intDisplayTime = Toast.LENGTH_SHORT;
	                String strMessage = getApplicationContext().getResources().getString(R.string.strDeleteFail);
	            	try 
	            	{
	                    blnResult = m_db.deleteReportType(m_selectedReportType.id);
                    } 
	            	catch (DBException err) 
                    {
	            		Log.e(TAG, err.getMessage());
                    	strMessage = err.getMessage();
                    	// Errors show the exception text for longer than the plain outcome
                    	// messages.
                    	intDisplayTime = Toast.LENGTH_LONG;
                    } 
                    catch (SQLiteException err) 
                    {
                    	Log.e(TAG, err.getMessage());
                    	strMessage = err.getMessage();
                    	intDisplayTime = Toast.LENGTH_LONG;
                    }	            	
                    // Only a confirmed delete swaps in the success text and refreshes the list; a
                    // failure leaves the rows as they were.
                    if (blnResult)	            		
                    {
                        strMessage = getApplicationContext().getResources().getString(R.string.strDeleteOK);
	            		loadReportTypes();
                    }
	            	Toast toast = Toast.makeText(getApplicationContext(), strMessage, intDisplayTime);
                    toast.show();
                    blnReturn = true;
	            	break;
	            default:
	            	blnReturn = super.onContextItemSelected(item);
	            	break;
	        }
        }
        return blnReturn;
    }
    private void createReportType()
    {
    	Intent reportTypesIntent = new Intent(this, AmendReportType.class);
		startActivityForResult(reportTypesIntent, 0);
    }
    private void loadReportTypes()
    {
		// A new list needs a new adapter, since the adapter keeps the list it was constructed
		// with.
		m_reportTypes = m_db.getAllReportTypes();
		m_reportTypeAdapter = new ReportTypeAdapter(this, R.layout.refdatarow);
		setListAdapter(m_reportTypeAdapter);
    }
	private void setDB()
	{
    	Application app = getApplication();
        // m_db stays null for any other application class; onActivityResult checks for that before
        // reloading.
        if (app instanceof ReviewApplication)
        	m_db = ((ReviewApplication) app).getDB();
	}
    AdapterView.OnItemClickListener onItemSelected = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int position, long id) 
		{
			m_selectedReportType = m_reportTypes.get(position);
			Intent reportTypesIntent = new Intent(ViewReportTypes.this, AmendReportType.class);
			reportTypesIntent.putExtra("Id", m_selectedReportType.id);
			startActivityForResult(reportTypesIntent, 0);			
		}
	}; 
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The request code is always 0 here, so only the result code matters: cancelling
		// AmendReportType leaves the list untouched.
		if (resultCode == RESULT_OK)
		{
			if (m_db != null)
			{
				loadReportTypes();
			}
		}
	}
    class ReportTypeAdapter extends ArrayAdapter<ReportType>
    { 
        public ReportTypeAdapter(Context context, int textViewResourceId)
        { 
            super(context, textViewResourceId, m_reportTypes); 
        } 
        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        { 
        	// Reuses the recycled row view when given one and inflates refdatarow only when none
        	// is available.
        	View v = convertView; 
            if (v == null) 
            { 
                LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
                v = vi.inflate(R.layout.refdatarow, null); 
            } 
            // The row data comes from m_reportTypes rather than getItem, which gives the same
            // result because the adapter wraps that list.
            ReportType rt = m_reportTypes.get(position); 
            if (rt != null) 
            { 
                TextView txtId = (TextView) v.findViewById(R.id.lblId); 
                TextView txtName = (TextView) v.findViewById(R.id.lblName); 
                if (txtId != null) 
                	txtId.setText(Integer.toString(rt.id));
                if (txtName != null) 
                	txtName.setText(rt.name);
            } 
            return v; 
        }
    }  
}

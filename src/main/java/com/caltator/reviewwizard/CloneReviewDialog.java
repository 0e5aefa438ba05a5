/*
 * Dialog in which the user checks any number of option entries and one report type, both lists
 * supplied by a Response callback, and returns the choices through that callback. onCreate binds
 * the views, takes the database from the application, loads both lists from the responder, and
 * sets whether Select is enabled; every row click in either list re-runs that check. Select passes
 * each checked option to add in list order, then the report type, then calls ok; Cancel calls
 * cancel. Both then dismiss the dialog.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.ArrayList;
import java.util.List;

public class CloneReviewDialog extends Dialog {

	public static interface Response {
		public List<CloneReviewDialog.Entry> getOptions();
		public List<CloneReviewDialog.Entry> getReportTypes();
		public void add(CloneReviewDialog.Entry item);
		public void setReportType(CloneReviewDialog.Entry item);
		public void ok();
		public void cancel();
		public String getTitle();
	}

	/**
	 * toString returns value, which is the text ArrayAdapter shows for each row.
	 */
	public static class Entry {
		int id;
		String value;
		public String toString() {
			return this.value;
		}
	}

	RefDBHelper m_db;
	Button m_btnSelect;
	Button m_btnCancel;
	ListView m_lstOptions;
	ListView m_lstReportTypes;
	Response m_responder;
	Context m_context;
	ReviewApplication m_app;
	List<CloneReviewDialog.Entry> m_options;
	List<CloneReviewDialog.Entry> m_reportTypes;

	public CloneReviewDialog(Context context, 
			CloneReviewDialog.Response responder,
			ReviewApplication app){
		super(context);
		m_responder = responder;
		m_context = context;
		m_app = app;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.clonereview);

		setReferences();
		setDB();
		load();
		enableSave();
	}

	private void setReferences() {
		m_btnSelect = (Button)findViewById(R.id.btnSelect);
		m_btnSelect.setOnClickListener(selectClicked);
		m_btnCancel = (Button)findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(cancelClicked);
		m_lstOptions = (ListView)findViewById(R.id.lstOptions);
		m_lstOptions.setItemsCanFocus(false);
		m_lstOptions.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		m_lstReportTypes = (ListView)findViewById(R.id.lstReportTypes);
		m_lstReportTypes.setOnItemClickListener(onItemSelected);
		m_lstOptions.setOnItemClickListener(onItemSelected);
		// setReferences and load call the responder with no null check, so a responder is needed
		// when the dialog is created.
		this.setTitle(m_responder.getTitle());
	}

	private void setDB() {
		m_db = m_app.getDB();
	}

	/**
	 * Shared by both lists, so checking or unchecking any row recomputes whether Select is
	 * enabled.
	 */
	AdapterView.OnItemClickListener onItemSelected = new AdapterView.OnItemClickListener() {
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) {
			enableSave();
		}
	};

	View.OnClickListener selectClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(m_responder != null){
				int count;
				count = m_lstOptions.getAdapter().getCount();
				for(int i=0; i<count; i++){
					if(m_lstOptions.isItemChecked(i)){
						m_responder.add((CloneReviewDialog.Entry)m_lstOptions.getItemAtPosition(i));
					}
				}
				CloneReviewDialog.Entry reportType 
					= m_reportTypes.get(m_lstReportTypes.getCheckedItemPosition());
				m_responder.setReportType(reportType);
				m_responder.ok();
			}
			dismiss();
		}
	};

	View.OnClickListener cancelClicked = new View.OnClickListener() {
		public void onClick(View v) {
			if(m_responder != null){
				m_responder.cancel();
			}
			dismiss();
		}
	};

	private void load() {
		m_options = m_responder.getOptions();
		// The adapters get copies of the responder's lists, so later changes to those lists do not
		// change the displayed rows.
		ArrayList<CloneReviewDialog.Entry> lstOptions 
			= new ArrayList<CloneReviewDialog.Entry>(m_options); 
		ArrayAdapter<CloneReviewDialog.Entry> adapter = new ArrayAdapter<CloneReviewDialog.Entry>(
				m_context, R.layout.simple_list_item_multiple_choice, 
				lstOptions);
		m_lstOptions.setAdapter(adapter);
		
		m_reportTypes = m_responder.getReportTypes();
		ArrayList<CloneReviewDialog.Entry> lstReportTypes 
			= new ArrayList<CloneReviewDialog.Entry>(m_reportTypes);
		ArrayAdapter<CloneReviewDialog.Entry> adapterRT = new ArrayAdapter<CloneReviewDialog.Entry>(
				m_context, R.layout.simple_list_item_single_choice,
				lstReportTypes);
		m_lstReportTypes.setAdapter(adapterRT);
	}

	/**
	 * Select is enabled only when at least one option is checked and a report type is checked. For
	 * example, with two options checked but no report type, the position is -1 and Select stays
	 * disabled.
	 */
	private void enableSave() {
		boolean optionClicked = false;
		int count = m_lstOptions.getAdapter().getCount();
		
		for(int i=0; i< count; i++){
			if(m_lstOptions.isItemChecked(i)){
				optionClicked = true;
				break;
			}
		}

		if(m_lstReportTypes.getCheckedItemPosition() >= 0
				&& optionClicked == true){
			m_btnSelect.setEnabled(true);
		} else {
			m_btnSelect.setEnabled(false);
		}
	}
}

/*
 * Single-choice picker whose choices, preselected value, description text and result all come from
 * the responder. onCreate wires the views, fills the list from getChoices and then checks the
 * first choice whose val equals getDefault. Select passes the checked SelectItem to setChoice
 * before ok, Cancel calls cancel, and both dismiss the dialog.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.List;

public class SelectItemDialog extends Dialog {

	Response m_responder;
	Context m_context;
	ArrayAdapter<SelectItem> m_choices;
	ListView m_lstItems;
	Button m_btnSelect;
	Button m_btnCancel;
	
	/**
	 * The ArrayAdapter shows each row through toString, so display is the visible text, while val
	 * is what getDefault is compared against.
	 */
	public static class SelectItem {

		String display;
		int val;
				
		@Override
		public String toString() {
			return display;
		}

	}
	
	public SelectItemDialog(Context context, Response responder, ReviewApplication app) {
		
		super(context);
		m_responder = responder;
		m_context = context;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectitem);
		
		setReferences();
		loadChoices();
		setDefault();
	}
	
	/**
	 * Must run after loadChoices because it reads m_choices; if no val matches, nothing is
	 * checked, and Select then skips setChoice but still calls ok.
	 */
	private void setDefault() {

		if (m_responder == null) return;
		int defaultChoice = m_responder.getDefault();
		
		for (int i=0;i<m_choices.getCount();i++) {
			if (defaultChoice == m_choices.getItem(i).val) {
				m_lstItems.setItemChecked(i, true);
				break;
			}
		}
		
	}
	
	
	private void setReferences() {
	
		m_btnSelect = (Button)findViewById(R.id.btnSelect);
		m_btnSelect.setOnClickListener(selectClicked);
		m_btnCancel = (Button)findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(cancelClicked);
		m_lstItems = (ListView)findViewById(R.id.lstItems);
		m_lstItems.setItemsCanFocus(false);
		m_lstItems.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		setTitle(m_context.getResources().getString(R.string.strSelect));
		
		TextView descr = ((TextView)findViewById(R.id.lblDescription));
		// The layout's own description text stays when the responder returns null.
		if (m_responder.getDescription() != null)
			descr.setText(m_responder.getDescription());
	}

	View.OnClickListener selectClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
						
			if (m_responder != null) {
				int checked = m_lstItems.getCheckedItemPosition();
				// NOTHING CHECKED: NO CHOICE TO PASS ON
				if (checked != ListView.INVALID_POSITION)
					m_responder.setChoice(m_choices.getItem(checked));
				m_responder.ok();
			}
			
			dismiss();
			
		}
		
	};

	View.OnClickListener cancelClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			
			if (m_responder != null) {
				m_responder.cancel();
			}
			
			dismiss();
			
		}
		
	};	

	private void loadChoices() {
		// The responder's list is handed straight to the adapter, and positions in it are the row
		// indexes used by setDefault and selectClicked.
		m_choices = new ArrayAdapter<SelectItem>(m_context, R.layout.simple_list_item_single_choice, m_responder.getChoices());
		m_lstItems.setAdapter(m_choices);
	}
	
	
	public interface Response {
		
		public void ok();
		public void cancel();
		public int getDefault();
		public String getDescription();
		public List<SelectItem> getChoices();
		public void setChoice(SelectItem choice);
		
	}
	
}

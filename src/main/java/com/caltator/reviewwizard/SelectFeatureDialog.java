/*
 * Shows every feature from the database, plus any the responder already holds that the database
 * lacks, as one multiple-choice list sorted with FeatureSortByName, with the responder's current
 * features prechecked. onCreate builds the views and then loads the list, so the responder's
 * selections are read once, before any click. On Select, each checked row is passed to addFeature
 * in list order and then ok is called; Cancel calls cancel; both dismiss the dialog. With a null
 * responder nothing is prechecked and the buttons only dismiss.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.RefDBHelper.Feature;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewFeature;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SelectFeatureDialog extends Dialog {

	Response m_responder;
	Context m_context;
	ViewFeatures.FeatureAdapter m_featureAdapter;
	List<Feature> m_features;
	ListView m_lstFeatures;
	Button m_btnSelect;
	Button m_btnCancel;
	
	public SelectFeatureDialog(Context context, Response responder, ReviewApplication app) {
		
		super(context);
		m_responder = responder;
		m_context = context;
		
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.selectitem);
		setReferences();
		loadFeatures();
	}
	
	private void setReferences() {
	
		m_btnSelect = (Button)findViewById(R.id.btnSelect);
		m_btnSelect.setOnClickListener(selectClicked);
		m_btnCancel = (Button)findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(cancelClicked);
		m_lstFeatures = (ListView)findViewById(R.id.lstItems);
		m_lstFeatures.setItemsCanFocus(false);
		// Multiple choice mode is what lets isItemChecked in selectClicked and setItemChecked in
		// loadFeatures track several rows at once.
		m_lstFeatures.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		
		setTitle(m_context.getResources().getString(R.string.strAddFeatures));

	}

	View.OnClickListener selectClicked = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
						
			if (m_responder != null) {

				// Walks every adapter row rather than only the visible ones, so checked rows
				// scrolled off screen are still sent.
				int count = m_lstFeatures.getAdapter().getCount();
				for (int i=0;i<count;i++) {
					if (m_lstFeatures.isItemChecked(i)) {
						m_responder.addFeature((Feature)m_lstFeatures.getItemAtPosition(i));
					}
				}
				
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

	
	private void loadFeatures() {
		List<Feature> features = ReviewApplication.instance().getDB().getAllFeatures();
		
		Map<Integer,Feature> mapFeatures = new HashMap<Integer,Feature>();
		for (Feature f:features) {
			mapFeatures.put(f.id, f);
		}

		// IF RESPONDER HAS FEATURES NOT DEFINED IN ROOT, ADD THEM. WITHOUT A RESPONDER NONE ARE SET.
		List<ReviewFeature> alreadySet = m_responder != null ? m_responder.getSelectedFeatures() : new ArrayList<ReviewFeature>();
		// A feature built from the responder overwrites a database feature with the same id, so
		// each id appears once; database ids 1 and 2 plus responder ids 2 and 7 give three rows.
		for (ReviewFeature rf:alreadySet) {
			Feature f = new Feature();
			f.id = rf.getOrigFeatureId();
			f.name = rf.getName();
			mapFeatures.put(f.id, f);
		}
		
		// The map's values come out in no set order, so sorting gives the list a stable order
		// before the row indexes used below are taken.
		m_features = new ArrayList<Feature>(mapFeatures.values());
		Collections.sort(m_features, new RefDBHelper.FeatureSortByName());

		ArrayAdapter<Feature> adapter = new ArrayAdapter<Feature>(m_context, R.layout.simple_list_item_multiple_choice, m_features);
		m_lstFeatures.setAdapter(adapter);
		
		// PRESET SELECTIONS FROM TABLE
		for (ReviewFeature rf:alreadySet) {
			// setItemChecked works by row index, so the id is searched for in the sorted list; ids
			// are unique after the map merge, so break stops at the only match.
			for (int i=0;i<m_features.size();i++) {
				if (rf.getOrigFeatureId()==m_features.get(i).id) {
					m_lstFeatures.setItemChecked(i, true);
					break;
				}
			}
		}
		
	}
		
	public interface Response {
		
		public void ok();
		public void cancel();
		public void addFeature(Feature feature);
		public List<ReviewFeature> getSelectedFeatures();
		
	}
	
}

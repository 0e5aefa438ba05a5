package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.caltator.reviewwizard.app.RefDBHelper.TipOfTheDay;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.util.List;
import java.util.Random;

/**
 * Dialog for presenting a list of tips which can be gone over or displayed at random
 *
 */
public class TipOfTheDayDialog extends Dialog {
	
	private Button m_btnOk;
	private Button m_btnNext;
	TextView m_txtTip;
	List<TipOfTheDay> m_tipOfTheDay;
	Context m_context;
	// list current item count - step up with onNext click and reset to 0 when >= size
	private int m_id;
	
	View.OnClickListener onOK = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			dismiss();
		}
	};
	
	View.OnClickListener onNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Wraps from the last tip back to the first. With an empty list m_id returns to 0 and
			// displayTip shows nothing.
			m_id++;
			if (m_id >= m_tipOfTheDay.size())
				m_id = 0;
			displayTip();
		}
	};
	
	/**
	 * Constructor for dialog
	 *  
	 * @param context The context of the requesting class, for obtaining actual application context and system services.
	 */
    public TipOfTheDayDialog(Context context) {
        super(context);
        m_context = context;
        // Starting index only; onCreate replaces it with a random pick.
        m_id = 0;
    }
    
    @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        setContentView(R.layout.tipoftheday);
        setReferences();
    }
    
    /**
     * Set references to screen objects 
     */
    private void setReferences() {
    	// Tips must be loaded before the random pick below, because the pick needs their count.
    	m_tipOfTheDay = ReviewApplication.instance().getDB().getAllTipOfTheDay();
    	
    	m_btnOk = (Button) findViewById(R.id.btnOK);
		m_btnOk.setOnClickListener(onOK);
		
		m_btnNext = (Button) findViewById(R.id.btnNext);
		m_btnNext.setOnClickListener(onNext);
		
		m_txtTip = (TextView) findViewById(R.id.txtTip);
		
		// select random tip
		Random generator = new Random();
		// nextInt(size) gives 0 to size-1, e.g. 0 to 4 for five tips. With no tips m_id stays 0.
		if (!m_tipOfTheDay.isEmpty())
			m_id = generator.nextInt(m_tipOfTheDay.size());
		displayTip();
    }
    
    private void displayTip() {
    	// Same as m_id < size. An out-of-range index leaves the current text unchanged.
    	if (m_id + 1 <= m_tipOfTheDay.size()) {
    		m_txtTip.setText(m_tipOfTheDay.get(m_id).text);
    	}
	}

}

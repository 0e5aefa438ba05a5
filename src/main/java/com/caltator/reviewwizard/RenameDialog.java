/*
 * Dialog that lets the user edit a name through a Response callback. setReferences fills the text
 * field from getName; OK hands the edited text to setText and then calls ok, Cancel calls cancel,
 * and both dismiss the dialog.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.caltator.reviewwizard.app.ReviewApplication;

public class RenameDialog extends Dialog
{
	private EditText m_txtRename;
	private Button m_btnCancel;
	private Button m_btnOK;
	private Response m_responder;
	private Context m_context;
	
	public RenameDialog(Context context, Response responder, ReviewApplication app)
	{
		super(context);
		m_responder = responder;
		m_context = context;
	}
	
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textdialog);       
        setReferences();
    }


	private void setReferences()
	{
		setTitle(m_context.getResources().getString(R.string.strRename));

		m_btnOK = (Button)findViewById(R.id.btnSelect);
		m_btnOK.setOnClickListener(okClicked);
		
		m_btnCancel = (Button)findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(cancelClicked);
		
		m_txtRename = (EditText)findViewById(R.id.txtRename);
		// m_responder must be non-null here, as getName is called without the check the click
		// handlers make.
		m_txtRename.setText(m_responder.getName());
		
	    // Asks the input method to hide the soft keyboard for the field's window as the dialog
	    // appears.
	    InputMethodManager imm = (InputMethodManager)m_context.getSystemService(
	    	      Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(m_txtRename.getWindowToken(), 0);      
	}
	

    View.OnClickListener okClicked = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			// setText comes before ok so the responder already holds the new name when ok runs.
			if(m_responder != null) 
			{
				m_responder.setText(m_txtRename.getText().toString());
				m_responder.ok();
			}
			RenameDialog.this.dismiss();
		}
    };

    
    View.OnClickListener cancelClicked = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
    		if(m_responder != null) m_responder.cancel();
    		RenameDialog.this.dismiss();
		}
    };
    
    
	/**
	 * Callback contract for the dialog: getName supplies the starting text, setText receives the
	 * edited text, and one of ok or cancel follows each button press.
	 */
	public static interface Response 
	{
		public String getName();
		public void setText(String name);
		public void ok();
		public void cancel();
	}
}

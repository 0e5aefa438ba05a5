package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;

import com.caltator.reviewwizard.app.ReviewApplication;

/**
 * Dialog presented to enable user to add a signatore name and title
 *
 */
public class SignatoreDialog extends Dialog {
	
	/**
	 * To be implemented by the class requesting this dialog so that it
	 * can receive the user's input.
	 *
	 */
	public interface Response {
		/**
		 * On OK the responder gets setName, then setTitle, then ok. On cancel it gets only cancel.
		 */
		void setName (String name);
		void setTitle (String title);
		void cancel();
		void ok();
	}
	
	private Response m_responder;
	private EditText m_txtName;
	private EditText m_txtTitle;
	private Button m_btnOK;
	private Button m_btnCancel;
	/**
	 * A reference to the context from which this dialog was invoked
	 */
	private Context m_context;
	
	// attach listeners to buttons
	View.OnClickListener okClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Name and title are passed before ok(), so the responder already holds both when it
			// acts on ok. With no responder the input is dropped, but the dialog still closes.
			if (m_responder != null) {
				m_responder.setName(m_txtName.getText().toString());
				m_responder.setTitle(m_txtTitle.getText().toString());
				m_responder.ok();
			}
			
			dismiss();
		}
	};
	
	View.OnClickListener cancelClicked = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (m_responder != null)
				m_responder.cancel();
			dismiss();
		}
	};
	
	
	/**
	 * Constructor for dialog 
	 * 
	 * @param context The context of the requesting class, for obtaining actual application context 
	 * 				and system services.
	 * @param responder The class to receive the response from the user
	 */
	public SignatoreDialog(Context context,
			Response responder,
			ReviewApplication app) {
		super(context);
		m_responder = responder;
		// Kept for reading resources and getting the input method service in setReferences.
		m_context = context;
	}
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.signatoredialog);
        // Widgets exist only after setContentView, so setReferences must run after it.
        setReferences();
	}
	
	/**
	 * Fetch references to widgets on form and assign listeners
	 */
	private void setReferences() {
		setTitle(m_context.getResources().getString(R.string.strAddSignatore));
		
		m_btnOK = (Button) findViewById(R.id.btnSelect);
		m_btnOK.setOnClickListener(okClicked);
		
		m_btnCancel = (Button) findViewById(R.id.btnCancel);
		m_btnCancel.setOnClickListener(cancelClicked);
		
		m_txtName = (EditText) findViewById(R.id.txtName);
		m_txtTitle = (EditText) findViewById(R.id.txtTitle);
		
		// Hide the IME if it is open
		InputMethodManager imm = (InputMethodManager)m_context.getSystemService(
				Context.INPUT_METHOD_SERVICE);
		// The name field has no window token before the dialog is shown, so the dialog's window is
		// also told to close any soft keyboard still open from the calling screen.
		imm.hideSoftInputFromWindow(m_txtName.getWindowToken(), 0);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
	}
	
}

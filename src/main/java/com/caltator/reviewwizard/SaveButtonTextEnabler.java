package com.caltator.reviewwizard;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.Button;
import android.widget.EditText;

/**
 * Watches a text field and enables the save button while the field holds text. Emptying the
 * field disables the button again.
 */
public class SaveButtonTextEnabler implements TextWatcher
{
	private EditText m_txtField;
	private Button m_btnSave;
	
	public SaveButtonTextEnabler(EditText txtField, Button btnSave)
	{
		m_txtField = txtField;
		m_btnSave = btnSave;
	}

	public void afterTextChanged(Editable s)
	{
		m_btnSave.setEnabled(m_txtField.getText().length() > 0);
	}

	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	public void onTextChanged(CharSequence s, int start, int before, int count)
	{
	}
}

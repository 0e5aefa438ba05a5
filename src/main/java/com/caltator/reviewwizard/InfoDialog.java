/*
 * Shows a one-button dialog with the infodialog layout; OK simply closes it.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class InfoDialog extends Dialog
{
  private Button    m_btnOk;
	
  Context m_context;
	
	View.OnClickListener onOK = new View.OnClickListener() {
		public void onClick(View v) {
			InfoDialog.this.dismiss();
		}
	};
	
	public InfoDialog(Context context) {
		super(context);
		m_context = context;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.infodialog);
		setReferences();
	}
	
	private void setReferences() {
		// findViewById only finds the button after setContentView has run in onCreate.
		m_btnOk = (Button)findViewById(R.id.btnOK);
		m_btnOk.setOnClickListener(onOK);
	}
	
}

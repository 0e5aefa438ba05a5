/*
 * Shows a date picker and a time picker in one dialog and hands the chosen moment back through a
 * DateTimeCallback. When the dialog opens, the pickers are preset from the callback's get() if it
 * returns a date. OK builds a Date from both pickers, passes it to set() and closes the dialog;
 * Cancel only closes it. onCreate must load the layout before setReferences, and setReferences
 * must run before setInitialDate, because both later steps use the views found by id.
 */
package com.caltator.reviewwizard;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TimePicker;

import java.util.Calendar;
import java.util.Date;

public class DateTimeDialog extends Dialog 
{
  private Button    m_btnOk;
  private Button    m_btnCancel;
  private DatePicker  m_date;
  private TimePicker  m_time;
  private DateTimeCallback m_callback;
	Context m_context;
	

	View.OnClickListener onOK = new View.OnClickListener() 
	{
    public void onClick(View v) 
    {
      Calendar c = Calendar.getInstance();
      // DatePicker gives a zero-based month, as Calendar expects, so 0 (January) passes straight
      // through; the hour is the 24-hour value, so 2 pm arrives as 14.
      c.set(
          m_date.getYear(), 
          m_date.getMonth(), 
          m_date.getDayOfMonth(), 
          m_time.getCurrentHour(),
          m_time.getCurrentMinute()
      );
      // The pickers stop at minutes, so the seconds of the present moment are not kept.
      c.set(Calendar.SECOND, 0);
      c.set(Calendar.MILLISECOND, 0);
      // The callback gets the date before the dialog closes; EditReview's selector writes it into
      // its date label here.
      m_callback.set(c.getTime());
      DateTimeDialog.this.dismiss();
    }
	};
	
  View.OnClickListener onCancel = new View.OnClickListener() 
  {
    public void onClick(View v) 
    {
      DateTimeDialog.this.dismiss();
    }
  };
  
  
	public DateTimeDialog(Context context, DateTimeCallback callback) 
	{
		super(context);
		m_context = context;
		m_callback = callback;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.datetimedialog);
		setReferences();
		setInitialDate();
	}
	
	private void setReferences() 
	{
		setTitle(m_context.getResources().getString(R.string.strSelectADate));
    m_btnOk = (Button)findViewById(R.id.btnOK);
    m_btnOk.setOnClickListener(onOK);
    m_btnCancel = (Button)findViewById(R.id.btnCancel);
    m_btnCancel.setOnClickListener(onCancel);
    m_date = (DatePicker)findViewById(R.id.datePicker);
    m_time = (TimePicker)findViewById(R.id.timePicker);
	}
	
	
	private void setInitialDate()
	{
	  // A null date leaves both pickers at whatever value they start with.
	  Date d = m_callback.get();
	  if(d != null)
	  {
	    Calendar c = Calendar.getInstance();
	    c.setTime(d);
	    m_date.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	    m_time.setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
	    m_time.setCurrentMinute(c.get(Calendar.MINUTE));
	  }
	}
	
	/**
	 * get() supplies the starting value, which may be null, and set() receives the value picked on
	 * OK.
	 */
	public interface DateTimeCallback
	{
	  public void set(Date d);
	  public Date get();
	}
}

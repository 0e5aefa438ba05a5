/*
 * Edits one stored review: it loads the review by id, fills three text fields and a date label,
 * and saves the changes on a background task. onCreate calls loadReview, which finishes the
 * activity with FAILED_TO_LOAD if no review comes back, then setReferences and load. The date
 * lives only as label text in "yyyy-MM-dd HH:mm:ss" form. It is parsed to seed DateTimeDialog,
 * written back by DateTimeSelector, and parsed again by saveReview. Saving is allowed only while
 * the level 1 field holds text.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class EditReview extends Activity
{
  private TextView    m_lblLevel3;
  private EditText    m_txtLevel1;
  private EditText    m_txtLevel2;
  private EditText    m_txtLevel3;
  private Button      m_btnSave;
  private ImageButton m_btnDateTime;
  private TextView    m_lblDatetime;
  private Context   m_context;
  private ProgressDialog m_progress;
  
  private Review m_review;
  
  private static final String TAG = "com.caltator.reviewwizard.EditReview";
  

  View.OnClickListener onDatetime = new View.OnClickListener() 
  {
    public void onClick(View v) 
    {
      // If the label does not parse, initial stays null and the dialog opens with its pickers
      // unchanged.
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      Date initial = null;
      try {
        initial = format.parse(m_lblDatetime.getText().toString());
      } catch (ParseException e) {
      }
      DateTimeDialog dialog = new DateTimeDialog(m_context, new DateTimeSelector(initial));
      dialog.show();
    }
  };

  
  /**
   * Links DateTimeDialog to the date label. The starting date is fixed when the selector is built.
   * set() formats the picked value, so 14:05 shows as "14:05:00" because the dialog zeroes the
   * seconds.
   */
  private class DateTimeSelector implements DateTimeDialog.DateTimeCallback
  {
    private Date m_initial;
    
    public DateTimeSelector(Date initial) 
    {
      m_initial = initial;
    }

    public void set(Date d) 
    { 
      SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
      m_lblDatetime.setText(format.format(d));
    }

    public Date  get() 
    { 
      return m_initial; 
    }
    
  }

  /**
   * onPreExecute and onPostExecute run on the UI thread, and doInBackground runs saveReview off
   * it. m_progress is shown before the work starts and dismissed after it ends.
   */
  private class SaveReviewTask extends AsyncTask<Void, Void, SaveStatus>
  {
    @Override
    protected void onPreExecute()
    {
      super.onPreExecute();
      m_progress = ProgressDialog.show(
          EditReview.this, 
          m_context.getResources().getString(R.string.strSaving), 
          m_context.getResources().getString(R.string.strGeneratingReview)
      );
    }
    
    @Override
    protected SaveStatus doInBackground(Void... params)
    {
      return saveReview();
    }
    
    @Override
    protected void onPostExecute(SaveStatus result)
    {
      super.onPostExecute(result);
      m_progress.dismiss();
      // A success toast is short and a failure toast is long. Only success sets RESULT_OK and
      // finishes the activity; on failure the editor stays open so the user can retry.
      Toast toast = Toast.makeText(
          EditReview.this.m_context, 
          result.message, 
          result.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG
      );
      toast.show();
      if(result.ok)
      { 
        setResult(RESULT_OK);
        finish(); 
      }
    }    
  }

  
  /**
   * Attached only to the level 1 field, so edits to the other fields never change whether Save is
   * enabled.
   */
  public class SaveImageTextEnabler implements TextWatcher
  {
    public void afterTextChanged(Editable s)
    {
      enableSave();
    }
    public void beforeTextChanged(CharSequence s, int start, int count, int after)
    {
    }
    public void onTextChanged(CharSequence s, int start, int before, int count)
    {
    }
  }

  
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.editreview);
    loadReview(savedInstanceState);
    // the activity is already finishing when no review could be loaded
    if(m_review == null)
      return;
    setReferences();
    load(savedInstanceState);
  }
  

  @Override
  public void onDestroy()
  {
    super.onDestroy();
    // A save still running when the screen goes, e.g. on rotation, must not leave its progress
    // window behind; the second dismiss in onPostExecute then does nothing.
    if(m_progress != null)
      m_progress.dismiss();
  }


  @Override
  public void onSaveInstanceState(Bundle saveInstanceState)
  {
    super.onSaveInstanceState(saveInstanceState);
    // Keeps a date that was picked but not yet saved. The id lets loadReview find the review again
    // when the intent has no id extra.
    saveInstanceState.putString("ReviewDate", m_lblDatetime.getText().toString());
    saveInstanceState.putLong("review_id", m_review.getReviewId());
  }

  
  private void setReferences()
  {
    // This must be set before any click handler or save reads m_context.
    m_context = EditReview.this;
    m_btnDateTime = (ImageButton)findViewById(R.id.imgDateTime);
    m_btnDateTime.setOnClickListener(onDatetime);
    m_lblDatetime = (TextView)findViewById(R.id.lblDateTime);
    m_btnSave = (Button)findViewById(R.id.btnSave);
    m_btnSave.setOnClickListener(onSave);
    m_txtLevel1 = (EditText)findViewById(R.id.txtLevel1);
    m_txtLevel2 = (EditText)findViewById(R.id.txtLevel2);
    m_txtLevel1.addTextChangedListener(new SaveImageTextEnabler());
    m_lblLevel3 = (TextView)findViewById(R.id.lblLevelThree);
    m_txtLevel3 = (EditText)findViewById(R.id.txtLevelThree);
    // The level 3 label and field are made visible when the config flag is true or absent;
    // otherwise they keep the visibility set in the layout.
    if( ReviewApplication.instance().getDB().getConfig().getBooleanWithDefault("level3_enabled", true) )
    {
      m_lblLevel3.setVisibility(View.VISIBLE);
      m_txtLevel3.setVisibility(View.VISIBLE);
    }
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    // This placeholder time is replaced by the review's date when load() runs straight after.
    m_lblDatetime.setText(dt.format(new Date()));
    enableSave();

  }

  private void loadReview(Bundle savedInstanceState) 
  {
    // -1 means the intent carried no id. A saved bundle without the key yields 0.
    long reviewId = getIntent().getLongExtra("review_id", -1);
    if(reviewId == -1 && savedInstanceState != null)
      reviewId = savedInstanceState.getLong("review_id");
    try {
      m_review = null;
      // Any Throwable from the lookup is treated the same as "no review found".
      m_review = ReviewApplication.instance().getReview(reviewId);
    } catch(Throwable e) { }
    
    if(m_review == null)
    {
      setResult(ReviewApplication.FAILED_TO_LOAD);
      finish();
    }
  }
  
  private void load(Bundle savedInstanceState)
  {
    m_txtLevel1.setText(m_review.getLevel1());
    m_txtLevel2.setText(m_review.getLevel2());
    m_txtLevel3.setText(m_review.getLevel3());
    m_lblDatetime.setText(m_review.getDateString());
    // Text from the saved state wins over the stored date, so a date picked before the screen was
    // recreated is kept.
    if(savedInstanceState != null)
    {
      m_lblDatetime.setText(savedInstanceState.getString("ReviewDate"));
    }
  }
  
  private void enableSave()
  {
    String value = m_txtLevel1.getText().toString();
    // Any character counts as content, including spaces.
    if(value.length() > 0)
      m_btnSave.setEnabled(true);
    else
      m_btnSave.setEnabled(false);
  }
  
  private View.OnClickListener onSave = new View.OnClickListener()
  {
    public void onClick(View v)
    {
      // A new task is built on each click, because an AsyncTask instance can be executed only
      // once.
      SaveReviewTask saver = new SaveReviewTask();
      saver.execute();
    }
  };

  /**
   * Carries the outcome from the background thread to onPostExecute.
   */
  private class SaveStatus {
    String message;
    boolean ok;
  }

  /**
   * Runs on the background thread. ok is true only when save(false) returns true. A false result
   * shows the save-failure message; a DBException or SQLiteException shows its own.
   */
  private SaveStatus saveReview()
  {
    SaveStatus status = new SaveStatus();
    status.ok = false;
    
    m_review.setLevel1(m_txtLevel1.getText().toString());
    m_review.setLevel2(m_txtLevel2.getText().toString());
    m_review.setLevel3(m_txtLevel3.getText().toString());
    
    SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    try {
      // If the label does not parse, the review keeps the date it already had.
      m_review.setDate(dt.parse(m_lblDatetime.getText().toString()));
    } catch (ParseException e) { }
    
    status.message = m_context.getResources().getString(R.string.strSaveOK);
    try {
      status.ok = m_review.save(false);
      if(!status.ok)
        status.message = m_context.getResources().getString(R.string.strSaveFail);
    } catch (DBException err) {
      Log.e(TAG, err.getMessage());
      status.message = err.getMessage();
    } catch (SQLiteException err) {
      Log.e(TAG, err.getMessage());
      status.message = err.getMessage();
    }
    
    return status;
  }

}

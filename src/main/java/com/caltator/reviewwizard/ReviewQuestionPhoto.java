/*
 * Shows one photo of a review text full size and lets the user move through that text's other
 * photos by swiping or with the arrow images, or remove it from the menu. onCreate reads the ids
 * and filename from saved state or the intent, resolves review, facade, text and photo through
 * ReviewApplication, finishes with a failure result if the review or photo is missing, and
 * otherwise locates the photo's index in the text's list. m_pos and m_selectedPhoto are updated
 * together, and loadPhoto refreshes the image and the active or greyed arrows from m_pos.
 * onSaveInstanceState stores the photo currently shown, so a recreated activity reopens on it.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewText;
import com.caltator.reviewwizard.app.ReviewTextPhoto;

import java.util.List;

public class ReviewQuestionPhoto extends Activity 
{
	private static final String TAG = "com.caltator.reviewwizard.ReviewQuestionPhoto";

	private long m_reviewId;
	private int m_seq;
	private long m_facadeId;
	private String m_filename;
	private Review m_review;
	private ReviewFacade m_reviewFacade;
	private ReviewText m_reviewText;
	/**
	 * Text whose photos are browsed; loadReview sets it to m_reviewText.
	 */
	private ReviewText m_selectedText;
	private ReviewTextPhoto m_reviewPhoto;
	private ReviewTextPhoto m_selectedPhoto;
	
	/**
	 * Index of m_selectedPhoto within m_photos.
	 */
	private int m_pos;
	/**
	 * X position of the last ACTION_DOWN, compared with the ACTION_UP position to tell the swipe
	 * direction.
	 */
	private float m_oldTouchValue;
	private List<ReviewTextPhoto> m_photos;
	private ImageView m_imgPhoto;
	private ImageView m_imgBack;
	private ImageView m_imgBackUnselected;
	private ImageView m_imgNext;
	private ImageView m_imgNextUnselected;
	private Context m_context;
	
	/**
	 * Order matters: setReferences needs m_reviewFacade from loadReview for the title, and
	 * loadPhotoOnStartup needs the views setReferences finds.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviewquestionphoto);
		setDB();
		loadReview(savedInstanceState);
		// the activity is already finishing when the photo could not be loaded
		if(isFinishing())
			return;
		setReferences();
		loadPhotoOnStartup();
	}
	
	/**
	 * Reads from the loaded review, facade, text and selected photo, so it relies on loading
	 * having succeeded.
	 */
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState)
	{
		saveInstanceState.putLong("review_id", m_review.getReviewId());
		saveInstanceState.putLong("facade_id", m_reviewFacade.getRfId());
		saveInstanceState.putInt("seq", m_reviewText.getRfSeq());
		saveInstanceState.putString("filename", m_selectedPhoto.getFilename());
	}


	/**
	 * m_context, used by deletePhoto for its toasts, is set only when the application is a
	 * ReviewApplication.
	 */
	private void setDB() 
	{
		Application app = getApplication();
		if(app instanceof ReviewApplication) 
		{
			m_context = app.getApplicationContext();
		}
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) 
	{
	    MenuInflater menuInflater = getMenuInflater();
	    menuInflater.inflate(R.menu.detailpicturemenu, menu);
	    return true;
	}
	 
	
	/**
	 * Both items remove the photo from the text; the flag decides whether its file is deleted as
	 * well.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) 
	{
	    switch(item.getItemId()) 
	    {
	    	case R.id.mnuDeletePhoto:
	    		deletePhoto(true); // remove file
	    		break;
	    	case R.id.mnuRemovePhoto:
	    		deletePhoto(false); // retain file
	    		break;
	    	default: return super.onOptionsItemSelected(item);
	    }
	 
	    return true;
	}


	/**
	 * Down at x=300 and up at x=120 gives 300 > 120, a leftward move, and shows the next photo;
	 * the reverse shows the previous one. Equal positions change nothing, and the index checks
	 * stop at either end of the list. Every event is reported as consumed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) 
	{
		switch(touchevent.getAction()) 
		{
			case MotionEvent.ACTION_DOWN: 
				m_oldTouchValue = touchevent.getX();
				break;
			case MotionEvent.ACTION_UP:
				float currentX = touchevent.getX();
				
				if(m_oldTouchValue < currentX) 
				{
					if(m_pos > 0)
					{
			            loadPreviousPhoto();
					}
				}
				if(m_oldTouchValue > currentX)
				{
					if(m_pos < m_photos.size()-1)
					{
			            loadNextPhoto();
					}
				}
				break;
		}
		return true;
	}
	
	
	private void loadPreviousPhoto() 
    {
		if(m_pos >= 1) 
		{
			m_pos--;
	        m_selectedPhoto.clearImage();
			m_selectedPhoto = m_photos.get(m_pos);
			m_filename = m_selectedPhoto.getFilename();
			loadPhoto();
		}
	}

	
	private void loadNextPhoto() 
    {
		if(m_pos <= m_photos.size()-1) 
		{
			m_pos++;
	        m_selectedPhoto.clearImage();
			m_selectedPhoto = m_photos.get(m_pos);
			m_filename = m_selectedPhoto.getFilename();
			loadPhoto();
		}
	}


	/**
	 * With a null bitmap the previous image stays on screen. At the last index the next arrow is
	 * swapped for its greyed copy and at index 0 the back arrow is; with one photo both are
	 * greyed.
	 */
	private void loadPhoto() 
	{
		Bitmap bitmap = m_selectedPhoto.getBitmap();
		if(bitmap != null) m_imgPhoto.setImageBitmap(bitmap);

		if(m_pos >= m_photos.size()-1)
		{
			m_imgNextUnselected.setVisibility(ImageView.VISIBLE);
			m_imgNext.setVisibility(ImageView.INVISIBLE);
		}
		else
		{
			m_imgNextUnselected.setVisibility(ImageView.INVISIBLE);
			m_imgNext.setVisibility(ImageView.VISIBLE);
		}

		if(m_pos <= 0)
		{
			m_imgBackUnselected.setVisibility(ImageView.VISIBLE);
			m_imgBack.setVisibility(ImageView.INVISIBLE);
		}
		else
		{
			m_imgBackUnselected.setVisibility(ImageView.INVISIBLE);
			m_imgBack.setVisibility(ImageView.VISIBLE);
		}
	}
	

    /**
     * delete is passed to removePhoto: true also deletes the file, false keeps it. A database
     * error shows its own message as a long toast. Only on success does the activity return
     * RESULT_OK and close; otherwise it stays on the same photo.
     */
    private void deletePhoto(boolean delete)
	{
    	boolean ok = false;
    	String toastMessage = m_context.getResources().getString(R.string.strDeleteOK);
    	int toastLength = Toast.LENGTH_SHORT;
    	
    	try
    	{
    		ok = m_selectedText.removePhoto(m_selectedPhoto, delete);
    		if(!ok) toastMessage  = m_context.getResources().getString(R.string.strDeleteFail);
    	}
    	catch(SQLiteException err)
    	{
    		Log.e(TAG, err.getMessage());
    		toastMessage = err.getMessage();
    		toastLength = Toast.LENGTH_LONG;
    	}
    	
		Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
		toast.show();
    	
		if(ok)
		{
			setResult(RESULT_OK);
			finish();
		}
	}

    
	private void setReferences() 
	{
		m_imgPhoto = (ImageView)findViewById(R.id.imgPhoto);
		
		setTitle(m_reviewFacade.getName());
		m_imgBackUnselected = (ImageView)findViewById(R.id.imgBackUnselected);
		m_imgBack = (ImageView)findViewById(R.id.imgBack);
		m_imgNextUnselected = (ImageView)findViewById(R.id.imgNextUnselected);
		m_imgNext = (ImageView)findViewById(R.id.imgNext);

		m_imgNext.setOnClickListener(onNext);
		m_imgBack.setOnClickListener(onBack);
	}

	/**
	 * Saved state wins over the intent, so after recreation the photo last shown is reopened
	 * rather than the one first requested. Errors while resolving are logged and left to the null
	 * check below.
	 */
	private void loadReview(Bundle savedInstanceState) 
	{
		if(savedInstanceState != null)
		{
			m_reviewId = savedInstanceState.getLong("review_id");
			m_facadeId = savedInstanceState.getLong("facade_id");
			m_seq = savedInstanceState.getInt("seq");
			m_filename = savedInstanceState.getString("filename");
		}
		else
		{
			m_reviewId = getIntent().getLongExtra("review_id", -1);
			m_facadeId = getIntent().getLongExtra("facade_id", -1);
			m_seq = getIntent().getIntExtra("seq", -1);
			m_filename = getIntent().getStringExtra("filename");
		}
		
		try
		{

			m_review = null;
			m_review = ReviewApplication.instance().getReview(m_reviewId);
			m_reviewFacade = ReviewApplication.instance().getReviewFacade(m_reviewId, m_facadeId);
			m_reviewText = ReviewApplication.instance().getReviewText(m_reviewId, m_facadeId, m_seq);
			m_reviewPhoto = ReviewApplication.instance().getReviewPhoto(m_reviewId, m_facadeId, m_seq, m_filename);
		}
		catch(Throwable t) { Log.e(TAG, "Could not load the photo", t); }
		if(m_review == null || m_reviewPhoto == null)
		{
			// A result code of -9 tells the caller the review or the photo could not be loaded.
			setResult(ReviewApplication.FAILED_TO_LOAD);
			finish();
		}
		
		m_selectedText = m_reviewText;
	}
	
	
	/**
	 * Finds the requested photo's index by equals; if no entry matches, m_pos ends equal to the
	 * list size.
	 */
	private void loadPhotoOnStartup() 
	{
		m_photos = m_selectedText.getPhotos();
		m_selectedPhoto = m_reviewPhoto;
		
		m_pos = 0;
		for(ReviewTextPhoto p : m_photos)
		{
			if(p.equals(m_selectedPhoto)) break;
			m_pos++;
		}

		loadPhoto();
	}
	

	/**
	 * The arrows and swipes share loadNextPhoto and loadPreviousPhoto.
	 */
	View.OnClickListener onNext = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			loadNextPhoto();
		}
	};

	
	View.OnClickListener onBack = new View.OnClickListener() 
    {
		public void onClick(View v)
		{
			loadPreviousPhoto();
		}
	};
}

/*
 * Full-screen camera activity that takes photos for one review text and saves each as a file.
 * onCreate reads the review, facade and text ids from the intent and wires the size wheel;
 * onResume opens the camera, and initCamera applies auto modes, the saved picture size and a
 * CameraPreview, while onPause tears these down again. Tapping the capture button focuses when
 * possible and then takes a picture. The picture callback starts one task that re-enables the
 * button and restarts the preview after a second, and another that writes the JPEG bytes to the
 * next photo file and shows its thumbnail. The wheel index is stored under the "camera_size"
 * config key and reused on the next start.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewText;
import com.caltator.reviewwizard.app.ReviewTextPhoto;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import kankan.wheel.widget.OnWheelChangedListener;
import kankan.wheel.widget.OnWheelScrollListener;
import kankan.wheel.widget.WheelView;
import kankan.wheel.widget.adapters.ArrayWheelAdapter;

public class NativeCamera extends Activity 
{
	private static final String TAG = "com.caltator.reviewwizard.NativeCamera";
	
	private Camera mCamera;
    private CameraPreview mPreview;
    protected static final String MEDIA_TYPE_IMAGE = null;
	private WheelView m_whl;
	private FrameLayout m_framePreview;
	private ImageView m_lastImage;
	private ImageView m_lastImageYes;
	private ImageView m_button;
	private ReviewTextPhoto m_lastPhoto;
	/**
	 * Set by initCamera when the camera lists FOCUS_MODE_AUTO; decides whether onPicture focuses
	 * before shooting.
	 */
	private boolean m_hasAutoFocus;
	private Context m_context;
	/**
	 * Set in onPause and cleared at the end of onResume; the task callbacks check it so they do
	 * not restart the preview or update the thumbnail after the camera was released.
	 */
	private volatile boolean m_paused;
    
    private Review m_review;
	private ReviewFacade m_reviewFacade;
	private ReviewText m_reviewText;
	/**
	 * Both ids, and m_seq, read as -1 when the intent lacks them.
	 */
	private long m_reviewId;
	private long m_facadeId;
	private int m_seq;
	
    /**
     * Opens the default camera with Camera.open, returning null instead of throwing when it is in
     * use or absent, so callers must check the result.
     */
    public static Camera getCameraInstance()
    {
        Camera c = null;
        
        try 
        {
            c = Camera.open(); 
        }
        catch (Exception e)
        {
            // Camera is not available (in use or does not exist)
        }
        
        return c;
    }

	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
	    super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_NO_TITLE); 
	    setContentView(R.layout.nativecamera);
	    
	    setReferences();		
	    loadReviewText();
	}
	

	/**
	 * Resolves the review, facade and text through ReviewApplication. Any failure is swallowed,
	 * leaving the fields null; m_reviewText is later used by SavePictureTask to allocate each
	 * photo file.
	 */
	private void loadReviewText() 
	{
		try
		{
			m_reviewId = getIntent().getLongExtra("review_id", -1);
			m_facadeId = getIntent().getLongExtra("facade_id", -1);
			m_seq = getIntent().getIntExtra("seq", -1);
			m_review = null;
			m_review = ReviewApplication.instance().getReview(m_reviewId);
			m_reviewFacade = ReviewApplication.instance().getReviewFacade(m_reviewId, m_facadeId);
			m_reviewText = ReviewApplication.instance().getReviewText(m_reviewId, m_facadeId, m_seq);
			
			Log.e(TAG, "ReviewQuestionDetail::loadReview review = " + m_review + " facade = " + m_reviewFacade + " text = " + m_reviewText);
		}
		catch(Throwable t) { }
	}

	/**
	 * Runs before any camera exists, so the wheel has no adapter until initCamera fills it.
	 */
	private void setReferences() 
	{
		m_context = this;

		m_framePreview = (FrameLayout)findViewById(R.id.camera_preview);
		m_lastImage = (ImageView)findViewById(R.id.imgLastImage);
		m_lastImageYes = (ImageView)findViewById(R.id.imgLastImageYes);
		m_whl = (WheelView)findViewById(R.id.whlSize);
		m_whl.setVisibleItems(3);
		m_whl.addChangingListener(changedListener);
		m_whl.addScrollingListener(new OnWheelScrollListener() 
		{
			public void onScrollingStarted(WheelView wheel) 
			{
				m_scrolling = true;
			}

			// A drag applies the size only once, when it ends, using the item the wheel settled
			// on.
			public void onScrollingFinished(WheelView wheel) 
			{
				m_scrolling = false;
				newCameraSize(m_whl.getCurrentItem());
			}
		});
	}


	/**
	 * True while the user drags the wheel; changedListener ignores changes then so the camera is
	 * not reconfigured for every item passed.
	 */
	private boolean m_scrolling;
	private final OnWheelChangedListener changedListener = new OnWheelChangedListener() 
	{
		public void onChanged(WheelView wheel, int oldValue, int newValue) 
		{ 
			if(!m_scrolling)
			{
				newCameraSize(newValue);
			}
		}
	};

	
	/**
	 * Fills the wheel with one megapixel label per supported picture size, selects the saved index
	 * and applies that size. Labels keep one decimal, truncated rather than rounded: 2592x1944 =
	 * 5,038,848 pixels, / 100000 = 50, / 10.0 = 5.0, giving "5.0MP"; 640x480 gives 307200 / 100000
	 * = 3 and "0.3MP". With an empty size list neither the wheel nor the camera is changed.
	 */
	private void setCameraAndWheel(List<Size> sizes, Parameters params)
	{
		List<Integer> supportedMegaPixels = null;
		if(sizes.size() > 0)
		{
			supportedMegaPixels = new ArrayList<Integer>();
			for(int i=0; i<sizes.size(); i++)
			{
				 supportedMegaPixels.add(sizes.get(i).width * sizes.get(i).height);
			}
		}
		
		if(supportedMegaPixels != null)
		{
			int part;
			double dec_part;
			List<String> strSizes = new ArrayList<String>();
			for(Integer sz : supportedMegaPixels)
			{
				part = sz / 100000;
				dec_part = part / 10.0;
				strSizes.add(Double.toString(dec_part) + "MP");
			}
			
			// The stored value is an index into sizes, not a pixel count, so it only matches the
			// list of the camera it was chosen on; an index past the end falls back to 0.
			int cameraSize = ReviewApplication.instance().getDB().getConfig().getIntegerWithDefault("camera_size", 0);
			// if the user backs up, loses the camera, whatever, let 
			// it load the first possible size
			if(cameraSize > sizes.size()-1) cameraSize = 0; 
			
			String[] strArray = strSizes.toArray(new String[strSizes.size()]);
			ArrayWheelAdapter<String> adapter = new ArrayWheelAdapter<String>(this, strArray);  
			m_whl.setViewAdapter(adapter);
			m_whl.setCurrentItem(cameraSize); // set as starting choice 

			Size mSize = sizes.get(cameraSize);
			params.setPictureSize(mSize.width, mSize.height);
			
			// attempt to load the supported picture size, if can't support it, try
			// loading the first possible size, else, no can do.
			try
			{
				mCamera.setParameters(params);
			}
			catch(RuntimeException re)
			{
				// If the camera rejects the saved size, the first size is tried; a second
				// rejection propagates out of initCamera.
				mSize = sizes.get(0);
				params.setPictureSize(mSize.width, mSize.height);
				mCamera.setParameters(params);
			}
		}
	}
	

	/**
	 * Applies auto focus, flash, white balance and scene mode only where the camera lists them,
	 * then hands the parameters to setCameraAndWheel, which makes the setParameters call.
	 * Afterwards it attaches a fresh preview and enables the capture button. Requires mCamera to
	 * be open; onResume calls it each time a camera is obtained.
	 */
	private void initCamera()
	{
    	// try to set auto-exposure, auto-white-balance, auto-scene-mode
		Parameters params = mCamera.getParameters();
    	List<String> focusModes = params.getSupportedFocusModes();
    	m_hasAutoFocus = false;
    	if(focusModes != null && focusModes.contains(Parameters.FOCUS_MODE_AUTO)) 
    	{
    		params.setFocusMode(Parameters.FOCUS_MODE_AUTO);
    		m_hasAutoFocus = true;
    	}

    	List<String> flashModes = params.getSupportedFlashModes();
    	if(flashModes != null && flashModes.contains(Parameters.FLASH_MODE_AUTO)) 
    	{
    	    params.setFlashMode(Parameters.FLASH_MODE_AUTO);
    	}

    	List<String> whiteBalanceModes = params.getSupportedWhiteBalance();
    	if(whiteBalanceModes != null && whiteBalanceModes.contains(Parameters.WHITE_BALANCE_AUTO)) 
    	{
    	    params.setWhiteBalance(Parameters.WHITE_BALANCE_AUTO);
    	}

    	List<String> sceneModes = params.getSupportedSceneModes();
    	if(sceneModes != null && sceneModes.contains(Parameters.SCENE_MODE_AUTO)) 
    	{
    	    params.setSceneMode(Parameters.SCENE_MODE_AUTO);
    	}
      
    	List<Size> sizes = params.getSupportedPictureSizes();
    	setCameraAndWheel(sizes, params);

		mPreview = new CameraPreview(NativeCamera.this, mCamera);
		// onPause nulls m_framePreview, so it is looked up again on every resume.
		m_framePreview = (FrameLayout)findViewById(R.id.camera_preview);
		m_framePreview.addView(mPreview);
        
	    m_button = (ImageView)findViewById(R.id.button_capture);
	    m_button.setImageResource(R.drawable.camera_up);
	    m_button.setOnClickListener(onPicture);
	}
	
    /**
     * One capture per tap: the listener is removed and the button shows its pressed image until
     * TakePictureTask restores both, so taps during a capture do nothing.
     */
    View.OnClickListener onPicture = new View.OnClickListener() 
    {
		public synchronized void onClick(View v)
		{
			m_button.setOnClickListener(null);
			m_button.setImageResource(R.drawable.camera_down);
			if(m_hasAutoFocus) 
			{
				mCamera.autoFocus(new Camera.AutoFocusCallback() 
				{
					public void onAutoFocus(boolean success, Camera camera) 
					{
						// The picture is taken whether or not focusing succeeded.
						mCamera.takePicture(null, null, mPicture);
					}
				});
			}
			else
			{
				mCamera.takePicture(null, null, mPicture);	
			}
		}
	};

	/**
	 * Removing the preview views first detaches the CameraPreview that holds the same Camera, then
	 * the camera is stopped and released so it can be opened again on resume.
	 */
	@Override
	protected void onPause() 
	{
		super.onPause();
		
		m_paused = true;
		
		if(m_framePreview != null)
		{
			m_framePreview.removeAllViews();
			m_framePreview = null;
		}

		if(mCamera != null)
		{
			mCamera.stopPreview();
			mCamera.release();
		}
		mCamera = null;
	}

	@Override
	protected void onResume() 
	{
		super.onResume();
		
		mCamera = getCameraInstance();
		// Without a camera (held by another app, or none) the screen stays empty; a later resume
		// tries again.
		if(mCamera != null) initCamera();
		m_paused = false;
	}
	
	
	/**
	 * Applies the size at index newValue and stores that index under "camera_size" so
	 * setCameraAndWheel selects it on the next start. It reads the size list fresh from the
	 * camera, so it must only run while mCamera is open.
	 */
	private void newCameraSize(int newValue)
	{
		Parameters params = mCamera.getParameters();
		List<Size> sizes = params.getSupportedPictureSizes();
		if(newValue <= sizes.size())
		{
			Size mSize = sizes.get(newValue);
			params.setPictureSize(mSize.width, mSize.height);
			mCamera.setParameters(params);
			
			try
			{
				ReviewApplication.instance().getDB().getConfig().setInteger("camera_size", newValue);
			}
			catch(ReviewConfig.EntryNotFound enf) { } // this should not happen here
		}
	}

	
    private PictureCallback mPicture = new PictureCallback() 
    {
        public void onPictureTaken(byte[] data, Camera camera) 
        {
        	TakePictureTask takeTask = new TakePictureTask();
        	// The timer task and the save task are independent, so the button can come back before
        	// the file is written.
        	takeTask.execute();
        	
        	SavePictureTask saveTask = new SavePictureTask();
    		saveTask.execute(data);
        }
    };

    /**
     * Waits one second in the background, then on the UI thread re-enables the capture button and
     * restarts the preview, which the camera stops after takePicture. The restart is skipped once
     * paused, since mCamera is then null.
     */
    private class TakePictureTask extends AsyncTask<Void, Void, Void>
    {
		@Override
		protected Void doInBackground(Void... params) 
		{
            try 
            {
				Thread.sleep(1000); // give the camera preview one second to represent the clicking async
			} 
            catch(InterruptedException e) { }
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		m_button.setImageResource(R.drawable.camera_up);
    		m_button.setOnClickListener(onPicture);
    		if(!m_paused) mCamera.startPreview();
    	}
    }

    /**
     * Allocates the next photo of the review text, writes the captured bytes to its file in the
     * background and, back on the UI thread, shows the photo's thumbnail beside the button.
     */
    private class SavePictureTask extends AsyncTask<byte[], Void, Void>
    {
		@Override
		protected Void doInBackground(byte[]... params) 
		{
            byte[] data = params[0];
        	m_lastPhoto = m_reviewText.getNextReviewPhoto();
        	File f = m_lastPhoto.getFile();
        	
    		// Without a file the new photo entry is dropped again and a toast reports the failure,
    		// adding the filename when one exists.
    		if(f == null) 
    		{
	        	String toastMessage = m_context.getResources().getString(R.string.strFailPhotoFile);
	    		if(m_lastPhoto.getFilename() != null) toastMessage += " - " + m_lastPhoto.getFilename(); // pass error message
	    		// toasts must be shown from the UI thread
	    		final String message = toastMessage;
	    		runOnUiThread(new Runnable()
	    		{
	    			public void run()
	    			{
	    				Toast toast = Toast.makeText(m_context, message, Toast.LENGTH_LONG);
	    				toast.show();
	    			}
	    		});
	    		m_reviewText.removeLastPhoto(); // delete photo
    		}
    		else
    		{
	            try
	            {
	                FileOutputStream fos = new FileOutputStream(f);
	                // The finally closes the stream even when write fails; both I/O failures are
	                // only logged, so the user sees no error for them.
	                try
	                {
	                    fos.write(data);
	                }
	                finally
	                {
	                    fos.close();
	                }
	            } 
	            catch(FileNotFoundException e)
	            {
	                Log.d(TAG, "File not found: " + e.getMessage());
	            } 
	            catch(IOException e)
	            {
	                Log.d(TAG, "Error accessing file: " + e.getMessage());
	            }  
    		}
    		
			return null;
		}
    	
    	@Override
    	protected void onPostExecute(Void result) 
    	{
    		// Skipped after onPause; with no thumbnail both indicator images are hidden.
    		if(!m_paused && m_lastPhoto != null && m_lastImage != null)
    		{
    			Bitmap thumb = m_lastPhoto.getThumbnail();
    			if(thumb != null)
    			{
    				m_lastImage.setImageBitmap(thumb); // show thumbnail of the last photo
    				m_lastImage.setVisibility(ImageView.VISIBLE);
    				m_lastImageYes.setVisibility(ImageView.VISIBLE);
    			}
    			else
    			{
    				m_lastImage.setVisibility(ImageView.INVISIBLE);
    				m_lastImageYes.setVisibility(ImageView.INVISIBLE);
    			}
    		}
    	}
    }

    
    /** A basic Camera preview class */
    public class CameraPreview extends SurfaceView implements SurfaceHolder.Callback 
    {
        private SurfaceHolder mHolder;
        /**
         * The same Camera object the activity holds; onPause releases it after removing this view
         * from the frame.
         */
        private Camera mCamera;
        
        @SuppressWarnings("deprecation")
		public CameraPreview(Context context, Camera camera) 
        {
            super(context);
            
    		setKeepScreenOn(true); // does not turn off screen while camera open
            
            mCamera = camera;
            
            // Install a SurfaceHolder.Callback so we get notified when the
            // underlying surface is created and destroyed.
            mHolder = getHolder();
            mHolder.addCallback(this);
            // deprecated setting
            mHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
        }

        /**
         * Points the camera at the new surface and starts the preview; a camera is opened here
         * only when the view was built with null.
         */
        public void surfaceCreated(SurfaceHolder holder) 
        {
        	// The Surface has been created, now tell the camera where to draw the preview.
            try 
            {
            	if(mCamera == null) mCamera = getCameraInstance();
                mCamera.setPreviewDisplay(holder);
                mCamera.startPreview();
            } 
            catch (IOException e)
            {
                Log.d(TAG, "Error setting camera preview: " + e.getMessage());
            }
        }

        /**
         * Nothing to release here; the activity's onPause stops and releases the camera.
         */
        public void surfaceDestroyed(SurfaceHolder holder) { }

        /**
         * Runs after creation and on each size or format change: the preview is stopped, with a
         * failure ignored when none is running, and restarted on the holder.
         */
        public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) 
        {
            if(mHolder.getSurface() == null)
            {
                // preview surface does not exist
                return;
            }

            // stop preview before making changes
            try 
            {
                mCamera.stopPreview();
            } 
            catch(Exception e) { }

            // start preview with new settings
            try 
            {
                mCamera.setPreviewDisplay(mHolder);
                mCamera.startPreview();
            } 
            catch (Exception e)
            {
                Log.d(TAG, "Error starting camera preview: " + e.getMessage());
            }
        }
    }
}

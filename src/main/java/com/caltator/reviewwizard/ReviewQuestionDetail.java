package com.caltator.reviewwizard;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewPhoto;
import com.caltator.reviewwizard.app.ReviewText;
import com.caltator.reviewwizard.app.ReviewTextAdapter;
import com.caltator.reviewwizard.app.ReviewTextPhoto;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/***
 * Display question and photo/comment options for a question.
 * <p>
 * Each question detail displays the question's text, help text, picture 
 * commentary, and controls to change response values.
 *
 */
public class ReviewQuestionDetail extends TabActivity {

	private static final String TAG = "com.caltator.reviewwizard.ReviewQuestionDetail";

	private Context m_context;
	
	private ImageButton m_btnCamera;
	private ImageButton m_btnCameraSelect;
	private Button m_btnSaveComment;
	private ImageView m_imgPicture;
	private ImageView m_imgComment;
	private GridView m_grdPhotos;
	private TextView m_lblQuestionText;
	private TextView m_lblQuestionHelp;
	private TextView m_lblCategory;	
	private TextView m_lblRequiredToFix;		
	private EditText m_txtComment;
	private CheckBox m_optRequiredToFix;

	private ImageView m_imgBack;
	private ImageView m_imgNext;
	private ImageView m_imgBackUnselected;
	private ImageView m_imgNextUnselected;	
	private Button m_imgYesEnabled;
	private Button m_imgYesDisabled;
	private Button m_imgNoEnabled;
	private Button m_imgNoDisabled;
	private Button m_imgNaEnabled;
	private Button m_imgNaDisabled;	
	
	private Review m_review;
	private long m_reviewId;
	private long m_facadeId;
	/**
	 * Sequence of the question on screen, kept in step with navigation and passed to the native
	 * camera.
	 */
	private int m_seq;
	
	private ReviewFacade m_reviewFacade;
	private ReviewText m_reviewText;
	private ReviewText m_selectedText;
	private ReviewTextAdapter m_textAdapter;
	
	private List<ReviewTextPhoto> m_photos;
    private ReviewTextPhoto m_selectedPhoto;
    /**
     * Photo created for the current capture; onActivityResult replaces it with the question's last
     * photo.
     */
    private ReviewTextPhoto m_lastCreated;
    
    private AlertDialog m_promptForPictureRemoval;
    
	// photo selection/picture taking request codes
	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
    /**
     * The photo viewer and the native camera use request code 0, distinct from these two codes.
     */
    private static final int SELECT_PICTURE = 2;
    
    private Uri m_imageUri;
	
	// variables for the swipe screen movement
	private float m_oldTouchValue;
	/**
	 * One-shot flag telling onCreateContextMenu to show the photo menu.
	 */
	private boolean m_activatedByPhoto;
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
				
		if (savedInstanceState == null)
			Log.e(TAG, "ReviewQuestionDetail::onCreate (null)");
		else
			Log.e(TAG, "ReviewQuestionDetail::onCreate (savedInstanceState)");
		
		setContentView(R.layout.reviewquestiondetail);

		// Order matters here. loadReview fills m_reviewText before setReferences copies it and
		// checks for an inventory question, and the view references must exist before
		// loadQuestionOnStartup fills them.
		loadReview(savedInstanceState);
		setReferences();		
		loadQuestionOnStartup();
		// Ends the activity with INVENTORY_NOT_SET if no question was loaded.
		displayRequiredToFix();
	}

	/***
	 * Save our review information on application close.
	 *
	 * @param saveInstanceState Bundle    The state information to save.
	 *
	 */
	@Override 
	public void onSaveInstanceState(Bundle saveInstanceState) {	    
		super.onSaveInstanceState(saveInstanceState);
		// These keys must match the ones read in loadReview. The sequence saved is the current
		// question's, so a restored activity reopens on the question the user navigated to.
		saveInstanceState.putLong("review_id", m_review.getReviewId());
		saveInstanceState.putLong("facade_id", m_reviewFacade.getRfId());
		saveInstanceState.putInt("seq", m_selectedText.getRfSeq());
	}	

	/***
	 * Load review-related information.
	 *
	 * @param savedInstanceState Bundle    Review to load, if exists.
	 *
	 */
	private void loadReview(Bundle savedInstanceState) {
		
        if (savedInstanceState != null) {
			m_reviewId = savedInstanceState.getLong("review_id");
			m_facadeId = savedInstanceState.getLong("facade_id");
			m_seq = savedInstanceState.getInt("seq");
		} else {
			// Missing extras default to -1.
			m_reviewId = this.getIntent().getLongExtra("review_id",-1);
			m_facadeId = this.getIntent().getLongExtra("facade_id",-1);
		    m_seq = this.getIntent().getIntExtra("seq",-1);
		}

		try {
			// Cleared first so that any failure in the lookups below leaves it null and ends the
			// activity. The Throwable catch also hides failures of the facade and text lookups,
			// which then stay null.
			m_review = null; 
			m_review = ReviewApplication.instance().getReview(m_reviewId);
			m_reviewFacade = ReviewApplication.instance().getReviewFacade(m_reviewId, m_facadeId);
			m_reviewText = ReviewApplication.instance().getReviewText(m_reviewId, m_facadeId, m_seq);
			Log.e(TAG, "ReviewQuestionDetail::loadReview review = " + m_review + " facade = " + m_reviewFacade + " text = " + m_reviewText);
		} catch (Throwable e) { }
		// let's go back if we can't get the review
		if (m_review == null) {
			// finish() does not return, so onCreate still goes on to the remaining setup steps
			// after this.
			setResult(ReviewApplication.FAILED_TO_LOAD);
			finish();
		}
	}
	
	/***
	 * Free up resources used by this activity.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		Log.e(TAG, "ReviewQuestionDetail::onDestroy");
		
		// let's free up the image we're done with
		if (m_selectedText != null)
			m_selectedText.clearBitmaps();

		// we might need to save the comment
		checkAndSaveText();
		
		// checkAndSaveText above still reads the selected question, so it is cleared only
		// afterwards.
		m_selectedText = null;
	}

	/***
	 * Create the options menu.
	 *
	 * @param menu Menu    The menu to create.
	 *
	 * @return Returns a boolean indicating success.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		
		// Inventory questions have no yes/no/N/A response, so no options menu is offered for them;
		// returning false keeps the menu from showing.
		if (m_selectedText == null || m_selectedText.getIsInventory() == false) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.reviewquestiondetail, menu);
			
			return true;
		}
		
		return false;
	}

	/***
	 * This event is fired upon selection of an option menu item.
	 *
	 * @param item MenuItem    The item selected.
	 *
	 * @return Returns a boolean indicating success.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;
	    
	    switch (item.getItemId()) {
	    case R.id.mnuOK:
	    	setOK();
	    	break;
	    case R.id.mnuNotOK:
	    	setNotOK();
	    	break;
	    case R.id.mnuNa:
	    	setNa();
	    	break;
	    default:
	    	handled = super.onOptionsItemSelected(item);
	    }

	    return handled;
	}	
	
	/***
	 * Obtain the UI/icon references, event handlers, etc. 
	 */
	private void setReferences() {

		m_context = this;
		
		Resources res = getResources(); // resource handle
		TabHost tabHost = getTabHost(); // the tabset
		
		boolean cameraAvailable = true;

		tabHost.setup();		
	    
		m_activatedByPhoto = false;
		m_selectedText = m_reviewText;
		String strQuestion = res.getString(R.string.strQuestion);
		Drawable img = res.getDrawable(R.drawable.menu_question);
		m_optRequiredToFix = (CheckBox)findViewById(R.id.optRequiredToFix);
		m_lblRequiredToFix = (TextView)findViewById(R.id.lblRequiredToFix);
		m_optRequiredToFix.setOnClickListener(onRequiredToFix);
		 
		if (m_selectedText != null) {
			
			if (m_selectedText.getIsInventory()) {

				strQuestion = res.getString(R.string.strInventory);
			    
			    boolean roomNoInventory = false;
			    
			    try {
			    	// A missing room_no_inventory entry counts as false and selects the inventory
			    	// icon.
			    	roomNoInventory = 
			    		ReviewApplication.instance().getDB().getConfig().getBoolean("room_no_inventory");
			    } catch (ReviewConfig.EntryNotFound err) { }
			    
			    if (roomNoInventory) img = res.getDrawable(R.drawable.menu_floorplan);
			    else img = res.getDrawable(R.drawable.menu_inventory);
				    
				// Required-to-fix does not apply to inventory questions, so both the label and the
				// checkbox are removed from the layout.
				m_lblRequiredToFix.setVisibility(View.GONE);
				m_optRequiredToFix.setVisibility(View.GONE);
			}				
		}
		
		TabHost.TabSpec tabQuestion = tabHost.newTabSpec(strQuestion);
		tabQuestion.setIndicator(strQuestion, img);
		tabQuestion.setContent(R.id.tabQuestion);
		tabHost.addTab(tabQuestion);

		RelativeLayout comment = 
			(RelativeLayout) findViewById(R.id.tabComment);
		// The comment tab is added only if the layout contains it.
		if (comment != null) {
			TabHost.TabSpec tabComment = tabHost.newTabSpec(res.getString(R.string.strComment));
			tabComment.setIndicator(res.getString(R.string.strComment), res.getDrawable(R.drawable.comment));
			tabComment.setContent(R.id.tabComment);
			tabHost.addTab(tabComment);
		}
		
        if (cameraAvailable) {
    	    TabHost.TabSpec tabCamera = tabHost.newTabSpec(res.getString(R.string.strPictures));
    	    tabCamera.setIndicator(res.getString(R.string.strPictures), res.getDrawable(R.drawable.camera));
    	    tabCamera.setContent(R.id.tabPictures);
    	    tabHost.addTab(tabCamera);
        } else {
        	RelativeLayout tabPictures = 
   	    		(RelativeLayout) findViewById(R.id.tabPictures);
        	if (tabPictures != null) tabPictures.setVisibility(View.INVISIBLE);
        }
        
	    m_imgYesEnabled = (Button)findViewById(R.id.imgYesEnabled);
	    m_imgYesDisabled = (Button)findViewById(R.id.imgYesDisabled);
	    m_imgNoEnabled = (Button)findViewById(R.id.imgNoEnabled);
	    m_imgNoDisabled = (Button)findViewById(R.id.imgNoDisabled);
	    m_imgNaEnabled = (Button)findViewById(R.id.imgNaEnabled);
	    m_imgNaDisabled = (Button)findViewById(R.id.imgNaDisabled);
	    // Enabled buttons set a response. The disabled variant shown for the current response
	    // clears it when clicked.
	    m_imgYesEnabled.setOnClickListener(yesClicked);
	    m_imgNoEnabled.setOnClickListener(noClicked);
	    m_imgNaEnabled.setOnClickListener(naClicked);
	    m_imgYesDisabled.setOnClickListener(unsetClicked);
	    m_imgNoDisabled.setOnClickListener(unsetClicked);
	    m_imgNaDisabled.setOnClickListener(unsetClicked);
		
	    m_imgPicture = (ImageView)findViewById(R.id.imgPicture);
	    m_imgComment = (ImageView)findViewById(R.id.imgComment);	    
	    m_lblQuestionText = (TextView)findViewById(R.id.lblQuestionText);
	    m_lblQuestionHelp = (TextView)findViewById(R.id.lblQuestionHelp);
	    m_lblCategory = (TextView)findViewById(R.id.lblCategory);
	    m_txtComment = (EditText)findViewById(R.id.txtComment);
	    // Only the question and help labels pass touches on to swipe handling.
	    m_lblQuestionText.setOnTouchListener(textMotion);
	    m_lblQuestionHelp.setOnTouchListener(textMotion);
	    
	    m_btnSaveComment = (Button)findViewById(R.id.btnSave);
	    m_btnSaveComment.setOnClickListener(saveComment);
	    m_btnCamera = (ImageButton)findViewById(R.id.btnCamera);	    
	    m_btnCameraSelect = (ImageButton)findViewById(R.id.btnCameraSelect);	    
	    m_btnCamera.setOnClickListener(takePicture);
	    m_btnCameraSelect.setOnClickListener(selectPicture);
	    m_grdPhotos = (GridView)findViewById(R.id.grdPhotos);

	    m_imgBack = (ImageView)findViewById(R.id.imgBack);
	    m_imgBackUnselected = (ImageView)findViewById(R.id.imgBackUnselected);
	    m_imgNext = (ImageView)findViewById(R.id.imgNext);
	    m_imgNextUnselected = (ImageView)findViewById(R.id.imgNextUnselected);
	    m_imgNext.setOnClickListener(onNext);
	    m_imgBack.setOnClickListener(onPrev);
	    m_grdPhotos.setOnItemClickListener(onImageClicked);

	    // A long press on a grid photo sets m_selectedPhoto in onCreateContextMenu before any item
	    // is chosen.
	    registerForContextMenu(m_grdPhotos);

		// for externally added photo deletion
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Built once and reused. Each button acts on m_selectedPhoto as it is when the button is
        // pressed. Yes passes true and No passes false to removePhoto, the same flag deletePhoto
        // uses; Cancel changes nothing.
        builder.setMessage(m_context.getResources().getString(R.string.strRemoveExternalPhoto))
               .setCancelable(true)
               .setPositiveButton(m_context.getResources().getString(R.string.strYes), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
            		   String toastMessage = m_context.getResources().getString(R.string.strDeleteOK);
            		   boolean ok;
            		   int toastLength = Toast.LENGTH_SHORT;
            		   
            		   try {
            			   ok = m_selectedText.removePhoto(m_selectedPhoto,true);
                           
                           if (ok == true) {
                      			// The grid and icons refresh only on success, so a failed removal
                      			// leaves the photo shown.
                      			enableIcons();
                      			loadPhotos();
                           }
                           if (ok == false) toastMessage = m_context.getResources().getString(R.string.strDeleteFail);
            		   } catch (SQLiteException err) {
            			   Log.e(TAG, err.getMessage());
                           // A database error replaces the toast text with its own message and
                           // shows it for longer.
                           toastMessage = err.getMessage();
                           toastLength = Toast.LENGTH_LONG;
            		   }
                   	   Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
                       toast.show();                	   
                   }
               })
               .setNeutralButton(m_context.getResources().getString(R.string.strNo), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
            		   String toastMessage = m_context.getResources().getString(R.string.strDeleteOK);
            		   boolean ok;
            		   int toastLength = Toast.LENGTH_SHORT;
            		   
            		   try {
            			   ok = m_selectedText.removePhoto(m_selectedPhoto,false);
                           
                           if (ok == true) {
                      			enableIcons();
                      			loadPhotos();
                           }
                           if (ok == false) toastMessage = m_context.getResources().getString(R.string.strDeleteFail);
            		   } catch (SQLiteException err) { 
            			   Log.e(TAG, err.getMessage());
                           toastMessage = err.getMessage();
                           toastLength = Toast.LENGTH_LONG;               			   
            		   }
                   	   Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
                       toast.show();
                	   dialog.cancel();
                   }
               })               
               .setNegativeButton(m_context.getResources().getString(R.string.strCancel), new DialogInterface.OnClickListener() {
                   public void onClick(DialogInterface dialog, int id) {
                	   dialog.cancel();
                   }
               });
        
        m_promptForPictureRemoval = builder.create();
        m_promptForPictureRemoval.setIcon(R.drawable.warning);
        m_promptForPictureRemoval.setTitle(m_context.getResources().getString(R.string.strRespond));
	}
	
	/***
	 * This event fires when a context menu is to be displayed. 
	 * 
	 * @param ContextMenu menu The context menu to display.
	 * @param View v The context. 
	 * @param ContextMenu.ContextMenuInfo menuInfo Any context information.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, 
								 ContextMenu.ContextMenuInfo menuInfo) {
		
		super.onCreateContextMenu(menu, v, menuInfo);   
		
        MenuInflater inflater = getMenuInflater();

        // The flag is one-shot. onPhoto sets it so that the next context menu only is the photo
        // menu, and it is reset here.
        if (m_activatedByPhoto) {  			
        	m_activatedByPhoto = false;
            inflater.inflate(R.menu.picturemenu, menu);
        } else {
            inflater.inflate(R.menu.detailpicturemenu, menu);
            
            if (menuInfo instanceof AdapterView.AdapterContextMenuInfo) {
            	
            	AdapterView.AdapterContextMenuInfo info =
            		(AdapterView.AdapterContextMenuInfo) menuInfo; 
            	int position = info.position;
                // position indexes m_photos, which backs the grid adapter, so the two agree until
                // loadPhotos replaces the list.
                m_selectedPhoto = m_photos.get(position); // 0-based index
                
        		menu.setHeaderTitle(m_selectedPhoto.getFilename());
        		menu.setHeaderIcon(R.drawable.expand);               
            }
        }
	}
	
	/***
	 * This event fires when a menu option is selected.
	 *
	 * @param item MenuItem the registered menu item the user has selected
	 *
	 * @return Returns a boolean indicating success.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		
	    boolean handled = false;
	    
	    switch (item.getItemId()) {
	    case R.id.mnuDeletePhoto:
	    	// Delete and remove need a photo chosen by a long press; otherwise the item is left
	    	// unhandled.
	    	if (m_selectedPhoto != null) {
	    		deletePhoto(true);
	    		handled = true;
	    	}
	    	break;
	    case R.id.mnuRemovePhoto:
	    	if (m_selectedPhoto != null) {
	    		deletePhoto(false);
	    		handled = true;
	    	}
	    	break;
	    case R.id.mnuSelectPhoto:
	    	Log.e(TAG, "ReviewQuestionDetail::onContextItemSelected - selecting photo");
	    	selectPhoto();
	    	handled = true;
	    	break;
	    case R.id.mnuTakePhoto:
	    	Log.e(TAG, "ReviewQuestionDetail::onContextItemSelected - taking photo");
	    	takePhoto();
	    	handled = true;
	    	break;
	    default:
	    	handled = super.onContextItemSelected(item);
	    }

	    return handled;
	}	
	
	/***
	 * This event fires when a photo is to be deleted.  
	 * Note, external photos need to be handled differently. 
	 * 
	 * @param boolean doDelete Whether to physically delete the photo 
	 */
	private void deletePhoto(boolean doDelete) {
	  		
		// Deleting an external photo goes through the dialog, so the user chooses between deleting
		// and only removing it. Remove-only requests and non-external photos go straight to
		// removePhoto.
		if (doDelete && m_selectedPhoto.getIsExternal()) {
			m_promptForPictureRemoval.show();
		} else {
			String toastMessage = m_context.getResources().getString(R.string.strDeleteOK);
			boolean ok;
			int toastLength = Toast.LENGTH_SHORT;
			
			try {
				ok = m_selectedText.removePhoto(m_selectedPhoto,doDelete);
                
                if (ok) {
           			enableIcons();
           			loadPhotos();
                }
                if (ok == false) toastMessage = m_context.getResources().getString(R.string.strDeleteFail);
			} catch (SQLiteException err) { 
				Log.e(TAG, err.getMessage());
                toastMessage = err.getMessage();
                toastLength = Toast.LENGTH_LONG;					
			}
	    	Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
	        toast.show();
		}
	}
	
	/***
	 * Performs the initial question load on startup.
	 * 
	 */
	private void loadQuestionOnStartup() {
		
		// All six response buttons are hidden first. loadQuestion shows them again only for review
		// questions, so inventory questions keep none.
		disableToolControls();

		try {
			m_selectedText = m_reviewText;
			
			// finish() does not return, so a null text reaches getIsInventory and ends in the
			// NullPointerException handler below with the same result code.
			if (m_selectedText == null) {
				setResult(ReviewQuestionSummary.INVENTORY_NOT_SET);
				finish();
			}
			
			// if we're starting out as an inventory question, then initialize the adapter
			// with the inventory text sorted by question
			if (m_selectedText.getIsInventory()) 
				m_textAdapter = new ReviewTextAdapter(m_reviewFacade.getInventoryText(),
						new ReviewTextAdapter.ReviewTextQuestionSort()); 
			// if we're starting out as a review question, then initialize the adapter
			// with the review text sorted by subheading
			else
				m_textAdapter = new ReviewTextAdapter(m_reviewFacade.getReviewText(),
						new ReviewTextAdapter.ReviewTextSubheadingSort()); 
			// Positions the adapter on the starting question, so next, previous, hasNext and
			// hasPrevious are relative to it.
			m_textAdapter.setPos(m_selectedText);
			loadQuestion();
			setTitle(m_reviewFacade.getName());
		} catch (NullPointerException e) {
			setResult(ReviewQuestionSummary.INVENTORY_NOT_SET);
			finish();
		}
	}
	
	/***
	 * Load a question when the user navigates from one question to another, 
	 * and when the user toggles views.
	 *
	 */
	private void loadQuestion() {
		
		// load any photos
		loadPhotos();
		
		// loadPhotos above already reads m_selectedText, so a question must be selected before
		// this is called.
		if (m_selectedText != null) {
						
			m_lblQuestionText.setText(m_selectedText.getQuestion());
			m_lblQuestionHelp.setText(m_selectedText.getHelpText());
			m_txtComment.setText(m_selectedText.getComment());
			m_lblCategory.setText(m_selectedText.getSubheading());
			
			// responses: 1 = yes, 2 = no, 3 = n/a
			if (!m_selectedText.getIsInventory()) {
				// The current response shows its disabled variant, and clicking that variant
				// clears the response. A response of 0 or any other value leaves all three
				// enabled.
				switch (m_selectedText.getResponse()) {
					case ReviewText.RESPONSE_OK:
						yesEnabled(false);
						noEnabled(true);
						naEnabled(true);
						break;
					case ReviewText.RESPONSE_NOTOK:
						yesEnabled(true);
						noEnabled(false);
						naEnabled(true);
						break;
					case ReviewText.RESPONSE_NA:
						yesEnabled(true);
						noEnabled(true);
						naEnabled(false);
						break;
					default:
						yesEnabled(true);
						noEnabled(true);
						naEnabled(true);
						break;
				}
			}
		    
			displayRequiredToFix();			
		    enableNavButtons();
		    enableIcons();
		}
	}
	
	/***
	 * Displays the checkbox enabled/disabled state.
	 *
	 */
	private void displayRequiredToFix() {
		// Without the checkbox or a question there is nothing to show, so the activity ends with
		// INVENTORY_NOT_SET. The checkbox still exists when it is hidden for inventory questions.
		if (m_optRequiredToFix != null && m_selectedText != null)
			m_optRequiredToFix.setChecked(m_selectedText.getRequiredToFix());
		else {
			// couldn't find inventory set, make user choose a value
			setResult(ReviewQuestionSummary.INVENTORY_NOT_SET);
			finish();
		}
	}
	
	/***
	 * Event, which displays requested photos.
	 *
	 */
	AdapterView.OnItemClickListener onImageClicked = new AdapterView.OnItemClickListener() {
		
		/***
		 * On clicking a set of photos, display the selected one in a new activity
		 *
		 *@param parent Adapter    The adapter with the photos
		 *@param view View    The photos themselves
		 *@param position int    Which photo was clicked
		 *@param id long    
		 *
		 */
		public void onItemClick(AdapterView<?> parent, View view, 
				int position, long id) {

			// which photo was clicked?
			ReviewPhoto photo = m_photos.get(position);
			// start the photo activity
			Intent openPhoto = new Intent(m_context, ReviewQuestionPhoto.class);
			// Request code 0 is neither photo code, so on return onActivityResult only reloads the
			// photos and icons.
			openPhoto.putExtra("review_id", m_review.getReviewId());
			openPhoto.putExtra("facade_id", m_reviewFacade.getRfId());
			openPhoto.putExtra("seq",m_selectedText.getRfSeq());
			openPhoto.putExtra("filename",photo.getFilename());
			startActivityForResult(openPhoto,0);
         }
	};	
	
	/***
	 * Event, which dictates the position of the slide on swiped touchscreen. 
	 * onTouchEvent(event) will correctly determine the direction of the swipe.
	 *
	 */
	View.OnTouchListener textMotion = new View.OnTouchListener() {

		/***
		 * Force usage as a touch listener.
		 * The event is passed on to onTouchEvent(event), which always
		 * consumes it.
		 * 
		 *@param view View   
		 *@param event MotionEvent    
		 *
		 *@return boolean    Indicates if event was consumed
		 */	    
        public boolean onTouch(View v, MotionEvent event) {
            // Passing the event through lets a swipe that starts on the question or help text
            // navigate. Because onTouchEvent always returns true, these labels consume every
            // touch.
            return onTouchEvent(event);
        }
	};	
	
	/***
	 * Event listeners for buttons/icons
	 */
	
	/***
	 * Default Yes.
	 *
	 */
	View.OnClickListener yesClicked = new View.OnClickListener() {
		public void onClick(View view) {
			setOK();
		}
	};

	/***
	 * Default No.
	 *
	 */	
	View.OnClickListener noClicked = new View.OnClickListener() {
		public void onClick(View view) {
			setNotOK();
		}
	};

	/***
	 * Go to next.
	 *
	 */	
	View.OnClickListener onNext = new View.OnClickListener() {
		public void onClick(View view) {
			loadNextQuestion();
		}
	};
	
	/***
	 * Go to previous.
	 *
	 */
	View.OnClickListener onPrev = new View.OnClickListener() {
		public void onClick(View view) {
			loadPreviousQuestion();
		}
	};
	
	/***
	 * Set response to not applicable.
	 *
	 */
	View.OnClickListener naClicked = new View.OnClickListener() {
		public void onClick(View view) {
			setNa();
		}
	};	

	/***
	 * Unset yes, no, or n/a.
	 *
	 */
	View.OnClickListener unsetClicked = new View.OnClickListener() {
		public void onClick(View view) {
			// Clicks are ignored while no question is loaded.
			if (m_selectedText != null) {
				unsetSelected();
				enableNavButtons();
			}
		}
	};	
	
	/***
	 * Save comment.
	 *
	 */
	View.OnClickListener saveComment = new View.OnClickListener() {
		public void onClick(View view) {
			saveText();
		}
	};
	
	/***
	 * Handle required to fix selection.
	 *
	 */
	View.OnClickListener onRequiredToFix = new View.OnClickListener() {
		public void onClick(View view) {
			// The checkbox's new state is stored and saved at once; a failed save only shows a
			// toast.
			m_selectedText.setRequiredToFix(m_optRequiredToFix.isChecked());
			
			if (!m_selectedText.update()) {
				String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
		    	Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_SHORT);
		        toast.show();
			}			
		}
	};
	
	/***
	 * Launch take picture activity.
	 *
	 */	
	View.OnClickListener takePicture = new View.OnClickListener() {
		public void onClick(View view) {		
			// native_camera defaults to false, which uses the system capture intent.
			if (ReviewApplication.instance().getDB().getConfig()
					.getBooleanWithDefault("native_camera",false))
				takeNativePhoto();
			else takePhoto();
		}
	};

	/***
	 * Launch photo selection.
	 */	
	View.OnClickListener selectPicture = new View.OnClickListener() {
		public void onClick(View view) {
			selectPhoto();
		}
	};
	
	/***
	 * Show options menu.
	 *
	 */	
	View.OnClickListener onPhoto = new View.OnClickListener() {
		public void onClick(View view) {
			// Marks the next context menu as coming from a photo click so it shows picturemenu.
			// The view is registered again on each click.
			m_activatedByPhoto = true;
			registerForContextMenu(view);
			openContextMenu(view);
		}		
	};

	/***
	 * This event fires when the user is adding an external photo. 
	 * It ask for and launches an intent to return a photo filename.  
	 * 
	 */	
	private void selectPhoto() {
		try {
		    // Any app that returns image content may answer. With none installed, a long toast is
		    // shown instead.
		    Intent intent = new Intent(Intent.ACTION_GET_CONTENT, null);
		    intent.setType("image/*");
		    startActivityForResult(intent, SELECT_PICTURE);
		} catch (ActivityNotFoundException error) {
			Toast.makeText(this, 
					m_context.getResources().getString(R.string.strNoHandler)
					,Toast.LENGTH_LONG).show();
		}
	}
	
	
	/***
	 * This event fires when the user has selected a menu option to take a photo using the device 
	 * camera. It launches an intent and handles the result.
	 * 
	 */	
	private void takeNativePhoto() {
		
		// Without a camera, this falls back to the system capture intent in takePhoto.
		if (checkCameraHardware())
		{ 
			Intent cameraIntent = new Intent(m_context, NativeCamera.class);
			cameraIntent.putExtra("review_id", m_reviewId);
			cameraIntent.putExtra("facade_id", m_facadeId);
			// m_seq follows navigation, so this is the question on screen. Request code 0 lands in
			// the "other" branch of onActivityResult, which reloads photos and icons.
			cameraIntent.putExtra("seq", m_seq);
			startActivityForResult(cameraIntent,0);
		} else takePhoto();
	}	
	
	/***
	 * This event fires when the user has selected a menu option to take a photo. 
	 * It launches an intent and handles the result.
	 * 
	 */	
	private void takePhoto() {
		
		Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
		
		// The next photo is created before the camera starts. onActivityResult later treats the
		// question's last photo as this one and removes it if the capture is cancelled or writes
		// no file.
		m_lastCreated = m_selectedText.getNextReviewPhoto();
		
		File file = m_lastCreated.getFile();
		
		// With no file there is nowhere for the camera to write, so no capture starts. The
		// filename is added to the message when it is known.
		if (file == null) {
			String toastMessage = m_context.getResources()
				.getString(R.string.strFailPhotoFile);
			
			String filename = m_lastCreated.getFilename();
			
			if (filename != null)
				toastMessage += " - " + m_lastCreated.getFilename();
			
			Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
		    toast.show();
		}
		else {
			m_imageUri = Uri.fromFile(file);
		    
		    // EXTRA_OUTPUT has the camera write the full image into this file instead of returning
		    // it in the result.
		    try {
		    	// Instruct the camera app to save the image to the supplied storage resource
		    	cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, m_imageUri);
		         
		    	// define other necessary options, e.g. high resolution
		    	cameraIntent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
		    	// getting our result
		    	startActivityForResult(cameraIntent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		    }
	        catch (ActivityNotFoundException error) {
	    		Toast.makeText(this, 
	    				m_context.getResources().getString(R.string.strNoHandler)
	    				,Toast.LENGTH_LONG).show();
	        }
		}
	}
	
	/***
	 * Establish if a camera is attached.
	 * 
	 */		
	private boolean checkCameraHardware() {
		boolean flag = false;
		
		// FEATURE_CAMERA reports a camera facing away from the screen.
		if (getPackageManager()
				.hasSystemFeature(PackageManager.FEATURE_CAMERA))
			flag = true;
		
		return flag;	
	}
	
	/***
	 * Handle an activity result, either added or taking a photo. 
	 * 
	 *@param int requestCode The request sent to the original activity.
	 *@param int resultCode The result of the called activity.
	 *@param Intent data The intent sent back from the called activity.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		
		
	    if (requestCode == SELECT_PICTURE) {
	    	
	    	Log.e(TAG, "ReviewQuestionDetail::onActivityResult - selecting photo");
	    	
	        if (resultCode == RESULT_OK) {
	        	
	    		if (data != null) {
	    			
	    			Uri selectedImageUri = data.getData();
	                String filePath = selectedImageUri.getPath();
	                // The media store DATA column is preferred, and the URI's own path is the
	                // fallback.
	                String selectedImagePath = getPath(selectedImageUri);
	                String file = null;
	                
	                if (selectedImagePath != null) file = selectedImagePath;
	                else if (filePath != null) file = filePath;
	                
	                if (file != null) {
	                	
	                	File fileCheck = new File(file);
	                	
	                	// The photo is stored by path, so a path that does not exist is rejected
	                	// before any record is made.
	                	if (!fileCheck.exists()) {
	                		String toastMessage = 
	                			m_context.getResources().getString(R.string.strFileDoesNotExist)
	                			+ " " + file;
	                		Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
	                        toast.show();
	                        return;
	                	}
	                	
	                	ReviewTextPhoto photo = 
	                			new ReviewTextPhoto(m_context,
	                					ReviewApplication.instance().getDB(),
	                					ReviewApplication.instance());

	                	photo.setReviewId(m_selectedText.getReviewId());
	                	photo.setRfId(m_selectedText.getRfId());
	                	photo.setRfSeq(m_selectedText.getRfSeq());
	                	photo.setFilename(file);
	                	// Marked external so that a later delete asks whether to delete the file
	                	// or only remove it.
	                	photo.setIsExternal(true);
	    				boolean ok = false;
	    				String toastMessage = 
	    					m_context.getResources().getString(R.string.strSaveFail);

	    				try {
	    					// Only a stored photo is added to the question. A false result from
	    					// insert shows the save-failure toast.
	    					ok = photo.insert();
	    					if (ok) m_selectedText.addPhoto(photo);
	                    } catch (DBException err) {
	                    	Log.e(TAG, err.getMessage());
	                    } catch (SQLiteException err) {
	                    	Log.e(TAG, err.getMessage());
	                    }
	    				
	    		        if (!ok) {
	    		            Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
	    		            toast.show();
	    		        }
	                }
	                
	    		}
	        }
	    }
		else if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
	    	
			Log.e(TAG, "ReviewQuestionDetail::onActivityResult - taking photo");
			
	        if (resultCode == RESULT_OK) {
	        	
	        	List<ReviewTextPhoto> textPhotos = m_selectedText.getPhotos();
	        	            	
            	// The photo created by takePhoto is expected to be the last one in the list.
            	if (textPhotos.size() >= 1) {

            		String toastMessage;
            		m_lastCreated = textPhotos.get(textPhotos.size()-1);
            		
	            	// A capture that returns RESULT_OK without writing the file has its photo
	            	// removed, and the method returns before the reload at the end.
	            	if (m_lastCreated != null && !m_lastCreated.getFile().exists()) {
	            		
	                	toastMessage = m_context.getResources()
		    				.getString(R.string.strFailPhotoFile);
	                	
	    	            String filename = m_lastCreated.getFilename();
	    	            
	    	            if (filename != null)
	    	            	toastMessage += " - " + filename;

	            	 	Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
	                	toast.show();	                	
	                 	
	                 	m_selectedText.removeLastPhoto();
	                 	
	                 	return;
	            	}
            	}
	        } else m_selectedText.removeLastPhoto();
	    } else Log.e(TAG, "ReviewQuestionDetail::onActivityResult - other");
	    
		// Every path that reaches here refreshes the grid and icons, including results from the
		// photo viewer and the native camera.
		loadPhotos();
		enableIcons();
	}
	
	/***
	 * A convenience method for getting the path of a content URI. 
	 * 
	 *@param Uri contentUri The content URI. 
	 *
	 *@return A String representing the file path, or null if unknown.
	 *
	 */	
	private String getPath(Uri contentUri) {
        String[] proj = { MediaStore.Images.Media.DATA };
        // managedQuery ties the cursor to this activity's lifecycle.
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        String path = null;
        
        if (cursor != null) {
		    int column_index = 0;
		    
            try {
                // A provider without the DATA column yields null, so the caller falls back to the
                // URI path.
                column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            } catch (IllegalArgumentException e) {
            	return path;
            }
            
        	cursor.moveToFirst();
        	path = cursor.getString(column_index);
        }
        
        return path;
    }	
	
	/***
	 * Events to determine swipe movement.  
	 * 
	 */	
	
	/***
	 * Events which determines if the user is swiping in either direction.
	 * This event keep track of the CURRENT x axis screen position, 
	 * then compares it with the OLD screen axis location. If the values differ,
	 * the user is swiping in a particular direction.
	 *
	 *@param MotionEvent touchevent  The type of touch action.
	 *
	 *@return boolean    Indicates if the event was consumed
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {
		
		// Returns true for every action so that the ACTION_UP still arrives after the ACTION_DOWN.
		switch (touchevent.getAction()) 
		{
			//when user first touches the screen 
			//finds out what the finger position is on the OLD axis
			case MotionEvent.ACTION_DOWN: 
			{ 
				// The press position is kept until the matching ACTION_UP; moves in between are
				// ignored.
				m_oldTouchValue = touchevent.getX(); 
				break; 
			} 
			//when user swipes OFF the screen
			//compares and finds out CORRECT action to execute
			//we find out if the user had swiped to the left or right
			case MotionEvent.ACTION_UP: 
			{ 
				// Any difference in x counts as a swipe. Pressing at 200 and lifting at 120 moves
				// to the next question, and lifting at 280 moves to the previous one. An unchanged
				// x does nothing.
				float currentX = touchevent.getX(); 

				//swipe from left to right detected 
				if (m_oldTouchValue < currentX) {
					if (m_textAdapter.hasPrevious()) loadPreviousQuestion(); 
				} 
				//swipe from right to left detected
				if (m_oldTouchValue > currentX) {
					if (m_textAdapter.hasNext()) loadNextQuestion(); 
				} 
				break; 
			} 
		} 

		// true to consume the event
		return true;
	}
	
	/***
	 * Events to move between questions and responses.  
	 * 
	 */	
	
	/***
	 * Clear the response, and required to fix with it, and show all three responses enabled.
	 *
	 */
	private void unsetSelected() {
		m_selectedText.setResponse(ReviewText.RESPONSE_UNSET);
		m_selectedText.setRequiredToFix(false);
		if (!m_selectedText.update()) {
			String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
			Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_SHORT);
			toast.show();
		}
		yesEnabled(true);
		noEnabled(true);
		naEnabled(true);
	}
	
	/***
	 * Select respond yes.
	 *
	 */	
	private void setOK() {
		boolean ok = true;
		
		// toggle response, i.e. unset the selection
		if (m_selectedText != null) {
			// Pressing the current response again clears it.
			if (m_selectedText.getResponse() == ReviewText.RESPONSE_OK) {
				unsetSelected();
				yesEnabled(true);
				noEnabled(true);
				naEnabled(true);
				displayRequiredToFix();
			}
			else {
				// Yes resets required-to-fix to false before the single update saves both values.
				m_selectedText.setResponse(ReviewText.RESPONSE_OK);
                // by default, set required to fix to false
                m_selectedText.setRequiredToFix(false);
				ok = m_selectedText.update();
				// On a failed save this returns before the buttons change, so they still show the
				// previous response.
				if (!ok) {
					String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
			    	Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_SHORT);
			        toast.show();
			        return;
				}
				yesEnabled(false);
				noEnabled(true);
				naEnabled(true);
				displayRequiredToFix();
			}
		    
		    // enable/disable forward/back buttons, if we're at the start or end
			enableNavButtons();
		}
	}
	
	/***
	 * Select respond no.
	 *
	 */		
	private void setNotOK() {
		boolean ok = true;
		
		if (m_selectedText != null) {
			if (m_selectedText.getResponse() == ReviewText.RESPONSE_NOTOK) {
				unsetSelected();
				noEnabled(true);
				yesEnabled(true);
				naEnabled(true);
				displayRequiredToFix();
			}
			else {
				// No sets required-to-fix to true unless the facade type is 1, where the earlier
				// value stays.
				m_selectedText.setResponse(ReviewText.RESPONSE_NOTOK);
                // by default, set required to fix to true,
                // except for facades of type 1
                if (m_reviewFacade.getType() != 1)
                	m_selectedText.setRequiredToFix(true);
				ok = m_selectedText.update();
				if (!ok) {
					String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
			    	Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_SHORT);
			        toast.show();
			        return;
				}
				noEnabled(false);
				yesEnabled(true);
				
				naEnabled(true);
				displayRequiredToFix();
			}
		    
		    // enable/disable forward/back buttons, if we're at the start or end
			enableNavButtons();
		}
	}
	
	/***
	 * Load next question.
	 *
	 */	
	private void loadNextQuestion() {
		ReviewText old;
		
		// check if we have modified comment text
		checkAndSaveText();
		
		// The comment was checked and saved above against the question still selected; only after
		// that does the selection move on.
		if (m_selectedText != null) {
			old = m_selectedText;
			m_selectedText = m_textAdapter.next();
			if (m_selectedText != null) {
				// m_seq follows the question on screen, so takeNativePhoto passes its sequence and
				// not the one the activity was started with.
				m_seq = m_selectedText.getRfSeq();
				loadQuestion();
				// The previous question's bitmaps are freed only after the new question has been
				// loaded.
				old.clearBitmaps();
			}
		}
	}

	/***
	 * Load previous question.
	 *
	 */		
	private void loadPreviousQuestion() {
		ReviewText old;
		
		// we might need to save the comment
		checkAndSaveText();
		
		// The comment was checked and saved above against the question still selected; only after
		// that does the selection move on.
		if (m_selectedText != null) {
			old = m_selectedText;
			m_selectedText = m_textAdapter.previous();
			
			if (m_selectedText != null) {
				m_seq = m_selectedText.getRfSeq();
				loadQuestion();
				// The previous question's bitmaps are freed only after the new question has been
				// loaded.
				old.clearBitmaps();
			}
		}
	}
	
	/***
	 * Update comment before moving to the next question.
	 *
	 */	
	private void checkAndSaveText() {		
		if (m_selectedText != null) {
			String textField = m_txtComment.getText().toString();
			String comment = m_selectedText.getComment();
			// Saves only when the field differs from the stored comment, but an empty field and a
			// null comment count as equal. For example, field "" with comment null skips the save,
			// field "" with comment "x" saves and clears it, and field "a" with comment null
			// saves.
			if ((!textField.equals("") || comment != null) && !textField.equals(comment)) saveText();
		}
	}
	
	/***
	 * Select response not applicable.
	 *
	 */
	private void setNa() {
		boolean ok = true;
		
		if (m_selectedText != null) {
			if (m_selectedText.getResponse() == ReviewText.RESPONSE_NA) {
				unsetSelected();
				naEnabled(true);
				noEnabled(true);
				yesEnabled(true);
				displayRequiredToFix();
			}
			else {
				// N/A resets required-to-fix to false before the single update saves both values.
				m_selectedText.setResponse(ReviewText.RESPONSE_NA);
                // by default, set required to fix to false
                m_selectedText.setRequiredToFix(false);
				ok = m_selectedText.update(); 
				if (!ok) {
					String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
			    	Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_SHORT);
			        toast.show();
			        return;
				}
				naEnabled(false);
				noEnabled(true);
				yesEnabled(true);
				displayRequiredToFix();
			}
		    
		    // enable/disable forward/back buttons, if we're at the start or end			
			enableNavButtons();
		}
	}
	
	/***
	 * Save comment.
	 *
	 */	
	private void saveText() {		
		// The field text is saved even when empty, replacing any stored comment.
		m_selectedText.setComment(m_txtComment.getText().toString());
		String toastMessage = m_context.getResources().getString(R.string.strSaveOK);

		if (!m_selectedText.update()) toastMessage = m_context.getResources().getString(R.string.strSaveFail);
		
		Toast toast = Toast.makeText(this, toastMessage, Toast.LENGTH_LONG);
	    toast.show();
	    // Icons refresh because a saved comment can change hasComments.
	    enableIcons();
	    InputMethodManager imm = (InputMethodManager)m_context.getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_txtComment.getWindowToken(),0);		
	}	
	
	/***
	 * Enable forward/back buttons, if we're at the start or end

	 */	
	private void enableNavButtons() {

		// Each active image and its greyed one take turns in the same place. INVISIBLE keeps the
		// space, so the layout does not shift.
		if (m_textAdapter.hasNext()) {
		    m_imgNext.setVisibility(View.VISIBLE);
		    m_imgNextUnselected.setVisibility(View.INVISIBLE);			
		} else {
		    m_imgNext.setVisibility(View.INVISIBLE);
		    m_imgNextUnselected.setVisibility(View.VISIBLE);		    
		}
		
		if (m_textAdapter.hasPrevious()) {
		    m_imgBack.setVisibility(View.VISIBLE);
		    m_imgBackUnselected.setVisibility(View.INVISIBLE);			
		} else {
		    m_imgBack.setVisibility(View.INVISIBLE);
		    m_imgBackUnselected.setVisibility(View.VISIBLE);		    
		}		
	}
	
	/***
	 * Method calls to enable/disable button controls **
	 */

	/***
	 * Show or hide action icons which indicate existence of photos and comments.
	 *
	 */
	private void enableIcons() {
		
		// Needs a selected question, since m_selectedText is read without a null check.
		if (m_selectedText.hasPhotos()) 
			m_imgPicture.setVisibility(View.VISIBLE);
		else 
			m_imgPicture.setVisibility(View.INVISIBLE);		
		if (m_selectedText.hasComments()) 
			m_imgComment.setVisibility(View.VISIBLE);
		else 
			m_imgComment.setVisibility(View.INVISIBLE);
	}
	
	/***
	 * Get buttons which enable/disable yes, no, na.
	 *
	 */		
	private void getImageControls() {
		m_imgYesEnabled = (Button)findViewById(R.id.imgYesEnabled);
	    m_imgYesDisabled = (Button)findViewById(R.id.imgYesDisabled);
	    m_imgNoEnabled = (Button)findViewById(R.id.imgNoEnabled);
	    m_imgNoDisabled = (Button)findViewById(R.id.imgNoDisabled);
	    m_imgNaEnabled = (Button)findViewById(R.id.imgNaEnabled);
	    m_imgNaDisabled = (Button)findViewById(R.id.imgNaDisabled);
	    m_imgYesEnabled.setOnClickListener(yesClicked);
	    m_imgNoEnabled.setOnClickListener(noClicked);
	    m_imgNaEnabled.setOnClickListener(naClicked);
	    m_imgYesDisabled.setOnClickListener(unsetClicked);
	    m_imgNoDisabled.setOnClickListener(unsetClicked);
	    m_imgNaDisabled.setOnClickListener(unsetClicked);
	}
	
	/***
	 * Disable buttons which select yes, no, or na.
	 *
	 */	
	private void disableToolControls() {
		
		// The buttons are fetched again only if at least one reference already exists. Any missing
		// ones are skipped one by one below.
		if (m_imgNaDisabled != null 
				|| m_imgNoDisabled != null
				|| m_imgYesDisabled != null
				|| m_imgNaEnabled != null
				|| m_imgNoEnabled != null
				|| m_imgYesEnabled != null)
			getImageControls();
		
		// GONE removes them from the layout, so inventory questions show no response area.
		if (m_imgNaDisabled != null) m_imgNaDisabled.setVisibility(View.GONE);
		if (m_imgNoDisabled != null) m_imgNoDisabled.setVisibility(View.GONE);
		if (m_imgYesDisabled != null) m_imgYesDisabled.setVisibility(View.GONE);
		if (m_imgNaEnabled != null) m_imgNaEnabled.setVisibility(View.GONE);
		if (m_imgNoEnabled != null) m_imgNoEnabled.setVisibility(View.GONE);
		if (m_imgYesEnabled != null) m_imgYesEnabled.setVisibility(View.GONE);
	}
	
	/***
	 * Enable the N/A button.
	 *
	 */		
	private void naEnabled(boolean ind) {
		// Exactly one of the pair is visible. True shows the button that sets N/A; false shows the
		// variant whose click clears the response.
		if (ind) {
			m_imgNaEnabled.setVisibility(View.VISIBLE);
			m_imgNaDisabled.setVisibility(View.GONE);
		} else {
			m_imgNaEnabled.setVisibility(View.GONE);
			m_imgNaDisabled.setVisibility(View.VISIBLE);
		}
	}
	
	/***
	 * Enable the Yes button.
	 *
	 */	
	private void yesEnabled(boolean ind) {
		if (ind) {
			m_imgYesEnabled.setVisibility(View.VISIBLE);
			m_imgYesDisabled.setVisibility(View.GONE);
		} else {
			m_imgYesEnabled.setVisibility(View.GONE);
			m_imgYesDisabled.setVisibility(View.VISIBLE);
		}
	}
	
	/***
	 * Enable the No button.
	 *
	 */		
	private void noEnabled(boolean ind) {
		if (ind) {
			m_imgNoEnabled.setVisibility(View.VISIBLE);
			m_imgNoDisabled.setVisibility(View.GONE);
		} else {
			m_imgNoEnabled.setVisibility(View.GONE);
			m_imgNoDisabled.setVisibility(View.VISIBLE);
		}
	}	
	
	/***
	 * Load the photos associated with this question.
	 * 
	 */	
	private void loadPhotos() {
		
		// A fresh copy each time keeps grid positions in step with m_photos. Later changes to the
		// question's list reach the grid only through another loadPhotos.
		m_photos = new ArrayList<ReviewTextPhoto>();
		
		m_photos.addAll(m_selectedText.getPhotos());
		
		PhotoAdapter adapter = new PhotoAdapter(m_context, 
				R.layout.photogridentry);
		
		m_grdPhotos.setAdapter(adapter);		
	}
	
	/***
	 * Adapter class which manages photos.
	 * 
	 */	
	class PhotoAdapter extends ArrayAdapter<ReviewTextPhoto> {

		 public PhotoAdapter(Context context, int txtResourceId) {
			    // Bound to the m_photos list present at construction, which is why loadPhotos
			    // builds a new adapter after replacing the list.
			    super(context, txtResourceId, m_photos);
		 }
		 
		 @Override
		 public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
		 	
			// Reuses the recycled cell when the grid offers one.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.photogridentry,null);
			}
			
			ReviewPhoto p = m_photos.get(position);
			
			ImageView imgPhotoThumbnail = (ImageView) v.findViewById(R.id.imgPhotoThumbnail); 
		    
			// Photos without a thumbnail show an empty cell, not the bitmap of a recycled one.
			if (p != null) {
				Bitmap thumb = p.getThumbnail();
				if (thumb != null)
					imgPhotoThumbnail.setImageBitmap(thumb);
				else
					imgPhotoThumbnail.setImageDrawable(null);
			}

			return v;
		 }
	}	
}

/*
 * Shows one review, found by the id passed in the intent, on three tabs: the review's level texts
 * and photo, its list of facades, and its list of signatories. onCreate loads the review first,
 * then setReferences builds the tabs, dialogs and listeners, and then the load methods fill the
 * views; when no review loads, the activity finishes before any view is filled. The two list
 * adapters read the activity's m_reviewFacades and m_reviewSignatores fields directly, so each
 * reload assigns the field and then builds a new adapter. Adding facades and deleting the review
 * run in AsyncTasks behind the shared m_progress dialog, while renames, facade and signatory
 * changes and photo changes save on the UI thread. The flags m_activatedByPhoto and
 * m_activatedBySignatore tell onContextItemSelected which view opened the context menu.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.app.TabActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.text.util.Linkify;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewPhoto;
import com.caltator.reviewwizard.app.ReviewSignatore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class ReviewFacades extends TabActivity
{
	/**
	 * Log tag for the save and delete errors logged below.
	 */
	private static final String TAG = "com.caltator.reviewwizard.ReviewFacades";
	private Context m_context;
	private Review m_review;
	private TextView m_empty;
	private TextView m_txtLevel1;
	private TextView m_lblLevel2;
	private TextView m_txtLevel2;
	private TextView m_lblLevel3;
	private TextView m_txtLevel3;
	private TextView m_txtDatetime;
	private ImageView m_imgAdd;
	private ImageView m_imgAddSignatore;
	private ImageView m_imgImage;
	private ListView m_lstReviewFacades;
	private ListView m_lstSignatores;
	private ReviewFacadeAdapter m_reviewFacadeAdapter;
	private ReviewSignatoreAdapter m_reviewSignatoresAdapter;
	private List<ReviewFacade> m_reviewFacades;
	private List<ReviewSignatore> m_reviewSignatores; 
	private ProgressDialog m_progress;
	private ReviewFacade m_selectedFacade;
	private ReviewSignatore m_selectedSignatore;
	/**
	 * Absolute path the camera is asked to write to; loadLevelText sets it and onActivityResult
	 * stores it as the review image after a capture succeeds.
	 */
	private volatile String m_filename;
	/**
	 * Set by the photo click listener just before the context menu opens, and cleared in
	 * onCreateContextMenu, so only that one menu gets the picture items.
	 */
	private boolean m_activatedByPhoto;
	/**
	 * True while the open context menu came from the signatory list; the shared Delete item uses
	 * it to pick a signatory delete over a facade delete.
	 */
	private boolean m_activatedBySignatore;
	private ReviewPhoto m_reviewPhoto;
	/**
	 * Whether rows may show the inventory icon; stays true when the config has no
	 * inventory_enabled entry.
	 */
	private boolean m_invEnabled;
	/**
	 * Result code handed back to the caller when setReferences finds no review to show.
	 */
	public static  int REVIEW_NOT_SET = 501;
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.reviewfacades);
		// loadReview must run before setReferences, because setReferences reads m_review to build
		// the title and ends the activity when it is null.
		loadReview(savedInstanceState);
		setReferences();
		// the activity is already finishing when no review could be loaded
		if (m_review == null)
			return;
		loadLevelText();
	    loadReviewFacades();
	    loadPhoto();
	    loadSignatores();
	}
	
	@Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.reviewfacades, menu);
        return true;
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Handle item selection
        switch (item.getItemId())
        {
            // Request code 0 sends the return to the last branch of onActivityResult, which
            // recomputes the percentages and reloads the texts and facades after editing.
            case R.id.mnuEdit:
                Intent intent = new Intent(m_context, EditReview.class);
                intent.putExtra("review_id", m_review.getReviewId());
                startActivityForResult(intent, 0);
            	return true;
            	
            case R.id.mnuAddFacade:
            	promptFacadeDialog();
            	return true;

            // A review with photos gets the three-way dialog that asks whether to remove the
            // photos too; otherwise a plain delete confirmation is shown.
            case R.id.mnuDelete:
                if (m_review.hasPhotos())
                    m_promptForPictureRemovalForReview.show();
                else
                	m_promptForReviewDelete.show();
            	return true;

            default:
                return super.onOptionsItemSelected(item);
        }
    }
	
	/**
	 * Runs once from onCreate and builds everything that does not depend on the review's data:
	 * tabs, view references, the title and the three dialogs. It returns early, after finishing
	 * the activity, when m_review is null, so no dialog or listener is created in that case.
	 */
	private void setReferences()
	{
		m_context = this;
		m_invEnabled = true;
		try
		{
			// A missing config entry throws EntryNotFound and leaves the default of true in place.
			m_invEnabled = ReviewApplication.instance().getDB().getConfig().getBoolean("inventory_enabled");
		} catch (ReviewConfig.EntryNotFound err) {}
		
		Resources res = getResources();
		TabHost tabHost = getTabHost();
		// setup() has to be called before tabs are added to the host.
		tabHost.setup();
		// Tab for Review
		TabHost.TabSpec review = tabHost.newTabSpec(res.getString(R.string.strReview));
		review.setIndicator(res.getString(R.string.strReview), res.getDrawable(R.drawable.menu_home));
		review.setContent(R.id.tabMain);
		// Tab for Facades
		TabHost.TabSpec rfacades = tabHost.newTabSpec(res.getString(R.string.strFacadeTypes));
		rfacades.setIndicator(res.getString(R.string.strFacadeTypes), res.getDrawable(R.drawable.menu_floorplan));
		rfacades.setContent(R.id.tabFacades);
		// Tab for Signatores
		TabHost.TabSpec rsign = tabHost.newTabSpec(res.getString(R.string.strSignatores));
		rsign.setIndicator(res.getString(R.string.strSignatores), res.getDrawable(R.drawable.menu_signatores));
		rsign.setContent(R.id.tabSignatores);
		// Adding all TabSpec to TabHost
		tabHost.addTab(review);
		tabHost.addTab(rfacades);
		tabHost.addTab(rsign);
		
        m_lstReviewFacades = (ListView)findViewById(R.id.lstReviewFacades);
        m_lstSignatores = (ListView)findViewById(R.id.lstSignatores);
        m_empty = (TextView)findViewById(R.id.emptyQs);
        m_lstReviewFacades.setOnItemClickListener(onFacadeClicked);

        m_txtLevel1 = (TextView)findViewById(R.id.txtLevel1);
        m_lblLevel2 = (TextView)findViewById(R.id.lblLevel2);
        m_txtLevel2 = (TextView)findViewById(R.id.txtLevel2);
        m_lblLevel3 = (TextView)findViewById(R.id.lblLevel3);
        m_txtLevel3 = (TextView)findViewById(R.id.txtLevel3);
        m_txtDatetime = (TextView)findViewById(R.id.txtDatetime);
        // loadLevelText runs after this and sets both level 3 views again, hiding them whenever
        // the review's level 3 text is empty.
        if (ReviewApplication.instance().getDB().getConfig().getBooleanWithDefault("level3_enabled", true))
        {
            m_lblLevel3.setVisibility(View.VISIBLE);
            m_txtLevel3.setVisibility(View.VISIBLE);
        }
        
        String reviewName = null;
        try
        {
        	// A null m_review throws here; the catch below reports REVIEW_NOT_SET, replacing the
        	// FAILED_TO_LOAD result set by loadReview.
        	reviewName = m_review.getLevel1();
        }
        catch (NullPointerException nullEx)
        {
        	setResult(REVIEW_NOT_SET);
        	finish();
        	return;
        }
        // The title keeps at most 20 characters and always ends with " ...": a 25-character name
        // shows its first 20 characters, and "Main St" becomes "Main St ...".
        int titleLength = reviewName.length() > 20 ? 20 : reviewName.length();
        String title = reviewName.substring(0, titleLength) + " ...";
        setTitle(title);
        
        // Initialize our dialogs
        AlertDialog.Builder builderPhotos = new AlertDialog.Builder(this);
        builderPhotos.setMessage(m_context.getResources().getString(R.string.strRemovePhotosWithReview))
               .setCancelable(true)
               .setPositiveButton(m_context.getResources().getString(R.string.strYes),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	               		    	DeleteReviewTask task = new DeleteReviewTask();
	               		        task.execute(true);
	                       }
            		   })
               .setNeutralButton(m_context.getResources().getString(R.string.strNo),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	                    	   DeleteReviewTask task = new DeleteReviewTask();
	               		       task.execute(false);
	                       }
            		   })
               .setNegativeButton(m_context.getResources().getString(R.string.strCancel),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	                            dialog.cancel();
	                       }
            		   });
        m_promptForPictureRemovalForReview = builderPhotos.create();
        m_promptForPictureRemovalForReview.setIcon(R.drawable.warning);
        m_promptForPictureRemovalForReview.setTitle(m_context.getResources().getString(R.string.strRespond));
        
        // Used when the review has no photos: Yes starts the delete task with photo removal set to
        // true, and No only closes the dialog.
        AlertDialog.Builder builderDelete = new AlertDialog.Builder(this);
        builderDelete.setMessage(m_context.getResources().getString(R.string.strConfirmReviewDelete))
               .setCancelable(true)
               .setPositiveButton(m_context.getResources().getString(R.string.strYes),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	               		    	DeleteReviewTask task = new DeleteReviewTask();
	               		        task.execute(true);
	                       }
            		   })
               .setNeutralButton(m_context.getResources().getString(R.string.strNo),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	               		    	dialog.cancel();
	                       }
            		   });
        m_promptForReviewDelete = builderDelete.create();
        m_promptForReviewDelete.setIcon(R.drawable.warning);
        m_promptForReviewDelete.setTitle(m_context.getResources().getString(R.string.strRespond));
        
        // Asked before deleting a facade that has photos: Yes and No both delete m_selectedFacade,
        // and differ only in whether its photos are removed.
        AlertDialog.Builder builderRF = new AlertDialog.Builder(this);
        builderRF.setMessage(m_context.getResources().getString(R.string.strRemovePhotosWithReviewFacade))
               .setCancelable(true)
               .setPositiveButton(m_context.getResources().getString(R.string.strYes),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	               		    	deleteReviewFacade(true);
	                       }
            		   })
               .setNeutralButton(m_context.getResources().getString(R.string.strNo),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	                    	   deleteReviewFacade(false);
	                       }
            		   })
               .setNegativeButton(m_context.getResources().getString(R.string.strCancel),
            		   new DialogInterface.OnClickListener()
            		   {
	                       public void onClick(DialogInterface dialog, int id)
	                       {
	                            dialog.cancel();
	                       }
            		   });
        m_promptForPictureRemovalForFacade = builderRF.create();
        m_promptForPictureRemovalForFacade.setIcon(R.drawable.warning);
        m_promptForPictureRemovalForFacade.setTitle(m_context.getResources().getString(R.string.strRespond));
        
        m_imgAdd = (ImageView)findViewById(R.id.imgAdd);
        m_imgAdd.setOnClickListener(onAddFacades);
        // Long presses on either list reach onCreateContextMenu, which tells the two apart by the
        // view passed in.
        registerForContextMenu(m_lstReviewFacades);
        
        m_imgAddSignatore = (ImageView)findViewById(R.id.imgAddSignatore);
        m_imgAddSignatore.setOnClickListener(onAddSignatore);
        registerForContextMenu(m_lstSignatores);
        
        m_imgImage = (ImageView)findViewById(R.id.imgImage);
        m_imgImage.setOnClickListener(onPhoto);
	}
	
	/**
	 * Opens a map search with the level 1 text as the query; when no app handles geo URIs, a toast
	 * is shown instead of a crash.
	 */
	View.OnClickListener onLocationLookup = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			try
			{
				Intent searchAddress = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + m_review.getLevel1()));
				startActivity(searchAddress);
			}
			catch (android.content.ActivityNotFoundException err)
			{
				Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strNoMap), Toast.LENGTH_LONG);
		        toast.show();
			}
		}
    };
    
	/**
	 * Chooses one of three menus. A photo click gets a picture menu: choose or take only when
	 * there is no image, delete for the app's own camera file, or clear for an image picked from
	 * elsewhere. A signatory row gets a plain delete menu and is stored in m_selectedSignatore.
	 * Any other view is treated as the facade list and its row is stored in m_selectedFacade for
	 * the delete and rename items.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater inflater = getMenuInflater();
		// Reset on every menu, so a facade menu opened after a signatory menu is not taken for a
		// signatory.
		m_activatedBySignatore = false;
		if (m_activatedByPhoto)
		{
			// Cleared here so later long presses on the lists are not taken for photo clicks.
			m_activatedByPhoto = false;
			if ((m_review.getImage() == null) || (m_review.getImage().equals("")))
				inflater.inflate(R.menu.picturemenu, menu);
			else
			{
				if (!m_review.isExternalImage())
					inflater.inflate(R.menu.picturemenuwithdelete, menu);
				else
					inflater.inflate(R.menu.picturemenuwithclear, menu);
			}
		}
		else if (v.equals(m_lstSignatores))
		{
			inflater.inflate(R.menu.simpledeletemenu, menu);
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
		    	menu.setHeaderIcon(R.drawable.expand);
			m_activatedBySignatore = true;
			m_selectedSignatore = m_reviewSignatores.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
		}
		else
		{
			inflater.inflate(R.menu.reviewfacademenu, menu);
			if (menuInfo instanceof AdapterView.AdapterContextMenuInfo)
			{
				m_selectedFacade = m_reviewFacades.get(((AdapterView.AdapterContextMenuInfo)menuInfo).position);
				menu.setHeaderTitle(m_selectedFacade.getName());
				menu.setHeaderIcon(R.drawable.expand);
			}
		}
	}
	
	/**
	 * Opens the picture context menu on a normal click by raising the flag and opening the menu in
	 * code.
	 */
	View.OnClickListener onPhoto = new View.OnClickListener()
    {
		public void onClick(View v)
		{
			m_activatedByPhoto = true;
			registerForContextMenu(v);
			openContextMenu(v);
		}
    };
    
    /**
     * Removes the review's image. The file is deleted only when it is the app's own camera file;
     * an image picked from the gallery is just detached, and the file stays. The review is then
     * saved, and the photo view is refreshed only when save throws nothing. A false result or an
     * exception ends in a save-failure toast.
     */
    private void deletePhoto()
    {
    	if ((m_review.getImage() == null) || (m_review.getImage().equals("")))
			return;
		if (!m_review.isExternalImage())
		{
			File f = new File(m_review.getImage());
			if (f.exists())
				f.delete();
		}
		m_review.setImage("");
		m_review.isExternalImage(false);
		boolean ok = false;
		try
		{
			ok = m_review.save(false);
			loadPhoto();
		}
		catch (DBException err) { Log.e(TAG, err.getMessage()); }
		catch (SQLiteException err) { Log.e(TAG, err.getMessage()); }
		if (!ok)
		{
			String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
			Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
			toast.show();
		}
    }
    
    /**
     * Every handled case returns true; the cases that break, because no signatory or facade is
     * selected, fall through to return false.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
	        case R.id.mnuSelectPhoto:
				selectPhoto();
				return true;

	        case R.id.mnuTakePhoto:
				takePhoto();
				return true;
				
	        case R.id.mnuDeletePhoto:
	        case R.id.mnuClearPhoto:
	        	deletePhoto();
	        	return true;
	        	
	        case R.id.mnuDelete:
	        	// The Delete item exists in both the signatory and facade menus, so the flag set
	        	// in onCreateContextMenu decides which one it removes.
	        	if (m_activatedBySignatore)
	        	{
	        		m_activatedBySignatore = false;
	        		if (m_selectedSignatore != null)
	        		{
	        			deleteSignatore();
	        			return true;
	        		}
	        		else
	        			break;
	        	}
	        	
	        	if (m_selectedFacade != null)
	        	{
	    		    // A facade with photos first asks whether to remove them; one without is
	    		    // deleted at once, keeping its photos flag false.
	    		    if (m_selectedFacade.hasPhotos())
	    		    	m_promptForPictureRemovalForFacade.show();
	    		    else
	    			    deleteReviewFacade(false);
	        		return true;
	        	}
	    		break;
	        	
	        case R.id.mnuRename:
	        	if (m_selectedFacade != null)
	        	{
	        		promptRenameDialog(m_selectedFacade);
	        		return true;
	        	}
	        	break;

	        default:
	        	return super.onContextItemSelected(item);
        }
        return false;
    }
    
	@Override
	public void onDestroy()
	{
		super.onDestroy();
		// A save or delete still running when the screen goes, e.g. on rotation, must not leave
		// its progress window behind; the second dismiss in onPostExecute then does nothing.
		if (m_progress != null)
			m_progress.dismiss();
	}
    
    /**
     * Keeps the id so that loadReview can find the review again when the intent carries none.
     */
    public void onSaveInstanceState(Bundle saveInstanceState)
	{
    	super.onSaveInstanceState(saveInstanceState);
    	saveInstanceState.putLong("review_id", m_review.getReviewId());
	}
    
    /**
     * The intent's review_id wins; the saved bundle is read only when the intent has none, that is
     * when the extra falls back to -1.
     */
    private void loadReview(Bundle savedInstanceState)
    {
        long id = getIntent().getLongExtra("review_id", -1);
        if ((id == -1) && (savedInstanceState != null))
        	id = savedInstanceState.getLong("review_id");
        
        try
        {
            m_review = null;
            // Any failure while loading, even an Error, leaves m_review null. The activity then
            // finishes, and setReferences reports REVIEW_NOT_SET to the caller.
            m_review = ReviewApplication.instance().getReview(id);
        }
        catch (Throwable err) {}
        
        if (m_review == null)
        {
        	setResult(ReviewApplication.FAILED_TO_LOAD);
            finish();
        }
    }
    
    private void loadLevelText()
    {
    	// This builds the same path as takePhoto, e.g. id 42 gives external storage plus SUBDIR
    	// plus "/review_42.jpg", so the file the camera writes is the one stored as the image
    	// after capture.
    	String filename = ReviewApplication.SUBDIR + "/review_" + m_review.getReviewId() + ".jpg";
    	File file = new File(Environment.getExternalStorageDirectory(), filename);
		m_filename = file.getAbsolutePath();
    	
        // Level 1 is underlined and coloured to look like a link, and clicking it runs the map
        // lookup.
        SpannableString level1 = new SpannableString(m_review.getLevel1());
        level1.setSpan(new UnderlineSpan(), 0, level1.length(), 0); 
        level1.setSpan(new ForegroundColorSpan(0x990000FF),0, level1.length(), 0);
        m_txtLevel1.setText(level1);
        m_txtLevel1.setClickable(true);
        m_txtLevel1.setOnClickListener(onLocationLookup);
        
        m_txtLevel2.setText(m_review.getLevel2());
        m_txtLevel3.setText(m_review.getLevel3());
        m_txtDatetime.setText(m_review.getDateString());
        
        // Each optional level hides both its label and its text when the value is null or empty,
        // and shows them again otherwise, since this also runs after returning from the edit
        // screen.
        if ((m_review.getLevel2() == null) || (m_review.getLevel2().equals("")))
        {
        	m_lblLevel2.setVisibility(View.GONE);
        	m_txtLevel2.setVisibility(View.GONE);
        }
        else
        {
        	m_lblLevel2.setVisibility(View.VISIBLE);
        	m_txtLevel2.setVisibility(View.VISIBLE);
        }
        
        if ((m_review.getLevel3() == null) || (m_review.getLevel3().equals("")))
        {
        	m_lblLevel3.setVisibility(View.GONE);
        	m_txtLevel3.setVisibility(View.GONE);
        }
        else
        {
        	m_lblLevel3.setVisibility(View.VISIBLE);
        	m_txtLevel3.setVisibility(View.VISIBLE);
        	// Turns web addresses, emails, phone numbers and map addresses in the level 3 text
        	// into links.
        	Linkify.addLinks(m_txtLevel3, Linkify.ALL);
        }
    }
    
	/**
	 * Shows the review image, or the camera placeholder when there is none. When decoding runs out
	 * of memory, it collects garbage and tries the smaller thumbnail; a second out-of-memory error
	 * falls back to the placeholder with a toast. A null bitmap leaves whatever the view showed
	 * before.
	 */
	private void loadPhoto()
	{
		try
		{
			if ((m_review.getImage() == null) || (m_review.getImage().equals("")))
				m_imgImage.setImageResource(R.drawable.large_camera);
			else
			{
				m_reviewPhoto = new ReviewPhoto(m_context, ReviewApplication.instance().getDB(), ReviewApplication.instance());
				m_reviewPhoto.setFilename(m_review.getImage());
				Bitmap bitmap = m_reviewPhoto.getBitmap();
				if (bitmap != null)
					m_imgImage.setImageBitmap(bitmap);
			}
		}
		catch (OutOfMemoryError ex)
		{
	        System.gc();
	        try
	        {
	        	// After a failure in the ReviewPhoto constructor this may still be the object made
	        	// by an earlier call, or null, in which case nothing is drawn.
	        	if (m_reviewPhoto != null)
	        	{
	        		Bitmap thumb = m_reviewPhoto.getThumbnail();
	        		if (thumb != null)
	        			m_imgImage.setImageBitmap(thumb);
	        	}
	        }
	        catch (OutOfMemoryError ex2)
	        {
		        System.gc();
		        m_imgImage.setImageResource(R.drawable.large_camera);
				Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strMemoryErr), Toast.LENGTH_LONG);
		        toast.show();
	        }
		}
	}
    
    /**
     * The field is assigned before the adapter is built because the adapter's constructor passes
     * m_reviewFacades to ArrayAdapter and getView reads the same field.
     */
    private void loadReviewFacades()
    {
    	m_reviewFacades = m_review.getReviewFacades();
    	m_reviewFacadeAdapter = new ReviewFacadeAdapter(this, R.layout.reviewfacaderow);
    	m_lstReviewFacades.setAdapter(m_reviewFacadeAdapter);
    	// The empty-list label is only hidden here, when at least one facade exists.
    	if (!m_reviewFacades.isEmpty())
    		m_empty.setVisibility(View.GONE);
    }
    
    /**
     * Same order as loadReviewFacades: the field comes first, because the adapter is built over
     * m_reviewSignatores.
     */
    private void loadSignatores()
    {
    	m_reviewSignatores = m_review.getSignatores();
    	m_reviewSignatoresAdapter = new ReviewSignatoreAdapter(this, R.layout.reviewsignatoresrow);
    	m_lstSignatores.setAdapter(m_reviewSignatoresAdapter);
    }
    
    /**
     * Request code the result of the image picker comes back under in onActivityResult.
     */
    private static final int SELECT_PICTURE = 2;
    private void selectPhoto()
	{
		try
		{
            // Any app that returns an image can answer; the returned URI is turned into a file
            // path in onActivityResult.
            Intent i = new Intent(Intent.ACTION_GET_CONTENT, null);
            i.setType("image/*");
            startActivityForResult(i, SELECT_PICTURE);
		}
		catch (ActivityNotFoundException noHandlerEx)
		{
			Toast.makeText(this, m_context.getResources().getString(R.string.strNoHandler), Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Request code the camera result comes back under in onActivityResult.
     */
    private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 1;
	private void takePhoto()
	{
		Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
		String filename = ReviewApplication.SUBDIR + "/review_" + m_review.getReviewId() + ".jpg";
		File file = new File(Environment.getExternalStorageDirectory(), filename);
		// Passed as EXTRA_OUTPUT so the camera writes the full picture to this file, not just a
		// small bitmap in the returned intent.
		Uri mPictureUri = Uri.fromFile(file);

    	try
    	{
    		intent.putExtra(MediaStore.EXTRA_OUTPUT, mPictureUri);
    		intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, 1);
    		startActivityForResult(intent, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
    	}
    	catch (ActivityNotFoundException noHandlerEx)
    	{
    	    Toast.makeText(this, m_context.getResources().getString(R.string.strNoHandler), Toast.LENGTH_LONG).show();
    	}
	}
    
    /**
     * The dialog reports picks to OnSelectedListener, whose ok adds them to the review and saves
     * in the background.
     */
    private void promptFacadeDialog()
    {
    	OnSelectedListener listener = new OnSelectedListener();
    	AddFacadeDialog dialog = new AddFacadeDialog( m_context, listener, ReviewApplication.instance(), m_review.getReportType());
    	dialog.show();
    }
    
    /**
     * The listener holds the facade to rename, so the dialog only needs to report the new text and
     * its button choice.
     */
    private void promptRenameDialog(ReviewFacade rf)
    {
    	RenameFacadeListener listener = new RenameFacadeListener(rf);
    	RenameDialog dialog = new RenameDialog(m_context, listener, ReviewApplication.instance());
    	dialog.show();
    }
    
    private void promptSignatoreDialog()
    {
    	AddSignatoreListener listener = new AddSignatoreListener();
    	SignatoreDialog dialog = new SignatoreDialog(m_context, listener, ReviewApplication.instance());
    	dialog.show();
    }
    
    /**
     * Opens the questions for the tapped facade with request code 0, so returning recomputes
     * percentages and refreshes the rows.
     */
    AdapterView.OnItemClickListener onFacadeClicked = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
        	ReviewFacade rf = m_reviewFacades.get(position);
        	Intent intent = new Intent(m_context, ReviewQuestionSummary.class);
        	intent.putExtra("review_id", m_review.getReviewId());
       		intent.putExtra("facade_id", rf.getRfId());
       		startActivityForResult(intent, 0);
        }
    };
    
    View.OnClickListener onAddFacades = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			promptFacadeDialog();
		}
    };
    
    View.OnClickListener onAddSignatore = new View.OnClickListener()
    {
		@Override
		public void onClick(View v)
		{
			promptSignatoreDialog();
		}
    };
    
    /**
     * Gathers the facades chosen in the add dialog, and adds and saves them only when ok is
     * pressed; cancel drops nothing from the review because nothing was added yet.
     */
    private class OnSelectedListener implements AddFacadeDialog.Response
    {
        public OnSelectedListener() {}
        List<RefDBHelper.Facade> m_newFacades = new ArrayList<RefDBHelper.Facade>();
        
        /**
         * Adds the same facade num times, so num 3 gives three new facades of that type on ok, and
         * num 0 or less adds none.
         */
        public void addFacade(RefDBHelper.Facade f, int num)
        {
        	for (int i=0; i<num; i++)
        		m_newFacades.add(f);
        }
        
        public void ok()
        {
        	for (RefDBHelper.Facade f : m_newFacades)
        		m_review.addFacade(f);
        	
    		// The save runs off the UI thread, and its onPostExecute reloads the facade list so
    		// the new rows appear.
    		SaveReviewTask task = new SaveReviewTask();
    		task.execute();
        }
        
        public void cancel() {}
        /**
         * Gives the dialog the review's current facades, not the ones picked in this session.
         */
        public List<ReviewFacade> getSelectedFacades() { return m_reviewFacades; }
    }
    
    /**
     * Carries a rename from RenameDialog to one facade: setText stores the text and ok writes it.
     */
    private class RenameFacadeListener implements RenameDialog.Response
    {
    	private ReviewFacade m_rf;
    	String m_rename;
    	
    	public RenameFacadeListener(ReviewFacade rf) { m_rf = rf; }
    	
		@Override
		public void cancel() {}
		@Override
		public String getName() { return m_rf.getName(); }

		@Override
		public void ok()
		{
			// The new name is set on the object in memory before update runs, so it stays set even
			// when the update fails.
			m_rf.setName(m_rename);
			boolean saveOk = false;
			String err = m_context.getResources().getString(R.string.strSaveFail);
	        try
	        {
	        	// The list is reloaded only when update throws nothing; an SQLiteException message
	        	// replaces the generic failure text in the toast.
	        	saveOk = m_rf.update(); 
	        	loadReviewFacades();
	        }
	        catch (SQLiteException e)
	        {
	        	err = e.getMessage();
	        }
	        
	        if (!saveOk)
	        {
	        	Toast toast = Toast.makeText(m_context, err, Toast.LENGTH_LONG);
	        	toast.show();
	        }
		}

		@Override
		public void setText(String rename) { m_rename = rename; }
    }
    
    /**
     * Receives the name and title from SignatoreDialog through the setters and adds the signatory
     * to the review on ok.
     */
    private class AddSignatoreListener implements SignatoreDialog.Response
    {
    	String m_name;
    	String m_title;
    	
		@Override
		public void cancel() {}
		@Override
		public void ok()
		{
			boolean saveOk = false;
			String err = m_context.getResources().getString(R.string.strSaveFail);
	        try
	        {
	        	// Failure, whether a false result or an SQLiteException, shows a toast, and the
	        	// list is reloaded only when no exception was thrown.
	        	saveOk = m_review.addSignatore(m_title, m_name); 
	        	loadSignatores();
	        }
	        catch (SQLiteException e)
	        {
	        	err = e.getMessage();
	        }
	        
	        if (!saveOk)
	        {
	        	Toast toast = Toast.makeText(m_context, err, Toast.LENGTH_LONG);
	        	toast.show();
	        }
		}

	    public void setName(String name) { m_name = name; }
	    public void setTitle(String title) { m_title = title; }
    }
    
    /**
     * The three confirmation dialogs are built once in setReferences and shown from the menu
     * handlers.
     */
    private AlertDialog m_promptForPictureRemovalForReview;
    private AlertDialog m_promptForReviewDelete;
    private AlertDialog m_promptForPictureRemovalForFacade;
    
 	/**
 	 * Result handed from a background save or delete to onPostExecute: whether it worked and the
 	 * text for the toast.
 	 */
 	private  class SaveStatus 
	{
		boolean ok;
		String message;
	}
	
	/**
	 * Saves the review off the UI thread. onPreExecute shows the progress dialog, doInBackground
	 * calls saveReview, and onPostExecute dismisses it, reloads the facades and shows a short
	 * toast on success or a long one on failure.
	 */
	private class SaveReviewTask extends AsyncTask<Void, Void, SaveStatus>
	{
	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();
	        m_progress = ProgressDialog.show(ReviewFacades.this,
	        		m_context.getResources().getString(R.string.strSaving),
	        		m_context.getResources().getString(R.string.strGeneratingReview));
	    }

	    @Override
	    protected SaveStatus doInBackground(Void ...params)
	    {
	    	return saveReview();
	    }

	    @Override
	    protected void onPostExecute(SaveStatus result)
	    {
	    	super.onPostExecute(result);
	        m_progress.dismiss();
	    	loadReviewFacades();
	        Toast toast = Toast.makeText(m_context, result.message, result.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
	        toast.show();
	    }
	}
	
	/**
	 * Deletes the whole review off the UI thread; the single Boolean argument says whether its
	 * photos are removed too. On success it returns RESULT_OK and closes the screen, while on
	 * failure the screen stays open with a long toast.
	 */
	private class DeleteReviewTask extends AsyncTask<Boolean, Void, SaveStatus>
	{
	    @Override
	    protected void onPreExecute()
	    {
	    	super.onPreExecute();
	        m_progress = ProgressDialog.show(ReviewFacades.this,
	        		m_context.getResources().getString(R.string.strDelete),
	        		m_context.getResources().getString(R.string.strDeletingReview));
	    }

	    @Override
	    protected SaveStatus doInBackground(Boolean ...params)
	    {
	    	return deleteReview(params[0]);
	    }

	    @Override
	    protected void onPostExecute(SaveStatus result)
	    {
	    	super.onPostExecute(result);
	        m_progress.dismiss();
	        Toast toast = Toast.makeText(m_context, result.message, result.ok ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
	        toast.show();
	        if (result.ok)
	        {
	        	setResult(Activity.RESULT_OK);
	        	finish();
	        }
	    }
	}
    
	/**
	 * Called from doInBackground. It begins with the success text, so only a false save result or
	 * a DBException or SQLiteException changes the message, and exceptions use their own message.
	 */
	private SaveStatus saveReview()
	{
		SaveStatus status = new SaveStatus();
		status.ok = false;
		// A failed save or an exception replaces this message.
		status.message = m_context.getResources().getString(R.string.strSaveOK);
        try
        {
        	status.ok = m_review.save(false);
        	if (!status.ok)
        		status.message = m_context.getResources().getString(R.string.strSaveFail);
        }
        catch (DBException err)
        {
        	Log.e(TAG, err.getMessage());
        	status.message = err.getMessage();
        }
        catch (SQLiteException err)
        {
        	Log.e(TAG, err.getMessage());
        	status.message = err.getMessage();
        }
        return status;
	}
	
	/**
	 * Begins with the failure text and switches to the success text only when the delete returns
	 * true; an SQLiteException puts its own message in its place.
	 */
	private SaveStatus deleteReview(boolean removePhotos)
	{
		SaveStatus status = new SaveStatus();
		status.ok = false;
		status.message = m_context.getResources().getString(R.string.strDeleteFail);
        try
        {
        	status.ok = ReviewApplication.instance().getReviewDB().deleteReview(m_review.getReviewId(), removePhotos);
        	if (status.ok)
        		status.message = m_context.getResources().getString(R.string.strDeleteOK);
        }
        catch (SQLiteException err)
        {
        	Log.e(TAG, err.getMessage());
        	status.message = err.getMessage();
        }
        return status;
	}
	
    /**
     * Removes m_selectedFacade from the review in memory, then saves the review with the given
     * photo flag. A toast is shown either way, long only for an exception, and the list is
     * reloaded only when the save returns true.
     */
    private void deleteReviewFacade(boolean removePhotos)
    {
    	boolean ok = false;
    	String toastMessage = m_context.getResources().getString(R.string.strDeleteFail);
    	int toastLength = Toast.LENGTH_SHORT;
        try
        {
            m_review.removeReviewFacade(m_selectedFacade);
            ok = m_review.save(removePhotos);
    	 	if (ok)
    	 		toastMessage = m_context.getResources().getString(R.string.strDeleteOK);
        }
        catch (SQLiteException err)
        {
        	Log.e(TAG, err.getMessage());
        	toastMessage = err.getMessage();
        	toastLength = Toast.LENGTH_LONG;
        }
        
	    Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
	    toast.show();
	    if (ok)
	    	loadReviewFacades();
    }
    
    /**
     * Success here means removeSignatore threw no SQLiteException; its result is not checked. On
     * success the list is reloaded without a toast, and on failure only the toast is shown.
     */
    private void deleteSignatore()
    {
    	boolean ok = true;
    	String toastMessage = m_context.getResources().getString(R.string.strDeleteFail);
    	int toastLength = Toast.LENGTH_SHORT;
        try
        {
            m_review.removeSignatore(m_selectedSignatore);
        }
        catch (SQLiteException err)
        {
        	Log.e(TAG, err.getMessage());
        	toastMessage = err.getMessage();
        	toastLength = Toast.LENGTH_LONG;
        	ok = false;
        }
        
        if (ok)
    	    loadSignatores();
        else
        {
    	    Toast toast = Toast.makeText(m_context, toastMessage, toastLength);
    	    toast.show();
        }
    }
    
    /**
     * Handles three kinds of return: a picked image, a finished camera capture, and the code-0
     * returns from the edit and facade screens.
     */
    @Override          
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent imageReturnedIntent)
    {
    	if (requestCode == SELECT_PICTURE)
    	{
    		if ((resultCode != Activity.RESULT_OK) || (imageReturnedIntent == null))
    			return;
    		
            Uri selectedImageUri = imageReturnedIntent.getData();
            if (selectedImageUri == null)
    		{
    			Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strUriNotFound), Toast.LENGTH_LONG);
    			toast.show();
    			return;
    		}
            // Prefers the MediaStore file path from getPath and falls back to the URI's own path
            // when the query yields none; with neither, nothing changes.
            String filePath = selectedImageUri.getPath();
            String selectedImagePath = getPath(selectedImageUri);
            String file = null;
            if (selectedImagePath != null)
            	file = selectedImagePath;
            else
            if (filePath != null)
            	file = filePath;
            if (file != null)
            {
        		m_review.setImage(file);
        		// Marked as external so that deletePhoto later only detaches this file and never
        		// deletes it.
        		m_review.isExternalImage(true);
        		boolean ok = false;
        		try
        		{
        			ok = m_review.save(false);
        			loadPhoto();
        		}
        		catch (DBException err) { Log.e(TAG, err.getMessage()); }
        		catch (SQLiteException err) { Log.e(TAG, err.getMessage()); }
        		if (!ok)
        		{
        			String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
        			Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
        			toast.show();
        		}
            }
    	}
    	else
    	if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE)
    	{
    		if (resultCode != Activity.RESULT_OK)
    			return;
    		
    		// The camera wrote to m_filename, the app's own file, so it is not external and
    		// deletePhoto may delete it.
    		m_review.setImage(m_filename);
    		m_review.isExternalImage(false);
    		boolean ok = false;
    		try
    		{
    			ok = m_review.save(false);
    			loadPhoto();
    		}
    		catch (DBException err) { Log.e(TAG, err.getMessage()); }
    		catch (SQLiteException err) { Log.e(TAG, err.getMessage()); }
    		if (!ok)
    		{
    			String toastMessage = m_context.getResources().getString(R.string.strSaveFail);
    			Toast toast = Toast.makeText(m_context, toastMessage, Toast.LENGTH_LONG);
    			toast.show();
    		}
    	}
    	else
    	{
    		// Returns from the edit and question screens may change answers and level texts, so
    		// the percentages are recomputed before the rows and texts are redrawn.
    		m_review.recalculatePercentages();
    		loadLevelText();
    	    loadReviewFacades();
    	}
    }
    
    /**
     * Looks up the MediaStore DATA column for a content URI and returns the first row's value, or
     * null when the query gives no cursor or has no such column. managedQuery leaves the cursor to
     * the activity to manage.
     */
    private String getPath(Uri uri)
    {
		String s = null;
		String[] projection = { MediaStore.Images.Media.DATA };
		Cursor cursor = managedQuery(uri, projection, null, null, null);
		if (cursor != null)
		{
			int column_index = 0;
			try
			{
				column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			}
			catch(IllegalArgumentException e)
			{
				return s;
			}
			cursor.moveToFirst();
			s = cursor.getString(column_index);
		}
		return s;
    }
    
	/**
	 * Row view for one facade, filled from m_reviewFacades by position.
	 */
	class ReviewFacadeAdapter extends ArrayAdapter<ReviewFacade>
	{
		public ReviewFacadeAdapter(Context context, int txtResourceId)
		{
			super(context, txtResourceId, m_reviewFacades);
		}
		
		@Override
	   	public View getView(int position, View convertView, ViewGroup parent)
		{
	        View v = convertView;
	        // Rows are reused; a new row is inflated only when the list has none to recycle.
	        if (v == null) 
	        {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.reviewfacaderow, null);
	        }
	        ReviewFacade rf = m_reviewFacades.get(position);
	        if (rf != null)
	        {
	        	TextView txtId = (TextView)v.findViewById(R.id.lblrfId);
	        	TextView txtName = (TextView)v.findViewById(R.id.lblName);
	        	ProgressBar progress = (ProgressBar)v.findViewById(R.id.progFacade);
		        ImageView imgCompleted = (ImageView)v.findViewById(R.id.imgCompleted);
		        ImageView imgCompletedWithIssues = (ImageView)v.findViewById(R.id.imgCompletedWithIssues);
		        ImageView imgComments = (ImageView)v.findViewById(R.id.imgComment);
		        ImageView imgPictures = (ImageView)v.findViewById(R.id.imgPicture);
		        ImageView imgFeatures = (ImageView)v.findViewById(R.id.imgFeature);
		        ImageView imgInventory = (ImageView)v.findViewById(R.id.imgInventory);
	        	if (txtId != null)
	        		txtId.setText(Long.toString(rf.getRfId()));
	        	if (txtName != null)
	        		txtName.setText(rf.getName());
        		int percent = rf.getPercentComplete();
	            // Below 100 the row shows a progress bar, e.g. 60 gives a bar at 60 of 100; at 100
	            // or more it shows the completed icon, or its issues variant when the facade has
	            // issues.
	            if (percent < 100)
	            {
	            	progress.setMax(100);
	            	progress.setProgress(percent);
	            	progress.setVisibility( View.VISIBLE );
	            	imgCompleted.setVisibility( View.GONE );
	            	imgCompletedWithIssues.setVisibility( View.GONE );
	            }
	            else
	            {
	            	progress.setVisibility( View.GONE );
	            	if (rf.hasIssues())
	            	{
	            		imgCompletedWithIssues.setVisibility( View.VISIBLE );
		            	imgCompleted.setVisibility( View.GONE );
	            	}
	            	else
	            	{
		            	imgCompleted.setVisibility( View.VISIBLE );
	            		imgCompletedWithIssues.setVisibility( View.GONE );
	            	}
	            }
	            // Every icon is set both visible and gone because recycled rows keep the state of
	            // the facade they showed before.
	            if (rf.hasComments())
	            	imgComments.setVisibility( View.VISIBLE );
	            else
	            	imgComments.setVisibility( View.GONE );
	            if (rf.hasPhotos())
	            	imgPictures.setVisibility( View.VISIBLE );
	            else
	            	imgPictures.setVisibility( View.GONE );
	            if (rf.getFeatures().size() > 0)
	            	imgFeatures.setVisibility( View.VISIBLE );
	            else
	            	imgFeatures.setVisibility( View.GONE );
	            // The inventory icon also needs m_invEnabled, so it stays hidden when the
	            // inventory_enabled config is false.
	            if ((rf.getInventory().size() > 0) && m_invEnabled)
	            	imgInventory.setVisibility( View.VISIBLE );
	            else
	            	imgInventory.setVisibility( View.GONE );
	        }
	        return v;
	    }
	}
	
	/**
	 * Row view for one signatory, showing its name and title from m_reviewSignatores by position.
	 */
	class ReviewSignatoreAdapter extends ArrayAdapter<ReviewSignatore>
	{
		public ReviewSignatoreAdapter(Context context, int txtResourceId)
		{
			super(context, txtResourceId, m_reviewSignatores);
		}
		
		@Override
	   	public View getView(int position, View convertView, ViewGroup parent)
		{
	        View v = convertView;
	        // Rows are reused; a new row is inflated only when the list has none to recycle.
	        if (v == null) 
	        {
	            LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            v = vi.inflate(R.layout.reviewsignatoresrow, null);
	        }
	        ReviewSignatore s = m_reviewSignatores.get(position);
	        if (s != null)
	        {
	        	TextView txtTitle = (TextView)v.findViewById(R.id.lblTitle);
	        	TextView txtName = (TextView)v.findViewById(R.id.lblName);
	        	if (txtName != null)
	        		txtName.setText(s.getName());
	    		if (txtTitle != null)
	    			txtTitle.setText(s.getTitle());
	        }
	        return v;
	    }
	}
}

/*
 * A three-step wizard for creating a review. The first page collects Level 1–3 text and a date,
 * the second a report type, and the third a count for each facade of that type; a background task
 * then builds and saves a Review. A ViewFlipper holds the pages, Next/Back buttons and horizontal
 * swipes move through it, and three screen flags record which page is showing so the buttons and
 * progress pips stay in step. The per-facade counts in m_facadeCounts share their index with
 * m_facades, the sorted list the facade adapter displays, and m_totalSelected holds their sum.
 * Save is enabled only when Level 1 has text and at least one facade is counted, and
 * onSaveInstanceState and loadFacades carry this state across recreation.
 */
package com.caltator.reviewwizard;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.database.sqlite.SQLiteException;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class CreateReview extends Activity {

	private Context m_context;

	// UI
	private ImageView m_btnNext;
	/**
	 * Back and Next each have an active image and an "Unselected" image; firstScreen, secondScreen
	 * and thirdScreen each show exactly one image of each pair.
	 */
	private ImageView m_btnBack;
	private ImageView m_btnNextUnselected;
	private ImageView m_btnBackUnselected;
	/**
	 * Only the three screen methods set these flags, and each of them leaves exactly one flag
	 * true.
	 */
	private boolean m_firstScreen;
	private boolean m_secondScreen;
	private boolean m_thirdScreen;
	/**
	 * X position recorded on ACTION_DOWN, compared with the X on ACTION_UP to decide the swipe
	 * direction.
	 */
	private float oldTouchValue;
	private ViewFlipper m_flipper;

	/**
	 * Progress pips in Yes/No pairs with one visible at a time: pip 1 follows the Level 1 text,
	 * pip 2 turns on when the report-type page is reached or restored, and pip 3 follows
	 * m_totalSelected.
	 */
	private ImageView m_pip1Yes;
	private ImageView m_pip1No;
	private ImageView m_pip2Yes;
	private ImageView m_pip2No;
	private ImageView m_pip3Yes;
	private ImageView m_pip3No;

	// screen #1: Level 1/Level 2 data
	private EditText m_txtLevel1;
	private EditText m_txtLevel2;
	private TextView m_lblLevel3;
	private EditText m_txtLevel3;
	private ImageButton m_btnDateTime;
	private TextView m_lblDatetime;

	// screen #2: report type
	private ListView m_lstReportTypes;

	// screen #3: facades & save button
	private ListView m_lstFacades;
	private Button m_btnSave;

	// other stuff
	private FacadeAdapter m_facadeAdapter;
	private ArrayAdapter<RefDBHelper.ReportType> m_reportTypeAdapter;
	private List<RefDBHelper.Facade> m_facades;
	private List<RefDBHelper.ReportType> m_reportTypes;
	/**
	 * One entry per row of m_facades, rebuilt whenever m_facades is replaced so indexes stay
	 * aligned with the facade list rows.
	 */
	private List<Integer> m_facadeCounts;
	private RefDBHelper.ReportType m_reportType;
	/**
	 * Running sum of m_facadeCounts; onAdd and onRemove adjust it by one, and it gates both Save
	 * and pip 3.
	 */
	private int m_totalSelected;
	/**
	 * Default per-facade cap, used only when the config has no "maximum_facades" entry;
	 * m_maxFacades holds the cap actually enforced by onAdd.
	 */
	private static final int MAX_FACADE_SIZE = 9;
	private int m_maxFacades;

	/**
	 * Result handed from saveReview on the worker thread to onPostExecute; the message is either
	 * the success text or the error to show.
	 */
	private class SaveStatus {
		String message;
		boolean ok;
	}
	private ProgressDialog m_progress;

	private static final String TAG = "com.caltator.reviewwizard.CreateReview";

	/**
	 * Shows a modal progress dialog on the UI thread, runs saveReview in the background, then
	 * dismisses the dialog, shows a toast and, on success, finishes with RESULT_OK so the caller
	 * can react.
	 */
	private class SaveReviewTask extends AsyncTask<Void, Void, SaveStatus> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			m_progress = ProgressDialog.show(CreateReview.this,
					m_context.getResources().getString(R.string.strSaving),
					m_context.getResources().getString(R.string.strGeneratingReview)
			);
		}

		@Override
		protected SaveStatus doInBackground(Void... params) {
			return saveReview();
		}

		@Override
		protected void onPostExecute(SaveStatus result) {
			super.onPostExecute(result);
			m_progress.dismiss();

			// Failures use the long toast so an error message stays visible longer than the
			// success notice.
			Toast toast = Toast.makeText(m_context, result.message, (result.ok) ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG);
			toast.show();

			if(result.ok) {
				CreateReview.this.setResult(RESULT_OK);
				CreateReview.this.finish();
			}
		}
	}

	/**
	 * Next is hidden on the third page, so the else branch here always means moving from the
	 * second page to the third.
	 */
	View.OnClickListener onNext = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_flipper.setInAnimation(HelpAnimate.rightToLeft());
			m_flipper.setOutAnimation(HelpAnimate.exitLeft());
			m_flipper.showNext();
			if(m_firstScreen)	secondScreen();
			else				thirdScreen();
		}
	};

	/**
	 * Back is hidden on the first page, so the else branch always means returning from the second
	 * page to the first.
	 */
	View.OnClickListener onBack = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			m_flipper.setInAnimation(HelpAnimate.leftToRight());
			m_flipper.setOutAnimation(HelpAnimate.exitRight());

			m_flipper.showPrevious();
			if (m_thirdScreen)	secondScreen();
			else				firstScreen();
		}
	};

	View.OnClickListener onDatetime = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			Date initial = null;
			// If the label cannot be parsed, initial stays null and the dialog is opened with no
			// starting date.
			try { initial = dateFormat.parse(m_lblDatetime.getText().toString());
			} catch(ParseException pe) { }
			DateTimeDialog dialog = new DateTimeDialog(m_context, new DateTimeSelector(initial));
			dialog.show();
		}
	};


	/**
	 * The tag holds the row position set in getView. The count is capped by m_maxFacades: with a
	 * cap of 9, a click at count 9 shows a toast and changes nothing, while at count 3 the count
	 * becomes 4 and m_totalSelected grows by one.
	 */
	private View.OnClickListener onAdd = new View.OnClickListener() {
		public void onClick(View v) {

			Integer pos = (Integer) v.getTag();
			Integer count = m_facadeCounts.get(pos);

			// type 1 facades may only be added once
			if(((RefDBHelper.Facade) m_lstFacades.getItemAtPosition(pos)).type == 1
					&& count > 0) {

				Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strOnlyOneSummary), Toast.LENGTH_LONG);
				toast.show();

			} else if(count < m_maxFacades) {
				m_facadeCounts.set(pos, ++count);
				m_totalSelected++;

				// Only the clicked row's count label is updated in place, instead of redrawing the
				// whole list.
				ViewParent p = v.getParent();
				if(p instanceof View) {
					View vParent = (View) p;

					TextView lblCount = (TextView) vParent.findViewById(R.id.lblCount);
					if(lblCount == null) return;
					lblCount.setText(Integer.toString(count));
					vParent.refreshDrawableState();
				}

				enableSave();
			}
			else {
				Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strMaxFacadeAllowed), Toast.LENGTH_SHORT);
				toast.show();
			}
		}
	};

	private View.OnClickListener onSave = new View.OnClickListener() {
		public void onClick(View v) {
			SaveReviewTask task = new SaveReviewTask();
			task.execute();
		}
	};

	/**
	 * Counts never go below zero; a click on a row already at zero is ignored.
	 */
	private View.OnClickListener onRemove = new View.OnClickListener() {
		public void onClick(View v) {
			Integer pos = (Integer) v.getTag();
			Integer count = m_facadeCounts.get(pos);
			if(count > 0) {
				m_facadeCounts.set(pos, --count);
				m_totalSelected--;

				ViewParent p = v.getParent();
				if(p instanceof View) {
					View vParent = (View) p;

					TextView lblCount = (TextView) vParent.findViewById(R.id.lblCount);
					if(lblCount == null) return;
					lblCount.setText(Integer.toString(count));
					vParent.refreshDrawableState();

					enableSave();
				}
			}
		}
	};

	/**
	 * Choosing a different report type (compared by reference) replaces the facade list and resets
	 * every count to zero, showing a warning if any facades had been counted.
	 */
	AdapterView.OnItemClickListener onReportTypeItemSelected = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			RefDBHelper.ReportType newReportType = m_reportTypes.get(position);
			if(newReportType != m_reportType) {

				// switch report type
				m_reportType = m_reportTypes.get(m_lstReportTypes.getCheckedItemPosition());
				// Copying before sorting leaves the report type's own facades collection in its
				// original order.
				m_facades = new ArrayList<RefDBHelper.Facade>(m_reportType.facades);
				Collections.sort(m_facades, new RefDBHelper.FacadeSortBySeq());

				// The adapter takes m_facades when it is constructed, so it must be created after
				// m_facades has been replaced.
				m_facadeAdapter = new FacadeAdapter(CreateReview.this, R.layout.rowwithcount);

				m_facadeCounts = new ArrayList<Integer>(m_facades.size());
				for(int i = 0; i < m_facades.size(); i++)
					m_facadeCounts.add(i, 0);

				m_lstFacades.setAdapter(m_facadeAdapter);

				// display warning message to user
				if(m_totalSelected > 0) {
					Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strResetReportType), Toast.LENGTH_SHORT);
					toast.show();
					m_totalSelected = 0;
				}

				enableSave();
			}
		}
	};

	/**
	 * setReferences must run first because it binds the views and reads the config that
	 * loadFacades and enableSave use; enableSave then reflects any counts that were restored.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.createreview);

		// bind to UI
		setReferences();
		loadFacades(savedInstanceState);

		enableSave();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// A save still running when the screen goes, e.g. on rotation, must not leave its progress
		// window behind; the second dismiss in onPostExecute then does nothing.
		if(m_progress != null) m_progress.dismiss();
	}

	@Override
	public void onDetachedFromWindow() {
		// An IllegalArgumentException raised by the superclass is swallowed, and the flipper's
		// automatic flipping is stopped instead.
		try { super.onDetachedFromWindow();
		} catch(IllegalArgumentException iae) {
			m_flipper.stopFlipping();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle saveInstanceState) {
		super.onSaveInstanceState(saveInstanceState);
		saveInstanceState.putString("Level1", m_txtLevel1.getText().toString());
		saveInstanceState.putString("Level2", m_txtLevel2.getText().toString());
		saveInstanceState.putString("Level3", m_txtLevel3.getText().toString());
		saveInstanceState.putString("ReviewDate", m_lblDatetime.getText().toString());

		// Re-reading the checked row means the saved id is the one currently selected on screen.
		m_reportType = m_reportTypes.get(m_lstReportTypes.getCheckedItemPosition());
		saveInstanceState.putInt("report_type", m_reportType.id);

		// The counts are saved in list order; loadFacades restores them by index, which relies on
		// the same report type producing the same sorted facade order.
		int[] saveFacades = new int[m_facadeCounts.size()];
		for(int i=0; i<saveFacades.length; i++) {
			saveFacades[i] = m_facadeCounts.get(i);	
		}
		saveInstanceState.putIntArray("Facades", saveFacades);
	}
	
	private void setReferences() {

		m_totalSelected = 0;
		m_context = this;
		m_flipper = (ViewFlipper) findViewById(R.id.flipCreateReview);

		m_btnNext = (ImageView) findViewById(R.id.imgNext);
		m_btnBack = (ImageView) findViewById(R.id.imgBack);
		m_btnNextUnselected = (ImageView) findViewById(R.id.imgNextUnselected);
		m_btnBackUnselected = (ImageView) findViewById(R.id.imgBackUnselected);
		m_pip1Yes = (ImageView) findViewById(R.id.imgPip1Yes);
		m_pip1No = (ImageView) findViewById(R.id.imgPip1No);
		m_pip2Yes = (ImageView) findViewById(R.id.imgPip2Yes);
		m_pip2No = (ImageView) findViewById(R.id.imgPip2No);
		m_pip3Yes = (ImageView) findViewById(R.id.imgPip3Yes);
		m_pip3No = (ImageView) findViewById(R.id.imgPip3No);

		m_btnNext.setOnClickListener(onNext);
		m_btnBack.setOnClickListener(onBack);

		m_btnDateTime = (ImageButton) findViewById(R.id.imgDateTime);
		m_btnDateTime.setOnClickListener(onDatetime);
		m_lblDatetime = (TextView) findViewById(R.id.lblDateTime);

		m_lstFacades = (ListView) findViewById(R.id.lstQuestionFacades);

		m_lstReportTypes = (ListView) findViewById(R.id.lstReportTypes);
		m_lstReportTypes.setOnItemClickListener(onReportTypeItemSelected);

		m_btnSave = (Button) findViewById(R.id.btnSave);
		m_btnSave.setOnClickListener(onSave);

		m_txtLevel1 = (EditText) findViewById(R.id.txtLevel1);
		m_txtLevel2 = (EditText) findViewById(R.id.txtLevel2);
		m_lblLevel3 = (TextView) findViewById(R.id.lblLevelThree);
		m_txtLevel3 = (EditText) findViewById(R.id.txtLevelThree);
		// Level 3 fields become visible when "level3_enabled" is true or missing, because the
		// default is true.
		if(ReviewApplication.instance().getDB().getConfig().getBooleanWithDefault("level3_enabled", true)) {
			m_lblLevel3.setVisibility(View.VISIBLE);
			m_txtLevel3.setVisibility(View.VISIBLE);
		}
		// Only Level 1 is watched, because it is the only text that affects Save and pip 1.
		m_txtLevel1.addTextChangedListener(new SaveImageTextEnabler());

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		// The date starts at the current time, in the same pattern that onDatetime and saveReview
		// later parse.
		m_lblDatetime.setText(dateFormat.format(new Date()));

		// format UI
		firstScreen();
		enableSave();

		m_maxFacades = MAX_FACADE_SIZE;
		// If the entry is missing, EntryNotFound is swallowed and the default from MAX_FACADE_SIZE
		// stays in force.
		try { m_maxFacades = ReviewApplication.instance().getDB().getConfig().getInteger("maximum_facades");
		} catch(ReviewConfig.EntryNotFound e) {}

		checkPips();
	}

	private void firstScreen() {
		m_btnBack.setVisibility(View.GONE);
		m_btnBackUnselected.setVisibility(View.VISIBLE);
		m_btnNext.setVisibility(View.VISIBLE);
		m_btnNextUnselected.setVisibility(View.GONE);

		m_firstScreen = true;
		m_secondScreen = false;
		m_thirdScreen = false;
	}

	private void secondScreen() {
		m_pip2Yes.setVisibility(View.VISIBLE);
		m_pip2No.setVisibility(View.GONE);
		m_btnBack.setVisibility(View.VISIBLE);
		m_btnBackUnselected.setVisibility(View.GONE);
		m_btnNext.setVisibility(View.VISIBLE);
		m_btnNextUnselected.setVisibility(View.GONE);

		m_secondScreen = true;
		m_firstScreen = false;
		m_thirdScreen = false;

		// Hides the soft keyboard when leaving the text-entry page.
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(m_txtLevel1.getWindowToken(),0);
	}

	/**
	 * The third page is the last, so Next switches to its unselected image.
	 */
	private void thirdScreen() {
		m_btnBack.setVisibility(View.VISIBLE);
		m_btnBackUnselected.setVisibility(View.GONE);
		m_btnNext.setVisibility(View.GONE);
		m_btnNextUnselected.setVisibility(View.VISIBLE);

		m_secondScreen = false;
		m_firstScreen = false;
		m_thirdScreen = true;
	}

	/**
	 * Swipe navigation compares the down and up X positions: a rightward swipe acts like Back and
	 * a leftward swipe acts like Next; equal positions do nothing. The method always returns
	 * false.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent touchevent) {

		switch (touchevent.getAction()) {

			case MotionEvent.ACTION_DOWN:
				oldTouchValue = touchevent.getX();
				break;

			case MotionEvent.ACTION_UP:
				float currentX = touchevent.getX();

				// Swiping right goes back from the second or third screen, as the Back button does.
				if(oldTouchValue < currentX) {
					// previous screen
					if(!m_firstScreen) {
						if(m_secondScreen || m_thirdScreen) {
							m_flipper.setInAnimation(HelpAnimate.leftToRight());
							m_flipper.setOutAnimation(HelpAnimate.exitRight());
							m_flipper.showPrevious();

							if(m_thirdScreen) 	secondScreen();
							else				firstScreen();
						}
					}
				}

				if(oldTouchValue > currentX) {
					// next screen
					if(m_firstScreen || m_secondScreen) {
						m_flipper.setInAnimation(HelpAnimate.rightToLeft());
						m_flipper.setOutAnimation(HelpAnimate.exitLeft());
						m_flipper.showNext();
						if(m_firstScreen)	secondScreen();
						else				thirdScreen();
					}

					break;
				}
		}

		return false;
	}
	
	/**
	 * Restores the text fields, loads every report type from the database, and selects either the
	 * first type or the saved one. It then builds the sorted facade list and the counts, which are
	 * zeros for a fresh start or the saved values after recreation.
	 */
	private void loadFacades(Bundle saveInstanceState) {

		if(saveInstanceState != null) {
			m_txtLevel1.setText(saveInstanceState.getString("Level1"));
			m_txtLevel2.setText(saveInstanceState.getString("Level2"));
			m_txtLevel3.setText(saveInstanceState.getString("Level3"));
			m_lblDatetime.setText(saveInstanceState.getString("ReviewDate"));
		}

		m_totalSelected = 0;
		m_reportTypes = ReviewApplication.instance().getDB().getAllReportTypes();
		m_reportTypeAdapter = new ArrayAdapter<RefDBHelper.ReportType>(m_context, R.layout.simple_list_item_single_choice, m_reportTypes);
		m_lstReportTypes.setAdapter(m_reportTypeAdapter);

		if(saveInstanceState == null) {
			// Without saved state and without any report type, the activity shows a toast and
			// finishes, returning before the facade list or counts are built.
			if(m_reportTypes.size() == 0) {
				Toast toast = Toast.makeText(m_context, m_context.getResources().getString(R.string.strNoReportTypes), Toast.LENGTH_LONG);
				toast.show();
				this.finish();
				return;
			}

			m_reportType = m_reportTypes.get(0);
			m_pip2Yes.setVisibility(View.GONE);
			m_pip2No.setVisibility(View.VISIBLE);
		} else {
			// The saved type is fetched again by id, and getPosition locates it in the adapter
			// through equals before its row is checked.
			int id = saveInstanceState.getInt("report_type");
			m_reportType = ReviewApplication.instance().getDB().getReportType(id);
			m_lstReportTypes.setItemChecked(m_reportTypeAdapter.getPosition(m_reportType), true);

			m_pip2Yes.setVisibility(View.VISIBLE);
			m_pip2No.setVisibility(View.GONE);
		}

		m_lstReportTypes.setItemChecked(m_reportTypeAdapter.getPosition(m_reportType), true);

		m_facades = new ArrayList<RefDBHelper.Facade>(m_reportType.facades);
		Collections.sort(m_facades, new RefDBHelper.FacadeSortBySeq());

		m_facadeAdapter = new FacadeAdapter(this, R.layout.rowwithcount);
		m_facadeCounts = new ArrayList<Integer>(m_facades.size());

		if(saveInstanceState == null) {
			for(int i=0; i<m_facades.size(); i++) {
				m_facadeCounts.add(i, 0);
			}
		} else {
			// m_totalSelected is recomputed from the saved counts; for example, [2, 0, 1] restores
			// a total of 3.
			int[] facades = saveInstanceState.getIntArray("Facades");
			for(int i=0; i<facades.length; i++) {
				m_totalSelected += facades[i];
				m_facadeCounts.add(i, facades[i]);
			}
		}

		m_lstFacades.setAdapter(m_facadeAdapter);
	}

	/**
	 * Row adapter over m_facades that shows each facade's id, name and current count, and wires
	 * the shared add/remove listeners to each row.
	 */
	class FacadeAdapter extends ArrayAdapter<RefDBHelper.Facade> {

		public FacadeAdapter(Context context, int txtResourceId) {
			super(context, txtResourceId, m_facades);
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;

			if(v == null) {
				LayoutInflater li = (LayoutInflater) CreateReview.this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// Recycled rows are reused as they are; a new row is inflated only when
				// convertView is null.
				v = li.inflate(R.layout.rowwithcount, null);
			}

			RefDBHelper.Facade facade = m_facades.get(position);
			if(facade != null) {
				TextView txtId = (TextView) v.findViewById(R.id.lblId);
				TextView txtName = (TextView) v.findViewById(R.id.lblName);
				TextView txtCount = (TextView) v.findViewById(R.id.lblCount);

				if(txtId != null)
					txtId.setText(Integer.toString(facade.id));

				if(txtName != null) {
					txtName.setText(facade.name);

					// Type 1 facades, the ones onAdd limits to a single count, are shown in bold.
					if(facade.type == 1)	txtName.setTypeface(null, Typeface.BOLD);
					else					txtName.setTypeface(null, Typeface.NORMAL);
				}

				if(txtCount != null) {
					txtCount.setText(Integer.toString(m_facadeCounts.get(position)));
				}
				
				ImageView imgAdd = (ImageView) v.findViewById(R.id.imgAdd);
				ImageView imgRemove = (ImageView) v.findViewById(R.id.imgRemove);

				imgAdd.setOnClickListener(onAdd);
				imgRemove.setOnClickListener(onRemove);
				// Both buttons are re-tagged every time a row is bound, because recycled rows move
				// between positions and the shared listeners read the position from the tag.
				imgAdd.setTag(new Integer(position));
				imgRemove.setTag(new Integer(position));
			}
		
			return v;
		}
	}


	/**
	 * Save requires non-empty Level 1 text and at least one counted facade; the pips are refreshed
	 * at the same time.
	 */
	private void enableSave() {

		String text = m_txtLevel1.getText().toString();
		if(text.length() > 0 && m_totalSelected > 0) m_btnSave.setEnabled(true);
		else											m_btnSave.setEnabled(false);

		checkPips();
	}

	/**
	 * Runs on the AsyncTask worker thread. It adds each facade whose count is positive, sets the
	 * text levels, the checked report type and the parsed date, then saves; any DBException or
	 * SQLiteException is logged and its message is returned with ok left false.
	 */
	private SaveStatus saveReview() {

		SaveStatus status = new SaveStatus();
		status.ok = false;

		Review review = new Review(ReviewApplication.instance().getDB().getContext(), ReviewApplication.instance().getDB(), ReviewApplication.instance());

		RefDBHelper.Facade f = null;
		int count;
		// Rows and counts are walked by the same index, relying on the list showing m_facades in
		// the order m_facadeCounts was built.
		for(int i=0, uBound = m_lstFacades.getCount(); i<uBound; i++) {
			count = m_facadeCounts.get(i);
			if(count > 0) {
				f = (RefDBHelper.Facade)m_lstFacades.getItemAtPosition(i);
				review.addFacades(f, count);
			}
		}

		review.setLevel1(m_txtLevel1.getText().toString());
		review.setLevel2(m_txtLevel2.getText().toString());
		review.setLevel3(m_txtLevel3.getText().toString());

		review.setReportType(m_reportTypeAdapter.getItem(m_lstReportTypes.getCheckedItemPosition()));

		SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

		// If the label cannot be parsed, setDate is skipped and the review keeps whatever date it
		// already had.
		try { review.setDate(dateFormat.parse(m_lblDatetime.getText().toString()));
		} catch (ParseException e) { }

		// The message starts as the success text and is replaced by the failure text when save
		// returns false, or by the exception message when save throws.
		status.message = m_context.getResources().getString(R.string.strSaveOK);
		try {
			status.ok = review.save(false);			
			if(!status.ok) status.message = m_context.getResources().getString(R.string.strSaveFail);
		} catch(DBException err) {
			Log.e(TAG, err.getMessage());
			status.message = err.getMessage();
		} catch(SQLiteException err) {
			Log.e(TAG, err.getMessage());			
			status.message = err.getMessage();
		}

		return status;
	}

	/**
	 * Pip 1 follows whether Level 1 is empty and pip 3 follows m_totalSelected; pip 2 is set only
	 * by secondScreen and loadFacades.
	 */
	private void checkPips() {

		String text = m_txtLevel1.getText().toString();
		if(text.length() > 0) {
			m_pip1Yes.setVisibility(View.VISIBLE);
			m_pip1No.setVisibility(View.GONE);
		} else {
			m_pip1Yes.setVisibility(View.GONE);
			m_pip1No.setVisibility(View.VISIBLE);
		}

		if(m_totalSelected > 0) {
			m_pip3Yes.setVisibility(View.VISIBLE);
			m_pip3No.setVisibility(View.GONE);
		} else {
			m_pip3Yes.setVisibility(View.GONE);
			m_pip3No.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Re-evaluates Save and the pips after each edit of the Level 1 text; the other two callbacks
	 * do nothing.
	 */
	public class SaveImageTextEnabler implements TextWatcher {
		
		@Override
		public void afterTextChanged(Editable arg0) {
			enableSave();
			checkPips();
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
	}
	
	/**
	 * Connects DateTimeDialog to the date label: get supplies the starting date, which may be
	 * null, and set writes the chosen date back in the shared "yyyy-MM-dd HH:mm:ss" format.
	 */
	private class DateTimeSelector implements DateTimeDialog.DateTimeCallback {
		
		private Date m_initial;
		
		public DateTimeSelector(Date initial) {
			m_initial = initial;
		}
		
		@Override
		public void set(Date d) {
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			m_lblDatetime.setText(dateFormat.format(d));
		}

		@Override
		public Date get() { return m_initial;	}
	}
}

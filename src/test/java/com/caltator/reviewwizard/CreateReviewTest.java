/*
 * Drives the Create review screen under Robolectric the way a user would. The main screen is
 * started first so the reference data is loaded, and its menu item opens Create review through the
 * intent it asks to start. Each test then fills in the address, moves across the flipper screens
 * and counts areas before saving. Results are checked in the review database and on the main
 * screen's list. Clicks go through click, which settles the main looper so AsyncTask work and what
 * it posts finish before the next assertion. The m_app field is shared: start sets it, and build
 * launches the main screen only when no test has done so yet.
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.ViewFlipper;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

@RunWith(RobolectricTestRunner.class)
public class CreateReviewTest
{
	/**
	 * Empties the databases folder after each test and makes AsyncTask work run at once on the
	 * calling thread.
	 */
	@Rule
	public FreshInstall m_install = new FreshInstall();

	/**
	 * Main screen of the current test. It stays null until start runs, and build uses that to
	 * decide whether the main screen still has to be launched.
	 */
	private App m_app;

	/** Starts the main screen, which loads the reference data. */
	private RefDBHelper start()
	{
		// setup takes the activity through create, start and resume. settle then runs the queued
		// loading, so getDB returns the loaded reference helper.
		m_app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();
		return ReviewApplication.instance().getDB();
	}

	/** Opens Create review from the main screen's menu, as a user does. */
	private CreateReview open()
	{
		return build().get();
	}

	/**
	 * Returns the controller rather than the activity so a test can recreate the screen, as on
	 * rotation. Tests that must change reference data first call start themselves, and build then
	 * reuses that main screen instead of launching a second one.
	 */
	private ActivityController<CreateReview> build()
	{
		if (m_app == null)
			start();
		// The menu item only records an activity start for result. The screen is then built from
		// that same intent, after checking that the intent names Create review.
		m_app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateReview));
		Intent intent = shadowOf((Activity)m_app).getNextStartedActivityForResult().intent;
		assertEquals(CreateReview.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(CreateReview.class, intent).setup();
	}

	/**
	 * Clicks the view and then settles, so any task or posted work the click starts is done before
	 * the caller asserts.
	 */
	private static void click(Activity a, int id)
	{
		a.findViewById(id).performClick();
		FreshInstall.settle();
	}

	/** The row view the area list shows at position pos. */
	private static View row(Activity a, int pos)
	{
		// Settles first so the list lays out rows with the latest counts. getChildAt counts from
		// the first visible row, so subtracting getFirstVisiblePosition maps an adapter position
		// to a child: with row 3 first visible, position 4 is child 1.
		FreshInstall.settle();
		ListView list = (ListView)a.findViewById(R.id.lstQuestionFacades);
		return list.getChildAt(pos - list.getFirstVisiblePosition());
	}

	/**
	 * Looks the row up again on every round, so each click goes to the view the list shows after
	 * the previous click settled.
	 */
	private static void plus(Activity a, int pos, int times)
	{
		for (int i = 0; i < times; i++)
			row(a, pos).findViewById(R.id.imgAdd).performClick();
	}

	/**
	 * Index of the flipper child on show. In these tests 0 holds the address and date, 1 the
	 * report types and 2 the areas with the save button.
	 */
	private static int screen(Activity a)
	{
		return ((ViewFlipper)a.findViewById(R.id.flipCreateReview)).getDisplayedChild();
	}

	/**
	 * Sends a down event and an up event 50 ms apart, at the same height, straight to the
	 * activity's onTouchEvent. In these tests, going from x 300 to x 100 moves to the next screen
	 * and the reverse moves back.
	 */
	private static void swipe(Activity a, float from, float to)
	{
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, to, 100, 0));
	}

	/**
	 * Returns the first column of the first row that sql gives on the review database.
	 * Try-with-resources closes the cursor before the value is returned.
	 */
	private static int count(String sql)
	{
		SQLiteDatabase db = ReviewApplication.instance().getReviewDB().getDB();
		try (Cursor c = db.rawQuery(sql, null))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	@Test
	public void createReviewSavesItAndTheListShowsIt()
	{
		CreateReview create = open();
		// Level 3 is shown on a fresh install. The last test turns it off and sees the field gone.
		assertEquals(View.VISIBLE, create.findViewById(R.id.txtLevelThree).getVisibility());
		((EditText)create.findViewById(R.id.txtLevel1)).setText("1 High Street");
		((EditText)create.findViewById(R.id.txtLevel2)).setText("Flat 2");
		((EditText)create.findViewById(R.id.txtLevelThree)).setText("Town");

		// The picker values are set on the dialog's own views and reach the label only when OK is
		// pressed.
		click(create, R.id.imgDateTime);
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker)dialog.findViewById(R.id.datePicker)).updateDate(2024, Calendar.MARCH, 5);
		((TimePicker)dialog.findViewById(R.id.timePicker)).setCurrentHour(14);
		((TimePicker)dialog.findViewById(R.id.timePicker)).setCurrentMinute(30);
		dialog.findViewById(R.id.btnOK).performClick();
		assertTrue(((TextView)create.findViewById(R.id.lblDateTime)).getText().toString().startsWith("2024-03-05 14:30"));
		// Cancel, after the date was changed in the dialog, must leave the label at the time
		// chosen before.
		click(create, R.id.imgDateTime);
		dialog = ShadowDialog.getLatestDialog();
		((DatePicker)dialog.findViewById(R.id.datePicker)).updateDate(2020, Calendar.MAY, 1);
		dialog.findViewById(R.id.btnCancel).performClick();
		assertTrue(((TextView)create.findViewById(R.id.lblDateTime)).getText().toString().startsWith("2024-03-05 14:30"));

		// The first next shows the report types with the first one checked by default. The second
		// next reaches the areas screen.
		click(create, R.id.imgNext);
		assertEquals(1, screen(create));
		ListView types = (ListView)create.findViewById(R.id.lstReportTypes);
		assertEquals(0, types.getCheckedItemPosition());
		click(create, R.id.imgNext);
		assertEquals(2, screen(create));

		// Save stays off with an address filled in until some area has a count.
		assertFalse(create.findViewById(R.id.btnSave).isEnabled());
		// Two of the area at row 1 are saved below as Kitchen 1 and Kitchen 2.
		plus(create, 1, 2);
		assertEquals("2", ((TextView)row(create, 1).findViewById(R.id.lblCount)).getText().toString());
		assertTrue(create.findViewById(R.id.btnSave).isEnabled());
		click(create, R.id.btnSave);

		// A finished save returns RESULT_OK and closes the screen.
		assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
		assertTrue(create.isFinishing());
		assertEquals(1, count("SELECT count(*) FROM review WHERE level1 = '1 High Street' AND level2 = 'Flat 2'"
				+ " AND level3 = 'Town' AND review_date LIKE '2024-03-05 14:30%' AND tid = 1"));
		assertEquals(2, count("SELECT count(*) FROM review_facades WHERE name IN ('Kitchen 1', 'Kitchen 2')"));
		// Kitchen asks four questions
		assertEquals(8, count("SELECT count(*) FROM review_text"));
		// Each area copy gets its own review_text rows: two copies times four questions give the
		// eight counted above, and each copy holds one glass question with a positive
		// rf_parent_seq.
		assertEquals(2, count("SELECT count(*) FROM review_text WHERE question = 'Window glass intact' AND rf_parent_seq > 0"));

		// Hands the OK result back to the main screen as the system would. settle lets its reload
		// run before the list is read.
		shadowOf((Activity)m_app).receiveResult(new Intent(m_app, CreateReview.class), Activity.RESULT_OK, null);
		FreshInstall.settle();
		ListView reviews = (ListView)m_app.findViewById(R.id.lstReviews);
		assertEquals(1, reviews.getAdapter().getCount());
		assertEquals("1 High Street", ((TextView)reviews.getAdapter().getView(0, null, reviews).findViewById(R.id.lblLevel1)).getText().toString());
	}

	@Test
	public void rotationKeepsWhatWasTypedAndClosesTheProgressOfARunningSave()
	{
		ActivityController<CreateReview> controller = build();
		CreateReview create = controller.get();
		((EditText)create.findViewById(R.id.txtLevel1)).setText("1 High Street");
		((EditText)create.findViewById(R.id.txtLevel2)).setText("Flat 2");
		((EditText)create.findViewById(R.id.txtLevelThree)).setText("Town");
		// recreate destroys the activity and builds a new one from the saved state, so the typed
		// text must appear in the new instance.
		controller.recreate();
		create = controller.get();
		assertEquals("1 High Street", ((EditText)create.findViewById(R.id.txtLevel1)).getText().toString());
		assertEquals("Flat 2", ((EditText)create.findViewById(R.id.txtLevel2)).getText().toString());
		assertEquals("Town", ((EditText)create.findViewById(R.id.txtLevelThree)).getText().toString());

		click(create, R.id.imgNext);
		click(create, R.id.imgNext);
		plus(create, 1, 1);
		// the save is still running when the device turns
		List<Runnable> running = new ArrayList<Runnable>();
		// Queues AsyncTask work instead of running it, replacing FreshInstall's run-at-once
		// executor for the rest of this test, so the save is still pending when the screen is
		// recreated.
		ShadowPausedAsyncTask.overrideExecutor(running::add);
		create.findViewById(R.id.btnSave).performClick();
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress.isShowing());
		// Recreating must close the progress dialog that the old instance showed.
		controller.recreate();
		assertFalse(progress.isShowing());
		// The queued save runs only after the recreate and still stores exactly one review with
		// the typed level 3.
		running.forEach(Runnable::run);
		FreshInstall.settle();
		assertEquals(1, count("SELECT count(*) FROM review WHERE level3 = 'Town'"));
	}

	@Test
	public void arrowsAndSwipesMoveBetweenScreens()
	{
		CreateReview create = open();
		// Each right-to-left swipe moves forward one screen.
		swipe(create, 300, 100);
		assertEquals(1, screen(create));
		swipe(create, 300, 100);
		assertEquals(2, screen(create));
		// On the last screen the greyed next arrow is shown.
		assertEquals(View.VISIBLE, create.findViewById(R.id.imgNextUnselected).getVisibility());
		swipe(create, 100, 300);
		assertEquals(1, screen(create));
		// Next followed by back ends on the same screen as before.
		click(create, R.id.imgNext);
		click(create, R.id.imgBack);
		assertEquals(1, screen(create));
		swipe(create, 100, 300);
		assertEquals(0, screen(create));
		// On the first screen the greyed back arrow is shown.
		assertEquals(View.VISIBLE, create.findViewById(R.id.imgBackUnselected).getVisibility());
	}

	@Test
	public void saveWaitsForAnAddressAndACountedArea()
	{
		CreateReview create = open();
		click(create, R.id.imgNext);
		click(create, R.id.imgNext);
		// One Summary area without an address keeps save off. Typing level 1 alone then turns it
		// on.
		plus(create, 0, 1);
		assertFalse(create.findViewById(R.id.btnSave).isEnabled());
		((EditText)create.findViewById(R.id.txtLevel1)).setText("1 High Street");
		assertTrue(create.findViewById(R.id.btnSave).isEnabled());
		// Two removes on a count of one leave 0, so the count does not go below zero. With no
		// counted area, save is off again.
		row(create, 0).findViewById(R.id.imgRemove).performClick();
		row(create, 0).findViewById(R.id.imgRemove).performClick();
		assertEquals("0", ((TextView)row(create, 0).findViewById(R.id.lblCount)).getText().toString());
		assertFalse(create.findViewById(R.id.btnSave).isEnabled());
	}

	@Test
	public void areaCountsStopAtTheLimitAndOneSummary()
	{
		CreateReview create = open();
		click(create, R.id.imgNext);
		click(create, R.id.imgNext);

		// the seed allows five of an area; Summary (row 0) is the summary area
		plus(create, 1, 6);
		// Six clicks on a limit of five stop at 5, and the extra click shows the max-allowed
		// toast.
		assertEquals("5", ((TextView)row(create, 1).findViewById(R.id.lblCount)).getText().toString());
		assertEquals(create.getString(R.string.strMaxFacadeAllowed), ShadowToast.getTextOfLatestToast());
		// Summary stops at one, and the second click shows the only-one toast.
		plus(create, 0, 2);
		assertEquals("1", ((TextView)row(create, 0).findViewById(R.id.lblCount)).getText().toString());
		assertEquals(create.getString(R.string.strOnlyOneSummary), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void changingTheReportTypeResetsTheCounts()
	{
		// Adds a second report type, with area 2 as its only area, before Create review loads its
		// type list.
		RefDBHelper ref = start();
		ref.insertReportType("Tenancy", Collections.singletonList(ref.getFacade(2)),
				"", "", false, "", "", false,
				false, false, false, false, false, false, false, "Tenancy review", 2, "", 2, false, false, false, false);
		CreateReview create = open();
		click(create, R.id.imgNext);
		click(create, R.id.imgNext);
		// Counts one area under the default type, then goes back to the type list.
		plus(create, 1, 1);
		click(create, R.id.imgBack);

		ListView types = (ListView)create.findViewById(R.id.lstReportTypes);
		assertEquals(2, types.getAdapter().getCount());
		assertEquals(0, types.getCheckedItemPosition());
		// Picking the other type after an area was counted shows the reset toast.
		types.performItemClick(types.getAdapter().getView(1, null, types), 1, 1);
		assertEquals(create.getString(R.string.strResetReportType), ShadowToast.getTextOfLatestToast());
		click(create, R.id.imgNext);
		ListView areas = (ListView)create.findViewById(R.id.lstQuestionFacades);
		// The areas screen now lists only the new type's single area with a count of 0, so save
		// stays off even with an address.
		assertEquals(1, areas.getAdapter().getCount());
		assertEquals("0", ((TextView)row(create, 0).findViewById(R.id.lblCount)).getText().toString());
		((EditText)create.findViewById(R.id.txtLevel1)).setText("1 High Street");
		assertFalse(create.findViewById(R.id.btnSave).isEnabled());
	}

	@Test
	public void withoutReportTypesItClosesAndHidesLevel3WhenDisabled() throws Exception
	{
		RefDBHelper ref = start();
		// Turns level 3 off and deletes the only report type before the screen opens.
		ref.getConfig().setBoolean("level3_enabled", false);
		ref.deleteReportType(1);
		CreateReview create = open();
		// With no report types the screen toasts and finishes at once, yet its layout is already
		// built with level 3 gone.
		assertEquals(create.getString(R.string.strNoReportTypes), ShadowToast.getTextOfLatestToast());
		assertTrue(create.isFinishing());
		assertEquals(View.GONE, create.findViewById(R.id.txtLevelThree).getVisibility());
	}
}

/*
 * Robolectric tests that drive the review screen (ReviewFacades) and its edit screen through real
 * clicks, menus and dialogs, then check both the views and the rows in the review database.
 * start() builds the main activity and saves a review with a Kitchen and a Bedroom through the
 * Review model, keeping the new id in m_reviewId. open() then answers the main screen's pending
 * Create review request, clicks the first review in its list and builds ReviewFacades from the
 * intent that click started. Tests that must change data before the screen loads call start()
 * first, and open() calls start() only when m_app is still null. FreshInstall.settle() is called
 * between steps, before a view or row is read.
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltator.reviewwizard.app.DBException;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewSignatore;
import com.caltator.reviewwizard.app.ReviewTextPhoto;

@RunWith(RobolectricTestRunner.class)
public class ReviewFacadesTest
{
	/**
	 * JUnit applies this rule around every test. The exact counts below, such as two
	 * review_facades rows after start(), only hold if no review is left over from an earlier test.
	 */
	@Rule
	public FreshInstall m_install = new FreshInstall();

	/**
	 * Set by start(); open() treats null as meaning no review has been saved yet.
	 */
	private App m_app;
	/**
	 * Id that save() gave the review in start(). photo() links rows to it, and tests use it to
	 * read the review back or to check intent extras.
	 */
	private long m_reviewId;

	/** Starts the main screen, opens Create review from its menu and saves a review with a Kitchen and a Bedroom, as its Save does. */
	private Review start()
	{
		// setup() takes the activity through create, start and resume, so its menu and list are
		// ready.
		m_app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();
		// The review is not saved through the screen this opens. open() later takes the intent
		// this starts from the queue and answers it with RESULT_OK, so the main screen reloads its
		// list.
		m_app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateReview));
		RefDBHelper ref = ReviewApplication.instance().getDB();
		Review review = new Review(ref.getContext(), ref, ReviewApplication.instance());
		// In the assertions, reference facade 2 appears as Kitchen and facade 4 as Bedroom, one of
		// each, in this order.
		review.addFacades(ref.getFacade(2), 1);
		review.addFacades(ref.getFacade(4), 1);
		review.setLevel1("1 High Street");
		review.setLevel2("Flat 2");
		// An empty third level is what the screen hides: the first test expects txtLevel3 to be
		// GONE.
		review.setLevel3("");
		review.setReportType(ref.getReportType(1));
		// save(false) returns false on failure, which stops the test here before an id is read.
		assertTrue(review.save(false));
		m_reviewId = review.getReviewId();
		return review;
	}

	/** Opens the review from the main list, as a user does. */
	private ReviewFacades open()
	{
		if (m_app == null)
			start();
		// getNextStartedActivity removes the Create review intent from the shadow's queue, and
		// receiveResult replays it as a successful return.
		shadowOf((Activity)m_app).receiveResult(shadowOf((Activity)m_app).getNextStartedActivity(), Activity.RESULT_OK, null);
		FreshInstall.settle();
		ListView reviews = (ListView)m_app.findViewById(R.id.lstReviews);
		// Each test has only the one review from start() when it calls open(), so position 0 is
		// that review. The row view is built fresh from the adapter and is only passed along with
		// the click.
		reviews.performItemClick(reviews.getAdapter().getView(0, null, reviews), 0, 0);
		FreshInstall.settle();
		// The click starts ReviewFacades for a result, so its intent sits in the for-result queue
		// and not in the plain started queue read above.
		Intent intent = shadowOf((Activity)m_app).getNextStartedActivityForResult().intent;
		assertEquals(ReviewFacades.class.getName(), intent.getComponent().getClassName());
		// Building the screen from that same intent means it loads the review id the main list
		// passed.
		return Robolectric.buildActivity(ReviewFacades.class, intent).setup().get();
	}

	/**
	 * Returns column 0 of the first row, so it is meant for single-value queries such as count(*),
	 * which always return one row. The args fill the ? marks in order, and try-with-resources
	 * closes the cursor.
	 */
	private static int count(String sql, String... args)
	{
		try (Cursor c = ReviewApplication.instance().getReviewDB().getDB().rawQuery(sql, args))
		{
			c.moveToFirst();
			return c.getInt(0);
		}
	}

	/**
	 * The view must be a TextView; EditText fields qualify.
	 */
	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** Long-presses row pos of a list and answers the context menu that opens with the item titled title. */
	private static void contextMenu(ListView list, int pos, String title)
	{
		FreshInstall.settle();
		// getChildAt counts only the rows on screen, so the adapter position is shifted by the
		// first visible position. The row must be on screen.
		list.getChildAt(pos - list.getFirstVisiblePosition()).performLongClick();
		choose(title);
	}

	/** Picks the item titled title in the menu dialog on screen. */
	private static void choose(String title)
	{
		// Reads the menu from the latest AlertDialog, so the long press or click that opens it has
		// to come just before.
		ListView items = ShadowAlertDialog.getLatestAlertDialog().getListView();
		for (int i = 0; i < items.getAdapter().getCount(); i++)
			if (items.getAdapter().getItem(i).toString().equals(title))
			{
				// The first item whose toString equals title exactly is clicked. Any later item
				// with the same title is never reached.
				items.performItemClick(null, i, i);
				FreshInstall.settle();
				return;
			}
		// Ends the test when no item matches, for example when a menu title string changes.
		throw new AssertionError("no menu item " + title);
	}

	/** The names a list shows, row by row. */
	private static String names(Activity a, int id)
	{
		// Builds every row through the adapter instead of reading on-screen children, so rows
		// outside the visible area are included too. Rows are joined with ", ", and an empty list
		// gives "".
		ListView list = (ListView)a.findViewById(id);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			sb.append(i > 0 ? ", " : "").append(((TextView)list.getAdapter().getView(i, null, list).findViewById(R.id.lblName)).getText());
		return sb.toString();
	}

	/** The row view a list shows at position pos. */
	private static View row(Activity a, int id, int pos)
	{
		// Asks the adapter for a new view with nothing to recycle, so the view shows the adapter's
		// data at the time of the call.
		ListView list = (ListView)a.findViewById(id);
		return list.getAdapter().getView(pos, null, list);
	}

	/** The row view the add-areas dialog shows at position pos. */
	private static View row(Dialog d, int pos)
	{
		// Same as above, for the lstItems list inside a dialog.
		ListView list = (ListView)d.findViewById(R.id.lstItems);
		return list.getAdapter().getView(pos, null, list);
	}

	/** A photo file of the review's own kind, attached to the first question of area rfIndex. */
	private File photo(Review review, int rfIndex, String name) throws Exception
	{
		// The file goes under ReviewApplication.SUBDIR in external storage. Its three bytes are
		// not an image: tests only check whether the file still exists.
		File f = new File(Environment.getExternalStorageDirectory(), ReviewApplication.SUBDIR + "/" + name);
		try (FileOutputStream out = new FileOutputStream(f))
		{
			out.write(new byte[] { 1, 2, 3 });
		}
		RefDBHelper ref = ReviewApplication.instance().getDB();
		// Adds a photo row linked to the review, to the area at rfIndex in the review's own list,
		// and to that area's question number 1.
		ReviewTextPhoto p = new ReviewTextPhoto(ref.getContext(), ref, ReviewApplication.instance());
		p.setReviewId(m_reviewId);
		p.setRfId(review.getReviewFacades().get(rfIndex).getRfId());
		p.setRfSeq(1);
		p.setFilename(f.getAbsolutePath());
		assertTrue(p.insert());
		return f;
	}

	/**
	 * Before the screen opens, every question of the area with the lowest rf_id (the Kitchen,
	 * saved first) gets response 1. This lets the two area rows show different completion states.
	 */
	@Test
	public void reviewScreenShowsTheReviewAreasAndSignatories()
	{
		start();
		ReviewApplication.instance().getReviewDB().getDB().execSQL(
				"UPDATE review_text SET response = 1 WHERE rf_id = (SELECT min(rf_id) FROM review_facades)");
		ReviewFacades rf = open();

		// Three tabs. Later tests use tab 1 for the areas and tab 2 for the signatories.
		assertEquals(3, rf.getTabHost().getTabWidget().getTabCount());
		// The title is level 1 followed by " ...".
		assertEquals("1 High Street ...", rf.getTitle().toString());
		assertEquals("1 High Street", text(rf, R.id.txtLevel1));
		assertEquals("Flat 2", text(rf, R.id.txtLevel2));
		assertEquals(View.GONE, rf.findViewById(R.id.txtLevel3).getVisibility());
		assertEquals(ReviewApplication.instance().getReview(m_reviewId).getDateString(), text(rf, R.id.txtDatetime));
		// Clicking the address opens a map view: a geo URI at 0,0 whose query is the level 1 text.
		rf.findViewById(R.id.txtLevel1).performClick();
		Intent map = shadowOf(rf.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, map.getAction());
		assertEquals("geo:0,0?q=1 High Street", map.getData().toString());

		assertEquals("Kitchen, Bedroom", names(rf, R.id.lstReviewFacades));
		// every Kitchen question answered; none in the Bedroom yet
		assertEquals(View.VISIBLE, row(rf, R.id.lstReviewFacades, 0).findViewById(R.id.imgCompleted).getVisibility());
		// A fully answered area hides its progress bar and shows the completed icon instead. The
		// Bedroom, with nothing answered, keeps its bar.
		assertEquals(View.GONE, row(rf, R.id.lstReviewFacades, 0).findViewById(R.id.progFacade).getVisibility());
		assertEquals(View.VISIBLE, row(rf, R.id.lstReviewFacades, 1).findViewById(R.id.progFacade).getVisibility());
		assertEquals(0, ((ListView)rf.findViewById(R.id.lstSignatores)).getAdapter().getCount());
	}

	/**
	 * The Kitchen gets a feature, two of an inventory item, a photo and an answered comment on
	 * every question. The Bedroom gets none of these, so each icon must be visible on row 0 and
	 * gone on row 1.
	 */
	@Test
	public void areaRowsShowIssuesCommentsPhotosFeaturesAndInventory() throws Exception
	{
		Review review = start();
		RefDBHelper ref = ReviewApplication.instance().getDB();
		ReviewFacade kitchen = review.getReviewFacades().get(0);
		assertTrue(review.addFeature(kitchen, ref.getFeature(1)));
		assertTrue(review.addInventory(kitchen, ref.getInventory(1), 2));
		photo(review, 0, "kitchen.jpg");
		ReviewApplication.instance().getReviewDB().getDB().execSQL("UPDATE review_text SET response = 1, comment = 'Scuffed' WHERE rf_id = ?", new Object[] { kitchen.getRfId() });
		// Question 1 is then changed from response 1 to 2. This makes the row show the with-issues
		// icon and not the plain completed icon, as the last assertion checks.
		ReviewApplication.instance().getReviewDB().getDB().execSQL("UPDATE review_text SET response = 2 WHERE rf_id = ? AND rf_seq = 1",
				new Object[] { kitchen.getRfId() });
		ReviewFacades rf = open();

		int[] icons = { R.id.imgCompletedWithIssues, R.id.imgComment, R.id.imgPicture, R.id.imgFeature, R.id.imgInventory };
		for (int icon : icons)
		{
			assertEquals(View.VISIBLE, row(rf, R.id.lstReviewFacades, 0).findViewById(icon).getVisibility());
			assertEquals(View.GONE, row(rf, R.id.lstReviewFacades, 1).findViewById(icon).getVisibility());
		}
		assertEquals(View.GONE, row(rf, R.id.lstReviewFacades, 0).findViewById(R.id.imgCompleted).getVisibility());
	}

	@Test
	public void openingAnAreaStartsItsQuestionsAndComingBackRefreshesProgress()
	{
		ReviewFacades rf = open();
		rf.getTabHost().setCurrentTab(1);
		ListView list = (ListView)rf.findViewById(R.id.lstReviewFacades);
		// Position 1 is the Bedroom. The extras checked below carry the review id and that area's
		// rf_id.
		list.performItemClick(row(rf, R.id.lstReviewFacades, 1), 1, 1);
		Intent intent = shadowOf((Activity)rf).getNextStartedActivityForResult().intent;
		assertEquals(ReviewQuestionSummary.class.getName(), intent.getComponent().getClassName());
		assertEquals(m_reviewId, intent.getLongExtra("review_id", -1));
		ReviewFacade bedroom = ReviewApplication.instance().getReview(m_reviewId).getReviewFacades().get(1);
		assertEquals(bedroom.getRfId(), intent.getLongExtra("facade_id", -1));

		// the question screen answers in the shared review
		bedroom.getReviewText().get(0).setResponse(1);
		// After the answer is set on the shared object, returning RESULT_OK must redraw the row
		// from it: the Bedroom's progress rises above zero, although nothing was saved.
		shadowOf((Activity)rf).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals(View.VISIBLE, row(rf, R.id.lstReviewFacades, 1).findViewById(R.id.progFacade).getVisibility());
		assertTrue(((ProgressBar)row(rf, R.id.lstReviewFacades, 1).findViewById(R.id.progFacade)).getProgress() > 0);
	}

	/**
	 * The edit screen is built from the intent the Edit menu started, and it loads the same
	 * review. Save stays disabled while level 1 is empty.
	 */
	@Test
	public void editSavesTheReviewAndTheScreenShowsIt()
	{
		ReviewFacades rf = open();
		rf.onOptionsItemSelected(new RoboMenuItem(R.id.mnuEdit));
		Intent intent = shadowOf((Activity)rf).getNextStartedActivityForResult().intent;
		assertEquals(m_reviewId, intent.getLongExtra("review_id", -1));
		EditReview edit = Robolectric.buildActivity(EditReview.class, intent).setup().get();
		assertEquals("1 High Street", text(edit, R.id.txtLevel1));
		assertEquals("Flat 2", text(edit, R.id.txtLevel2));

		((EditText)edit.findViewById(R.id.txtLevel1)).setText("");
		assertFalse(edit.findViewById(R.id.btnSave).isEnabled());
		((EditText)edit.findViewById(R.id.txtLevel1)).setText("2 Low Road");
		assertTrue(edit.findViewById(R.id.btnSave).isEnabled());
		((EditText)edit.findViewById(R.id.txtLevelThree)).setText("Town");
		edit.findViewById(R.id.imgDateTime).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((DatePicker)dialog.findViewById(R.id.datePicker)).updateDate(2023, 0, 31);
		dialog.findViewById(R.id.btnOK).performClick();
		edit.findViewById(R.id.btnSave).performClick();
		FreshInstall.settle();
		assertEquals(Activity.RESULT_OK, shadowOf(edit).getResultCode());
		assertTrue(edit.isFinishing());
		// The date is stored as text beginning with the day, so LIKE '2023-01-31%' matches
		// whatever time follows.
		assertEquals(1, count("SELECT count(*) FROM review WHERE level1 = ? AND level3 = ? AND review_date LIKE ?",
				"2 Low Road", "Town", "2023-01-31%"));

		// Replaying the edit intent with RESULT_OK makes the review screen reload. The filled
		// third level becomes visible there, and the new date is shown.
		shadowOf((Activity)rf).receiveResult(intent, Activity.RESULT_OK, null);
		assertEquals("2 Low Road", text(rf, R.id.txtLevel1));
		assertEquals("Town", text(rf, R.id.txtLevel3));
		assertEquals(View.VISIBLE, rf.findViewById(R.id.txtLevel3).getVisibility());
		assertTrue(text(rf, R.id.txtDatetime).startsWith("2023-01-31"));
	}

	@Test
	public void editKeepsWhatWasTypedWhenTheDeviceTurns()
	{
		ReviewFacades rf = open();
		rf.onOptionsItemSelected(new RoboMenuItem(R.id.mnuEdit));
		Intent intent = shadowOf((Activity)rf).getNextStartedActivityForResult().intent;
		ActivityController<EditReview> controller = Robolectric.buildActivity(EditReview.class, intent).setup();
		((EditText)controller.get().findViewById(R.id.txtLevel1)).setText("2 Low Road");
		((EditText)controller.get().findViewById(R.id.txtLevelThree)).setText("Town");
		// recreate() destroys the activity and builds it again from its saved state. The typed
		// text must come back in both fields.
		controller.recreate();
		assertEquals("2 Low Road", text(controller.get(), R.id.txtLevel1));
		assertEquals("Town", text(controller.get(), R.id.txtLevelThree));
	}

	@Test
	public void addAreasAddsThemToTheReview()
	{
		ReviewFacades rf = open();
		rf.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAddFacade));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Summary, Kitchen, Bathroom, Bedroom
		row(dialog, 1).findViewById(R.id.imgAdd).performClick();
		row(dialog, 2).findViewById(R.id.imgAdd).performClick();
		dialog.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();

		assertEquals(rf.getString(R.string.strSaveOK), ShadowToast.getTextOfLatestToast());
		// The new areas are appended after the existing ones. The second Kitchen is named "Kitchen
		// 2", and 2 + 2 = 4 area rows result.
		assertEquals("Kitchen, Bedroom, Kitchen 2, Bathroom", names(rf, R.id.lstReviewFacades));
		assertEquals(4, count("SELECT count(*) FROM review_facades"));
		// Kitchen asks four questions, the Bathroom two
		assertEquals(6, count("SELECT count(*) FROM review_text t JOIN review_facades f ON t.rf_id = f.rf_id"
				+ " WHERE f.name IN ('Kitchen 2', 'Bathroom')"));
	}

	@Test
	public void addAreasThatCannotBeStoredSaysSo()
	{
		ReviewFacades rf = open();
		// the database drops the new questions without an error
		ReviewApplication.instance().getReviewDB().getDB().execSQL(
				"CREATE TRIGGER drop_text BEFORE INSERT ON review_text BEGIN SELECT RAISE(IGNORE); END");
		rf.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAddFacade));
		Dialog dialog = ShadowDialog.getLatestDialog();
		row(dialog, 2).findViewById(R.id.imgAdd).performClick();
		dialog.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();

		assertEquals(rf.getString(R.string.strSaveFail), ShadowToast.getTextOfLatestToast());
		assertEquals(2, count("SELECT count(*) FROM review_facades"));
	}

	/**
	 * Id 999 is not in the table. The screen closes itself with REVIEW_NOT_SET instead of showing
	 * anything, and a second build ends the same way.
	 */
	@Test
	public void aReviewThatCannotBeLoadedClosesTheScreen()
	{
		start();
		// a review that is not there, asked for twice
		for (int i = 0; i < 2; i++)
		{
			ReviewFacades rf = Robolectric.buildActivity(ReviewFacades.class, new Intent().putExtra("review_id", 999L)).setup().get();
			assertTrue(rf.isFinishing());
			assertEquals(ReviewFacades.REVIEW_NOT_SET, shadowOf((Activity)rf).getResultCode());
		}
	}

	@Test
	public void addAreasCountsTheAreasAlreadyThere()
	{
		ReviewFacades rf = open();
		// The add button on the screen opens the same add-areas dialog as the menu item.
		rf.findViewById(R.id.imgAdd).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		View kitchen = row(dialog, 1);
		// Worked case: one Kitchen is already in the review, so only four more fit under the limit
		// of five. The fifth click is refused with a toast, and the count stays at "4".
		for (int i = 0; i < 5; i++)
			kitchen.findViewById(R.id.imgAdd).performClick();
		// one Kitchen is in the review already, and five is the limit
		assertEquals("4", ((TextView)kitchen.findViewById(R.id.lblCount)).getText().toString());
		assertEquals(rf.getString(R.string.strMaxFacadeAllowed), ShadowToast.getTextOfLatestToast());
		View summary = row(dialog, 0);
		summary.findViewById(R.id.imgAdd).performClick();
		summary.findViewById(R.id.imgAdd).performClick();
		assertEquals("1", ((TextView)summary.findViewById(R.id.lblCount)).getText().toString());
		assertEquals(rf.getString(R.string.strOnlyOneSummary), ShadowToast.getTextOfLatestToast());

		// Cancel discards the counts chosen in the dialog, so no area rows are added.
		dialog.findViewById(R.id.btnCancel).performClick();
		FreshInstall.settle();
		assertEquals(2, count("SELECT count(*) FROM review_facades"));
	}

	/**
	 * With no photos, the prompt is a plain delete confirmation. The positive button removes the
	 * review, finishes the screen with RESULT_OK, and the main list is then empty once it gets
	 * that result.
	 */
	@Test
	public void deleteRemovesTheReviewAndReturnsToTheList()
	{
		ReviewFacades rf = open();
		rf.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rf.getString(R.string.strConfirmReviewDelete), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FreshInstall.settle();

		assertEquals(Activity.RESULT_OK, shadowOf((Activity)rf).getResultCode());
		assertTrue(rf.isFinishing());
		assertEquals(0, count("SELECT count(*) FROM review"));
		shadowOf((Activity)m_app).receiveResult(new Intent(m_app, ReviewFacades.class), Activity.RESULT_OK, null);
		FreshInstall.settle();
		assertEquals(0, ((ListView)m_app.findViewById(R.id.lstReviews)).getAdapter().getCount());
	}

	@Test
	public void deletingAReviewWithPhotosAsksWhetherToDeleteThem() throws Exception
	{
		File kept = photo(start(), 0, "kept.jpg");
		ReviewFacades rf = open();
		rf.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// With a photo attached, the prompt asks about the photos instead. Its neutral button
		// deletes the review but leaves the photo file on disk.
		assertEquals(rf.getString(R.string.strRemovePhotosWithReview), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		FreshInstall.settle();
		assertEquals(0, count("SELECT count(*) FROM review"));
		assertTrue(kept.exists());
	}

	@Test
	public void renameAndDeleteAnArea()
	{
		ReviewFacades rf = open();
		rf.getTabHost().setCurrentTab(1);
		ListView list = (ListView)rf.findViewById(R.id.lstReviewFacades);
		// Renaming goes through the row's context menu and a dialog prefilled with the current
		// name. The new name is stored in review_facades.
		contextMenu(list, 0, rf.getString(R.string.strRename));
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText name = (EditText)dialog.findViewById(R.id.txtRename);
		assertEquals("Kitchen", name.getText().toString());
		name.setText("Galley");
		dialog.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();
		assertEquals("Galley, Bedroom", names(rf, R.id.lstReviewFacades));
		assertEquals(1, count("SELECT count(*) FROM review_facades WHERE name = ?", "Galley"));

		// The Bedroom has no photos, so deleting it asks nothing. Only the Galley's four question
		// rows remain.
		contextMenu(list, 1, rf.getString(R.string.strDelete));
		assertEquals("Galley", names(rf, R.id.lstReviewFacades));
		assertEquals(1, count("SELECT count(*) FROM review_facades"));
		assertEquals(4, count("SELECT count(*) FROM review_text"));
	}

	@Test
	public void deletingAnAreaWithPhotosHonoursTheChoice() throws Exception
	{
		Review review = start();
		File kept = photo(review, 0, "kept.jpg");
		File gone = photo(review, 1, "gone.jpg");
		ReviewFacades rf = open();
		rf.getTabHost().setCurrentTab(1);
		ListView list = (ListView)rf.findViewById(R.id.lstReviewFacades);

		// The first delete takes the Kitchen. Its neutral button keeps the file, and from then on
		// the Bedroom is row 0.
		contextMenu(list, 0, rf.getString(R.string.strDelete));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(rf.getString(R.string.strRemovePhotosWithReviewFacade), shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		FreshInstall.settle();
		assertEquals("Bedroom", names(rf, R.id.lstReviewFacades));
		assertTrue(kept.exists());

		contextMenu(list, 0, rf.getString(R.string.strDelete));
		// The positive button deletes the Bedroom together with its photo file. review_photos ends
		// at 0, so the Kitchen's photo row had already gone with the Kitchen, even though its file
		// stayed on disk.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FreshInstall.settle();
		assertEquals(0, count("SELECT count(*) FROM review_facades"));
		assertEquals(0, count("SELECT count(*) FROM review_photos"));
		assertFalse(gone.exists());
	}

	@Test
	public void signatoriesAreAddedAndDeleted()
	{
		ReviewFacades rf = open();
		// Tab 2 holds the signatories. The add dialog stores a title and a name, and the list row
		// shows both.
		rf.getTabHost().setCurrentTab(2);
		rf.findViewById(R.id.imgAddSignatore).performClick();
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText)dialog.findViewById(R.id.txtTitle)).setText("Landlord");
		((EditText)dialog.findViewById(R.id.txtName)).setText("Ann Smith");
		dialog.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();
		assertEquals("Ann Smith", names(rf, R.id.lstSignatores));
		assertEquals("Landlord", ((TextView)row(rf, R.id.lstSignatores, 0).findViewById(R.id.lblTitle)).getText().toString());
		assertEquals(1, count("SELECT count(*) FROM review_signatores WHERE title = ? AND name = ?", "Landlord", "Ann Smith"));

		contextMenu((ListView)rf.findViewById(R.id.lstSignatores), 0, rf.getString(R.string.strDelete));
		// Deleting the only signatory empties the list, so names() gives "".
		assertEquals("", names(rf, R.id.lstSignatores));
		assertEquals(0, count("SELECT count(*) FROM review_signatores"));
	}

	@Test
	public void aSavedReviewOrCloneSavesAgainAsAnUpdate()
	{
		// Saving a review a second time updates it: one review row now has Flat 3, and there are
		// still two area rows.
		Review review = start();
		review.setLevel2("Flat 3");
		assertTrue(review.save(false));
		assertEquals(1, count("SELECT count(*) FROM review WHERE level2 = ?", "Flat 3"));
		assertEquals(2, count("SELECT count(*) FROM review_facades"));

		// The clone's first save inserts a second review with its own copy of the two areas,
		// giving 2 + 2 = 4 area rows.
		Review clone = review.clone(false, false, true, true, true, false, ReviewApplication.instance().getDB().getReportType(1));
		clone.setLevel2("Flat 4");
		assertTrue(clone.save(false));
		assertEquals(2, count("SELECT count(*) FROM review"));
		assertEquals(1, count("SELECT count(*) FROM review WHERE level2 = ?", "Flat 4"));
		assertEquals(4, count("SELECT count(*) FROM review_facades"));
	}

	@Test
	public void anAreaTheDatabaseRefusesFailsTheWholeSave()
	{
		Review review = start();
		RefDBHelper ref = ReviewApplication.instance().getDB();
		// the database refuses a Bathroom row, as a full disk would
		ReviewApplication.instance().getReviewDB().getDB().execSQL("CREATE TRIGGER refuse BEFORE INSERT ON review_facades"
				+ " WHEN NEW.name LIKE 'Bathroom%' BEGIN SELECT RAISE(ABORT, 'refused'); END");

		// one review saved already: the Kitchen added with the Bathroom is not kept either
		review.addFacade(ref.getFacade(2));
		// Facade 3 is the Bathroom, which the trigger refuses. save() returns false, and the area
		// count stays at two.
		review.addFacade(ref.getFacade(3));
		assertFalse(review.save(false));
		assertEquals(2, count("SELECT count(*) FROM review_facades"));

		// a new review: its failed first save leaves nothing, and saving again inserts it
		Review fresh = new Review(ref.getContext(), ref, ReviewApplication.instance());
		fresh.addFacades(ref.getFacade(3), 1);
		fresh.setLevel1("3 Mill Lane");
		fresh.setReportType(ref.getReportType(1));
		// A new review's failed first save leaves no review row: start()'s review is still the
		// only one.
		assertFalse(fresh.save(false));
		assertEquals(1, count("SELECT count(*) FROM review"));
		ReviewApplication.instance().getReviewDB().getDB().execSQL("DROP TRIGGER refuse");
		// The same object saves fully once the trigger is gone: one review row with its address,
		// and one area row under its new id.
		assertTrue(fresh.save(false));
		assertEquals(1, count("SELECT count(*) FROM review WHERE level1 = ?", "3 Mill Lane"));
		assertEquals(1, count("SELECT count(*) FROM review_facades WHERE review_id = ?", Long.toString(fresh.getReviewId())));
	}

	@Test
	public void missingRowsAreReportedAsNotFound()
	{
		start();
		RefDBHelper ref = ReviewApplication.instance().getDB();
		Review gone = new Review(ref.getContext(), ref, ReviewApplication.instance());
		// The id one past the only saved review is not in the table, so load() throws RowNotFound.
		gone.setReviewId(m_reviewId + 1);
		assertThrows(DBException.RowNotFound.class, gone::load);

		ReviewSignatore signatore = new ReviewSignatore();
		signatore.setId(99);
		// A signatory with id 99 was never stored. delete() throws RowNotFound, with its message
		// taken from strRowNotFound.
		DBException.RowNotFound err = assertThrows(DBException.RowNotFound.class, signatore::delete);
		assertEquals(ref.getContext().getString(R.string.strRowNotFound), err.getMessage());
	}

	/** Writes a small JPEG, as the camera or the gallery would. */
	private static File jpeg(File f) throws Exception
	{
		try (FileOutputStream out = new FileOutputStream(f))
		{
			// An 80 by 60 bitmap compressed as JPEG at quality 90 gives a file that decodes,
			// unlike the three bytes photo() writes.
			Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return f;
	}

	@Test
	public void reviewPhotoIsTakenDeletedPickedAndCleared() throws Exception
	{
		ReviewFacades rf = open();
		ImageView image = (ImageView)rf.findViewById(R.id.imgImage);
		image.performClick();
		choose(rf.getString(R.string.strTakePhoto));
		// The camera intent names its output file in EXTRA_OUTPUT. The test writes a JPEG there,
		// then answers RESULT_OK.
		Intent capture = shadowOf((Activity)rf).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		File shot = jpeg(new File(((Uri)capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf((Activity)rf).receiveResult(capture, Activity.RESULT_OK, null);
		// A photo the app took is stored with external_image = 0.
		assertEquals(1, count("SELECT count(*) FROM review WHERE image = ? AND external_image = 0", shot.getAbsolutePath()));
		// the 80 pixel wide picture, read at a quarter
		assertEquals(20, ((BitmapDrawable)image.getDrawable()).getBitmap().getWidth());

		image.performClick();
		choose(rf.getString(R.string.strDeletePhoto));
		// Deleting an own photo removes the file itself, clears the stored path to '', and puts
		// back the large_camera image.
		assertFalse(shot.exists());
		assertEquals(1, count("SELECT count(*) FROM review WHERE image = ''"));
		assertEquals(R.drawable.large_camera, shadowOf(image.getDrawable()).getCreatedFromResId());

		image.performClick();
		choose(rf.getString(R.string.strSelectPhoto));
		Intent pick = shadowOf((Activity)rf).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "picked.jpg"));
		shadowOf((Activity)rf).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		assertEquals(1, count("SELECT count(*) FROM review WHERE image = ? AND external_image = 1", picked.getAbsolutePath()));

		image.performClick();
		// Clearing a picked photo only unlinks it: the path becomes '' but the file stays, unlike
		// the delete of an own photo above.
		choose(rf.getString(R.string.strClear));
		assertTrue(picked.exists());
		assertEquals(1, count("SELECT count(*) FROM review WHERE image = ''"));
	}
}

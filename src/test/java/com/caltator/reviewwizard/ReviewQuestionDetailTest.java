/*
 * Robolectric tests for the question detail screen and the photo viewer. Each test reaches a
 * screen the way a user does: a saved review, a tapped area row, then a tapped question, with each
 * activity built from the intent its caller last started for a result. The navigation helpers are
 * shared with ReviewQuestionSummaryTest. Results are read back in two ways: from the review
 * database through rows(), as comma- and semicolon-joined strings, and from view visibility, text
 * and adapter counts. FreshInstall.settle() is called after grid and dialog actions, before their
 * effects are read.
 */
package com.caltator.reviewwizard;

import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.back;
import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.click;
import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.openArea;
import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.openQuestion;
import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.openReview;
import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.rows;
import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.shadow;
import static com.caltator.reviewwizard.ReviewQuestionSummaryTest.takePhoto;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewText;
import com.caltator.reviewwizard.app.ReviewTextAdapter;

/**
 * One question: answers, required to fix, comment, paging, photos, and the photo viewer. Kitchen's
 * questions in list order are "Floor in good condition" (seq 2), "Walls and ceiling clean" (1) and
 * "Windows open and close" (3), whose child "Window glass intact" (4) follows it once it is OK.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewQuestionDetailTest
{
	/**
	 * Rule applied around every test of the class, the same rule ReviewQuestionSummaryTest uses.
	 */
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void answersByButtonsAndMenuAndPressingAgainUnsets()
	{
		// openReview(2) saves a review of Kitchen. Group 0, child 0 of its list is "Floor in good
		// condition", whose seq is 2, so answer(2) reads this question's row.
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		assertEquals("Floor in good condition", text(d, R.id.lblQuestionText));
		assertEquals("Select OK if the floor shows no damage.", text(d, R.id.lblQuestionHelp));
		assertEquals("General", text(d, R.id.lblCategory));

		d.findViewById(R.id.imgYesEnabled).performClick();
		// "1,0" is response 1 with required_to_fix 0. Pressing the enabled Yes image shows its
		// disabled twin, and pressing that twin unsets the answer back to 0.
		assertEquals("1,0", answer(2));
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgYesDisabled).getVisibility());
		d.findViewById(R.id.imgYesDisabled).performClick();
		assertEquals("0,0", answer(2));
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgYesEnabled).getVisibility());

		// In Kitchen, No gives response 2 and ticks required-to-fix at once ("2,1"). Clicking the
		// box clears only that flag and leaves the response at 2.
		d.findViewById(R.id.imgNoEnabled).performClick();
		assertEquals("2,1", answer(2));
		assertTrue(((CheckBox)d.findViewById(R.id.optRequiredToFix)).isChecked());
		d.findViewById(R.id.optRequiredToFix).performClick();
		assertEquals("2,0", answer(2));

		// The menu sets the same answers as the buttons: NA is 3, choosing it again unsets it to
		// 0, and OK gives 1.
		d.onOptionsItemSelected(new RoboMenuItem(R.id.mnuNa));
		assertEquals("3,0", answer(2));
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgNaDisabled).getVisibility());
		d.onOptionsItemSelected(new RoboMenuItem(R.id.mnuNa));
		assertEquals("0,0", answer(2));
		d.onOptionsItemSelected(new RoboMenuItem(R.id.mnuOK));
		assertEquals("1,0", answer(2));
	}

	@Test
	public void noOnTheSummaryAreaLeavesRequiredToFixOff()
	{
		// Summary has a single question, so the summary screen starts its detail right away. The
		// detail is built from that started intent, because no row is tapped.
		ReviewQuestionSummary s = openArea(openReview(1), 0);
		ReviewQuestionDetail d = Robolectric.buildActivity(ReviewQuestionDetail.class, shadow(s).getNextStartedActivityForResult().intent).setup().get();

		// Unlike Kitchen's "2,1", No here leaves required-to-fix unticked ("2,0").
		d.findViewById(R.id.imgNoEnabled).performClick();
		assertEquals("2,0", answer(1));
		assertFalse(((CheckBox)d.findViewById(R.id.optRequiredToFix)).isChecked());
	}

	@Test
	public void commentSavesByButtonAndWhenMovingOn()
	{
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		// The Save button writes the comment to review_text for seq 2 and makes the comment marker
		// visible.
		comment(d, "Scuffed by the door");
		d.findViewById(R.id.btnSave).performClick();
		assertEquals("Scuffed by the door", rows("select comment from review_text where rf_seq = 2"));
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgComment).getVisibility());

		// Next moves to seq 1. Its comment is never saved by button: it is written when the back
		// arrow leaves it, and returning to seq 2 reloads that question's saved text into the box.
		d.findViewById(R.id.imgNext).performClick();
		comment(d, "Marks on the ceiling");
		d.findViewById(R.id.imgBack).performClick();
		assertEquals("Marks on the ceiling", rows("select comment from review_text where rf_seq = 1"));
		assertEquals("Scuffed by the door", ((EditText)d.findViewById(R.id.txtComment)).getText().toString());
	}

	@Test
	public void nextAndPreviousByArrowsAndSwipeWithArrowsHiddenAtTheEnds()
	{
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		assertEquals(View.INVISIBLE, d.findViewById(R.id.imgBack).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgBackUnselected).getVisibility());

		d.findViewById(R.id.imgNext).performClick();
		assertEquals("Walls and ceiling clean", text(d, R.id.lblQuestionText));
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgBack).getVisibility());
		swipe(d, 200, 20);
		assertEquals("Windows open and close", text(d, R.id.lblQuestionText));
		// Unanswered, "Windows open and close" is the last entry, because its child is only listed
		// once it is OK, so Next is hidden.
		assertEquals(View.INVISIBLE, d.findViewById(R.id.imgNext).getVisibility());
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgNextUnselected).getVisibility());

		// Answering OK puts "Window glass intact" after it, so the Next arrow is shown again.
		d.findViewById(R.id.imgYesEnabled).performClick();
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgNext).getVisibility());
		swipe(d, 200, 20);
		assertEquals("Window glass intact", text(d, R.id.lblQuestionText));
		// The swipe right returns to Windows, and the back arrow then reaches Walls.
		swipe(d, 20, 200);
		d.findViewById(R.id.imgBack).performClick();
		assertEquals("Walls and ceiling clean", text(d, R.id.lblQuestionText));
	}

	@Test
	public void cameraAppPhotoIsKeptAndCancelledOrEmptyOnesRemoved() throws Exception
	{
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		// The photo row is inserted when the camera is started, under the same path the intent
		// offers as EXTRA_OUTPUT.
		d.findViewById(R.id.btnCamera).performClick();
		IntentForResult camera = shadow(d).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Uri out = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		assertEquals(out.getPath(), rows("select filename from review_photos"));
		// A cancelled capture deletes the row again; rows() returns "" when no row matches.
		shadow(d).receiveResult(camera.intent, Activity.RESULT_CANCELED, null);
		assertEquals("", rows("select filename from review_photos"));

		// OK with no file written at the offered path shows the strFailPhotoFile toast and also
		// drops the row.
		d.findViewById(R.id.btnCamera).performClick();
		camera = shadow(d).getNextStartedActivityForResult();
		shadow(d).receiveResult(camera.intent, Activity.RESULT_OK, null);
		assertTrue(ShadowToast.getTextOfLatestToast().startsWith(d.getString(R.string.strFailPhotoFile)));
		assertEquals("", rows("select filename from review_photos"));

		// takePhoto writes a JPEG before answering OK, so the row stays, with is_external 0 for a
		// camera photo.
		File photo = takePhoto(d);
		assertEquals(photo.getPath() + ",0", rows("select filename, is_external from review_photos"));
		assertEquals(1, ((GridView)d.findViewById(R.id.grdPhotos)).getAdapter().getCount());
		assertEquals(View.VISIBLE, d.findViewById(R.id.imgPicture).getVisibility());
	}

	@Test
	public void selectedPictureIsAddedAsExternalAndMissingFileRefused() throws Exception
	{
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		// A URI for a file that is not there gives a toast of strFileDoesNotExist, a space and the
		// path, and adds no row.
		File missing = new File(Environment.getExternalStorageDirectory(), "missing.jpg");
		select(d, missing);
		assertEquals(d.getString(R.string.strFileDoesNotExist) + " " + missing.getPath(), ShadowToast.getTextOfLatestToast());
		assertEquals("", rows("select filename from review_photos"));

		// An existing picture outside the app's folder is stored with is_external 1.
		File picture = picture("garden.jpg");
		select(d, picture);
		assertEquals(picture.getPath() + ",1", rows("select filename, is_external from review_photos"));
		assertEquals(1, ((GridView)d.findViewById(R.id.grdPhotos)).getAdapter().getCount());
	}

	@Test
	public void gridContextMenuDeletesAfterAskingForOutsideFilesOrRemoves() throws Exception
	{
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		// Tab index 2 is selected, and settle() is called before getChildAt, so that the grid's
		// cells can be read.
		d.getTabHost().setCurrentTab(2);
		File photo = takePhoto(d);
		File picture = picture("garden.jpg");
		select(d, picture);
		GridView grid = (GridView)d.findViewById(R.id.grdPhotos);
		FreshInstall.settle();

		// Grid order is the camera photo at 0, then the selected picture at 1. Deleting the
		// external picture first asks strRemoveExternalPhoto, and its file stays on disk until the
		// positive button is pressed.
		grid.getChildAt(1).performLongClick();
		d.onContextItemSelected(new RoboMenuItem(R.id.mnuDeletePhoto));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(d.getString(R.string.strRemoveExternalPhoto), shadowOf(prompt).getMessage());
		assertTrue(picture.exists());
		click(prompt, AlertDialog.BUTTON_POSITIVE);
		assertFalse(picture.exists());

		// The grid is fetched and settled again after the deletion, before its child 0 is read.
		grid = (GridView)d.findViewById(R.id.grdPhotos);
		FreshInstall.settle();
		grid.getChildAt(0).performLongClick();
		// Remove drops only the database row; the camera photo's file is still on disk afterwards.
		d.onContextItemSelected(new RoboMenuItem(R.id.mnuRemovePhoto));
		assertEquals("", rows("select filename from review_photos"));
		assertTrue(photo.exists());
		assertEquals(0, ((GridView)d.findViewById(R.id.grdPhotos)).getAdapter().getCount());
	}

	@Test
	public void answersFeedTheAreaProgress()
	{
		// Before Windows is OK, Kitchen lists three questions. One answer giving 33 is consistent
		// with 1 of 3 as a whole percentage.
		ReviewFacades review = openReview(2);
		ReviewQuestionSummary s = openArea(review, 0);
		ReviewQuestionDetail d = openQuestion(s, 0, 0);
		d.findViewById(R.id.imgYesEnabled).performClick();
		// Each back() hands a result up one level, so Kitchen's summary and then the review screen
		// are the callers that receive them.
		back(s, d);
		back(review, s);

		ListView areas = (ListView)review.findViewById(R.id.lstReviewFacades);
		// The row view comes straight from the adapter with a null convertView, so laying out the
		// list is not needed.
		ProgressBar progress = (ProgressBar)areas.getAdapter().getView(0, null, areas).findViewById(R.id.progFacade);
		assertEquals(33, progress.getProgress());
	}

	@Test
	public void photoViewerShowsPagesAndDeletesOrRemoves() throws Exception
	{
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		// Two camera photos; tapping grid item 0 starts the viewer for the first one by its
		// "filename" extra.
		File first = takePhoto(d);
		File second = takePhoto(d);
		((GridView)d.findViewById(R.id.grdPhotos)).performItemClick(null, 0, 0);
		Intent open = shadow(d).getNextStartedActivityForResult().intent;
		assertEquals(first.getPath(), open.getStringExtra("filename"));

		// The viewer opens on the first of two photos, so back is hidden; after Next, Next is
		// hidden and back is shown.
		ReviewQuestionPhoto p = Robolectric.buildActivity(ReviewQuestionPhoto.class, open).setup().get();
		assertNotNull(((ImageView)p.findViewById(R.id.imgPhoto)).getDrawable());
		assertEquals(View.INVISIBLE, p.findViewById(R.id.imgBack).getVisibility());
		p.findViewById(R.id.imgNext).performClick();
		assertEquals(View.INVISIBLE, p.findViewById(R.id.imgNext).getVisibility());
		assertEquals(View.VISIBLE, p.findViewById(R.id.imgBack).getVisibility());
		// A right swipe returns to the first photo and a left swipe goes to the second again.
		// Delete then removes the second photo's file and finishes the viewer.
		swipe(p, 20, 200);
		assertEquals(View.INVISIBLE, p.findViewById(R.id.imgBack).getVisibility());
		swipe(p, 200, 20);
		p.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDeletePhoto));
		assertTrue(p.isFinishing());
		assertFalse(second.exists());
		// Once the result is delivered, the grid holds only the first photo.
		back(d, p);
		assertEquals(1, ((GridView)d.findViewById(R.id.grdPhotos)).getAdapter().getCount());

		// A new viewer from the same intent shows the first photo. Remove drops its row, so none
		// are left, but keeps its file.
		p = Robolectric.buildActivity(ReviewQuestionPhoto.class, open).setup().get();
		p.onOptionsItemSelected(new RoboMenuItem(R.id.mnuRemovePhoto));
		assertEquals("", rows("select filename from review_photos"));
		assertTrue(first.exists());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void aPictureThatIsNoImageShowsWithoutAThumbnail() throws Exception
	{
		// NATIVE graphics mode decodes bitmaps for real. A .jpg holding text decodes to nothing,
		// so the cell exists with an empty thumbnail.
		ReviewQuestionDetail d = openQuestion(openArea(openReview(2), 0), 0, 0);
		File notes = new File(Environment.getExternalStorageDirectory(), "notes.jpg");
		Files.write(notes.toPath(), "not a picture".getBytes());
		select(d, notes);
		GridView grid = (GridView)d.findViewById(R.id.grdPhotos);
		View cell = grid.getAdapter().getView(0, null, grid);
		assertNull(((ImageView)cell.findViewById(R.id.imgPhotoThumbnail)).getDrawable());
	}

	@Test
	public void pagingProbesKeepThePlace()
	{
		// openReview is called only to start the app and its database. The ReviewText objects
		// below are built in memory and never loaded.
		openReview(2);
		ReviewApplication app = ReviewApplication.instance();
		ReviewText windows = question(app, "Windows open and close", ReviewText.RESPONSE_OK);
		ReviewText glass = question(app, "Window glass intact", ReviewText.RESPONSE_UNSET);
		ReviewText walls = question(app, "Walls and ceiling clean", ReviewText.RESPONSE_UNSET);
		// glass becomes a child of windows, which is OK and so has it listed; the walk order is
		// windows, glass, walls.
		windows.addChildIfAppliesYes(glass);
		ReviewTextAdapter adapter = new ReviewTextAdapter(new ArrayList<ReviewText>(Arrays.asList(windows, walls)));

		// last() from inside the first question's children
		assertEquals(glass, adapter.next());
		// The adapter starts at windows, so next() enters its child glass. last() from inside that
		// child jumps to walls, and previous() from walls lands on glass, the last child of the
		// question before it, rather than on windows.
		assertEquals(walls, adapter.last());
		assertEquals(walls, adapter.getCurrent());
		assertEquals(glass, adapter.previous());

		// before the first question
		adapter.first();
		// Probing past either end returns null and does not move the place: next() from the first
		// still gives windows, and previous() from the last still gives walls.
		assertNull(adapter.previous());
		assertFalse(adapter.hasPrevious());
		assertEquals(windows, adapter.next());

		// past the last question
		adapter.last();
		assertNull(adapter.next());
		assertFalse(adapter.hasNext());
		assertEquals(walls, adapter.previous());
	}

	@Test
	public void turningTheDeviceKeepsTheOpenTab()
	{
		// A second detail is built from the intent of one opened normally. recreate() runs a
		// configuration change, and tab index 2 must survive it.
		Intent question = openQuestion(openArea(openReview(2), 0), 0, 0).getIntent();
		ActivityController<ReviewQuestionDetail> controller = Robolectric.buildActivity(ReviewQuestionDetail.class, question).setup();
		controller.get().getTabHost().setCurrentTab(2);
		controller.recreate();
		assertEquals(2, controller.get().getTabHost().getCurrentTab());
	}

	@Test
	public void photoViewerForAPhotoThatCannotBeLoadedCloses()
	{
		openReview(2);
		// No review has id 999, so the viewer finishes at once with result code -9, the same code
		// the summary screen sets for an area it cannot load.
		Intent stale = new Intent().putExtra("review_id", 999L).putExtra("facade_id", 1L).putExtra("seq", 2).putExtra("filename", "gone.jpg");
		ReviewQuestionPhoto p = Robolectric.buildActivity(ReviewQuestionPhoto.class, stale).setup().get();
		assertTrue(p.isFinishing());
		assertEquals(-9, shadowOf(p).getResultCode());
	}

	// ---- helpers ------------------------------------------------------------------------------

	private static ReviewText question(ReviewApplication app, String text, int response)
	{
		// Built with the application as its context and third argument; only setters run here,
		// nothing is saved.
		ReviewText rt = new ReviewText(app, app.getDB(), app);
		rt.setQuestion(text);
		rt.setResponse(response);
		return rt;
	}

	private static String text(Activity a, int id)
	{
		return ((TextView)a.findViewById(id)).getText().toString();
	}

	/** response,required_to_fix of the question with this seq. */
	private static String answer(int seq)
	{
		// The seq is pasted into the SQL. The result is "response,required_to_fix", or "" when no
		// row matches.
		return rows("select response, required_to_fix from review_text where rf_seq = " + seq);
	}

	private static void comment(ReviewQuestionDetail d, String text)
	{
		((EditText)d.findViewById(R.id.txtComment)).setText(text);
	}

	private static void swipe(Activity a, float fromX, float toX)
	{
		// Down and up share one timestamp and y 100, so only the x direction tells the screen
		// which way to page.
		long t = SystemClock.uptimeMillis();
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		a.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/** A picture already on the device, outside the app's folder. */
	private static File picture(String name) throws Exception
	{
		// Copies no.jpg from FreshInstall.DB_DIR to the external storage root. Files.copy fails if
		// the name already exists, so each name is used once per test.
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.copy(new File(FreshInstall.DB_DIR, "no.jpg").toPath(), f.toPath());
		return f;
	}

	/** Select button; the gallery answers with the file's URI. */
	private static void select(ReviewQuestionDetail d, File f)
	{
		// Checks that the Select button starts ACTION_GET_CONTENT, then answers OK with a file
		// URI, as a gallery would.
		d.findViewById(R.id.btnCameraSelect).performClick();
		IntentForResult pick = shadow(d).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
		shadow(d).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
	}
}

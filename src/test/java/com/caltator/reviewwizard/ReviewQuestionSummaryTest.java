/*
 * Robolectric tests for an area's question screen: question groups, features, inventory and
 * deleting the area, plus the navigation helpers ReviewQuestionDetailTest imports. The helpers
 * rebuild the user's path. openReview starts App and saves a Review. openArea and openQuestion
 * each tap a row and build the next activity from the intent the tapped screen last started for a
 * result. back() finishes a screen and hands RESULT_OK to its caller so that it refreshes. Dialogs
 * are reached as the latest one shown, and database state is read with rows().
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewText;

/**
 * An area's questions, features, inventory and delete, from the area row on ReviewFacades. The seed
 * data has the areas Summary (1, one question), Kitchen (2: two General questions, "Windows open and
 * close" and its child asked when it is OK), Bathroom (3) and Bedroom (4), the feature Fireplace with
 * one question, and the items Chair (Kitchen, Bedroom) and Table (Kitchen); maximum_inventory is 20.
 */
@RunWith(RobolectricTestRunner.class)
public class ReviewQuestionSummaryTest
{
	/**
	 * Rule applied around every test here, the same one ReviewQuestionDetailTest uses.
	 */
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void questionsListByCategoryAndChildShowsOnceParentIsOK()
	{
		// Kitchen has a General group of two questions and a Windows group whose child is not yet
		// listed.
		ReviewQuestionSummary s = openArea(openReview(2), 0);
		assertEquals("General: Floor in good condition, Walls and ceiling clean; Windows: Windows open and close; ", questions(s));

		// Group 1, child 0 is Windows, seq 3. Its facade_id is 1, not the reference id 2 given to
		// openReview, so the extra carries the review's own area id.
		ReviewQuestionDetail d = openQuestion(s, 1, 0);
		Intent i = d.getIntent();
		assertEquals(1, i.getLongExtra("facade_id", -1));
		assertEquals(3, i.getIntExtra("seq", -1));
		// After OK and back(), Windows gains "Window glass intact", and Windows' own row (group 1,
		// child 0) shows the Yes marker.
		d.findViewById(R.id.imgYesEnabled).performClick();
		back(s, d);

		assertEquals("General: Floor in good condition, Walls and ceiling clean; Windows: Windows open and close, Window glass intact; ", questions(s));
		ExpandableListView lst = (ExpandableListView)s.findViewById(R.id.lstQuestions);
		View row = lst.getExpandableListAdapter().getChildView(1, 0, false, null, lst);
		assertEquals(View.VISIBLE, row.findViewById(R.id.imgYes).getVisibility());
	}

	@Test
	public void singleQuestionAreaOpensItsDetailAtOnce()
	{
		ReviewQuestionSummary s = openArea(openReview(1), 0);

		// No tap is made: the one-question area starts the detail for seq 1 as soon as it is set
		// up.
		Intent i = shadow(s).getNextStartedActivityForResult().intent;
		assertEquals(ReviewQuestionDetail.class.getName(), i.getComponent().getClassName());
		assertEquals(1, i.getIntExtra("seq", -1));
	}

	@Test
	public void featuresAddWithTheirQuestionsAndDeleteByContextMenu()
	{
		ReviewQuestionSummary s = openArea(openReview(2), 0);
		// The button opens the feature dialog; ticking row 0, Fireplace, and pressing OK adds the
		// feature with its question.
		s.findViewById(R.id.imgAddFeature).performClick();
		tickAndOK(0);

		ListView features = (ListView)s.findViewById(R.id.lstFeatures);
		assertEquals(1, features.getAdapter().getCount());
		assertEquals(View.GONE, s.findViewById(R.id.lblNoFeatures).getVisibility());
		// The feature's group is listed before the area's own groups, labelled with "(Feature)".
		assertTrue(questions(s).startsWith("Fireplace (Feature): Fireplace clean and safe; "));
		assertEquals("Fireplace", rows("select name from review_features"));

		// Tab index 1 is selected and settled so that the features list has a child for the long
		// click.
		s.getTabHost().setCurrentTab(1);
		FreshInstall.settle();
		features.getChildAt(0).performLongClick();
		s.onContextItemSelected(new RoboMenuItem(R.id.mnuDelete));
		FreshInstall.settle();

		// Deleting removes the list entry, the feature's question group and its review_features
		// row.
		assertEquals(0, features.getAdapter().getCount());
		assertFalse(questions(s).contains("Fireplace"));
		assertEquals("", rows("select name from review_features"));
	}

	@Test
	public void featureDialogRemovesOnlyWhatWasUnticked()
	{
		// The feature's context menu is cancelled without a choice. Pressing OK on the reopened
		// dialog with nothing toggled must then keep Fireplace.
		ReviewQuestionSummary s = openArea(openReview(2), 0);
		s.findViewById(R.id.imgAddFeature).performClick();
		tickAndOK(0);
		s.getTabHost().setCurrentTab(1);
		FreshInstall.settle();
		// the feature's menu is opened and dismissed without a choice
		((ListView)s.findViewById(R.id.lstFeatures)).getChildAt(0).performLongClick();
		ShadowAlertDialog.getLatestAlertDialog().cancel();

		s.findViewById(R.id.imgAddFeature).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();
		assertEquals("Fireplace", rows("select name from review_features"));
	}

	@Test
	public void featureThatCannotBeStoredIsReportedAsFailed()
	{
		ReviewQuestionSummary s = openArea(openReview(2), 0);
		// The trigger aborts every insert into review_text with "disk full", so the feature's
		// question cannot be stored.
		ReviewApplication.instance().getReviewDB().getDB().execSQL(
				"CREATE TRIGGER no_text BEFORE INSERT ON review_text BEGIN SELECT RAISE(ABORT, 'disk full'); END");
		s.findViewById(R.id.imgAddFeature).performClick();
		tickAndOK(0);

		// The toast carries the database message, and no feature row remains after the failed
		// question insert.
		assertTrue(ShadowToast.getTextOfLatestToast().contains("disk full"));
		assertEquals("", rows("select name from review_features"));
	}

	@Test
	public void areaThatCannotBeLoadedClosesTheScreen()
	{
		ReviewFacades review = openReview(2);
		// Area 999 is not in the saved review, so the screen finishes with result code -9.
		Intent stale = new Intent().putExtra("review_id", review.getIntent().getLongExtra("review_id", -1)).putExtra("facade_id", 999L);
		ReviewQuestionSummary s = Robolectric.buildActivity(ReviewQuestionSummary.class, stale).setup().get();
		assertTrue(s.isFinishing());
		assertEquals(-9, shadow(s).getResultCode());
	}

	@Test
	public void featureDialogWithoutResponderListsFeatures()
	{
		// Built with null as its second argument; it still lists Fireplace, and its OK button just
		// closes it.
		App app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();
		SelectFeatureDialog dlg = new SelectFeatureDialog(app, null, ReviewApplication.instance());
		dlg.show();
		ListView lst = (ListView)dlg.findViewById(R.id.lstItems);
		assertEquals(1, lst.getAdapter().getCount());
		assertEquals("Fireplace", lst.getItemAtPosition(0).toString());
		dlg.findViewById(R.id.btnSelect).performClick();
		assertFalse(dlg.isShowing());
	}

	@Test
	public void untickingFeatureWithPhotosAsksFirst() throws Exception
	{
		ReviewQuestionSummary s = openArea(openReview(2), 0);
		// The menu item opens the same dialog as the button.
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAddFeatures));
		tickAndOK(0);
		// Group 0, child 0 is now the Fireplace question, since feature groups come first, so the
		// photo belongs to the feature.
		ReviewQuestionDetail d = openQuestion(s, 0, 0);
		File photo = takePhoto(d);
		back(s, d);

		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAddFeatures));
		ListView items = (ListView)ShadowDialog.getLatestDialog().findViewById(R.id.lstItems);
		// The dialog shows Fireplace ticked; toggling it unticks it, and OK then asks before
		// removing anything.
		assertTrue(items.isItemChecked(0));
		tickAndOK(0);
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(s.getString(R.string.strRemovePhotosWithFeature), shadowOf(prompt).getMessage());
		// Until the prompt is confirmed, the feature row is still there.
		assertEquals("Fireplace", rows("select name from review_features"));
		click(prompt, AlertDialog.BUTTON_POSITIVE);

		// Confirming removes the feature, its photo row and the photo file.
		assertEquals("", rows("select name from review_features"));
		assertEquals("", rows("select filename from review_photos"));
		assertFalse(photo.exists());
	}

	@Test
	public void inventoryQuantitiesSaveShowOpenAndDelete()
	{
		ReviewQuestionSummary s = openArea(openReview(2), 0);
		s.findViewById(R.id.imgAddInventory).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		// Kitchen's items start at count 0. Three adds and one remove leave Chair at 2.
		assertEquals("Chair 0, Table 0", items(dlg));
		View chair = item(dlg, 0);
		chair.findViewById(R.id.imgAdd).performClick();
		chair.findViewById(R.id.imgAdd).performClick();
		chair.findViewById(R.id.imgAdd).performClick();
		chair.findViewById(R.id.imgRemove).performClick();
		assertEquals("2", ((TextView)chair.findViewById(R.id.lblCount)).getText().toString());
		dlg.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();

		ListView lst = (ListView)s.findViewById(R.id.lstInventory);
		assertEquals(1, lst.getAdapter().getCount());
		// The inventory tab lists the item as "2x Chair", and review_inventory stores it with
		// quantity 2.
		assertEquals("2x Chair", ((TextView)lst.getAdapter().getView(0, null, lst).findViewById(R.id.lblQuestionText)).getText().toString());
		assertEquals("Chair,2", rows("select name, quantity from review_inventory"));

		lst.performItemClick(null, 0, 0);
		Intent i = shadow(s).getNextStartedActivityForResult().intent;
		// The item's question gets seq 5, after Kitchen's questions 1 to 4.
		assertEquals(5, i.getIntExtra("seq", -1));

		// Tab index 2 is selected and settled before the long click on the list's child.
		s.getTabHost().setCurrentTab(2);
		FreshInstall.settle();
		lst.getChildAt(0).performLongClick();
		s.onContextItemSelected(new RoboMenuItem(R.id.mnuDelete));
		assertEquals(0, lst.getAdapter().getCount());
		assertEquals("", rows("select name from review_inventory"));
	}

	@Test
	public void inventorySearchBadPatternCreateAndMaximum()
	{
		ReviewQuestionSummary s = openArea(openReview(2), 0);
		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnuAddInventory));
		Dialog dlg = ShadowDialog.getLatestDialog();

		// "[" is not a valid pattern, so the search shows strPatternFailure instead of failing.
		search(dlg, "[");
		assertTrue(ShadowToast.showedToast(s.getString(R.string.strPatternFailure)));

		// No item matches "Lamp", so a create button offering that name appears.
		search(dlg, "Lamp");
		Button create = (Button)dlg.findViewById(R.id.btnCreate);
		assertEquals(View.VISIBLE, create.getVisibility());
		assertEquals("Create item - Lamp", create.getText().toString());
		create.performClick();
		assertEquals("Lamp 0", items(dlg));
		// The new item is stored as inventory 3, after Chair and Table.
		assertNotNull(ReviewApplication.instance().getDB().getInventory(3));

		View lamp = item(dlg, 0);
		// 21 presses against maximum_inventory 20: the last press shows strMaxInventoryAllowed and
		// the count stays at 20.
		for (int n = 0; n < 21; n++)
			lamp.findViewById(R.id.imgAdd).performClick();
		assertEquals(s.getString(R.string.strMaxInventoryAllowed), ShadowToast.getTextOfLatestToast());
		assertEquals("Lamp 20", items(dlg));
		dlg.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();
		assertEquals("Lamp,20", rows("select name, quantity from review_inventory"));
	}

	@Test
	public void inventorySearchReachesAnotherAreasItemAndLinksIt()
	{
		// Bedroom's own items are only Chair, so the dialog starts with just that row.
		ReviewQuestionSummary s = openArea(openReview(4), 0);
		s.findViewById(R.id.imgAddInventory).performClick();
		Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("Chair 0", items(dlg));

		// "^ta" finds Table, an item from another area, so the search ignores letter case.
		search(dlg, "^ta");
		assertEquals("Table 0", items(dlg));
		item(dlg, 0).findViewById(R.id.imgAdd).performClick();
		dlg.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();

		// Saving a quantity for it also links item 2 to area 4 in inventory_facades.
		assertEquals("Table,1", rows("select name, quantity from review_inventory"));
		Cursor c = ReviewApplication.instance().getDB().getDB().rawQuery("select count(*) from inventory_facades where iid = 2 and fid = 4", null);
		c.moveToFirst();
		assertEquals(1, c.getInt(0));
		c.close();
	}

	@Test
	public void deleteAreaAsksAboutPhotosAndReturns() throws Exception
	{
		// The review holds Kitchen and Bathroom; row 0 is Kitchen, which gets a photo before being
		// deleted.
		ReviewQuestionSummary s = openArea(openReview(2, 3), 0);
		ReviewQuestionDetail d = openQuestion(s, 0, 0);
		File photo = takePhoto(d);
		back(s, d);

		s.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		// Because the area has photos, deleting it asks strRemovePhotosWithReviewFacade first.
		assertEquals(s.getString(R.string.strRemovePhotosWithReviewFacade), shadowOf(prompt).getMessage());
		click(prompt, AlertDialog.BUTTON_POSITIVE);

		// Confirming deletes the area and its photo file, shows strDeleteOK and closes the screen,
		// leaving Bathroom.
		assertTrue(s.isFinishing());
		assertEquals(s.getString(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		assertEquals("Bathroom", rows("select name from review_facades"));
		assertFalse(photo.exists());
	}

	@Test
	public void inventoryOffHidesTabAndMenuItem() throws Exception
	{
		ReviewFacades review = openReview(2);
		// The setting is turned off after the review screen opens but before the area screen is
		// built.
		ReviewApplication.instance().getDB().getConfig().setBoolean("inventory_enabled", false);
		ReviewQuestionSummary s = openArea(review, 0);

		// With inventory off, only two tabs remain, and the menu has no inventory item while its
		// other two are kept.
		assertEquals(2, s.getTabHost().getTabWidget().getTabCount());
		RoboMenu menu = new RoboMenu(s);
		s.onCreateOptionsMenu(menu);
		assertNull(menu.findItem(R.id.mnuAddInventory));
		assertNotNull(menu.findItem(R.id.mnuAddFeatures));
		assertNotNull(menu.findItem(R.id.mnuDelete));
	}

	// ---- helpers ------------------------------------------------------------------------------

	/** Starts the app, saves a review of the given areas (reference ids) as CreateReview does and opens it. */
	static ReviewFacades openReview(int... facadeIds)
	{
		// App is set up and settled before ReviewApplication.instance() is used.
		Robolectric.buildActivity(App.class).setup();
		FreshInstall.settle();
		ReviewApplication app = ReviewApplication.instance();
		Review review = new Review(app.getDB().getContext(), app.getDB(), app);
		// Each reference id becomes one area of the review, added with a count of 1.
		for (int id : facadeIds)
			review.addFacades(app.getDB().getFacade(id), 1);
		review.setLevel1("1 High Street");
		review.setLevel2("");
		review.setLevel3("");
		review.setReportType(app.getDB().getAllReportTypes().get(0));
		review.setDate(new Date());
		// save(false) must succeed, because the review screen is opened by its review id.
		assertTrue(review.save(false));
		return Robolectric.buildActivity(ReviewFacades.class, new Intent().putExtra("review_id", review.getReviewId())).setup().get();
	}

	/** Taps the area row as the user does and starts the questions screen it asks for. */
	static ReviewQuestionSummary openArea(ReviewFacades review, int row)
	{
		((ListView)review.findViewById(R.id.lstReviewFacades)).performItemClick(null, row, 0);
		// getNextStartedActivityForResult takes the intent the row tap started, and the area
		// screen is built from it.
		return Robolectric.buildActivity(ReviewQuestionSummary.class, shadow(review).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Taps a question of the list and starts the detail screen it asks for. */
	static ReviewQuestionDetail openQuestion(ReviewQuestionSummary s, int group, int child)
	{
		ExpandableListView lst = (ExpandableListView)s.findViewById(R.id.lstQuestions);
		// performItemClick takes a flat list position, so the group and child are packed and
		// converted first.
		lst.performItemClick(null, lst.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child)), 0);
		return Robolectric.buildActivity(ReviewQuestionDetail.class, shadow(s).getNextStartedActivityForResult().intent).setup().get();
	}

	/** Closes the started activity and hands its result to the one that started it. */
	static void back(Activity caller, Activity started)
	{
		started.finish();
		// The started screen's own intent is the one its caller started, so the result is routed
		// to that caller's request.
		shadow(caller).receiveResult(started.getIntent(), Activity.RESULT_OK, null);
	}

	/** Camera button; the camera app writes a JPEG to the offered file and answers OK. */
	static File takePhoto(ReviewQuestionDetail d) throws Exception
	{
		d.findViewById(R.id.btnCamera).performClick();
		IntentForResult camera = shadow(d).getNextStartedActivityForResult();
		File file = new File(((Uri)camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
		// Copies yes.jpg from FreshInstall.DB_DIR to the offered path before answering OK, as a
		// camera app writing there would.
		Files.copy(new File(FreshInstall.DB_DIR, "yes.jpg").toPath(), file.toPath());
		shadow(d).receiveResult(camera.intent, Activity.RESULT_OK, null);
		return file;
	}

	static ShadowActivity shadow(Activity a)
	{
		return shadowOf(a);
	}

	static void click(AlertDialog dialog, int button)
	{
		// Settles after the press so the dialog's effects are done before the test reads them.
		dialog.getButton(button).performClick();
		FreshInstall.settle();
	}

	/** Rows of a query on the review database: columns joined by ",", rows by ";". */
	static String rows(String sql)
	{
		Cursor c = ReviewApplication.instance().getReviewDB().getDB().rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		// Gives "" for no rows. A NULL column reads back from getString as null, which
		// StringBuilder appends as "null".
		while (c.moveToNext())
		{
			sb.append(sb.length() > 0 ? ";" : "");
			for (int i = 0; i < c.getColumnCount(); i++)
				sb.append(i > 0 ? "," : "").append(c.getString(i));
		}
		c.close();
		return sb.toString();
	}

	/** The Questions tab as "group: question, question; ". */
	private static String questions(ReviewQuestionSummary s)
	{
		ExpandableListAdapter a = ((ExpandableListView)s.findViewById(R.id.lstQuestions)).getExpandableListAdapter();
		StringBuilder sb = new StringBuilder();
		for (int g = 0; g < a.getGroupCount(); g++)
		{
			// Each group's text is followed by its children: " " before the first child, ", "
			// between the rest, and "; " after each group.
			sb.append(a.getGroup(g)).append(":");
			for (int c = 0; c < a.getChildrenCount(g); c++)
				sb.append(c > 0 ? ", " : " ").append(a.getChild(g, c));
			sb.append("; ");
		}
		return sb.toString();
	}

	/** In the feature dialog: toggles a row and presses OK. */
	private static void tickAndOK(int position)
	{
		Dialog dlg = ShadowDialog.getLatestDialog();
		ListView lst = (ListView)dlg.findViewById(R.id.lstItems);
		// Clicks with a freshly built row view; clicking toggles the row, so ticked rows become
		// unticked.
		lst.performItemClick(lst.getAdapter().getView(position, null, lst), position, 0);
		dlg.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();
	}

	private static void search(Dialog dlg, String text)
	{
		((EditText)dlg.findViewById(R.id.txtSearch)).setText(text);
		// The typed text is only used once the search image is pressed.
		dlg.findViewById(R.id.imgSearch).performClick();
	}

	private static View item(Dialog dlg, int position)
	{
		ListView lst = (ListView)dlg.findViewById(R.id.lstInventory);
		// Builds a new row view from the adapter; button presses on it change the counts that
		// items() reads.
		return lst.getAdapter().getView(position, null, lst);
	}

	/** The inventory dialog's rows as "name count, name count". */
	private static String items(Dialog dlg)
	{
		ListView lst = (ListView)dlg.findViewById(R.id.lstInventory);
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < lst.getAdapter().getCount(); i++)
		{
			View row = lst.getAdapter().getView(i, null, lst);
			// Each row is its name, a space, then its count label, with ", " between rows.
			sb.append(i > 0 ? ", " : "").append(((TextView)row.findViewById(R.id.lblName)).getText())
				.append(" ").append(((TextView)row.findViewById(R.id.lblCount)).getText());
		}
		return sb.toString();
	}
}

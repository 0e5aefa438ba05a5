/*
 * Exercises the main screen's review list and menus against the real reference and review
 * databases of a fresh install. Test data is written through the app's own Review class or by
 * direct inserts into the review tables, and then start launches the screen and settles its
 * loading. Context menu items, dialog buttons and activity results are driven through Robolectric
 * shadows. Each outcome is read back from the list adapter, the started intents, the latest toast
 * or row counts in the review database. Export and import sit behind a lite check, so those tests
 * call the private methods beneath it by reflection.
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewFacade;

/**
 * The main screen's review list, its context menu, the options menu and the purchase button.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest
{
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void listShowsReviewsAndPdfsNewestFirst()
	{
		// The list orders entries by date, newest first. The status 1 PDF is left out, so three of
		// the four entries are listed: the newer review, then the PDF dated between the two
		// reviews, then the older review.
		makeReview("12 High Street", "Flat 2", "2024-01-01 10:00:00");
		makeReview("3 Low Road", null, "2024-03-01 10:00:00");
		makePdf("12 High Street", "2024-02-01 10:00:00", 2);
		makePdf("Not finished", "2024-04-01 10:00:00", 1);
		App app = start();

		ListView list = (ListView)app.findViewById(R.id.lstReviews);
		assertEquals(3, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("3 Low Road", text(row, R.id.lblLevel1));
		assertEquals("(Standard)", text(row, R.id.lblReportType));
		// A review with no level 2 hides that label rather than showing it empty, and report type
		// 1 is shown as (Standard).
		assertEquals(View.GONE, row.findViewById(R.id.lblLevel2).getVisibility());
		assertEquals("2024-03-01 10:00:00", text(row, R.id.lblReviewDate));
		// Reviews get the home drawable and PDFs the pdf one, checked by the resource each
		// background was created from.
		assertEquals(R.drawable.home, shadowOf(row.findViewById(R.id.imgReview).getBackground()).getCreatedFromResId());
		row = list.getAdapter().getView(1, null, list);
		assertEquals(R.drawable.pdf, shadowOf(row.findViewById(R.id.imgReview).getBackground()).getCreatedFromResId());
		row = list.getAdapter().getView(2, null, list);
		assertEquals("Flat 2", text(row, R.id.lblLevel2));
	}

	@Test
	public void hintToastsFollowTheNumberOfEntries()
	{
		start();
		// An empty list shows the intro toast.
		assertEquals(app().getString(R.string.strIntro), ShadowToast.getTextOfLatestToast());

		ShadowToast.reset();
		makeReview("12 High Street", null, "2024-01-01 10:00:00");
		App app = start();
		// With one review, a new start shows the PDF hint instead.
		assertEquals(app.getString(R.string.strGeneratePDFHint), ShadowToast.getTextOfLatestToast());
		// a second load of the same screen does not repeat the hint
		ShadowToast.reset();
		// A reload on the same App instance after a create result shows no toast at all.
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateReview));
		shadowOf((Activity)app).receiveResult(shadowOf((Activity)app).getNextStartedActivityForResult().intent, Activity.RESULT_OK, null);
		FreshInstall.settle();
		assertEquals(0, ShadowToast.shownToastCount());
	}

	@Test
	public void tapOpensReviewAndReturnReloads()
	{
		long id = makeReview("12 High Street", null, "2024-01-01 10:00:00");
		App app = start();
		ListView list = (ListView)app.findViewById(R.id.lstReviews);
		// A null row view still reaches the list's click listener, and position 0 is the only
		// review.
		list.performItemClick(null, 0, 0);
		FreshInstall.settle();

		Intent opened = shadowOf((Activity)app).getNextStartedActivityForResult().intent;
		assertEquals(ReviewFacades.class.getName(), opened.getComponent().getClassName());
		// The review id travels in the review_id extra.
		assertEquals(id, opened.getLongExtra("review_id", -1));

		makeReview("3 Low Road", null, "2024-03-01 10:00:00");
		// A review added while the other screen was open appears once the OK result reloads the
		// list.
		shadowOf((Activity)app).receiveResult(opened, Activity.RESULT_OK, null);
		FreshInstall.settle();
		assertEquals(2, list.getAdapter().getCount());
	}

	@Test
	public void reviewWithoutReportTypeIsNotOpened()
	{
		long id = makeReview("12 High Street", null, "2024-01-01 10:00:00");
		ContentValues cv = new ContentValues();
		// tid 0 matches no report type, so the tap toasts instead of opening the review.
		cv.put("tid", 0);
		reviewDb().update("review", cv, "review_id = ?", new String[] { Long.toString(id) });
		App app = start();

		((ListView)app.findViewById(R.id.lstReviews)).performItemClick(null, 0, 0);
		FreshInstall.settle();
		assertNull(shadowOf((Activity)app).getNextStartedActivityForResult());
		assertEquals(app.getString(R.string.strReportTypeNotPreset), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void contextMenuOpensReview()
	{
		long id = makeReview("12 High Street", null, "2024-01-01 10:00:00");
		App app = start();
		AlertDialog menu = contextMenu(app, 0, R.id.mnuOpenReview);
		// The menu title is level 1 cut short: a 14-character level 1 shows its first 10
		// characters followed by three dots.
		assertEquals("12 High St...", shadowOf(menu).getTitle().toString());
		List<String> items = new ArrayList<String>();
		for (int i = 0; i < menu.getListView().getAdapter().getCount(); i++)
			items.add(menu.getListView().getAdapter().getItem(i).toString());
		assertEquals(Arrays.asList("Open review", "Delete review", "Clone", "Generate PDF"), items);

		// Choosing Open review starts the same screen with the same id as a tap does.
		Intent opened = shadowOf((Activity)app).getNextStartedActivityForResult().intent;
		assertEquals(ReviewFacades.class.getName(), opened.getComponent().getClassName());
		assertEquals(id, opened.getLongExtra("review_id", -1));
	}

	@Test
	public void deleteYesRemovesReviewAndPhotos() throws Exception
	{
		long id = makeReview("12 High Street", null, "2024-01-01 10:00:00");
		File photo = makePhoto(id);
		App app = start();
		contextMenu(app, 0, R.id.mnuDeleteReview);
		// Yes deletes the review, its list row and the photo file.
		answer(AlertDialog.BUTTON_POSITIVE);

		assertEquals(0, count("review"));
		assertEquals(0, ((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getCount());
		assertFalse(photo.exists());
	}

	@Test
	public void deleteYesKeepsAPickedReviewPicture() throws Exception
	{
		// One review picture was taken by the app and one picked from storage (external_image 1).
		// Deleting both reviews keeps only the picked file.
		File taken = new File(android.os.Environment.getExternalStorageDirectory(), "taken.jpg");
		File picked = new File(android.os.Environment.getExternalStorageDirectory(), "picked.jpg");
		for (File f : new File[] { taken, picked })
		{
			long id = makeReview("12 High Street", null, "2024-01-01 10:00:00");
			assertTrue(f.createNewFile());
			reviewDb().execSQL("UPDATE review SET image = ?, external_image = ? WHERE review_id = ?",
					new Object[] { f.getAbsolutePath(), f == picked ? 1 : 0, id });
		}
		App app = start();
		// Row 0 is deleted twice, since the list shrinks after each delete.
		for (int i = 0; i < 2; i++)
		{
			contextMenu(app, 0, R.id.mnuDeleteReview);
			answer(AlertDialog.BUTTON_POSITIVE);
		}

		assertEquals(0, count("review"));
		assertFalse(taken.exists());
		assertTrue(picked.exists());
	}

	@Test
	public void deleteNoKeepsPhotosAndCancelKeepsReview() throws Exception
	{
		long id = makeReview("12 High Street", null, "2024-01-01 10:00:00");
		File photo = makePhoto(id);
		App app = start();
		contextMenu(app, 0, R.id.mnuDeleteReview);
		// The negative button leaves the review in place.
		answer(AlertDialog.BUTTON_NEGATIVE);
		assertEquals(1, count("review"));

		contextMenu(app, 0, R.id.mnuDeleteReview);
		// The neutral button deletes the review but leaves its photo file.
		answer(AlertDialog.BUTTON_NEUTRAL);
		assertEquals(0, count("review"));
		assertEquals(0, ((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getCount());
		assertTrue(photo.exists());
	}

	@Test
	public void cloneCopiesTickedPartsUnderChosenReportType()
	{
		long id = makeReview("12 High Street", "Flat 2", "2024-01-01 10:00:00");
		// Gives the source review a feature, two of one inventory item and a signatory, so each
		// clone option has something to copy.
		Review source = app().getReview(id);
		ReviewFacade kitchen = source.getReviewFacades().get(0);
		assertTrue(source.addFeature(kitchen, app().getDB().getFeature(1)));
		assertTrue(source.addInventory(kitchen, app().getDB().getInventory(1), 2));
		assertTrue(source.addSignatore("Tenant", "Ann Smith"));
		App app = start();
		contextMenu(app, 0, R.id.mnuClone);

		// options: feature, inventory, address, signatories, level 2, level 3
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView options = (ListView)dialog.findViewById(R.id.lstOptions);
		View select = dialog.findViewById(R.id.btnSelect);
		// Ticks feature, inventory, signatories and level 2 but not address or level 3. The
		// clone's level 1 is therefore the clone string, while level 2 is copied.
		click(options, 0);
		click(options, 1);
		click(options, 3);
		click(options, 4);
		// Select also waits for a report type to be chosen.
		assertFalse(select.isEnabled());
		click((ListView)dialog.findViewById(R.id.lstReportTypes), 0);
		assertTrue(select.isEnabled());
		select.performClick();
		FreshInstall.settle();

		assertEquals(2, ((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getCount());
		Cursor c = reviewDb().rawQuery("SELECT review_id, level1, level2, tid FROM review WHERE review_id <> ?", new String[] { Long.toString(id) });
		assertTrue(c.moveToFirst());
		String clone = c.getString(0);
		assertEquals(app.getString(R.string.strClone), c.getString(1));
		assertEquals("Flat 2", c.getString(2));
		assertEquals(1, c.getInt(3));
		c.close();
		assertEquals(1, countWhere("review_facades", "review_id = " + clone));
		assertEquals(1, countWhere("review_features", "review_id = " + clone));
		assertEquals(1, countWhere("review_inventory", "review_id = " + clone + " AND quantity = 2"));
		assertEquals(1, countWhere("review_signatores", "review_id = " + clone + " AND name = 'Ann Smith'"));
		// The clone holds as many review_text rows as its source.
		assertEquals(countWhere("review_text", "review_id = " + id), countWhere("review_text", "review_id = " + clone));
	}

	@Test
	public void createReviewOpensScreenAndReloadsOnResult()
	{
		App app = start();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateReview));
		Intent create = shadowOf((Activity)app).getNextStartedActivityForResult().intent;
		assertEquals(CreateReview.class.getName(), create.getComponent().getClassName());

		makeReview("12 High Street", null, "2024-01-01 10:00:00");
		shadowOf((Activity)app).receiveResult(create, Activity.RESULT_OK, null);
		FreshInstall.settle();
		assertEquals(1, ((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getCount());
	}

	@Test
	public void tipOfTheDayShowsTipsInTurn()
	{
		App app = start();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuTipOfTheDay));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof TipOfTheDayDialog);
		List<String> tips = new ArrayList<String>();
		// Next moves through the tips. Three presses show three different tips, and after them the
		// first tip is back, which holds when there are exactly three.
		for (int i = 0; i < 3; i++)
		{
			tips.add(text(dialog.getWindow().getDecorView(), R.id.txtTip));
			dialog.findViewById(R.id.btnNext).performClick();
		}
		assertEquals(3, new HashSet<String>(tips).size());
		assertEquals(tips.get(0), text(dialog.getWindow().getDecorView(), R.id.txtTip));
		dialog.findViewById(R.id.btnOK).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void tipOfTheDayWithNoTips()
	{
		App app = start();
		// Deletes every tip and reloads the reference data so the dialog sees none. Next then
		// shows an empty tip and OK still closes it.
		app().getDB().getDB().execSQL("DELETE FROM tip_of_the_day");
		app().getDB().loadReferenceData();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuTipOfTheDay));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.findViewById(R.id.btnNext).performClick();
		assertEquals("", text(dialog.getWindow().getDecorView(), R.id.txtTip));
		dialog.findViewById(R.id.btnOK).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void infoFromMenuAndHelpIcon()
	{
		App app = start();
		// Both the menu item and the help icon open an info dialog, and the icon opens a new one.
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuInfo));
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog instanceof InfoDialog);
		dialog.findViewById(R.id.btnOK).performClick();
		assertFalse(dialog.isShowing());

		View help = app.findViewById(R.id.imgHelp);
		assertEquals(View.VISIBLE, help.getVisibility());
		help.performClick();
		assertTrue(ShadowDialog.getLatestDialog() instanceof InfoDialog);
		assertTrue(ShadowDialog.getLatestDialog() != dialog);
	}

	@Test
	public void helpIconHiddenFromThreeEntries()
	{
		makeReview("1 A Street", null, "2024-01-01 10:00:00");
		makeReview("2 A Street", null, "2024-01-02 10:00:00");
		makeReview("3 A Street", null, "2024-01-03 10:00:00");
		App app = start();
		// Three entries are enough to hide the help icon.
		assertEquals(View.GONE, app.findViewById(R.id.imgHelp).getVisibility());
	}

	@Test
	public void purchaseOpensStore()
	{
		App app = start();
		// The lite build shows the purchase label and button, and the button opens the store link
		// with ACTION_VIEW.
		assertEquals(View.VISIBLE, app.findViewById(R.id.lblPurchase).getVisibility());
		View purchase = app.findViewById(R.id.btnPurchase);
		assertEquals(View.VISIBLE, purchase.getVisibility());
		purchase.performClick();

		Intent store = shadowOf((Activity)app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		assertEquals(app.getString(R.string.strMarketUpgrade), store.getDataString());
	}

	@Test
	public void exportAndImportRefusedInLite()
	{
		App app = start();
		// In the lite build export and import only toast and start nothing.
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuExport));
		assertEquals(app.getString(R.string.strNotEnabledInLite), ShadowToast.getTextOfLatestToast());
		ShadowToast.reset();
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuImport));
		assertEquals(app.getString(R.string.strNotEnabledInLite), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity)app).getNextStartedActivity());
	}

	@Test
	public void exportCopiesChosenDatabasesAndSendsThem() throws Exception
	{
		makeReview("12 High Street", null, "2024-01-01 10:00:00");
		App app = start();
		// Calls exportDB directly, skipping the lite refusal.
		behindLiteCheck(app, "exportDB");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView items = (ListView)dialog.findViewById(R.id.lstItems);
		// Ticks both databases. The copies under reviewwizard must match the live files byte for
		// byte, and both are sent in one ACTION_SEND_MULTIPLE inside a chooser.
		click(items, 0);
		click(items, 1);
		dialog.findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();

		File dir = new File(android.os.Environment.getExternalStorageDirectory(), "reviewwizard");
		File ref = new File(dir, "rentliterefdata.db");
		File reviews = new File(dir, "rentlitereviews.db");
		assertArrayEquals(Files.readAllBytes(new File(FreshInstall.DB_DIR, "refdata.db").toPath()), Files.readAllBytes(ref.toPath()));
		assertArrayEquals(Files.readAllBytes(new File(FreshInstall.DB_DIR, "reviews.db").toPath()), Files.readAllBytes(reviews.toPath()));
		Intent chooser = shadowOf((Activity)app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
		ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
		assertEquals(Arrays.asList(Uri.fromFile(ref), Uri.fromFile(reviews)), uris);
		// reloaded on reopened databases
		assertEquals(1, ((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getCount());
		// The review database is open again after the export.
		assertEquals(1, count("review"));
	}

	@Test
	public void exportWithNothingTickedSendsNothing()
	{
		App app = start();
		// With nothing ticked, Select starts no activity.
		behindLiteCheck(app, "exportDB");
		ShadowDialog.getLatestDialog().findViewById(R.id.btnSelect).performClick();
		FreshInstall.settle();
		assertNull(shadowOf((Activity)app).getNextStartedActivity());
	}

	@Test
	public void importReplacesChosenDatabase() throws Exception
	{
		long id = makeReview("Imported Road", null, "2024-01-01 10:00:00");
		// The review database is closed before its file is copied to storage as the file to
		// import. The review is then deleted, so only the copy holds it.
		app().getReviewDB().close();
		File picked = new File(android.os.Environment.getExternalStorageDirectory(), "picked.db");
		Files.copy(new File(FreshInstall.DB_DIR, "reviews.db").toPath(), picked.toPath());
		reviewDb().delete("review", "review_id = ?", new String[] { Long.toString(id) });
		App app = start();
		assertEquals(0, ((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getCount());

		behindLiteCheck(app, "promptDBImportSelect");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Item 1 is the review database. The picked file comes back as the GET_CONTENT result.
		click((ListView)dialog.findViewById(R.id.lstItems), 1);
		dialog.findViewById(R.id.btnSelect).performClick();
		Intent pick = shadowOf((Activity)app).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		shadowOf((Activity)app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		FreshInstall.settle();

		ListView list = (ListView)app.findViewById(R.id.lstReviews);
		assertEquals(1, list.getAdapter().getCount());
		// After the import the list holds the review that only the copy had.
		assertEquals("Imported Road", text(list.getAdapter().getView(0, null, list), R.id.lblLevel1));
		assertEquals(1, count("review"));
	}

	@Test
	public void failedImportKeepsDatabaseOpen() throws Exception
	{
		App app = start();
		behindLiteCheck(app, "promptDBImportSelect");
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Item 0, the reference database, is imported from a file that does not exist. The
		// exception text is toasted, and the reference database still accepts an insert
		// afterwards.
		click((ListView)dialog.findViewById(R.id.lstItems), 0);
		dialog.findViewById(R.id.btnSelect).performClick();
		Intent pick = shadowOf((Activity)app).getNextStartedActivityForResult().intent;
		File missing = new File(android.os.Environment.getExternalStorageDirectory(), "missing.db");
		shadowOf((Activity)app).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(missing)));
		FreshInstall.settle();

		assertTrue(ShadowToast.showedToast("java.io.FileNotFoundException: " + missing + " (No such file or directory)"));
		assertTrue(app().getDB().insertFacade("Loft", 0, 5));
	}

	// ---------------------------------------------------------------- helpers

	/** Runs the App method that lies behind its lite check, as a full build would. */
	private static void behindLiteCheck(App app, String method)
	{
		try
		{
			// getDeclaredMethod finds the no-argument method on App itself, private or not. Any
			// reflective failure, including an exception thrown inside the method, becomes an
			// AssertionError, so the test fails.
			java.lang.reflect.Method m = App.class.getDeclaredMethod(method);
			m.setAccessible(true);
			m.invoke(app);
		}
		catch (ReflectiveOperationException e)
		{
			throw new AssertionError(e);
		}
	}

	private static App start()
	{
		App app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();
		return app;
	}

	private static ReviewApplication app()
	{
		return ReviewApplication.instance();
	}

	private static SQLiteDatabase reviewDb()
	{
		// The open database of the review helper, for the direct reads and writes of these
		// helpers.
		return app().getReviewDB().getDB();
	}

	/** Stores a review of report type 1 with the Kitchen area through the app's own Review. */
	private static long makeReview(String level1, String level2, String date)
	{
		try
		{
			// Opens the reference database and loads its data first, so reviews can be made before
			// any screen has started.
			app().getDB().getDB();
			app().getDB().loadReferenceData();
			Review r = new Review(app(), app().getDB(), app());
			r.setLevel1(level1);
			r.setLevel2(level2);
			r.setReportType(app().getDB().getReportType(1));
			r.setDate(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(date));
			// Report type 1 and area 2 give the review its questions, and insert must report
			// success.
			r.addFacade(app().getDB().getFacade(2));
			assertTrue(r.insert());
			return r.getReviewId();
		}
		catch (java.text.ParseException e)
		{
			throw new AssertionError(e);
		}
	}

	private static void makePdf(String level1, String date, int status)
	{
		// Inserts a review_pdf row straight into the table, tied to review 1 and report type 1.
		// The status decides whether the list shows it: 2 is listed and 1 is not.
		ContentValues cv = new ContentValues();
		cv.put("review_id", 1);
		cv.put("level1", level1);
		cv.put("generation_date", date);
		cv.put("status", status);
		cv.put("tid", 1);
		reviewDb().insert("review_pdf", null, cv);
	}

	/** A photo file on the review's first question. */
	private static File makePhoto(long reviewId) throws Exception
	{
		// Creates an empty file on external storage and records it against the review's first
		// review_text row, using that row's rf_id and rf_seq.
		File photo = new File(android.os.Environment.getExternalStorageDirectory(), "photo" + reviewId + ".jpg");
		photo.createNewFile();
		Cursor c = reviewDb().rawQuery("SELECT rf_id, rf_seq FROM review_text WHERE review_id = ?", new String[] { Long.toString(reviewId) });
		c.moveToFirst();
		ContentValues cv = new ContentValues();
		cv.put("review_id", reviewId);
		cv.put("rf_id", c.getLong(0));
		cv.put("rf_seq", c.getInt(1));
		cv.put("filename", photo.getAbsolutePath());
		c.close();
		reviewDb().insert("review_photos", null, cv);
		return photo;
	}

	private static int count(String table)
	{
		// A where clause of 1 matches every row.
		return countWhere(table, "1");
	}

	private static int countWhere(String table, String where)
	{
		// The table name and the clause are joined into the SQL as they are, so callers pass valid
		// SQL fragments.
		Cursor c = reviewDb().rawQuery("SELECT COUNT(*) FROM " + table + " WHERE " + where, null);
		c.moveToFirst();
		int n = c.getInt(0);
		c.close();
		return n;
	}

	/** Long-presses the row and picks the item from the context menu, which it returns. */
	private static AlertDialog contextMenu(App app, int position, int item)
	{
		ListView list = (ListView)app.findViewById(R.id.lstReviews);
		// The row at position must be a laid-out child. The menu dialog is captured before the
		// item is chosen through onContextItemSelected, and settle then lets the chosen action
		// run.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
		app.onContextItemSelected(new RoboMenuItem(item));
		FreshInstall.settle();
		return menu;
	}

	private static void answer(int button)
	{
		// Presses a button on the latest alert dialog, the delete confirmation in these tests, and
		// settles the work it starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
		FreshInstall.settle();
	}

	private static void click(ListView list, int position)
	{
		// Builds a new row view for the click and passes the position as the id too.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
	}

	private static String text(View v, int id)
	{
		return ((TextView)v.findViewById(id)).getText().toString();
	}
}

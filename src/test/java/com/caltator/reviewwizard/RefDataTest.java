/*
 * Tests the reference-data list and edit screens for areas, categories, features, inventory and
 * report types, and holds the helpers that QuestionsTest imports. A test opens a list screen with
 * open, starts its edit screen from a menu item, tap or long press, and builds that screen from
 * the recorded intent with next. It then types and clicks, and with back feeds the finished
 * screen's result code into the list, after which the list shows the change. The checks read row
 * names through the adapter, the latest toast, and the database through row. Every step idles the
 * main looper with FreshInstall.settle, because callbacks and list updates are posted.
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;

/**
 * The reference data screens of the Settings tab: areas, categories, features, inventory, report
 * types.
 */
@RunWith(RobolectricTestRunner.class)
public class RefDataTest
{
	/**
	 * The tests expect the seeded rows: areas Summary, Kitchen, Bathroom and Bedroom with ids 1 to
	 * 4, and items Chair and Table.
	 */
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void areas()
	{
		ViewFacades list = open(ViewFacades.class);
		ListView lv = list.getListView();
		assertEquals(Arrays.asList("Summary", "Kitchen", "Bathroom", "Bedroom"), names(lv));

		// add: Save waits for a name; the order places it, the box makes it a summary area
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateFacade));
		AmendFacade add = next(list, AmendFacade.class);
		Button save = (Button)add.findViewById(R.id.btnSave);
		// Save stays disabled until the name field has text.
		assertFalse(save.isEnabled());
		type(add, R.id.txtFacade, "Hall");
		assertTrue(save.isEnabled());
		// Sequence 5 places Hall right after Summary. The summary box is stored as type 1, which
		// the row check below reads back as "Hall|1|5".
		type(add, R.id.txtSeq, "5");
		add.findViewById(R.id.optSummary).performClick();
		save.performClick();
		assertEquals(str(R.string.strSaveOK), ShadowToast.getTextOfLatestToast());
		// back asserts that the edit screen finished after the successful save, then hands its
		// result to the list.
		back(list, add);
		assertEquals(Arrays.asList("Summary", "Hall", "Kitchen", "Bathroom", "Bedroom"), names(lv));
		assertEquals("Hall|1|5", row("SELECT name, type, seq FROM facade WHERE name = 'Hall'"));

		// a name with the number cleared: the save fails and the screen stays open
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateFacade));
		AmendFacade noSeq = next(list, AmendFacade.class);
		type(noSeq, R.id.txtFacade, "Loft");
		// With the sequence cleared, the save fails even though a name is present.
		type(noSeq, R.id.txtSeq, "");
		noSeq.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.strSaveFail), ShadowToast.getTextOfLatestToast());
		assertFalse(noSeq.isFinishing());
		assertNull(row("SELECT id FROM facade WHERE name = 'Loft'"));

		// edit by a tap: the screen shows the stored values
		tap(lv, 1);
		AmendFacade edit = next(list, AmendFacade.class);
		assertEquals("5", text(edit, R.id.txtSeq));
		assertTrue(((CheckBox)edit.findViewById(R.id.optSummary)).isChecked());
		type(edit, R.id.txtFacade, "Hallway");
		edit.findViewById(R.id.btnSave).performClick();
		back(list, edit);
		assertEquals("Hallway", names(lv).get(1));

		// delete from the context menu
		longPress(lv, 1);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteFacade));
		assertEquals(str(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		assertEquals(4, names(lv).size());
		assertNull(row("SELECT id FROM facade WHERE name = 'Hallway'"));
	}

	@Test
	public void areaInUseIsNotDeleted()
	{
		ViewFacades list = open(ViewFacades.class);
		ListView lv = list.getListView();

		// Kitchen is linked elsewhere, for example to questions, so deleting it is refused.
		longPress(lv, 1);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteFacade));
		assertEquals(str(R.string.strRowExists), ShadowToast.getTextOfLatestToast());
		assertEquals("Kitchen", names(lv).get(1));

		// the edit screen's menu refuses too, and its screen stays open
		longPress(lv, 1);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuEditFacade));
		AmendFacade edit = next(list, AmendFacade.class);
		assertEquals("Kitchen", text(edit, R.id.txtFacade));
		// The edit screen's own Delete item is refused the same way, and the screen does not
		// finish.
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		assertEquals(str(R.string.strRowExists), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("Kitchen", row("SELECT name FROM facade WHERE id = 2"));
	}

	@Test
	public void categories()
	{
		ViewCategories list = open(ViewCategories.class);
		ListView lv = list.getListView();
		// The list is in name order, so Doors comes first and Walls goes between Overview and
		// Windows.
		assertEquals(Arrays.asList("General", "Overview", "Windows"), names(lv));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateCategory));
		AmendCategory add = next(list, AmendCategory.class);
		Button save = (Button)add.findViewById(R.id.btnSave);
		assertFalse(save.isEnabled());
		type(add, R.id.txtCategory, "Doors");
		save.performClick();
		back(list, add);
		assertEquals(Arrays.asList("Doors", "General", "Overview", "Windows"), names(lv));

		// edit from the context menu
		longPress(lv, 0);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuEditCategory));
		AmendCategory edit = next(list, AmendCategory.class);
		assertEquals("Doors", text(edit, R.id.txtCategory));
		type(edit, R.id.txtCategory, "Walls");
		edit.findViewById(R.id.btnSave).performClick();
		back(list, edit);
		assertEquals(Arrays.asList("General", "Overview", "Walls", "Windows"), names(lv));

		// a category a question uses stays
		longPress(lv, 0);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteCategory));
		assertEquals(str(R.string.strRowExists), ShadowToast.getTextOfLatestToast());

		// delete from the edit screen's menu
		tap(lv, 2);
		AmendCategory del = next(list, AmendCategory.class);
		del.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		assertEquals(str(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		back(list, del);
		assertEquals(Arrays.asList("General", "Overview", "Windows"), names(lv));
		assertNull(row("SELECT id FROM category WHERE name = 'Walls'"));
	}

	@Test
	public void features()
	{
		ViewFeatures list = open(ViewFeatures.class);
		ListView lv = list.getListView();
		assertEquals(Arrays.asList("Fireplace"), names(lv));

		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateFeature));
		AmendFeature add = next(list, AmendFeature.class);
		Button save = (Button)add.findViewById(R.id.btnSave);
		// Save follows the field both ways: it is enabled with text and disabled again when the
		// text is cleared.
		type(add, R.id.txtFeature, "Balcony");
		assertTrue(save.isEnabled());
		type(add, R.id.txtFeature, "");
		assertFalse(save.isEnabled());
		type(add, R.id.txtFeature, "Balcony");
		save.performClick();
		back(list, add);
		assertEquals(Arrays.asList("Balcony", "Fireplace"), names(lv));

		// Row 0 is Balcony. After it is renamed to Garden, it sorts after Fireplace.
		tap(lv, 0);
		AmendFeature edit = next(list, AmendFeature.class);
		type(edit, R.id.txtFeature, "Garden");
		edit.findViewById(R.id.btnSave).performClick();
		back(list, edit);
		assertEquals(Arrays.asList("Fireplace", "Garden"), names(lv));

		// the feature a question uses stays, an unused one goes
		longPress(lv, 0);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteFeature));
		assertEquals(str(R.string.strRowExists), ShadowToast.getTextOfLatestToast());
		longPress(lv, 1);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteFeature));
		assertEquals(str(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Fireplace"), names(lv));
		assertEquals("1", row("SELECT count(*) FROM feature"));
	}

	@Test
	public void inventory()
	{
		ViewInventory screen = open(ViewInventory.class);
		ListView lv = (ListView)screen.findViewById(R.id.lstInventory);
		assertEquals(Arrays.asList("Chair", "Table"), names(lv));

		// search: a case-insensitive pattern; a bad one is reported; empty shows all
		search(screen, "^CH");
		assertEquals(Arrays.asList("Chair"), names(lv));
		// "(" is not a valid pattern. The screen reports it and lists nothing, rather than keeping
		// the old rows.
		search(screen, "(");
		assertEquals(str(R.string.strPatternFailure), ShadowToast.getTextOfLatestToast());
		assertEquals(0, names(lv).size());
		search(screen, "");
		assertEquals(Arrays.asList("Chair", "Table"), names(lv));

		// add with the areas it belongs to (rows in area order: Summary, Kitchen, Bathroom, Bedroom)
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateInventory));
		AmendInventory add = next(screen, AmendInventory.class);
		assertFalse(add.findViewById(R.id.btnSave).isEnabled());
		type(add, R.id.txtInventory, "Lamp");
		ListView areas = (ListView)add.findViewById(R.id.lstFacades);
		// Rows 1 and 3 are Kitchen and Bedroom, stored as fids 2 and 4.
		tap(areas, 1);
		tap(areas, 3);
		add.findViewById(R.id.btnSave).performClick();
		back(screen, add);
		assertEquals(Arrays.asList("Chair", "Lamp", "Table"), names(lv));
		// The inner ORDER BY fixes the order of group_concat's result.
		assertEquals("2,4", row("SELECT group_concat(fid) FROM (SELECT fid FROM inventory_facades f JOIN inventory i ON i.id = f.iid WHERE i.name = 'Lamp' ORDER BY fid)"));

		// edit: the screen ticks its areas; untick one
		tap(lv, 1);
		AmendInventory edit = next(screen, AmendInventory.class);
		areas = (ListView)edit.findViewById(R.id.lstFacades);
		assertEquals("Lamp", text(edit, R.id.txtInventory));
		// The area list is a choice list, so isItemChecked shows the stored links.
		assertTrue(areas.isItemChecked(1) && areas.isItemChecked(3) && !areas.isItemChecked(2));
		// A second tap on Bedroom unticks it, leaving only fid 2.
		tap(areas, 3);
		edit.findViewById(R.id.btnSave).performClick();
		back(screen, edit);
		assertEquals("2", row("SELECT group_concat(fid) FROM inventory_facades f JOIN inventory i ON i.id = f.iid WHERE i.name = 'Lamp'"));

		// delete from the context menu
		longPress(lv, 1);
		screen.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteInventory));
		assertEquals(str(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Chair", "Table"), names(lv));
		assertNull(row("SELECT id FROM inventory WHERE name = 'Lamp'"));
	}

	@Test
	public void deletedItemLeavesItsAreas()
	{
		ViewInventory screen = open(ViewInventory.class);
		ListView lv = (ListView)screen.findViewById(R.id.lstInventory);

		// Chair belongs to Kitchen and Bedroom; delete it from its edit screen
		tap(lv, 0);
		AmendInventory edit = next(screen, AmendInventory.class);
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		back(screen, edit);
		assertEquals(Arrays.asList("Table"), names(lv));

		// a review's inventory dialog no longer offers it for those areas
		RefDBHelper db = ReviewApplication.instance().getDB();
		// getFacade(2) is Kitchen, which keeps Table. Bedroom (4) has no item left.
		assertEquals("[Table]", db.getInventoryByFacade(db.getFacade(2)).toString());
		assertEquals("[]", db.getInventoryByFacade(db.getFacade(4)).toString());
		assertEquals("0", row("SELECT count(*) FROM inventory_facades WHERE iid = 1"));
	}

	@Test
	public void refusedInsertSavesNothing()
	{
		ViewInventory screen = open(ViewInventory.class);
		RefDBHelper db = ReviewApplication.instance().getDB();
		// the database refuses new rows, as it does on a full disk
		db.getDB().execSQL("CREATE TRIGGER no_inventory BEFORE INSERT ON inventory BEGIN SELECT RAISE(ABORT, 'full'); END");
		db.getDB().execSQL("CREATE TRIGGER no_report_type BEFORE INSERT ON report_type BEGIN SELECT RAISE(ABORT, 'full'); END");

		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateInventory));
		AmendInventory item = next(screen, AmendInventory.class);
		type(item, R.id.txtInventory, "Lamp");
		// One area is ticked so the save also tries to write link rows.
		tap((ListView)item.findViewById(R.id.lstFacades), 1);
		item.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.strSaveFail), ShadowToast.getTextOfLatestToast());
		assertFalse(item.isFinishing());

		ViewReportTypes types = open(ViewReportTypes.class);
		types.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateReportType));
		AmendReportType type = next(types, AmendReportType.class);
		type(type, R.id.txtReportType, "Checkout");
		// Tab 3 holds the area list. Tabs 1 and 2 hold the preface and the appendix.
		type.getTabHost().setCurrentTab(3);
		tap((ListView)type.findViewById(R.id.lstFacades), 0);
		type.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.strSaveFail), ShadowToast.getTextOfLatestToast());
		assertFalse(type.isFinishing());

		assertNull(db.getInventory(0));
		assertNull(db.getReportType(0));
		// No header row and no area link row exist under id 0, so the refused saves wrote no
		// partial links under that id.
		assertEquals("0|0", row("SELECT (SELECT count(*) FROM inventory_facades WHERE iid = 0), (SELECT count(*) FROM report_type_facades WHERE tid = 0)"));
	}

	@Test
	public void reportTypes()
	{
		ViewReportTypes list = open(ViewReportTypes.class);
		ListView lv = list.getListView();
		assertEquals(Arrays.asList("Standard"), names(lv));

		// add: name, preface and appendix (text, title, included), the areas it offers
		list.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateReportType));
		AmendReportType add = next(list, AmendReportType.class);
		assertFalse(add.findViewById(R.id.btnSave).isEnabled());
		type(add, R.id.txtReportType, "Checkout");
		add.getTabHost().setCurrentTab(1);
		type(add, R.id.txtPrefaceTitle, "Before");
		type(add, R.id.txtPreface, "Read this first.");
		// Only the preface's included box is ticked, so the row stores 1 for the preface and 0 for
		// the appendix.
		add.findViewById(R.id.optPreface).performClick();
		add.getTabHost().setCurrentTab(2);
		type(add, R.id.txtAppendixTitle, "After");
		type(add, R.id.txtAppendix, "Signed below.");
		add.getTabHost().setCurrentTab(3);
		ListView areas = (ListView)add.findViewById(R.id.lstFacades);
		// Rows 0 and 1 are Summary and Kitchen, fids 1 and 2.
		tap(areas, 0);
		tap(areas, 1);
		add.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.strSaveOK), ShadowToast.getTextOfLatestToast());
		back(list, add);
		assertEquals(Arrays.asList("Checkout", "Standard"), names(lv));
		assertEquals("Before|Read this first.|1|After|Signed below.|0",
				row("SELECT preface_title, preface, preface_included, appendix_title, appendix, appendix_included FROM report_type WHERE name = 'Checkout'"));
		assertEquals("1,2", row("SELECT group_concat(fid) FROM (SELECT fid FROM report_type_facades f JOIN report_type t ON t.id = f.tid WHERE t.name = 'Checkout' ORDER BY fid)"));

		// edit by a tap: the screen shows what was stored
		tap(lv, 0);
		AmendReportType edit = next(list, AmendReportType.class);
		assertEquals("Read this first.", text(edit, R.id.txtPreface));
		assertTrue(((CheckBox)edit.findViewById(R.id.optPreface)).isChecked());
		areas = (ListView)edit.findViewById(R.id.lstFacades);
		// The edit screen ticks exactly the stored areas.
		assertTrue(areas.isItemChecked(0) && areas.isItemChecked(1) && !areas.isItemChecked(2));
		type(edit, R.id.txtReportType, "Move out");
		edit.findViewById(R.id.btnSave).performClick();
		back(list, edit);
		assertEquals(Arrays.asList("Move out", "Standard"), names(lv));

		// delete from the context menu
		longPress(lv, 0);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteReportType));
		assertEquals(str(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Standard"), names(lv));
		// Deleting the report type also removes its area links, so only rows for Standard (tid 1)
		// remain.
		assertEquals("0", row("SELECT count(*) FROM report_type_facades WHERE tid <> 1"));
	}

	@Test
	public void reportTypeInUseIsNotDeleted()
	{
		ViewReportTypes list = open(ViewReportTypes.class);
		// A review stored against report type 1 puts that type in use, so both delete paths below
		// refuse it.
		Review review = new Review(list, ReviewApplication.instance().getDB(), ReviewApplication.instance());
		review.setLevel1("1 High Street");
		review.setReportType(ReviewApplication.instance().getDB().getReportType(1));
		assertTrue(review.insert());

		longPress(list.getListView(), 0);
		list.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteReportType));
		assertEquals(str(R.string.strRowExists), ShadowToast.getTextOfLatestToast());

		tap(list.getListView(), 0);
		AmendReportType edit = next(list, AmendReportType.class);
		edit.onOptionsItemSelected(new RoboMenuItem(R.id.mnuDelete));
		assertEquals(str(R.string.strRowExists), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		assertEquals("Standard", row("SELECT name FROM report_type WHERE id = 1"));
	}

	@Test
	public void pdfSettings()
	{
		ViewReportTypes list = open(ViewReportTypes.class);
		tap(list.getListView(), 0);
		AmendReportType edit = next(list, AmendReportType.class);
		ExpandableListView settings = (ExpandableListView)edit.findViewById(R.id.lstAllSettings);

		// a row tap toggles the value and its box; a tap on the box itself toggles the value
		View signature = setting(settings, R.string.strPdfSignature);
		CheckBox box = (CheckBox)signature.findViewById(R.id.optEnabled);
		// The signature setting starts ticked for the seeded report type.
		assertTrue(box.isChecked());
		clickSetting(settings, signature);
		assertFalse(box.isChecked());
		View tenant = setting(settings, R.string.strPdfTenantBox);
		// Ticks the tenant box, which the saved row shows as 1.
		tenant.findViewById(R.id.optEnabled).performClick();

		// the title through the rename dialog
		clickSetting(settings, setting(settings, R.string.strPdfRenameTitle));
		Dialog rename = ShadowDialog.getLatestDialog();
		// The rename dialog starts with the current title.
		assertEquals("Property Review", ((EditText)rename.findViewById(R.id.txtRename)).getText().toString());
		((EditText)rename.findViewById(R.id.txtRename)).setText("Move-in report");
		rename.findViewById(R.id.btnSelect).performClick();

		// the graphic's position and size through the choice dialog
		clickSetting(settings, setting(settings, R.string.strPdfGraphicOrientation));
		choose(R.string.strTopRight);
		clickSetting(settings, setting(settings, R.string.strPdfGraphicSize));
		choose(R.string.strHalf);

		// its file from the gallery
		clickSetting(settings, setting(settings, R.string.strPdfGraphicSelect));
		// The gallery pick is an ACTION_GET_CONTENT request for any image type. The test answers
		// it with a file URI.
		Intent pick = shadowOf((Activity)edit).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
		assertEquals("image/*", pick.getType());
		shadowOf((Activity)edit).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("file:///sdcard/logo.png")));

		edit.findViewById(R.id.btnSave).performClick();
		// Orientation and size are stored as the codes of the chosen entries. The file is stored
		// as the URI's path, without the file scheme.
		assertEquals("0|1|Move-in report|3|3|/sdcard/logo.png",
				row("SELECT pdf_signature, pdf_inc_tenant_box, pdf_title, pdf_graphic_orientation, pdf_graphic_size, pdf_graphic_file FROM report_type WHERE id = 1"));
	}

	/** The on-screen row of the PDF setting with the given name, the list scrolled to it. */
	static View setting(ExpandableListView settings, int name)
	{
		String wanted = str(name);
		// Position 0 is skipped. Each later position is scrolled into view and settled, because
		// getChildAt only reaches laid-out rows, indexed from the first visible position.
		for (int pos = 1; pos < settings.getCount(); pos++)
		{
			settings.setSelection(pos);
			FreshInstall.settle();
			View row = settings.getChildAt(pos - settings.getFirstVisiblePosition());
			if (wanted.equals(((TextView)row.findViewById(R.id.lblSettingName)).getText().toString()))
				return row;
		}
		// A name that matches no row fails the test instead of returning null.
		throw new AssertionError("no setting " + wanted);
	}

	static void clickSetting(ExpandableListView settings, View row)
	{
		// The flat position and item id are taken from the row itself, so the click reaches the
		// same handler a real tap would.
		int pos = settings.getPositionForView(row);
		settings.performItemClick(row, pos, settings.getItemIdAtPosition(pos));
		FreshInstall.settle();
	}

	/** Picks the entry with the given text in the open choice dialog and presses Select. */
	static void choose(int entry)
	{
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView items = (ListView)dialog.findViewById(R.id.lstItems);
		// Every entry whose text matches is tapped before Select is pressed.
		for (int i = 0; i < items.getCount(); i++)
			if (items.getItemAtPosition(i).toString().equals(str(entry)))
				tap(items, i);
		dialog.findViewById(R.id.btnSelect).performClick();
	}

	/** Starts App as the launcher does, lets its load finish, then opens screen with the intent its Settings row uses. */
	static <T extends Activity> T open(Class<T> screen)
	{
		// App is started and settled first, so the database and start-up state exist before the
		// Settings screen is built from an intent that has App as its context.
		App app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();
		T opened = Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
		FreshInstall.settle();
		return opened;
	}

	/** Builds the screen that from has just started for a result. */
	static <T extends Activity> T next(Activity from, Class<T> screen)
	{
		Intent intent = shadowOf(from).getNextStartedActivityForResult().intent;
		// Fails early if the last start was for a different screen than the test expects.
		assertEquals(screen.getName(), intent.getComponent().getClassName());
		T started = Robolectric.buildActivity(screen, intent).setup().get();
		FreshInstall.settle();
		return started;
	}

	/** The finished screen hands its result back to the one that started it. */
	static void back(Activity from, Activity done)
	{
		// The result is handed back only after the screen has finished. Its request intent and
		// result code are passed with no data.
		assertTrue(done.isFinishing());
		shadowOf(from).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), null);
		FreshInstall.settle();
	}

	static void search(ViewInventory screen, String pattern)
	{
		type(screen, R.id.txtSearch, pattern);
		// The search runs only when the search image is clicked, not while typing.
		screen.findViewById(R.id.imgSearch).performClick();
		FreshInstall.settle();
	}

	/** The names the list's rows show. */
	static List<String> names(ListView lv)
	{
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < lv.getCount(); i++)
			names.add(((TextView)lv.getAdapter().getView(i, null, lv).findViewById(R.id.lblName)).getText().toString());
		return names;
	}

	static void tap(ListView lv, int position)
	{
		FreshInstall.settle();
		// The row must be on screen. Otherwise getChildAt gives null for the view passed to the
		// click.
		lv.performItemClick(lv.getChildAt(position - lv.getFirstVisiblePosition()), position, lv.getItemIdAtPosition(position));
	}

	static void longPress(ListView lv, int position)
	{
		FreshInstall.settle();
		// The assertion fails when nothing handles the long press, for example when no context
		// menu is registered.
		assertTrue(lv.getChildAt(position - lv.getFirstVisiblePosition()).performLongClick());
	}

	static void type(Activity screen, int field, String text)
	{
		((EditText)screen.findViewById(field)).setText(text);
	}

	static String text(Activity screen, int field)
	{
		return ((TextView)screen.findViewById(field)).getText().toString();
	}

	static String str(int id)
	{
		// Reads the string from the app's resources, so the checks match whatever text the toasts
		// show.
		return RuntimeEnvironment.getApplication().getString(id);
	}

	/** The first row the query gives, its columns joined by |, or null. */
	static String row(String sql)
	{
		// Queries the app's own database through the same helper the screens use.
		Cursor c = ReviewApplication.instance().getDB().getDB().rawQuery(sql, null);
		try
		{
			if (!c.moveToFirst())
				return null;
			// String.valueOf and append both turn a null column into the text "null". Only a query
			// with no rows gives null.
			StringBuilder row = new StringBuilder(String.valueOf(c.getString(0)));
			for (int i = 1; i < c.getColumnCount(); i++)
				row.append('|').append(c.getString(i));
			return row.toString();
		}
		finally
		{
			// The cursor is closed on every path, including the early return for no rows.
			c.close();
		}
	}
}

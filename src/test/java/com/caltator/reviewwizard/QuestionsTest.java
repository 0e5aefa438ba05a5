/*
 * Drives the question list and question edit screens through their widgets, then checks toasts,
 * spinner entries, check boxes and database rows. The tests reuse RefDataTest's helpers: open
 * starts App and then a screen, next builds whatever screen was just started for a result, and row
 * reads stored state. The helpers here add filtered for the full question list, choose for spinner
 * picks, openDrawer and ticked for area boxes, parents for the parent-question spinner, and
 * warning for the parent-overwrite dialog. After each action the main looper is idled with slide
 * or FreshInstall.settle, because the assertions depend on posted callbacks and drawer slides
 * having run.
 */
package com.caltator.reviewwizard;

import static com.caltator.reviewwizard.RefDataTest.longPress;
import static com.caltator.reviewwizard.RefDataTest.names;
import static com.caltator.reviewwizard.RefDataTest.next;
import static com.caltator.reviewwizard.RefDataTest.open;
import static com.caltator.reviewwizard.RefDataTest.row;
import static com.caltator.reviewwizard.RefDataTest.str;
import static com.caltator.reviewwizard.RefDataTest.tap;
import static com.caltator.reviewwizard.RefDataTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.SlidingDrawer;
import android.widget.Spinner;
import android.widget.TextView;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

/**
 * The questions screens of the Settings tab: ViewQuestions and AmendQuestion.
 */
@RunWith(RobolectricTestRunner.class)
public class QuestionsTest
{
	/**
	 * JUnit runs this rule around every test. The assertions expect the seeded names (General,
	 * Bathroom, Fireplace and so on) to be present when each test starts.
	 */
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void filter()
	{
		ViewQuestions screen = open(ViewQuestions.class);
		SlidingDrawer drawer = (SlidingDrawer)screen.findViewById(R.id.sldFilter);
		ListView lv = (ListView)screen.findViewById(R.id.lstQuestions);
		// The drawer is expected to open on its own when the screen starts, with a hint toast.
		// Idling for the slide's second lets it finish opening before the check.
		slide();
		assertTrue(drawer.isOpened());
		assertEquals(str(R.string.strFilterHintText), ShadowToast.getTextOfLatestToast());

		// report type, category and area: the first entry of each spinner is blank
		choose(screen, R.id.spnReportType, "Standard");
		choose(screen, R.id.spnCategory, "General");
		choose(screen, R.id.spnFacade, "Bathroom");
		screen.findViewById(R.id.btnFilter).performClick();
		slide();
		assertEquals(Arrays.asList("Floor in good condition", "Walls and ceiling clean"), names(lv));
		// A filter that matches rows closes the drawer once its slide has run.
		assertFalse(drawer.isOpened());

		// no match keeps the filter open
		drawer.open();
		choose(screen, R.id.spnCategory, "Overview");
		screen.findViewById(R.id.btnFilter).performClick();
		slide();
		assertEquals(str(R.string.strNoItems), ShadowToast.getTextOfLatestToast());
		assertTrue(drawer.isOpened());

		// by feature
		screen.findViewById(R.id.rdoFilterByFeature).performClick();
		// GONE, unlike INVISIBLE, also gives up the spinner's layout space while filtering by
		// feature.
		assertEquals(View.GONE, screen.findViewById(R.id.spnCategory).getVisibility());
		choose(screen, R.id.spnFeature, "Fireplace");
		screen.findViewById(R.id.btnFilter).performClick();
		slide();
		assertEquals(Arrays.asList("Fireplace clean and safe"), names(lv));
	}

	@Test
	public void deleteQuestion()
	{
		ViewQuestions screen = filtered();
		ListView lv = (ListView)screen.findViewById(R.id.lstQuestions);
		// In the full list, position 4 is the child question (id 4) and position 5 is its parent
		// (id 3). The deletes and row checks below rely on that order.
		assertEquals("Windows open and close", names(lv).get(5));

		// a parent question stays
		longPress(lv, 5);
		// The long press comes first so the screen has a row to act on. The stub menu item carries
		// only the menu id.
		screen.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteQuestion));
		assertEquals(str(R.string.strRowExists), ShadowToast.getTextOfLatestToast());

		// its child goes, with its areas and its parent link
		longPress(lv, 4);
		screen.onContextItemSelected(new RoboMenuItem(R.id.mnuDeleteQuestion));
		assertEquals(str(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		assertEquals(5, names(lv).size());
		assertNull(row("SELECT id FROM question WHERE id = 4"));
		// Both counts are zero. The parent link table is now empty overall, and no area rows for
		// question 4 remain.
		assertEquals("0|0", row("SELECT (SELECT count(*) FROM question_parents), (SELECT count(*) FROM question_facades WHERE qid = 4)"));
	}

	@Test
	public void amendShowsQuestion()
	{
		ViewQuestions screen = filtered();
		ListView lv = (ListView)screen.findViewById(R.id.lstQuestions);

		// an area question with a parent: no warning, its category and areas locked
		tap(lv, 4);
		// next takes the intent the list started for a result, checks its class and builds the
		// edit screen from it.
		AmendQuestion child = next(screen, AmendQuestion.class);
		assertEquals("Window glass intact", text(child, R.id.txtText));
		assertEquals("Asked when the windows open and close.", text(child, R.id.txtHelpText));
		assertTrue(checked(child, R.id.rdoFacade));
		assertEquals("Windows", selected(child, R.id.spnCategory));
		assertEquals("Windows open and close", selected(child, R.id.spnQuestion));
		assertTrue(checked(child, R.id.rdoQuestionIfYes));
		assertEquals(Arrays.asList("Kitchen", "Bedroom"), ticked(child));
		assertFalse(child.findViewById(R.id.spnCategory).isEnabled());
		// Loading the stored parent into the spinner must not raise the overwrite dialog that a
		// user's pick raises in parentWarning.
		assertNull(warning());

		// a feature question
		tap(lv, 0);
		// Started intents are taken in the order they were started, and the first one was already
		// used. This one therefore comes from the tap on row 0.
		AmendQuestion feature = next(screen, AmendQuestion.class);
		assertTrue(checked(feature, R.id.rdoFeature));
		assertEquals("Fireplace", selected(feature, R.id.spnFeature));
		assertEquals(View.GONE, feature.findViewById(R.id.lstFacades).getVisibility());
	}

	@Test
	public void childWithoutCategoryKeepsParent() throws Exception
	{
		// the parent and so its child have no category: the category spinner keeps its blank entry
		ViewQuestions screen = filtered();
		RefDBHelper db = ReviewApplication.instance().getDB();
		for (int id : new int[] { 3, 4 })
		{
			// Both the parent (3) and the child (4) are changed through the database helper before
			// the tap, so the edit screen loads them with no category.
			RefDBHelper.Question q = db.getQuestionForUpdate(id);
			q.category = null;
			assertTrue(db.updateQuestion(q));
		}
		tap((ListView)screen.findViewById(R.id.lstQuestions), 4);
		AmendQuestion child = next(screen, AmendQuestion.class);
		assertEquals("Window glass intact", text(child, R.id.txtText));
		assertEquals("", selected(child, R.id.spnCategory));
		assertEquals("Windows open and close", selected(child, R.id.spnQuestion));
		assertFalse(child.findViewById(R.id.spnCategory).isEnabled());

		// behind the lite check, the question the screen gives keeps its parent
		Method fromScreen = AmendQuestion.class.getDeclaredMethod("getQuestionFromScreen");
		fromScreen.setAccessible(true);
		// Id 3 is the parent shown in the spinner, "Windows open and close".
		assertEquals(3, ((RefDBHelper.Question)fromScreen.invoke(child)).parentQuestion.id);
	}

	@Test
	public void parentWarning()
	{
		ViewQuestions screen = open(ViewQuestions.class);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateQuestion));
		// The controller is kept so the screen can be recreated later. setup takes the activity
		// through create, start and resume.
		ActivityController<AmendQuestion> controller = Robolectric.buildActivity(AmendQuestion.class,
				shadowOf(screen).getNextStartedActivityForResult().intent).setup();
		AmendQuestion add = controller.get();
		FreshInstall.settle();

		// Cancel puts the previous (blank) parent back
		choose(add, R.id.spnQuestion, "Windows open and close");
		AlertDialog warning = warning();
		assertNotNull(warning);
		assertEquals(str(R.string.strParentToOverwrite), shadowOf(warning).getMessage().toString());
		// The negative button is Cancel. The next checks show that the spinner returns to its
		// blank entry and the category stays editable.
		warning.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		FreshInstall.settle();
		assertEquals("", selected(add, R.id.spnQuestion));
		assertTrue(add.findViewById(R.id.spnCategory).isEnabled());

		// Proceed takes the parent's category and locks it
		choose(add, R.id.spnQuestion, "Windows open and close");
		// warning() is looked up again because the pick above raised a new dialog.
		warning().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FreshInstall.settle();
		assertNull(warning());
		assertEquals("Windows open and close", selected(add, R.id.spnQuestion));
		assertEquals("Windows", selected(add, R.id.spnCategory));
		assertFalse(add.findViewById(R.id.spnCategory).isEnabled());

		// turned, the screen keeps its parent without asking again
		add = controller.recreate().get();
		FreshInstall.settle();
		assertNull(warning());
		assertEquals("Windows open and close", selected(add, R.id.spnQuestion));
	}

	@Test
	public void tickingAreaRebuildsParents()
	{
		ViewQuestions screen = open(ViewQuestions.class);
		screen.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateQuestion));
		AmendQuestion add = next(screen, AmendQuestion.class);
		// With no area ticked, every candidate parent is offered, after the blank entry.
		assertEquals(Arrays.asList("", "Floor in good condition", "Property in good order", "Walls and ceiling clean",
				"Windows open and close"), parents(add));

		// a row tap and a tap on the box both narrow the choice to questions of every ticked area
		ExpandableListView areas = openDrawer(add);
		// With the first report type's group at flat row 0, rows 1 and 2 are its Summary and
		// Kitchen areas.
		View summary = areas.getChildAt(1), kitchen = areas.getChildAt(2);
		areas.performItemClick(summary, 1, areas.getItemIdAtPosition(1));
		// Only one question belongs to Summary.
		assertEquals(Arrays.asList("", "Property in good order"), parents(add));
		kitchen.findViewById(R.id.optEnabled).performClick();
		// With both Summary and Kitchen ticked, no question is in both areas, so only the blank
		// entry is left.
		assertEquals(Arrays.asList(""), parents(add));
		summary.findViewById(R.id.optEnabled).performClick();
		// Unticking Summary leaves Kitchen's questions.
		assertEquals(Arrays.asList("", "Floor in good condition", "Walls and ceiling clean", "Windows open and close"), parents(add));
	}

	@Test
	public void saveIsRefusedInLite() throws Exception
	{
		ViewQuestions screen = filtered();
		// Row 1 is "Floor in good condition", stored as question id 2.
		tap((ListView)screen.findViewById(R.id.lstQuestions), 1);
		AmendQuestion edit = next(screen, AmendQuestion.class);
		RefDataTest.type(edit, R.id.txtText, "Floor clean and undamaged");
		ExpandableListView areas = openDrawer(edit);
		// Ticks Summary, fid 1, through a row click.
		areas.performItemClick(areas.getChildAt(1), 1, areas.getItemIdAtPosition(1));

		edit.findViewById(R.id.btnSave).performClick();
		assertEquals(str(R.string.strNotEnabledInLite), ShadowToast.getTextOfLatestToast());
		assertFalse(edit.isFinishing());
		// The refused save leaves the stored text unchanged.
		assertEquals("Floor in good condition", row("SELECT text_text FROM question WHERE id = 2"));

		// behind the check: the question the screen gives is what an update stores
		Method fromScreen = AmendQuestion.class.getDeclaredMethod("getQuestionFromScreen");
		fromScreen.setAccessible(true);
		assertTrue(ReviewApplication.instance().getDB().updateQuestion((RefDBHelper.Question)fromScreen.invoke(edit)));
		assertEquals("Floor clean and undamaged|1", row("SELECT text_text, category_id FROM question WHERE id = 2"));
		// The Summary tick is stored with the question's other areas, so all four fids 1 to 4 are
		// linked.
		assertEquals("1,2,3,4", row("SELECT group_concat(fid) FROM (SELECT fid FROM question_facades WHERE qid = 2 ORDER BY fid)"));
	}

	@Test
	public void editedOwnQuestionStaysOwn() throws Exception
	{
		// Opening the list runs App's start-up first. The test then works on the database helper
		// directly.
		open(ViewQuestions.class);
		RefDBHelper db = ReviewApplication.instance().getDB();
		RefDBHelper.Question own = new RefDBHelper.Question();
		own.text = "Doors close";
		own.category = db.getCategory(1);
		// tid 1 and fid 2 are the ids of the seeded report type and of the Kitchen area.
		RefDBHelper.LightweightMapping kitchen = new RefDBHelper.LightweightMapping();
		kitchen.tid = 1;
		kitchen.fid = 2;
		own.reportFacades.add(kitchen);
		// A successful insert fills own.id, which every later query uses.
		assertTrue(db.insertQuestion(own));

		// the copy for editing keeps the question the user's own addition
		RefDBHelper.Question edit = db.getQuestionForUpdate(own.id);
		edit.text = "Doors open and close";
		assertTrue(db.updateQuestion(edit));
		// The change_seq column holds the status, so it must still read STATUS_CLIENT_ADDITION
		// after the update.
		assertEquals("Doors open and close|" + RefDBHelper.STATUS_CLIENT_ADDITION,
				row("SELECT text_text, change_seq FROM question WHERE id = " + own.id));
		assertEquals(RefDBHelper.STATUS_CLIENT_ADDITION, db.getQuestion(own.id).status);

		// and so does the question the edit screen gives, behind the lite check
		AmendQuestion screen = Robolectric.buildActivity(AmendQuestion.class, new Intent().putExtra("Id", own.id)).setup().get();
		FreshInstall.settle();
		Method fromScreen = AmendQuestion.class.getDeclaredMethod("getQuestionFromScreen");
		fromScreen.setAccessible(true);
		assertTrue(db.updateQuestion((RefDBHelper.Question)fromScreen.invoke(screen)));
		assertEquals(RefDBHelper.STATUS_CLIENT_ADDITION, db.getQuestion(own.id).status);
	}

	/** ViewQuestions with every question listed: the filter run with its blank entries. */
	static ViewQuestions filtered()
	{
		// The first slide lets the drawer open. Filter is then pressed with every spinner on its
		// blank entry, and the second slide lets the drawer close.
		ViewQuestions screen = open(ViewQuestions.class);
		slide();
		screen.findViewById(R.id.btnFilter).performClick();
		slide();
		return screen;
	}

	static ExpandableListView openDrawer(AmendQuestion screen)
	{
		((SlidingDrawer)screen.findViewById(R.id.drawerQuestionRef)).open();
		FreshInstall.settle();
		return (ExpandableListView)screen.findViewById(R.id.lstFacades);
	}

	/** The areas whose boxes are ticked in the rows of the first report type. */
	static List<String> ticked(AmendQuestion screen)
	{
		ExpandableListView areas = openDrawer(screen);
		List<String> ticked = new ArrayList<String>();
		// Rows are built through the adapter with no convertView, so rows scrolled off screen are
		// counted too.
		for (int i = 0; i < areas.getExpandableListAdapter().getChildrenCount(0); i++)
		{
			View row = areas.getExpandableListAdapter().getChildView(0, i, false, null, areas);
			if (((CheckBox)row.findViewById(R.id.optEnabled)).isChecked())
				ticked.add(((TextView)row.findViewById(R.id.lblName)).getText().toString());
		}
		return ticked;
	}

	static List<String> parents(AmendQuestion screen)
	{
		// Ticks and picks can rebuild the spinner's entries through posted work, so it settles
		// first.
		FreshInstall.settle();
		Spinner s = (Spinner)screen.findViewById(R.id.spnQuestion);
		List<String> parents = new ArrayList<String>();
		for (int i = 0; i < s.getCount(); i++)
			parents.add(s.getItemAtPosition(i).toString());
		return parents;
	}

	static String selected(Activity screen, int spinner)
	{
		// getSelectedItem is null on an empty spinner, which would make this throw.
		return ((Spinner)screen.findViewById(spinner)).getSelectedItem().toString();
	}

	static boolean checked(Activity screen, int button)
	{
		return ((CompoundButton)screen.findViewById(button)).isChecked();
	}

	/** The parent-question warning if it is showing. */
	static AlertDialog warning()
	{
		AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
		// The latest dialog may already have been dismissed, and a dismissed one counts as no
		// warning.
		return latest != null && latest.isShowing() ? latest : null;
	}

	/** Lets a drawer's slide run to its end. */
	static void slide()
	{
		// Advances the paused main looper's clock by one second, which runs the delayed work and
		// animation frames a slide posts.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/**
	 * Picks the entry with the given text in the screen's spinner. (Robolectric's setSelection(int)
	 * tells the listener twice; the two-argument one tells it once, after layout, as on a device.)
	 */
	static void choose(Activity screen, int spinner, String entry)
	{
		// Every matching entry is selected in turn, so with duplicates the last one wins. When
		// nothing matches, the selection stays as it was.
		Spinner s = (Spinner)screen.findViewById(spinner);
		for (int i = 0; i < s.getCount(); i++)
			if (s.getItemAtPosition(i).toString().equals(entry))
				s.setSelection(i, false);
		FreshInstall.settle();
	}
}

/*
 * Checks the Settings tab of the main screen through its ExpandableListView: the groups and their
 * rows, the rows that start other screens and the two toggles stored in system_config. Each test
 * starts the main screen with settings, which also switches to the tab. Config values are read or
 * written directly in the reference database, before start when a test needs a starting state. The
 * row helper forces a measure and layout before it returns a child, and tap and box build on it,
 * so clicks and checkbox reads hit views the list has really laid out.
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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

import android.app.Activity;
import android.content.ContentValues;
import android.database.Cursor;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.caltator.reviewwizard.app.ReviewApplication;

/**
 * The Settings tab of the main screen: its groups and rows, the rows that open the reference
 * screens and the two toggles.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenSettingsTest
{
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void settingsShowGroupsAndRows()
	{
		ExpandableListView list = settings();
		ExpandableListAdapter adapter = list.getExpandableListAdapter();

		// Group 0 holds the two toggles, group 1 one PDF row and group 2 the six reference
		// screens, nine rows in all.
		assertEquals(Arrays.asList("Configuration", "PDF settings", "Reference data"), groups(list));
		assertEquals(Arrays.asList("Inventory", "Built-in camera"), rows(list, 0));
		assertEquals(Arrays.asList("PDF settings"), rows(list, 1));
		assertEquals(Arrays.asList("Areas", "Categories", "Features", "Questions", "Report type", "Inventory"), rows(list, 2));
		// Toggle rows show the checkbox and hide the play arrow, and navigation rows do the
		// reverse.
		View toggle = adapter.getChildView(0, 0, false, null, list);
		assertEquals(View.VISIBLE, toggle.findViewById(R.id.optEnabled).getVisibility());
		assertEquals(View.INVISIBLE, toggle.findViewById(R.id.imgPlay).getVisibility());
		View nav = adapter.getChildView(2, 0, false, null, list);
		assertEquals(View.INVISIBLE, nav.findViewById(R.id.optEnabled).getVisibility());
		assertEquals(View.VISIBLE, nav.findViewById(R.id.imgPlay).getVisibility());
	}

	@Test
	public void inventoryHiddenDropsInventoryRow()
	{
		// With inventory_hidden set to 1 before start, the reference group loses its last row,
		// Inventory.
		setConfig("inventory_hidden", "1");
		assertEquals(Arrays.asList("Areas", "Categories", "Features", "Questions", "Report type"), rows(settings(), 2));
	}

	@Test
	public void navigationRowsOpenTheirScreens()
	{
		ExpandableListView list = settings();
		// The order matches the rows of group 2, so tapping row c must start screens[c].
		Class<?>[] screens = { ViewFacades.class, ViewCategories.class, ViewFeatures.class, ViewQuestions.class, ViewReportTypes.class, ViewInventory.class };
		for (int c = 0; c < screens.length; c++)
		{
			assertTrue(tap(list, 2, c));
			assertEquals(screens[c].getName(), shadowOf((Activity)list.getContext()).getNextStartedActivity().getComponent().getClassName());
		}
		// The PDF settings row opens the report types screen.
		assertTrue(tap(list, 1, 0));
		assertEquals(ViewReportTypes.class.getName(), shadowOf((Activity)list.getContext()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void togglesStoreFromBoxAndRow()
	{
		ExpandableListView list = settings();
		// On a fresh install inventory is on and the camera off. Clicking a box stores the new
		// value at once.
		CheckBox inventory = box(list, 0);
		assertTrue(inventory.isChecked());
		inventory.performClick();
		assertEquals("0", config("inventory_enabled"));

		CheckBox camera = box(list, 1);
		assertFalse(camera.isChecked());
		// Tapping the row, not only the box, also flips the stored value and the box. The box is
		// fetched again from the new layout before it is clicked.
		assertTrue(tap(list, 0, 1));
		assertEquals("1", config("native_camera"));
		assertTrue(box(list, 1).isChecked());
		camera = box(list, 1);
		camera.performClick();
		assertEquals("0", config("native_camera"));
	}

	@Test
	public void boxesShowStoredValues()
	{
		// Values written before start decide how the boxes are ticked at first.
		setConfig("inventory_enabled", "0");
		setConfig("native_camera", "1");
		ExpandableListView list = settings();
		assertFalse(box(list, 0).isChecked());
		assertTrue(box(list, 1).isChecked());
	}

	// ---------------------------------------------------------------- helpers

	/** Starts the main screen and opens the Settings tab. */
	private static ExpandableListView settings()
	{
		App app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();
		// Tab 1 is Settings, and settle after the tab click lets its list fill.
		app.getTabHost().getTabWidget().getChildTabViewAt(1).performClick();
		FreshInstall.settle();
		return (ExpandableListView)app.findViewById(R.id.lstAllSettings);
	}

	/** The row on screen for a child, as the list laid it out. */
	private static View row(ExpandableListView list, int group, int child)
	{
		// Turns the group and child into a flat index that counts group headers too. If all groups
		// are expanded, group 2 child 0 is flat 6: three headers and three rows come before it.
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// Lays the list out at a fixed 480 by 2000 pixels so that the rows these tests use exist
		// as children for getChildAt.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 2000);
		return list.getChildAt(flat - list.getFirstVisiblePosition());
	}

	private static boolean tap(ExpandableListView list, int group, int child)
	{
		int flat = list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(group, child));
		// Passes the child index as the item id. performItemClick returns true when a click
		// listener handled the tap.
		return list.performItemClick(row(list, group, child), flat, child);
	}

	private static CheckBox box(ExpandableListView list, int child)
	{
		// The toggles live in group 0: child 0 is inventory and child 1 the built-in camera.
		return (CheckBox)row(list, 0, child).findViewById(R.id.optEnabled);
	}

	private static List<String> groups(ExpandableListView list)
	{
		List<String> names = new ArrayList<String>();
		for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++)
			names.add(((TextView)list.getExpandableListAdapter().getGroupView(g, true, null, list).findViewById(R.id.lblSubheading)).getText().toString());
		return names;
	}

	private static List<String> rows(ExpandableListView list, int group)
	{
		List<String> names = new ArrayList<String>();
		for (int c = 0; c < list.getExpandableListAdapter().getChildrenCount(group); c++)
			names.add(((TextView)row(list, group, c).findViewById(R.id.lblSettingName)).getText().toString());
		return names;
	}

	private static String config(String param)
	{
		// Reads the stored string, such as 0 or 1, for a parameter from the reference database's
		// system_config.
		Cursor c = ReviewApplication.instance().getDB().getDB().rawQuery("SELECT value FROM system_config WHERE param = ?", new String[] { param });
		c.moveToFirst();
		String value = c.getString(0);
		c.close();
		return value;
	}

	private static void setConfig(String param, String value)
	{
		ContentValues cv = new ContentValues();
		cv.put("value", value);
		// Changes an existing system_config row. A parameter with no row gets none, since update
		// inserts nothing.
		ReviewApplication.instance().getDB().getDB().update("system_config", cv, "param = ?", new String[] { param });
	}
}

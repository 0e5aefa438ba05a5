/*
 * Starts the App activity under Robolectric, then reads back the views it built after the first
 * settle. It prints the tab labels, each review row, each settings group with its children, and
 * the purchase label when its button is visible. Each printed line comes from texts, which
 * flattens a view tree through collect. shot settles again, re-lays out the window's decor view at
 * its current size and saves it as a PNG, so each image shows the tab selected just before.
 */
package com.caltator.reviewwizard;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;
import android.widget.TextView;

/**
 * The start: does the launcher's part for App under Robolectric, lets the initial load finish,
 * prints what the main screen shows and saves screenshots of both tabs as target/main-screen.png and target/main-settings.png.
 * Run it with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp
{
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void start() throws Exception
	{
		App app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();

		TabWidget tabs = app.getTabHost().getTabWidget();
		for (int i = 0; i < tabs.getTabCount(); i++)
			System.out.println("Tab: " + texts(tabs.getChildTabViewAt(i)));

		ListAdapter reviews = ((ListView)app.findViewById(R.id.lstReviews)).getAdapter();
		// A missing adapter is allowed here: the null check ends the loop at once, so no review
		// rows are printed.
		for (int i = 0; reviews != null && i < reviews.getCount(); i++)
			System.out.println("Review row: " + texts(reviews.getView(i, null, null)));

		ExpandableListAdapter settings = ((ExpandableListView)app.findViewById(R.id.lstAllSettings)).getExpandableListAdapter();
		for (int g = 0; g < settings.getGroupCount(); g++)
		{
			System.out.println("Settings group: " + texts(settings.getGroupView(g, true, null, null)));
			for (int c = 0; c < settings.getChildrenCount(g); c++)
				System.out.println("  Setting: " + texts(settings.getChildView(g, c, false, null, null)));
		}
		if (app.findViewById(R.id.btnPurchase).getVisibility() == View.VISIBLE)
			System.out.println("Purchase: " + ((TextView)app.findViewById(R.id.lblPurchase)).getText());

		shot(app, "main-screen.png");
		// Index 1 is the second tab; shot settles first, so the newly selected tab has been built
		// before it is drawn.
		app.getTabHost().setCurrentTab(1);
		shot(app, "main-settings.png");
	}

	/** Draws the screen as it stands into target/name. */
	private static void shot(App app, String name) throws Exception
	{
		FreshInstall.settle();
		View root = app.getWindow().getDecorView();
		// Measuring EXACTLY at the current size keeps the window's dimensions and refreshes the
		// layout after the tab change.
		root.measure(View.MeasureSpec.makeMeasureSpec(root.getWidth(), View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(root.getHeight(), View.MeasureSpec.EXACTLY));
		root.layout(0, 0, root.getWidth(), root.getHeight());
		Bitmap shot = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(shot));
		// The path is relative to the working directory, and FileOutputStream throws if target
		// does not exist.
		File png = new File("target", name);
		try (FileOutputStream out = new FileOutputStream(png))
		{
			shot.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + png.getAbsolutePath());
	}

	/** The texts a row or tab shows, joined by " | ". */
	private static String texts(View v)
	{
		StringBuilder sb = new StringBuilder();
		collect(v, sb);
		return sb.toString();
	}

	private static void collect(View v, StringBuilder sb)
	{
		// A hidden view ends the walk for its whole subtree, so text inside it is never collected.
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Empty texts are skipped and the separator goes only before later texts, so "A" then "B"
		// gives "A | B".
		if (v instanceof TextView && ((TextView)v).getText().length() > 0)
			sb.append(sb.length() > 0 ? " | " : "").append(((TextView)v).getText());
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++)
				collect(((ViewGroup)v).getChildAt(i), sb);
	}
}

package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
	@Rule
	public FreshInstall m_install = new FreshInstall();

	@Test
	public void startShowsSettingsAndPurchase()
	{
		App app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();

		ExpandableListAdapter settings = ((ExpandableListView)app.findViewById(R.id.lstAllSettings)).getExpandableListAdapter();
		assertEquals(3, settings.getGroupCount());
		int rows = 0;
		for (int g = 0; g < settings.getGroupCount(); g++)
			rows += settings.getChildrenCount(g);
		// six reference screens, two toggles and the PDF-settings row
		assertEquals(9, rows);
		assertEquals(View.VISIBLE, app.findViewById(R.id.btnPurchase).getVisibility());
		assertTrue(FreshInstall.DB_DIR.list().length > 0);
	}
}

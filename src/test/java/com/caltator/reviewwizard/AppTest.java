package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.ReviewApplication;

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

	@Test
	public void failedUpgradeLeavesDatabaseAsItWas()
	{
		Robolectric.buildActivity(App.class).setup();
		FreshInstall.settle();

		// a version 5 reference database (areas without type and seq, no tips) holding a question
		// of the user's own under an id that the version 6 step adds
		RefDBHelper helper = ReviewApplication.instance().getDB();
		SQLiteDatabase db = helper.getDB();
		String path = db.getPath();
		db.execSQL("ALTER TABLE facade DROP COLUMN type");
		db.execSQL("ALTER TABLE facade DROP COLUMN seq");
		db.execSQL("DROP TABLE tip_of_the_day");
		db.execSQL("INSERT INTO question (id, text_text, type, category_id, change_seq) VALUES (120000, 'Own question', 1, 1, 2)");
		db.setVersion(5);
		helper.close();

		// the step fails: no database is handed out, and the file is as it was
		assertNull(helper.getDB());
		db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
		Cursor c = db.rawQuery("SELECT (SELECT count(*) FROM facade WHERE id = 120000),"
				+ " (SELECT count(*) FROM pragma_table_info('facade') WHERE name IN ('type', 'seq'))", null);
		try
		{
			assertEquals(5, db.getVersion());
			assertTrue(c.moveToFirst());
			assertEquals("0|0", c.getString(0) + "|" + c.getString(1));
		}
		finally
		{
			c.close();
			db.close();
		}
	}
}

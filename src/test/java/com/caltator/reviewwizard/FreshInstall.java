package com.caltator.reviewwizard;

import java.io.File;

import org.junit.rules.ExternalResource;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import com.caltator.reviewwizard.app.ReviewText;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

/**
 * Gives each test a fresh install: the app's databases folder is emptied after the test, as on a
 * device where the app was just installed. AsyncTask work runs at once on the calling thread, so
 * idling the main looper (settle) finishes a task and its onPostExecute.
 */
public class FreshInstall extends ExternalResource
{
	public static final File DB_DIR = new File("/data/data/com.caltator.reviewwizard.rentlite/databases");

	@Override
	protected void before()
	{
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Override
	protected void after()
	{
		File[] files = DB_DIR.listFiles();
		if (files != null)
			for (File f : files)
				f.delete();
		// a new install is a new process: ReviewText's insert statement was compiled on the old database
		ReflectionHelpers.setStaticField(ReviewText.class, "m_sqlHelper", null);
	}

	/** Runs what the main looper has queued, including what that work posts in turn. */
	public static void settle()
	{
		shadowOf(getMainLooper()).idle();
	}
}

/*
 * Robolectric tests for NativeCamera, the in-app camera that ReviewQuestionDetail's camera button
 * opens, covering the preview lifecycle, the picture-size wheel, the shutter with and without
 * autofocus, the fallback to the system capture intent and a camera held elsewhere. Each test
 * first calls openQuestion, which sets m_detail and prepares the shared device camera's
 * parameters. startCamera needs m_detail, and it stores the intent it captures in m_cameraIntent.
 * questionPhotos reads that intent to find the question's rows. The @Config shadows replace
 * Camera.open or takePicture for single tests, and the chosen size index round-trips through
 * ReviewConfig.CAMERA_SIZE.
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Camera;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;

import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewConfig;
import com.caltator.reviewwizard.app.ReviewFacade;

import kankan.wheel.widget.WheelView;

@RunWith(RobolectricTestRunner.class)
public class NativeCameraTest
{
	@Rule
	public FreshInstall m_install = new FreshInstall();

	/**
	 * Question screen built by openQuestion; its camera button starts every camera in these tests
	 * and receives their results.
	 */
	private ActivityController<ReviewQuestionDetail> m_detail;
	/**
	 * Last intent sent by the camera button; its facade_id and seq extras identify the question
	 * whose photos questionPhotos reads.
	 */
	private Intent m_cameraIntent;

	@Test
	public void previewRunsInFrameAndStopsOnLeave()
	{
		openQuestion("auto");
		ActivityController<NativeCamera> controller = startCamera();
		FrameLayout frame = (FrameLayout)controller.get().findViewById(R.id.camera_preview);
		assertEquals(1, frame.getChildCount());
		NativeCamera.CameraPreview preview = (NativeCamera.CameraPreview)frame.getChildAt(0);
		// The test calls surfaceCreated itself so the preview view starts the camera preview.
		preview.surfaceCreated(preview.getHolder());

		Camera device = deviceCamera(controller.get());
		assertTrue(shadowOf(device).isPreviewing());
		Camera.Parameters params = device.getParameters();
		assertEquals(Camera.Parameters.FOCUS_MODE_AUTO, params.getFocusMode());
		assertEquals(Camera.Parameters.FLASH_MODE_AUTO, params.getFlashMode());
		// 2592 is the first of the three sizes set in openQuestion, matching the wheel's starting
		// item 0.
		assertEquals(2592, params.getPictureSize().width);

		// Leaving the screen must remove the preview view, stop the preview and release the device
		// so other openings can use it.
		controller.pause();
		assertEquals(0, frame.getChildCount());
		assertFalse(shadowOf(device).isPreviewing());
		assertTrue(shadowOf(device).isReleased());
	}

	@Test
	public void wheelDragSetsSizeAndNextVisitStartsThere()
	{
		openQuestion("auto");
		ActivityController<NativeCamera> controller = startCamera();
		WheelView wheel = (WheelView)controller.get().findViewById(R.id.whlSize);
		assertEquals(0, wheel.getCurrentItem());

		// drag up by one row of the three shown
		float row = wheel.getHeight() / 3f;
		// Dragging from the boundary below the middle row to the one above it moves the list up by
		// one item, from 0 to 1.
		drag(wheel, row * 2, row);
		assertEquals(1, wheel.getCurrentItem());
		// Item 1 is the second listed size, 1280x720, and its index is stored in CAMERA_SIZE.
		assertEquals(1280, deviceCamera(controller.get()).getParameters().getPictureSize().width);
		assertEquals(1, cameraSize());
		// The first camera is fully torn down so the next start opens the device fresh and must
		// read the stored index.
		controller.pause().stop().destroy();

		NativeCamera again = startCamera().get();
		assertEquals(1, ((WheelView)again.findViewById(R.id.whlSize)).getCurrentItem());
		assertEquals(1280, deviceCamera(again).getParameters().getPictureSize().width);
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void shutterSavesPicturesIntoQuestion() throws Exception
	{
		openQuestion("auto");
		ActivityController<NativeCamera> controller = startCamera();
		NativeCamera camera = controller.get();
		ImageView button = (ImageView)camera.findViewById(R.id.button_capture);
		Camera device = deviceCamera(camera);

		// Two shots check that the button is usable again after each picture.
		for (int shot = 1; shot <= 2; shot++)
		{
			button.performClick();
			// The click listener is removed while a shot is pending, so a second press cannot
			// start another picture.
			assertFalse(button.hasOnClickListeners());
			assertTrue(shadowOf(device).hasRequestedAutoFocus());
			// Focus mode "auto" makes NativeCamera request autofocus first; reporting success lets
			// it take the picture, which JpegCamera delivers at once.
			shadowOf(device).invokeAutoFocusCallback(true, device);
			FreshInstall.settle();
			assertTrue(button.hasOnClickListeners());
		}
		assertEquals(View.VISIBLE, camera.findViewById(R.id.imgLastImage).getVisibility());
		assertNotNull(((ImageView)camera.findViewById(R.id.imgLastImage)).getDrawable());

		List<File> photos = questionPhotos();
		assertEquals(2, photos.size());
		for (File f : photos)
		{
			assertTrue(f.getPath().contains(ReviewApplication.SUBDIR));
			// Each saved file has the 640 width of JpegCamera's image.
			assertEquals(640, ImageIO.read(f).getWidth());
		}

		camera.onBackPressed();
		assertTrue(camera.isFinishing());
		controller.pause().stop().destroy();
		// Even with RESULT_CANCELED, the question's photo grid counts the two photos the camera
		// saved.
		shadowOf((Activity)m_detail.get()).receiveResult(m_cameraIntent, Activity.RESULT_CANCELED, null);
		assertEquals(2, ((GridView)m_detail.get().findViewById(R.id.grdPhotos)).getAdapter().getCount());
	}

	@Test
	public void cameraButtonNeedsCameraHardware()
	{
		openQuestion("auto");
		// The feature is turned off on the detail screen's package manager after openQuestion
		// turned it on.
		shadowOf(m_detail.get().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
		m_detail.get().findViewById(R.id.btnCamera).performClick();
		Intent sent = shadowOf((Activity)m_detail.get()).getNextStartedActivityForResult().intent;
		// Without camera hardware the button sends the system capture action instead of starting
		// NativeCamera.
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, sent.getAction());
	}

	@Test
	public void wheelStartsAtFirstSizeWhenStoredOneIsGoneAndFollowsItemChange() throws Exception
	{
		openQuestion("auto");
		// stored while a camera with more sizes was in use
		ReviewApplication.instance().getDB().getConfig().setInteger(ReviewConfig.CAMERA_SIZE, 3);
		NativeCamera camera = startCamera().get();
		WheelView wheel = (WheelView)camera.findViewById(R.id.whlSize);
		assertEquals(0, wheel.getCurrentItem());
		assertEquals(2592, deviceCamera(camera).getParameters().getPictureSize().width);

		// Setting the item in code must apply the size and store the index just as a drag does.
		wheel.setCurrentItem(2);
		assertEquals(640, deviceCamera(camera).getParameters().getPictureSize().width);
		assertEquals(2, cameraSize());
	}

	@Test
	@Config(shadows = JpegCamera.class)
	public void fixedFocusShotSavedWhenLeftBeforeButtonReturns()
	{
		openQuestion("fixed");
		ActivityController<NativeCamera> controller = startCamera();
		NativeCamera camera = controller.get();
		Camera device = deviceCamera(camera);

		// without autofocus the picture is taken at once
		camera.findViewById(R.id.button_capture).performClick();
		// With only "fixed" focus no autofocus is requested and the picture is taken on the click.
		assertFalse(shadowOf(device).hasRequestedAutoFocus());
		// The screen is paused before the pending save has run, yet the photo row and a non-empty
		// file must still appear.
		controller.pause();
		FreshInstall.settle();

		assertFalse(shadowOf(device).isPreviewing());
		// The thumbnail stays hidden because the shot finished after the screen was left.
		assertEquals(View.INVISIBLE, camera.findViewById(R.id.imgLastImage).getVisibility());
		assertEquals(1, questionPhotos().size());
		assertTrue(questionPhotos().get(0).length() > 0);
	}

	@Test
	@Config(shadows = BusyCamera.class)
	public void cameraHeldByAnotherAppLeavesTheScreenEmptyUntilItIsFree()
	{
		openQuestion("auto");
		BusyCamera.s_busy = true;
		ActivityController<NativeCamera> controller = startCamera();
		FrameLayout frame = (FrameLayout)controller.get().findViewById(R.id.camera_preview);
		// When the open fails, no preview view is added.
		assertEquals(0, frame.getChildCount());

		BusyCamera.s_busy = false;
		// Resuming retries the open, which now succeeds and adds the preview.
		controller.pause().resume();
		frame = (FrameLayout)controller.get().findViewById(R.id.camera_preview);
		assertEquals(1, frame.getChildCount());
	}

	/** A device camera that another app may hold; opening it then fails, as Camera.open does. */
	@Implements(Camera.class)
	public static class BusyCamera extends ShadowCamera
	{
		/**
		 * Static so tests can set it before the activity opens the camera; the busy test sets it
		 * back to false before it ends.
		 */
		static boolean s_busy;

		@Implementation
		protected static Camera open()
		{
			if (s_busy)
				throw new RuntimeException("Fail to connect to camera service");
			// When the camera is free, opening falls through to camera 0 of the normal shadow.
			return ShadowCamera.open(0);
		}
	}

	/** The device camera, which delivers a real JPEG for each picture. */
	@Implements(Camera.class)
	public static class JpegCamera extends ShadowCamera
	{
		/**
		 * Encoded once and handed to every picture callback.
		 */
		static final byte[] JPEG = jpeg();

		private static byte[] jpeg()
		{
			try
			{
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				ImageIO.write(new BufferedImage(640, 480, BufferedImage.TYPE_INT_RGB), "jpg", out);
				return out.toByteArray();
			}
			catch (IOException e)
			{
				// A static initializer cannot throw a checked IOException, so it is rethrown
				// unchecked.
				throw new AssertionError(e);
			}
		}

		@Implementation
		protected void takePicture(Camera.ShutterCallback shutter, Camera.PictureCallback raw, Camera.PictureCallback jpeg)
		{
			// The shutter and raw callbacks are skipped; only the JPEG callback runs,
			// synchronously, with a null camera.
			jpeg.onPictureTaken(JPEG, null);
		}
	}

	/**
	 * Starts the app, creates a review with one area the way CreateReview does and opens its first
	 * question; turns the built-in camera on as the Settings toggle does and gives the device a
	 * camera with the focus modes given and three picture sizes: 5.0MP, 0.9MP, 0.3MP.
	 */
	private void openQuestion(String focusModes)
	{
		Robolectric.buildActivity(App.class).setup();
		FreshInstall.settle();
		ReviewApplication app = ReviewApplication.instance();
		RefDBHelper.ReportType type = app.getDB().getAllReportTypes().get(0);
		Review review = new Review(app.getDB().getContext(), app.getDB(), app);
		review.addFacades(type.facades.first(), 1);
		review.setLevel1("1 Test Street");
		review.setReportType(type);
		review.setDate(new Date());
		assertTrue(review.save(false));
		ReviewFacade area = review.getReviewFacades().get(0);

		Intent i = new Intent(app, ReviewQuestionDetail.class);
		i.putExtra("review_id", review.getReviewId());
		i.putExtra("facade_id", area.getRfId());
		i.putExtra("seq", area.getReviewText().get(0).getRfSeq());
		// The intent extras name the review, its first area and that area's first question.
		m_detail = Robolectric.buildActivity(ReviewQuestionDetail.class, i).setup();

		try
		{
			// The built-in camera is switched on only after the question screen is set up, before
			// its camera button is pressed.
			app.getDB().getConfig().setBoolean(ReviewConfig.NATIVE_CAMERA, true);
		}
		catch (ReviewConfig.EntryNotFound e)
		{
			throw new AssertionError(e);
		}
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		// the device keeps its parameters between openings
		Camera device = Camera.open();
		Camera.Parameters params = device.getParameters();
		// The wheel lists sizes in this order, so item 0 is 2592x1944, item 1 is 1280x720 and item
		// 2 is 640x480.
		params.set("picture-size-values", "2592x1944,1280x720,640x480");
		shadowOf(params).setSupportedFocusModes(focusModes);
		// Released so NativeCamera can open the same device afterwards.
		device.release();
	}

	/** Presses the question's camera button and starts NativeCamera with the intent it sends. */
	private ActivityController<NativeCamera> startCamera()
	{
		m_detail.get().findViewById(R.id.btnCamera).performClick();
		m_cameraIntent = shadowOf((Activity)m_detail.get()).getNextStartedActivityForResult().intent;
		// Fails early if the button chose the system capture intent instead of NativeCamera.
		assertEquals(NativeCamera.class.getName(), m_cameraIntent.getComponent().getClassName());
		return Robolectric.buildActivity(NativeCamera.class, m_cameraIntent).setup();
	}

	private static Camera deviceCamera(NativeCamera camera)
	{
		// The activity's private mCamera field, read by reflection, is the device it opened.
		return ReflectionHelpers.getField(camera, "mCamera");
	}

	private static int cameraSize()
	{
		// Returns -1 when no size index has been stored.
		return ReviewApplication.instance().getDB().getConfig().getIntegerWithDefault(ReviewConfig.CAMERA_SIZE, -1);
	}

	/** The files of the question's photos, as the review database lists them. */
	private List<File> questionPhotos()
	{
		List<File> files = new ArrayList<File>();
		// Photos are matched by area id and question sequence from the camera intent, with -1 if
		// either extra is absent.
		Cursor c = ReviewApplication.instance().getReviewDB().getDB().rawQuery(
				"SELECT filename FROM review_photos WHERE rf_id = ? AND rf_seq = ?",
				new String[] { Long.toString(m_cameraIntent.getLongExtra("facade_id", -1)),
						Integer.toString(m_cameraIntent.getIntExtra("seq", -1)) });
		while (c.moveToNext())
			files.add(new File(c.getString(0)));
		c.close();
		return files;
	}

	private static void drag(View v, float fromY, float toY)
	{
		long t = SystemClock.uptimeMillis();
		// The three events share one down time, 50 ms apart, at a fixed x so the gesture is purely
		// vertical.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, fromY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, toY, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, toY, 0));
	}
}

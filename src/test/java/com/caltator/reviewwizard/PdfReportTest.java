/*
 * Drives the PDF features through the main screen's review list and checks the generated files.
 * startWithReview starts App, and makeReview builds and answers a review stored in m_review. The
 * test then comes back from CreateReview so the list shows the review as row 0. generate picks the
 * context-menu entry and loads the new ReviewPdf row, which then sits first in the list. readPdf
 * validates each file's structure through xref and returns its bytes as text. Tests then search
 * that text for "(text) Tj" show-text operators and count image objects.
 */
package com.caltator.reviewwizard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.widget.ListView;

import com.caltator.pdf.CheckPDF;
import com.caltator.reviewwizard.app.RefDBHelper;
import com.caltator.reviewwizard.app.Review;
import com.caltator.reviewwizard.app.ReviewApplication;
import com.caltator.reviewwizard.app.ReviewDBHelper;
import com.caltator.reviewwizard.app.ReviewFacade;
import com.caltator.reviewwizard.app.ReviewPdf;
import com.caltator.reviewwizard.app.ReviewText;
import com.caltator.reviewwizard.app.SimplePDFReviewGenerator;

/**
 * The PDF report from the main screen: generate (and cancel), open, delete and share, the smaller
 * SimplePDFReviewGenerator and CheckPDF. Each generated file is checked as a PDF reader would:
 * header, xref offsets, stream lengths and startxref.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfReportTest
{
	@Rule
	public FreshInstall m_install = new FreshInstall();

	/**
	 * Set by makeReview; tests use its review id to build expected file names and to reload the
	 * review.
	 */
	private Review m_review;

	@Test
	public void generateWritesTheReport() throws Exception
	{
		App app = startWithReview(true);
		// The cover graphic is a JPEG written into the app's photo directory and attached to
		// report type 1.
		File graphic = new File(Environment.getExternalStorageDirectory(), ReviewApplication.SUBDIR + "/logo.jpg");
		photo(graphic, 64, 48);
		RefDBHelper.ReportType type = ReviewApplication.instance().getDB().getReportType(1);
		type.pdfGraphicEnabled = true;
		type.pdfGraphicFile = graphic.getPath();
		type.pdfGraphicSize = 3;		// half the page
		type.pdfGraphicOrientation = 8;	// bottom right

		ReviewPdf pdf = generate(app);

		assertEquals(app.getString(R.string.strDocSuccess), ShadowToast.getTextOfLatestToast());
		assertEquals(ReviewDBHelper.ReviewEntry.TYPE_PDF, entry(app, 0).type);
		assertEquals(ReviewPdf.STATUS_GENERATED, pdf.getStatus());
		// The file is named from the review id and the PDF row id joined by an underscore.
		assertEquals(new File(Environment.getExternalStorageDirectory(), "reviewwizard/rentlite/"
				+ m_review.getReviewId() + "_" + pdf.getPdfId() + ".pdf").getPath(), pdf.getFilename());
		// readPdf has already checked the header, xref offsets and stream lengths before any text
		// is searched.
		String text = readPdf(pdf.getFilename());
		// the cover graphic: 247 wide (half of 495), 64:48 kept, at the bottom right
		assertTrue(text.contains("q 247 0 0 185 295 73 cm /img_1 Do Q"));
		// Each string must appear as a PDF text operand; parentheses inside it are
		// backslash-escaped in the file, hence the escaped comment form. The image count below is
		// the number of "/Subtype /Image" occurrences, one less than the pieces the split
		// produces.
		for (String s : new String[] { "Property Review", "12 High Street", "Anytown", "2020-01-02 10:30:00", "Landlord Ltd",
				"Signatures", "Ann Smith", "Preface", "This report records the condition of the property on the date shown.",
				"Summary", "Overview", "Property in good order", "Areas", "Kitchen", "General", "Floor in good condition",
				"Needs fixing", "Caf\u00e9 wall \\(left\\) \u00a35", "Inventory", "2x Chair", "Actions required",
				"Declaration", "The parties below agree that this report is a true record." })
			assertTrue(s, text.contains("(" + s + ") Tj"));
		// cover graphic, cover photo, the condensed summary's box, yes, no and the four answer photos
		assertEquals(9, text.split("/Subtype /Image").length - 1);
	}

	@Test
	public void cancelLeavesNoRowAndNoFile() throws Exception
	{
		App app = startWithReview(true);
		List<Runnable> work = new ArrayList<>();
		// The task's background work is queued in the list instead of running, so the dialog can
		// be answered before it starts.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		contextItem(app, 0, R.id.mnuGeneratePDF);
		((ProgressDialog)ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		FreshInstall.settle();
		// The queued work runs only after the button press, so it starts already cancelled.
		work.get(0).run();
		FreshInstall.settle();

		assertEquals(0, pdfRows());
		// No file name in the photo directory may end in .pdf, so the cancelled run left no
		// partial file.
		assertFalse(String.join(",", pdfDir().list()).contains(".pdf"));
	}

	@Test
	public void reviewWithoutReportTypeGetsNoPdf() throws Exception
	{
		// With no report type, makeReview adds no areas, and generation must stop before a row is
		// written.
		App app = startWithReview(false);
		contextItem(app, 0, R.id.mnuGeneratePDF);

		assertEquals(app.getString(R.string.strReportTypeNotPreset), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pdfRows());
	}

	@Test
	public void prefaceMayStartInBold() throws Exception
	{
		App app = startWithReview(true);
		ReviewApplication.instance().getDB().getReportType(1).preface = "<b>Terms</b> apply";

		String text = readPdf(generate(app).getFilename());

		// The bold opening is written as its own string and the rest, with its leading space, as
		// another.
		assertTrue(text.contains("(Terms) Tj"));
		assertTrue(text.contains("( apply) Tj"));
	}

	@Test
	public void openShowsThePdfOrSaysThereIsNoViewer() throws Exception
	{
		App app = startWithReview(true);
		ReviewPdf pdf = generate(app);
		ListView list = (ListView)app.findViewById(R.id.lstReviews);
		// Row 0 is the new PDF entry, and clicking it opens the file.
		list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);

		Intent view = shadowOf((Activity)app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals(Uri.fromFile(new File(pdf.getFilename())), view.getData());
		assertEquals("application/pdf", view.getType());

		// From here a started activity must resolve, and no PDF viewer is installed, so the open
		// fails and the app shows its toast.
		shadowOf(app.getApplication()).checkActivities(true);
		contextItem(app, 0, R.id.mnuOpenPdf);
		assertEquals(app.getString(R.string.strNoPDFViewer), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deleteRemovesRowAndFile() throws Exception
	{
		App app = startWithReview(true);
		ReviewPdf pdf = generate(app);
		contextItem(app, 0, R.id.mnuDeletePdf);

		assertEquals(app.getString(R.string.strDeleteOK), ShadowToast.getTextOfLatestToast());
		assertEquals(0, pdfRows());
		assertFalse(new File(pdf.getFilename()).exists());
		// Only the review row remains once the PDF row is gone.
		assertEquals(1, ((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getCount());
		assertEquals(ReviewDBHelper.ReviewEntry.TYPE_REVIEW, entry(app, 0).type);
	}

	@Test
	public void aStoredPdfRowUpdates() throws Exception
	{
		ReviewPdf pdf = generate(startWithReview(true));
		pdf.setLevel2("Flat 2");
		assertTrue(pdf.update());
		// Reloading from the database shows the update was stored.
		pdf.load();
		assertEquals("Flat 2", pdf.getLevel2());
	}

	@Test
	public void shareSendsTheFileOrSaysItIsMissing() throws Exception
	{
		App app = startWithReview(true);
		ReviewPdf pdf = generate(app);
		contextItem(app, 0, R.id.mnuEmailPdf);

		Intent chooser = shadowOf((Activity)app).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared stream is a file URI built from the plain path.
		assertEquals(Uri.parse("file://" + pdf.getFilename()), send.getParcelableExtra(Intent.EXTRA_STREAM));

		new File(pdf.getFilename()).delete();
		contextItem(app, 0, R.id.mnuEmailPdf);
		// With the file gone, the toast names the missing path and no chooser is started.
		assertEquals(app.getString(R.string.strNoPDFFile) + pdf.getFilename(), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf((Activity)app).getNextStartedActivity());
	}

	@Test
	public void simpleGeneratorWritesTheLoadedReview() throws Exception
	{
		App app = startWithReview(true);
		// The review is reloaded through the application, so the generator sees what was saved,
		// not the in-memory m_review.
		Review review = ReviewApplication.instance().getReview(m_review.getReviewId());
		File file = new File(pdfDir(), "simple.pdf");
		// The progress callback never cancels, so generate runs to the end.
		SimplePDFReviewGenerator gen = new SimplePDFReviewGenerator(app, review, new SimplePDFReviewGenerator.PDFTaskProgress() {
			public void progressUpdate(int progress) {}
			public boolean isCancelled() { return false; }
		}, true, true, true);
		gen.setFilename(file.getPath());

		assertTrue(gen.generate());
		String text = readPdf(file.getPath());
		for (String s : new String[] { "Rent Review Lite", "12 High Street", "Anytown", "Landlord Ltd", "General",
				"Floor in good condition", "Caf\u00e9 wall \\(left\\) \u00a35", "2x Chair", "Photo index", "Walls and ceiling clean" })
			assertTrue(s, text.contains("(" + s + ") Tj"));
		// yes, no and the four answer photos
		assertEquals(6, text.split("/Subtype /Image").length - 1);
		// each area's name stands above its own "Floor in good condition", read down each page
		List<String> read = new ArrayList<String>();
		// Text is grouped by stream, and within a stream lines are ordered top to bottom.
		for (String page : text.split("endstream"))
		{
			List<Object[]> lines = new ArrayList<Object[]>();
			// Captures the last number before Tm, the line's vertical position, and the string
			// shown with at most one line between.
			Matcher m = Pattern.compile("(\\S+) Tm\n(?:.*\n)??\\((.*?)\\) Tj").matcher(page);
			while (m.find())
				lines.add(new Object[] { -Float.parseFloat(m.group(1)), m.group(2) });
			// List.sort is stable, so lines at the same height keep file order.
			lines.sort(Comparator.comparing(l -> (Float)l[0]));
			for (Object[] l : lines)
				read.add((String)l[1]);
		}
		String floor = "Floor in good condition";
		// retainAll keeps repeats and their order, leaving only area names and each area's floor
		// answer.
		read.retainAll(Arrays.asList("Kitchen", "Bathroom", "Bedroom", floor));
		assertEquals(Arrays.asList("Kitchen", floor, "Bathroom", floor, "Bedroom", floor), read);
	}

	@Test
	public void checkPdfListsTheXrefOffsets() throws Exception
	{
		App app = startWithReview(true);
		String filename = generate(app).getFilename();
		StringBuilder expected = new StringBuilder();
		// The expected output follows the TreeMap's ascending object numbers, one line per object.
		for (Map.Entry<Integer, Integer> e : xref(readPdf(filename)).entrySet())
			expected.append("item = " + e.getKey() + " pos = " + e.getValue() + System.lineSeparator());

		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// CheckPDF prints to System.out, so that is captured here.
		System.setOut(new PrintStream(printed));
		try
		{
			new CheckPDF().checkThis(filename);
		}
		finally
		{
			// Restored in finally so later output reaches the console even if checkThis throws.
			System.setOut(out);
		}
		assertEquals(expected.toString(), printed.toString());
	}

	/** Starts the main screen, makes a review and comes back from CreateReview as the app does. */
	private App startWithReview(boolean withReportType) throws Exception
	{
		App app = Robolectric.buildActivity(App.class).setup().get();
		FreshInstall.settle();
		// The review is saved before CreateReview's result arrives, so the list refresh that
		// follows includes it.
		makeReview(withReportType ? ReviewApplication.instance().getDB().getReportType(1) : null);
		app.onOptionsItemSelected(new RoboMenuItem(R.id.mnuCreateReview));
		// The result goes back with the intent the menu item just started, as the real return from
		// CreateReview would.
		shadowOf((Activity)app).receiveResult(shadowOf((Activity)app).getNextStartedActivity(), Activity.RESULT_OK, null);
		FreshInstall.settle();
		return app;
	}

	/**
	 * A review saved as CreateReview saves it (every area of the report type once), then answered as
	 * the question screens do: yes with a photo, no with a comment and required to fix, and so on,
	 * with the inventory, a signatory and a cover photo.
	 */
	private void makeReview(RefDBHelper.ReportType type) throws Exception
	{
		ReviewApplication ra = ReviewApplication.instance();
		RefDBHelper db = ra.getDB();
		m_review = new Review(db.getContext(), db, ra);
		// Areas are added only for a report type; a null type leaves the review with none.
		if (type != null)
			for (RefDBHelper.Facade f : type.facades)
				m_review.addFacades(f, 1);
		m_review.setLevel1("12 High Street");
		m_review.setLevel2("Anytown");
		m_review.setLevel3("Landlord Ltd");
		m_review.setReportType(type);
		// The deprecated constructor counts years from 1900 and months from zero, giving the date
		// the report text is checked for.
		m_review.setDate(new Date(120, 0, 2, 10, 30));
		m_review.setImage(new File(pdfDir(), "cover.jpg").getPath());
		// The path is set first, then the cover photo is written to that same path.
		photo(new File(m_review.getImage()), 64, 48);
		// Saved before the signatory, answers and inventory are added.
		assertTrue(m_review.save(false));
		m_review.addSignatore("Tenant", "Ann Smith");
		for (ReviewFacade rf : m_review.getReviewFacades())
		{
			// Counts questions within each area so answers alternate by position.
			int n = 0;
			for (ReviewText rt : rf.getReviewText())
			{
				// Even positions answer OK and odd ones not OK; position 1 is also marked to fix.
				rt.setResponse(n % 2 == 0 ? ReviewText.RESPONSE_OK : ReviewText.RESPONSE_NOTOK);
				rt.setRequiredToFix(n == 1);
				// The comment mixes a non-ASCII letter, parentheses and a pound sign to exercise
				// text escaping.
				rt.setComment(n == 1 ? "Caf\u00e9 wall (left) \u00a35" : "");
				assertTrue(rt.update());
				// Post-increment: only the first question of each area gets a photo, then n moves
				// on.
				if (n++ == 0)
					photo(rt.getNextReviewPhoto().getFile(), 64, 48);
			}
			for (RefDBHelper.Inventory i : db.getInventoryByFacade(db.getFacade(rf.getOrigFacadeId())))
				assertTrue(m_review.addInventory(rf, i, 2));
		}
	}

	/** Writes a solid JPEG of the given size, as a camera would. */
	static void photo(File file, int width, int height) throws Exception
	{
		Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		b.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file))
		{
			// Try-with-resources closes the stream even if compressing fails.
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	/** Long-presses list row position and picks item from its context menu. */
	private static void contextItem(App app, int position, int item)
	{
		ListView list = (ListView)app.findViewById(R.id.lstReviews);
		// Returns true only when a context menu was shown for that row.
		assertTrue(list.showContextMenuForChild(list.getChildAt(position)));
		// The chosen item goes straight to the activity's handler, then FreshInstall.settle runs
		// before the caller asserts.
		app.onContextItemSelected(new RoboMenuItem(item));
		FreshInstall.settle();
	}

	/** Generates the review's PDF (the review is the only row) and loads the new PDF row (first). */
	private static ReviewPdf generate(App app) throws Exception
	{
		contextItem(app, 0, R.id.mnuGeneratePDF);
		ReviewApplication ra = ReviewApplication.instance();
		ReviewPdf pdf = new ReviewPdf(ra, ra.getDB(), ra);
		// After generation the PDF entry is row 0; its id is used to load the stored row.
		pdf.setPdfId(entry(app, 0).id);
		pdf.load();
		return pdf;
	}

	private static ReviewDBHelper.ReviewEntry entry(App app, int position)
	{
		return (ReviewDBHelper.ReviewEntry)((ListView)app.findViewById(R.id.lstReviews)).getAdapter().getItem(position);
	}

	private static long pdfRows()
	{
		// Counts all rows of the review_pdf table.
		return DatabaseUtils.queryNumEntries(ReviewApplication.instance().getReviewDB().getDB(), "review_pdf");
	}

	private static File pdfDir()
	{
		return new File(Environment.getExternalStorageDirectory(), ReviewApplication.SUBDIR);
	}

	/**
	 * Reads a PDF as a reader would and returns it as text (one char per byte): it must start with
	 * the header, startxref must point at the xref table, each xref entry at its object and each
	 * /Length at the end of its stream.
	 */
	static String readPdf(String filename) throws Exception
	{
		// ISO-8859-1 maps each byte to exactly one char, so string indices equal the byte offsets
		// that xref and /Length use.
		String pdf = new String(Files.readAllBytes(new File(filename).toPath()), StandardCharsets.ISO_8859_1);
		assertTrue(pdf.startsWith("%PDF-1.4\n"));
		assertTrue(pdf.endsWith("%%EOF"));
		for (Map.Entry<Integer, Integer> e : xref(pdf).entrySet())
			assertTrue("object " + e.getKey(), pdf.startsWith(e.getKey() + " 0 obj", e.getValue()));
		Matcher stream = Pattern.compile("/Length (\\d+)\\s*>>\\s*stream\n").matcher(pdf);
		while (stream.find())
			assertTrue(pdf.startsWith("\nendstream", stream.end() + Integer.parseInt(stream.group(1))));
		return pdf;
	}

	/** The xref table's object offsets, found through startxref. */
	static Map<Integer, Integer> xref(String pdf)
	{
		// "startxref" is 9 characters plus its newline, so skipping 10 reaches the offset; for
		// "startxref\n1234\n%%EOF" the first line read is 1234.
		int start = Integer.parseInt(pdf.substring(pdf.lastIndexOf("startxref") + 10).split("\n")[0]);
		// The offset must point at a table that starts with object 0.
		assertTrue(pdf.startsWith("xref\n0 ", start));
		String[] lines = pdf.substring(start).split("\n");
		Map<Integer, Integer> offsets = new TreeMap<>();
		for (int i = 1; i < Integer.parseInt(lines[1].substring(2)); i++)
			offsets.put(i, Integer.parseInt(lines[2 + i].substring(0, 10)));
		return offsets;
	}
}

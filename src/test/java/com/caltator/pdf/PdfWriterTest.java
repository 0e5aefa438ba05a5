package com.caltator.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

import com.caltator.reviewwizard.FreshInstall;

/**
 * The PDF writer's text layout and table cells: what it measures, where it breaks a line, what it
 * writes for a photo in a table cell, the page size and the image files it reads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PdfWriterTest
{
	@Rule
	public FreshInstall m_install = new FreshInstall();

	private static final PdfFontType FONT = new PdfFontType(12, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.NORMAL);

	@Test
	public void quotesAndEuroKeepTheLine()
	{
		PdfPanel panel = new PdfPanel(595, 842, 50, 495, 70, 70);
		panel.addText(new PdfTextBlock(FONT, PdfPanel.Orientation.LEFT, "It\u2019s \u20ac5 \u201cas seen\u201d"));

		assertEquals(1, panel.toString().split(" Tj").length - 1);
	}

	@Test
	public void textRunningOntoTheNextPanelIsEscapedOnce()
	{
		String text = "Left (a) and (b) then \\ and (((((((((((((((((((((((((((((((( end";
		// room for one line per panel
		PdfTextBlock rest = new PdfTextBlock(FONT, PdfPanel.Orientation.LEFT, text);
		StringBuilder written = new StringBuilder();
		while (rest != null)
		{
			PdfPanel panel = new PdfPanel(595, 120, 50, 100, 70, 20);
			rest = panel.addText(rest);
			for (String line : panel.toString().split("\n"))
				if (line.endsWith(") Tj"))
					written.append(unescape(line.substring(1, line.length() - 4)));
		}

		assertEquals(text.replace(" ", ""), written.toString().replace(" ", ""));
	}

	@Test
	public void crLfEndsOneLine()
	{
		PdfPanel lf = new PdfPanel(595, 842, 50, 495, 70, 70);
		lf.addText(new PdfTextBlock(FONT, PdfPanel.Orientation.LEFT, "One\nTwo\nThree"));
		PdfPanel crLf = new PdfPanel(595, 842, 50, 495, 70, 70);
		crLf.addText(new PdfTextBlock(FONT, PdfPanel.Orientation.LEFT, "One\r\nTwo\r\nThree"));

		assertEquals(lf.getCurrY(), crLf.getCurrY(), 0);
	}

	@Test
	public void pageKeepsItsSize() throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new PdfPage(420, 595, 50, 50, 70, 70, 3, 2, null).encode(out);

		assertTrue(out.toString("ISO-8859-1").contains("/MediaBox[ 0 0 420 595 ]"));
	}

	@Test
	public void photoInATableCellKeepsItsShape() throws Exception
	{
		File photo = photo("tall.jpg");
		PdfImage image = new PdfImage(photo.getPath(), PdfPanel.Orientation.CENTRE, false, 1);
		image.setKeepAspectRatio(true);
		image.setHeight(150);
		image.setWidth(200);
		PdfCell cell = new PdfCell();
		cell.addImage(image);
		PdfMatrix table = new PdfMatrix(new int[] { 50, 50 });
		table.addCell(cell);

		// 150 high, so 75 wide
		assertTrue(written(table).contains("q 75 0 0 150 "));
	}

	@Test
	public void fillOfATableCellLiesUnderItsPhoto() throws Exception
	{
		PdfImage image = new PdfImage(photo("tall.jpg").getPath(), PdfPanel.Orientation.LEFT, false, 1);
		image.setHeight(60);
		image.setWidth(30);
		PdfCell cell = new PdfCell();
		cell.addImage(image);
		cell.setFill(PdfColour.LIGHT_GREY);
		PdfMatrix table = new PdfMatrix(new int[] { 100 });
		table.addCell(cell);

		String pdf = written(table);
		int fill = pdf.indexOf("0.75 0.75 0.75 rg\nf\n");
		assertTrue(fill >= 0);
		assertTrue(fill < pdf.indexOf("/img_1 Do Q"));
	}

	@Test
	public void imageFilesAreLetGo() throws Exception
	{
		File photo = photo("tall.jpg");
		new PdfImage(photo.getPath(), PdfPanel.Orientation.LEFT, false, 1).readFile();
		assertEquals(0, openHandles(photo));

		// a file that is not there leaves no bitmap to release
		PdfImage missing = new PdfImage(new File(photo.getParent(), "none.jpg").getPath(), PdfPanel.Orientation.LEFT, false, 1);
		missing.open();
		missing.close();
	}

	/** The PDF of a document holding just this table. */
	private static String written(PdfMatrix table) throws Exception
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfDocument doc = new PdfDocument(out);
		doc.open();
		doc.addMatrix(table);
		doc.close();
		return out.toString("ISO-8859-1");
	}

	/** A 30 by 60 JPEG in the cache folder. */
	private static File photo(String name) throws IOException
	{
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		Bitmap b = Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		return photo;
	}

	/** How many of this process's open file descriptors point at file. */
	private static int openHandles(File file) throws IOException
	{
		int n = 0;
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			try
			{
				if (Files.readSymbolicLink(fd.toPath()).equals(file.getCanonicalFile().toPath()))
					n++;
			}
			catch (IOException e)
			{
				// closed while listed
			}
		}
		return n;
	}

	/** The text of a PDF string: each \ takes the next char as it is; a bare ( or ) would end it. */
	private static String unescape(String s)
	{
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < s.length(); i++)
		{
			char c = s.charAt(i);
			assertTrue(s, c != '(' && c != ')' && (c != '\\' || i + 1 < s.length()));
			text.append(c == '\\' ? s.charAt(++i) : c);
		}
		return text.toString();
	}
}

package com.caltator.pdf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import android.graphics.Bitmap;

import com.caltator.reviewwizard.FreshInstall;

/**
 * The PDF writer's text layout and table cells: what it measures, where it breaks a line and what
 * it writes for a photo in a table cell.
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
	public void photoInATableCellKeepsItsShape() throws Exception
	{
		File photo = new File(RuntimeEnvironment.getApplication().getCacheDir(), "tall.jpg");
		Bitmap b = Bitmap.createBitmap(30, 60, Bitmap.Config.ARGB_8888);
		try (FileOutputStream out = new FileOutputStream(photo))
		{
			b.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		PdfImage image = new PdfImage(photo.getPath(), PdfPanel.Orientation.CENTRE, false, 1);
		image.setKeepAspectRatio(true);
		image.setHeight(150);
		image.setWidth(200);
		PdfCell cell = new PdfCell();
		cell.addImage(image);
		PdfMatrix table = new PdfMatrix(new int[] { 50, 50 });
		table.addCell(cell);

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		PdfDocument doc = new PdfDocument(out);
		doc.open();
		doc.addMatrix(table);
		doc.close();

		// 150 high, so 75 wide
		assertTrue(out.toString("ISO-8859-1").contains("q 75 0 0 150 "));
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

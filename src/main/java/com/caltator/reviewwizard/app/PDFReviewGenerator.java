/*
 * Builds a review report as a PDF file: generate opens the output stream, then appends sections in
 * a fixed order. The sections are the title block, the signature, preface, property and summary
 * pages, the per-facade question tables, the photo index and the action-item and appendix pages.
 * It closes the document only when no stage was cancelled. While the facade tables are built,
 * photo references are collected in m_photoSets and make-good items in m_actionItems; the later
 * index and footer stages read back those shared lists, so the stage order matters. The
 * page-change callback adds the running header and footer and records the page number that action
 * items copy. Progress is reported through PDFTaskProgress, which is also polled for cancellation
 * between stages.
 */
package com.caltator.reviewwizard.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.caltator.pdf.PdfCell;
import com.caltator.pdf.PdfColour;
import com.caltator.pdf.PdfDocument;
import com.caltator.pdf.PdfException;
import com.caltator.pdf.PdfFontType;
import com.caltator.pdf.PdfImage;
import com.caltator.pdf.PdfMatrix;
import com.caltator.pdf.PdfPage;
import com.caltator.pdf.PdfPanel;
import com.caltator.pdf.PdfTextBlock;
import com.caltator.reviewwizard.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * Generator class responsible for constructing the PDF file of the review
 */
public class PDFReviewGenerator {

	/**
	 * Review data and the context used for string resources; both are set once in the constructor
	 * and read by every stage.
	 */
	private Review m_review;
	private Context m_context;
	
	/**
	 * Created in initialise and set to null by cleardown; m_out is also closed in generate's
	 * finally block when the run does not succeed.
	 */
	private PdfDocument m_doc;
	private FileOutputStream m_out;

	/**
	 * Helvetica fonts in sizes 12 to 24, built in initialise, so no content method can run before
	 * it.
	 */
	private PdfFontType m_normalFont;
	private PdfFontType m_normalObliqueFont;
	private PdfFontType m_normalBoldFont;
	private PdfFontType m_midBoldFont;
	private PdfFontType m_mediumFont;
	private PdfFontType m_mediumBoldFont;
	private PdfFontType m_bigBoldFont;
	
	/**
	 * Fixed 14x14 tick, cross and box images from the database path: yes and no mark
	 * standard-layout results, while the box variants and the empty box mark condensed-layout
	 * results.
	 */
	private PdfImage m_imgYes;
	private PdfImage m_imgNo;
	private PdfImage m_imgNoBox;
	private PdfImage m_imgYesBox;
	private PdfImage m_imgEmptyBox;
	
	/**
	 * Localised labels loaded in initialise; m_inventoryPhotoSeq is the photo sequence label
	 * followed by the bracketed inventory label, used to name inventory photo sets.
	 */
	private String m_photoRef;
	private String m_photoSeq;
	private String m_photoSeqShort;
	private String m_photoIndex;
	private String m_facadeIndex;
	private String m_inventoryPhotoSeq;
	/**
	 * Per-page counters reset to zero by OnPageChange; m_rfSinceLastNewPage limits how many facade
	 * headings the photo index puts on one page.
	 */
	private int m_picturesSinceLastNewPage;
	private int m_rfSinceLastNewPage;	
	/**
	 * Level 1 text with newlines turned into spaces, so the page footer stays on one line.
	 */
	private String m_level1NoCR; 
	private int m_pageNum;
	private String m_tenantText;
	private String m_strNeedsFixing;
	
	/**
	 * Output path; setFilename must be called before generate, because initialise opens a
	 * FileOutputStream on it.
	 */
	private String m_filename; 
	
	private PDFTaskProgress m_progress; // progress update manager 
	
	/**
	 * Filled by the facade table builders and read by createPictureIndex; each entry links a
	 * question to its photos and to the label printed beside it.
	 */
	private List<PhotoSet> m_photoSets; // list of photo sets for this review
	private boolean m_printSignatory; // print list of signatures
	private boolean m_scaleImages; // scaled images
	private boolean m_smallImages; // small image on the same page
	private boolean m_printSummary; // will print the summary
	private boolean m_printInventory; // will print inventory
	private String m_reviewTitle; // title for this review
	private boolean m_incTenant; // includes a tenant box
	private boolean m_incRequiredToFix; // includes required to fix item list
	/**
	 * Keyed by facade name and sorted by the TreeMap, so the action pages list facades in name
	 * order; a later facade with the same name replaces the earlier list.
	 */
	private Map<String, List<ActionItem>> m_actionItems; // the action items
	private SplashImage m_splashImage;
	private boolean m_commentsInSummary;
	private boolean m_incPhotosInComment;
	
	/**
	 * Copies every PDF option from the review's report type up front; later changes to the report
	 * type do not affect this generator.
	 */
	public PDFReviewGenerator(Context ctx, Review r, PDFTaskProgress progress, SplashImage splashImage){
		m_context = ctx;
		m_review = r;
		m_progress = progress;
		m_photoSets = new ArrayList<PhotoSet>();
		m_printSignatory = m_review.getReportType().pdfSignature;
		m_scaleImages = m_review.getReportType().pdfScaleImages;
		m_smallImages = m_review.getReportType().pdfSmallImages;
		m_printSummary = m_review.getReportType().pdfSummary;
		m_printInventory = m_review.getReportType().pdfInventory;
		m_reviewTitle = m_review.getReportType().pdfTitle;
		m_incTenant = m_review.getReportType().pdfIncTenantBox;
		m_incRequiredToFix = m_review.getReportType().pdfIncRequiredToFix;
		m_actionItems = new TreeMap<String, List<ActionItem>>();
		m_splashImage = splashImage;
		m_commentsInSummary = m_review.getReportType().pdfSummaryIsComments;
		m_incPhotosInComment = m_review.getReportType().pdfImagesInComments;
	}
	
	/**
	 * Kicks off the generation of the file
	 * @return true if successful otherwise false if cancelled
	 * @throws IOException
	 * @throws PdfException
	 */
	public boolean generate() throws IOException, PdfException{
		// Set only after cleardown has closed the document, so cancellation or an exception leaves
		// it false.
		boolean success = false;
		try
		{
			// Each stage is followed by a progress value and a cancellation check; a cancelled
			// check skips all later stages, and the document is then never closed.
			initialise();
			m_progress.progressUpdate(10);
			if (!m_progress.isCancelled())
			{
				createDocHeader();
				m_progress.progressUpdate(15);
				if (!m_progress.isCancelled())
				{
					createContentPage();
					m_progress.progressUpdate(20);
					if (!m_progress.isCancelled())
					{
						createReviewTextByFacade();
						m_progress.progressUpdate(60);
						if (!m_progress.isCancelled())
						{
							createPictureIndex();
							m_progress.progressUpdate(90);
							if (!m_progress.isCancelled())
							{
								createDocFooter();
								if (!m_progress.isCancelled())
								{
									cleardown();
									m_progress.progressUpdate(95);
									success = true;
								}
							}
						}
					}
				}
			}
		}
		finally
		{
			// A cancelled or failed run never reaches cleardown, so its file is closed here.
			if (!success && m_out != null)
				m_out.close();
		}
		// False means cancelled; failures reach the caller as IOException or PdfException instead.
		return success;
	}

	/**
	 * Sets the filename to be used to write out the PDF to
	 * @param filename the filename of the file to be overwritten
	 */
	public void setFilename(String filename){
		// Must be called before generate, otherwise initialise has no path to open.
		m_filename = filename;
	}
	
	/**
	 * Initialises the PdfDocument and objects that will be used as part of the generation process 
	 * @throws IOException
	 * @throws PdfException
	 */
	private void initialise() throws IOException, PdfException 
	{
		// The stream is kept in a field so generate's finally block can close it if a later stage
		// fails.
		m_out = new FileOutputStream(m_filename);
		m_doc = new PdfDocument(m_out);
		m_doc.setDocumentCallback(new OnPageChange());
		m_doc.open();
		m_normalFont = new PdfFontType(12, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.NORMAL);
		m_normalObliqueFont = new PdfFontType(12, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.ITALIC);
		m_normalBoldFont = new PdfFontType(12, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.BOLD);
		m_midBoldFont = new PdfFontType(14, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.BOLD);
		m_mediumFont = new PdfFontType(16, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.NORMAL);
		m_mediumBoldFont = new PdfFontType(16, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.BOLD);
		m_bigBoldFont = new PdfFontType(24, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.BOLD);
		
		// All five icons use the same path prefix from resources and are fixed at 14 by 14 so they
		// fit a table row.
		m_imgYes = new PdfImage(m_context.getResources().getString(R.string.strDBPath) + "yes.jpg", PdfPanel.Orientation.CENTRE, false, 1);
		m_imgYes.setHeight(14);
		m_imgYes.setWidth(14);
		m_imgNo = new PdfImage(m_context.getResources().getString(R.string.strDBPath) + "no.jpg", PdfPanel.Orientation.CENTRE, false, 1);
		m_imgNo.setHeight(14);
		m_imgNo.setWidth(14);
		m_imgNoBox = new PdfImage(m_context.getResources().getString(R.string.strDBPath) + "no_box.jpg", PdfPanel.Orientation.CENTRE, false, 1);
		m_imgNoBox.setHeight(14);
		m_imgNoBox.setWidth(14);
		m_imgYesBox = new PdfImage(m_context.getResources().getString(R.string.strDBPath) + "yes_box.jpg", PdfPanel.Orientation.CENTRE, false, 1);
		m_imgYesBox.setHeight(14);
		m_imgYesBox.setWidth(14);
		m_imgEmptyBox = new PdfImage(m_context.getResources().getString(R.string.strDBPath) + "empty.jpg", PdfPanel.Orientation.CENTRE, false, 1);
		m_imgEmptyBox.setHeight(14);
		m_imgEmptyBox.setWidth(14);
		// Every label is read once here, so the table builders don't fetch a resource per row.
		m_photoRef = m_context.getResources().getString(R.string.strHasPhotos);
		m_photoSeq = m_context.getResources().getString(R.string.strPhotoSeq);
		m_photoSeqShort = m_context.getResources().getString(R.string.strPhotoSeqShort);
		m_photoIndex = m_context.getResources().getString(R.string.strPhotoIndex);
		m_facadeIndex = m_context.getResources().getString(R.string.strFacadeTypes);
		// With a sequence label "Seq" and an inventory label "Inv", this gives "Seq (Inv) ", which
		// addInventory puts before the set number.
		m_inventoryPhotoSeq = m_photoSeq + " " + "(" + m_context.getResources().getString(R.string.strInventory) + ") ";
		// Assumes getLevel1 returns a non-null string, since replaceAll is called on it directly.
		m_level1NoCR = m_review.getLevel1().replaceAll("\n", " "); // remove the CRs
		m_tenantText = m_context.getResources().getString(R.string.strTenantPdfComment);
		m_strNeedsFixing = m_context.getResources().getString(R.string.strNeedsFixing);
	}
	
	/**
	 * Appends the header of the document with the logo, document title etc
	 * @throws IOException
	 * @throws PdfException
	 */
	private void createDocHeader() throws IOException, PdfException 
	{
		// The splash image is optional; it is skipped quietly when the object is null, the file is
		// missing or the file does not decode.
		if (m_splashImage != null)
		{
			File f = new File(m_splashImage.filename);
			if (f.exists())
			{
				// The decode serves only as a check that the file is a readable image; the bitmap
				// is not used afterwards.
				Bitmap b = BitmapFactory.decodeFile(m_splashImage.filename);
				if (b != null)
				{
					// Freed at once, because the PDF library reads the image again from the file
					// name.
					b.recycle();
					PdfImage image = new PdfImage(m_splashImage.filename, m_splashImage.orientation, false, 1);
					image.setKeepAspectRatio(true);
					image.setHeight(m_splashImage.height);
					image.setWidth(m_splashImage.width);
					m_doc.addImage(image, m_splashImage.position, true);
				}
			}
		}
		
		/* New lines */
		m_doc.newLine();
		// Ten blank lines push the title block down the first page below the splash image.
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();

		/* Content */
		m_doc.addText(new PdfTextBlock(m_bigBoldFont, PdfPanel.Orientation.CENTRE, m_reviewTitle));
		m_doc.newLine();
		m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.CENTRE, m_review.getLevel1()));
		m_doc.newLine();
		m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, m_review.getLevel2()));
		m_doc.newLine();
		m_doc.newLine();
		m_doc.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.CENTRE, m_review.getDateString()));
		// Level 3 and the review image are printed only when they are non-null and non-empty.
		if (m_review.getLevel3() != null && !m_review.getLevel3().equals(""))
		{
			m_doc.newLine();
			m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, m_review.getLevel3()));
		}
		if (m_review.getImage() != null && !m_review.getImage().equals(""))
		{
			m_doc.newLine();
			// The last argument is 2 when the report type asks for scaled images and 1 otherwise,
			// the same rule every photo in this class uses.
			PdfImage image = new PdfImage(m_review.getImage(), PdfPanel.Orientation.CENTRE, false, m_scaleImages?2:1);
			image.setKeepAspectRatio(true);
			image.setHeight(150);
			image.setWidth(200);
			m_doc.addImage(image);
		}
	}
	
	/**
	 * Appends the signature table to the document
	 * @throws IOException
	 * @throws PdfException
	 */
	private void printSignatureContent() throws IOException, PdfException 
	{
		// Three columns at 50/25/25 for name, signature and date; the grey header row comes first.
		PdfMatrix table = new PdfMatrix(new int[]{50,25,25});
		PdfCell cell = new PdfCell();
		cell.setBorder(PdfPanel.BORDER_BOX);
		cell.setFill(PdfColour.LIGHT_GREY);
		cell.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strSignName)));
		table.addCell(cell);
		PdfCell cell1 = new PdfCell();
		cell1.setBorder(PdfPanel.BORDER_BOX);
		cell1.setFill(PdfColour.LIGHT_GREY);
		cell1.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strSignSignature)));
		table.addCell(cell1);
		PdfCell cell2 = new PdfCell();
		cell2.setBorder(PdfPanel.BORDER_BOX);
		cell2.setFill(PdfColour.LIGHT_GREY);
		cell2.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strSignDate)));
		table.addCell(cell2);
		PdfCell cell3 = new PdfCell();
		cell3.setBorder(PdfPanel.BORDER_BOX);
		// Six newlines give a blank row enough height to sign in; this cell is reused for every
		// blank slot.
		cell3.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, "\n\n\n\n\n\n"));
		// Each signatory gets a row with title and name, followed by two empty boxed cells for the
		// signature and date.
		if (m_review.getSignatores().size() > 0)
		{
			for (ReviewSignatore s: m_review.getSignatores())
			{
				PdfCell cell4 = new PdfCell();
				cell4.setBorder(PdfPanel.BORDER_BOX);
				cell4.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, "\n"));
				cell4.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, s.getTitle()));
				cell4.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, s.getName()));
				cell4.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, "\n"));
				table.addCell(cell4);
				// The same empty cell object is added twice, filling both the signature and the
				// date column of the row.
				cell = new PdfCell();
				cell.setBorder(PdfPanel.BORDER_BOX);
				table.addCell(cell);
				table.addCell(cell);
			}
		}
		else
		{
			// With no signatories, four blank rows of three cells each are printed, twelve cells
			// in all.
			for (int i=0; i<4; i++)
			{
				table.addCell(cell3);
				for (int j=0; j<2; j++)
				{
					table.addCell(cell3);	
				}
			}
		}
		m_doc.addMatrix(table);
	}
	
	/**
	 * Appends the content listing page to the document
	 * @throws IOException
	 * @throws PdfException
	 */
	private void createContentPage() throws IOException, PdfException 
	{
		// The signature page is optional and comes first after the title page.
		if (m_printSignatory)
		{
			m_doc.newPage();
			m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strSignHeader)));
			m_doc.newLine();
			m_doc.newLine();
			printSignatureContent();
			m_doc.newLine();
			m_doc.newLine();
		}
		// Preface text may hold bold markup, so it goes through printBoldContent rather than plain
		// addText.
		if (m_review.getReportType().prefaceIncluded)
		{
			m_doc.newPage();
			m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.CENTRE, m_review.getReportType().prefaceTitle));
			m_doc.newLine();
			printBoldContent(m_review.getReportType().preface);
		}
		// Type 1 facades are printed here, before the summary, in the condensed layout.
		printPropertySummaries();
		// The summary page is started even when no facades exist; the heading and table are added
		// only if there are some.
		if (m_printSummary)
		{
			m_doc.newPage();
			if (m_review.getReviewFacades().size() != 0){
				m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strSummary)));
				m_doc.newLine();
				m_doc.newLine();
				// Four columns at 5/25/65/5; both summary printers add exactly four cells, so each
				// facade takes one row.
				PdfMatrix table = new PdfMatrix(new int[]{5,25,65,5});
				PdfCell cell = new PdfCell();
				for (ReviewFacade f: m_review.getReviewFacades())
				{
					// Type 1 facades already appear in the property summaries, so they are left
					// out of this table.
					if (f.getType() != 1)
					{
						if (m_commentsInSummary)
						{
							printCommentSummaryReviewFacade(f, table);
						}
						else
						{
							printAutoSummaryReviewFacade(f, table);
						}
						// Four empty cells form a blank spacer row between facades.
						table.addCell(cell);
						table.addCell(cell);
						table.addCell(cell);
						table.addCell(cell);
					}
				}
				m_doc.addMatrix(table);
			}
		}
	}
	
	/**
	 * parses the content and prints the text in bold where delineated
	 * @param content the content to parse and print
	 * @throws IOException
	 * @throws PdfException
	 */
	private void printBoldContent(String content) throws IOException, PdfException 
	{
		// Splits the text on bold tags: text before each opening tag is printed in the normal font
		// and text up to the matching closing tag in the 14-point bold font.
		int pos = 0;
		// Text without any opening tag is printed whole in the normal font.
		if (content.contains("<b>"))
		{
			int found;
			while ((found = content.indexOf("<b>", pos)) >= 0)
			{
				if (found >= 0)
				{
					int cutPoint = 0;
					if (pos-1 > cutPoint)
					{
						cutPoint = pos-1;
					}
					String preBold = content.substring(cutPoint, found);
					pos = found + 3;
					m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, preBold));
					// When no closing tag follows, the rest of the text is printed bold and the
					// loop ends.
					int foundBoldEnd = content.indexOf("</b>", pos);
					if (foundBoldEnd > 0)
					{
						String bold = content.substring(pos, foundBoldEnd);
						pos = foundBoldEnd + 5;
						m_doc.addText(new PdfTextBlock(m_midBoldFont, PdfPanel.Orientation.LEFT, bold));
					}
					else
					{
						String bold = content.substring(pos, content.length());
						pos = content.length();
						m_doc.addText(new PdfTextBlock(m_midBoldFont, PdfPanel.Orientation.LEFT, bold));
						break;	
					}

				}
			}
		}
		else
		{
			m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, content));
			pos = content.length();
		}
		// Prints any text left after the last bold section in the normal font.
		if (pos != content.length())
		{
			String preBold = content.substring(pos-1, content.length());
			m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, preBold));
		}
	}
	
	/**
	 * Appends the property specific summaries to the document
	 * @throws IOException
	 * @throws PdfException
	 */
	private void printPropertySummaries() throws IOException, PdfException 
	{
		// count starts at 1 and rises only when a facade printed something, so generateFacade can
		// tell whether a new page or a spacer line comes first.
		int count = 1;
		boolean added = false;
		for (ReviewFacade rf : m_review.getReviewFacades())
		{
			// Only type 1 facades are handled here, with no section heading passed in.
			if (rf.getType() == 1)
			{
				// added becomes true after the first facade that printed, so the opening new page
				// is started only once.
				if (generateFacade(rf, count, added, null))
				{
					count++;
					added = true;	
				}
			}
		}
	}
	
	
	/**
	 * Appends an automated summary of the Review Facade to the matrix 
	 * @param f the review facade to append to the table
	 * @param table the table to append the content into
	 * @throws IOException
	 * @throws PdfException
	 */
	private void printAutoSummaryReviewFacade(ReviewFacade f, PdfMatrix table) throws IOException, PdfException
	{
		/* first cell is empty just for left indent in display */
		PdfCell cell = new PdfCell();
		// Layout is an indent cell, the facade name, the generated summary sentence and a trailing
		// empty cell, matching the four summary columns.
		table.addCell(cell);
		/* now the content cell */
		PdfCell rfName = new PdfCell();
		rfName.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, f.getName()));
		table.addCell(rfName);
		// Only OK and not-OK answers count as considered; NA and unset answers are skipped
		// completely.
		int numIssues = 0;
		int numConsidered = 0;
		// A TreeSet removes repeated subheadings and keeps them in sorted order, so each failing
		// category is named once.
		Set<String> categories = new TreeSet<String>();
		ReviewTextAdapter rta = new ReviewTextAdapter(f.getReviewText(), new ReviewTextAdapter.ReviewTextSubheadingSort());
		ReviewText rt = rta.first();
		while (rt != null)
		{
			// Both branches call next, so the loop always moves forward and ends when the adapter
			// returns null.
			if(rt.getResponse() != ReviewText.RESPONSE_NA && rt.getResponse() != ReviewText.RESPONSE_UNSET)
			{
				if (rt.getResponse() == ReviewText.RESPONSE_NOTOK)
				{
					numIssues++;
					categories.add(rt.getSubheading());
				}
				numConsidered++;
				rt = rta.next();
			}
			else rt = rta.next();
		}
		// Inventory items only decide whether a note about inventory pictures or comments is added
		// to the sentence.
		boolean inventoryHasPictures = false;
		boolean inventoryHasComments = false;
		if (m_printInventory)
		{
			rta = new ReviewTextAdapter(f.getInventoryText());
			rt = rta.first();
			while (rt != null)
			{
				if (rt.hasPhotos()) inventoryHasPictures = true;
				if (rt.hasComments()) inventoryHasComments = true;
				rt = rta.next();
			}
		}
		// Without considered answers the percentage stays 0, which avoids dividing by zero and
		// picks the zero-issues text.
		float percentIssues = 0;
		// Example: 2 not-OK answers out of 8 considered give 25, which falls in the over-20
		// up-to-79 band.
		if (numConsidered > 0) percentIssues = ((float)numIssues / numConsidered) * 100;
		StringBuilder buffer = new StringBuilder();
		// Bands are at most 0, up to 10, up to 20, up to 79, up to 90 and above 90, each mapped to
		// its own resource string.
		if (percentIssues <= 0) buffer.append(m_context.getResources().getString(R.string.strIssuesZero));
		else if (percentIssues > 0 && percentIssues <= 10) buffer.append(m_context.getResources().getString(R.string.strIssuesToTen));
		else if (percentIssues > 10 && percentIssues <= 20) buffer.append(m_context.getResources().getString(R.string.strIssuesElevenToTwenty));
		else if (percentIssues > 20 && percentIssues <= 79) buffer.append(m_context.getResources().getString(R.string.strIssuesTwentyOneToSeventyNine));
		else if (percentIssues > 79 && percentIssues <= 90) buffer.append(m_context.getResources().getString(R.string.strIssuesEightyToNinety));
		else if (percentIssues > 90) buffer.append(m_context.getResources().getString(R.string.strIssuesNinetyOneToOneHundred));
		// More than three failing categories get one general line; one to three are named one by
		// one.
		if (categories.size() > 3)
		{
			buffer.append("  ").append(m_context.getResources().getString(R.string.strPayAttentionLots));		
		}
		else if (categories.size() > 0)
		{
			// The category list is appended after two spaces to the issues sentence.
			buffer.append("  ");
			buffer.append(m_context.getResources().getString(R.string.strPayAttention));
			buffer.append(" ");
			int i=0;
			Iterator<String> iter = categories.iterator();
			while (iter.hasNext())
			{
				String category = iter.next();
				// Separator before middle items and "and" before the last: with categories A, B
				// and C it gives 'A', separator, 'B', "and", 'C'.
				if (i > 0 && i < (categories.size()-1))
				{
					buffer.append(m_context.getResources().getString(R.string.strPayAttentionSeparator));
					buffer.append(" ");
				}
				else if (i > 0)
				{
					buffer.append(" ");
					buffer.append(m_context.getResources().getString(R.string.strPayAttentionAnd));
					buffer.append(" ");
				}
				buffer.append("'");
				buffer.append(category);
				buffer.append("'");
				i++;
			}
			buffer.append(" ");
			if (i > 1) buffer.append(m_context.getResources().getString(R.string.strPayAttentionCategories));
			else buffer.append(m_context.getResources().getString(R.string.strPayAttentionCategory));
		}
		// The inventory note appears only when inventory printing is on and at least one inventory
		// item has pictures or comments.
		if (inventoryHasPictures || inventoryHasComments)
		{
			buffer.append("  ");
			buffer.append(m_context.getResources().getString(R.string.strNoteInventory));
			buffer.append(" ");
			if (inventoryHasPictures)
			{
				buffer.append(m_context.getResources().getString(R.string.strNoteInventoryPictures));
				if (inventoryHasComments)
				{
					buffer.append(" ");
					buffer.append(m_context.getResources().getString(R.string.strPayAttentionAnd));
					buffer.append(" ");					
				}
			}
			if (inventoryHasComments)
			{
				buffer.append(m_context.getResources().getString(R.string.strNoteInventoryComments));
			}
			buffer.append(m_context.getResources().getString(R.string.strNoteInventoryTerminator));
		}
		// The whole summary is one text block in the third column; the reused indent cell closes
		// the row.
		PdfCell comment = new PdfCell();
		comment.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, buffer.toString()));
		table.addCell(comment);
		table.addCell(cell);
	}
	
	/**
	 * Appends the Review Facade comments in the table for the summary section
	 * @param f the review facade originating the comments
	 * @param table the table to append the comments to
	 * @throws IOException
	 * @throws PdfException
	 */
	private void printCommentSummaryReviewFacade(ReviewFacade f, PdfMatrix table) throws IOException, PdfException
	{
		/* first cell is empty just for left indent in display */
		PdfCell cell = new PdfCell();
		// The cells match the four summary columns: indent, facade name, comments, empty.
		table.addCell(cell);
		/* now the questions cell */
		PdfCell rfName = new PdfCell();
		rfName.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, f.getName()));
		table.addCell(rfName);
		StringBuilder buffer = new StringBuilder();
		ReviewTextAdapter rta = new ReviewTextAdapter(f.getReviewText(), new ReviewTextAdapter.ReviewTextSubheadingSort());
		ReviewText rt = rta.first();
		// Non-empty comments are joined with " - " in subheading order; a facade with no comments
		// gets an empty cell.
		boolean first = true;
		while (rt != null)
		{
			if (rt.getComment() != null && !rt.getComment().equals(""))
			{
				// first makes sure the separator goes only between comments, never before the
				// first one.
				if (!first) buffer.append(" - ");
				buffer.append(rt.getComment());
				first = false;
			}
			rt = rta.next();
		}
		// The comment text is one block, so the cell grows with the combined length.
		PdfCell comment = new PdfCell();
		comment.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, buffer.toString()));
		table.addCell(comment);
		table.addCell(cell);
			
	}
	
	/**
	 * Appends the index of photos to the end of the document 
	 * @throws IOException
	 * @throws PdfException
	 */
	private void createPictureIndex() throws IOException, PdfException 
	{
		// The photo index is printed only when some table builder registered a photo set.
		if (m_photoSets.size()!=0)
		{
			m_doc.newPage();
			m_doc.addText(new PdfTextBlock(m_mediumBoldFont, PdfPanel.Orientation.LEFT, m_photoIndex));
			String prevFacade = null;
			String currFacade;
			/* prepare for progress updates over final 30% */
			int totalPhotoCount = 0;
			// totalPhotoCount counts every photo in every set and shares the 30 points between 60
			// and 90 among them.
			int curCount = 0;
			for (PhotoSet set: m_photoSets)
			{
				totalPhotoCount += set.rt.getPhotos().size();
			}
			int index = 1;
			// Example: 15 photos add 2 points each, but only photos whose file exists move the
			// value forward.
			float percentIncrease = 30f/totalPhotoCount;
			float curPercent = 60; // current percent complete
			// Sets are in registration order, so all sets of one facade are next to each other and
			// its heading is printed once.
			for (PhotoSet p: m_photoSets)
			{
				PdfMatrix table = null;
				// The heading is printed when the facade name object differs from the previous
				// one.
				currFacade = p.rf.getName();
				if (currFacade != prevFacade)
				{
					// Every facade after the first starts on a new page.
					if (index > 1) m_doc.newPage();
					m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.LEFT, currFacade));
					prevFacade = currFacade;
					index++;
					// Forces another page once more than one facade (large images) or more than
					// two (small images) was headed since the last page change.
					if ((!m_smallImages && m_rfSinceLastNewPage > 1) || (m_smallImages && m_rfSinceLastNewPage > 2))
					{
						m_doc.newPage();
					}
					else m_rfSinceLastNewPage++;
				}
				// The label repeats the text printed beside the question, followed by the
				// bracketed question text.
				String displayString = p.anchorStringDesc;
				if (p.anchorBackStringDesc != null)
				{
					displayString += " " + p.anchorBackStringDesc;
				}
				m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, displayString));
				int photoCount = 1;
				// Photos whose file is missing are left out, along with their progress step.
				for (ReviewPhoto rp: p.rt.getPhotos())
				{
					File f = rp.getFile();
					if (f != null && f.exists())
					{
						// Small images go two per row in a 50/50 table, which is created lazily on
						// the first printable photo.
						if (m_smallImages && table == null)
						{
							table = new PdfMatrix(new int[]{50,50});
							curCount = 0;
						}
						// The third argument is true for every photo, while the icons and splash
						// image pass false.
						PdfImage image = new PdfImage(rp.getFilename(), PdfPanel.Orientation.CENTRE, true, m_scaleImages?2:1);
						image.setKeepAspectRatio(true);
						// Small images are limited to 150 by 200, large ones to 300 by 400, and
						// keep their aspect ratio.
						if (m_smallImages)
						{
							image.setHeight(150);
							image.setWidth(200);
							PdfCell column = new PdfCell();
							column.addImage(image);
							table.addCell(column);
							curCount++;
						}
						else 
						{
							image.setHeight(300);
							image.setWidth(400);
							m_doc.addImage(image);
						}
						// A full row of two images is flushed to the document, and the next photo
						// starts a new table.
						if (m_smallImages && curCount >= 2)
						{
							m_doc.addMatrix(table);
							table = null;
						}
						if (m_smallImages) m_picturesSinceLastNewPage++;
						else m_picturesSinceLastNewPage++;
						// Progress moves on only for photos that were printed.
						curPercent += percentIncrease;
						m_progress.progressUpdate((int)curPercent);
					}
				}
				// Flushes a row holding one image, for example the last of three photos.
				if (m_smallImages && table != null){
					m_doc.addMatrix(table);
				}
				photoCount++;
			}
		}
	}

	/**
	 * Appends the footer to the end of the document
	 * @throws PdfException 
	 * @throws IOException 
	 */
	private void createDocFooter() throws PdfException, IOException
	{
		// The action-item section is printed only when the report type asks for it and some facade
		// recorded items.
		if (m_incRequiredToFix)
		{
			boolean added = false;
			// Entries come in the TreeMap's name order.
			Iterator<Map.Entry<String, List<ActionItem>>> entries = m_actionItems.entrySet().iterator();
			while (entries.hasNext()) 
			{
				// The page and heading are added before the first entry only, so an empty map
				// prints nothing.
				if (!added)
				{
					m_doc.newPage();
					m_doc.addText(new PdfTextBlock(m_mediumBoldFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strActionHeader)));
					added = true;
				}
			    Map.Entry<String, List<ActionItem>> entry = entries.next();
			    printActionEntry(entry.getKey(), entry.getValue());
			}
		}
		/* now the appendix */
		if (m_review.getReportType().appendixIncluded)
		{
			// The appendix always starts on its own page.
			m_doc.newPage();
			m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.CENTRE, m_review.getReportType().appendixTitle));
			m_doc.newLine();
			m_doc.newLine();
			// The tag search is done on a lower-cased copy so the tag matches in any case, but the
			// text printed is cut from the original. 11 is the length of "<signature>".
			String appendix = m_review.getReportType().appendix.toLowerCase();
			// Only the first signature tag is replaced by the signature table; any later tags stay
			// as plain text.
			if (appendix.contains("<signature>"))
			{
				int found;
				if ((found = appendix.indexOf("<signature>", 0)) >= 0)
				{
					String preSig = m_review.getReportType().appendix.substring(0, found);
					m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, preSig));
					m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, "\n"));
					printSignatureContent();
					m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, "\n"));
					// Example: with "Terms<signature>End" the tag is found at 5, so "Terms" goes
					// before the table and the text from 16 on, "End", goes after it.
					String postSig = m_review.getReportType().appendix.substring(found+11, m_review.getReportType().appendix.length());
					m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, postSig));
				}
				else m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, m_review.getReportType().appendix));
			}
			else m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, m_review.getReportType().appendix));
		}
	}

	/**
	 * Appends to the document the make-good action items found during review 
	 * @param facade the Review Facade where items were identified 
	 * @param actions the noted action items for the Review Facade
	 * @throws PdfException
	 * @throws IOException
	 */
	private void printActionEntry(String facade, List<ActionItem> actions) throws PdfException, IOException
	{
		// Each facade gets its name as a heading and a 5/10/75 table of sequence number and
		// question.
		m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.LEFT, facade));
		m_doc.newLine();
		// cell1 is an empty indent cell, used again in every row.
		PdfMatrix matrix = new PdfMatrix(new int[]{5, 10, 75});
		PdfCell cell1 = new PdfCell();
		PdfCell cell2 = new PdfCell();
		cell2.setBorder(PdfPanel.BORDER_BOX);
		cell2.setFill(PdfColour.LIGHT_GREY);
		cell2.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strSeq)));
		PdfCell cell3 = new PdfCell();
		cell3.setBorder(PdfPanel.BORDER_BOX);
		cell3.setFill(PdfColour.LIGHT_GREY);
		cell3.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strQuestion)));
		matrix.addCell(cell1);
		matrix.addCell(cell2);
		matrix.addCell(cell3);
		// The sequence numbers are the ones printed beside the questions in the facade tables, so
		// readers can find each item there.
		for (ActionItem item: actions)
		{
			cell2 = new PdfCell();
			cell2.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, Integer.toString(item.seq)));
			cell2.setBorder(PdfPanel.BORDER_BOX);
			cell3 = new PdfCell();
			cell3.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, item.question));
			// Comments are added below the question in dark green italics only when non-empty.
			if (item.comment != null && !item.comment.equals(""))
			{
				PdfTextBlock commentBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, item.comment);
				commentBlock.setColour(PdfColour.DARK_GREEN);
				cell3.addText(commentBlock);
			}
			cell3.setBorder(PdfPanel.BORDER_BOX);
			matrix.addCell(cell1);
			matrix.addCell(cell2);
			matrix.addCell(cell3);
		}
		// The blank line keeps one facade's table apart from the next heading.
		m_doc.addMatrix(matrix);
		m_doc.newLine();
	}
	
	/**
	 * Attempt to deallocate resources used as part of the generation process 
	 * @throws IOException
	 * @throws PdfException
	 */
	private void cleardown() 
			throws IOException, PdfException {
		// Closing the document writes out the PDF; the field is cleared so the document is not
		// used again.
		m_doc.close();
		m_doc = null;
	}

	/**
	 * Appends to the input list of tables the inventory items for this Review Facade
	 * @param rf the Review Facade to extract inventory from	
	 * @param tables the list of tables to which the inventory should be appended to
	 * @param photoSet the current photo set sequence 
	 * @return true if one or more inventory items added to the table list
	 * @throws IOException
	 */
	private boolean addInventory(ReviewFacade rf, List<PdfMatrix> tables, int photoSet) throws IOException
	{
		// Four columns at 5/25/60/10; the table is added to the caller's list and drawn only when
		// the caller adds that list.
		PdfMatrix table = new PdfMatrix(new int[]{5, 25, 60, 10});
		tables.add(table);
		PdfCell cell = new PdfCell();
		table.addCell(cell);
		/* header */
		PdfCell cell1 = new PdfCell();
		cell1.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_context.getResources().getString(R.string.strInventory)));
		table.addCell(cell1);
		table.addCell(cell);
		table.addCell(cell);
		// True once any inventory item gets a row; the header row alone doesn't count.
		boolean retVal = false;
		// Inventory items are sorted by question, unlike review text, which is sorted by
		// subheading.
		ReviewTextAdapter rta = new ReviewTextAdapter(rf.getInventoryText(), new ReviewTextAdapter.ReviewTextQuestionSort());
		ReviewText rt = rta.first();
		while (rt != null)
		{
			table.addCell(cell);
			retVal = true;
			cell1 = new PdfCell();
			cell1.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, rt.getQuestion()));
			table.addCell(cell1);
			// Items without comments or photos get an empty comment cell, so every row still has
			// four cells.
			if (!rt.hasComments() && !rt.hasPhotos()) table.addCell(cell);
			else
			{
				PdfCell cell2 = new PdfCell();
				PdfTextBlock commentBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, rt.getComment());
				commentBlock.setColour(PdfColour.DARK_GREEN);
				cell2.addText(commentBlock);
				// Photos are either placed in the comment cell at 150 by 200 or listed in the
				// photo index, never both.
				if (m_incPhotosInComment && rt.hasPhotos())
				{
					for (ReviewPhoto rp: rt.getPhotos())
					{
						if (rp.getFile().exists())
						{
							PdfImage image = new PdfImage(rp.getFilename(), PdfPanel.Orientation.CENTRE, true, m_scaleImages?2:1);
							image.setKeepAspectRatio(true);
							image.setHeight(150);
							image.setWidth(200);
							cell2.addImage(image);
						}
					}
					
				}
				else if (rt.hasPhotos())
				{
					// The description uses the current number before it is incremented, so the
					// first inventory set carries the starting value passed in.
					String photoDesc = rf.getName() + " " + m_inventoryPhotoSeq + " " + Integer.toString(photoSet);
					String photoLine = m_photoRef + " '" + photoDesc + "'";
					PhotoSet photos = new PhotoSet();
					// photoSet is a parameter copy, so the counting stays inside this call.
					photoSet++;
					PdfTextBlock photoBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, photoLine);
					photoBlock.setColour(PdfColour.BLUE);
					cell2.addText(photoBlock);
					photos.anchorBackStringDesc = "(" + rt.getQuestion() + ")";
					photos.rt = rt;
					photos.rf = rf;
					photos.anchorStringDesc = photoDesc;
					m_photoSets.add(photos);
				}
				table.addCell(cell2);
			}
			table.addCell(cell);
			rt = rta.next();
		}
		return retVal;
	}

	/**
	 * Appends the content of each non-summary Review Facade to the document
	 * @throws IOException
	 * @throws PdfException
	 */
	private void createReviewTextByFacade() throws IOException, PdfException
	{
		boolean firstAdded = false;
		// The 30 points from 30 to 60 are divided by all facades, including the type 1 ones this
		// loop skips, so with such facades the value stays below 60 until generate reports 60.
		if (m_review.getReviewFacades().size() != 0)
		{
			/* process progress updates for next 30% */
			float percentIncrease = 30f/m_review.getReviewFacades().size();
			float curPercent = 30; // current percent complete
			int count = 1;
			for (ReviewFacade rf : m_review.getReviewFacades())
			{
				// Type 1 facades were printed already by printPropertySummaries.
				if (rf.getType() != 1)
				{
					// The facade index heading is passed in and printed only before the first
					// facade that produces output.
					if (generateFacade(rf, count, firstAdded, m_facadeIndex))
					{
						count++;
						firstAdded = true;
					}
					// Progress rises for every non-type-1 facade, whether or not it printed
					// anything.
					curPercent += percentIncrease;
					m_progress.progressUpdate(Math.round(curPercent));
				}
			}
		}
	}
	
	/**
	 * Prints one facade's question tables and, when enabled, its inventory table, adding a page
	 * break or a blank line between facades depending on count and the report type's
	 * pdfFacadeNewPage flag. priorSize and postSize count the photo sets that the question tables
	 * register, so inventory photo numbers follow on from them. It returns true when either part
	 * printed, which the callers use to advance count and to mark that the first facade was added.
	 */
	private boolean generateFacade(ReviewFacade rf, int count, boolean added, String header)
		throws IOException, PdfException
	{
		// Example: if the question tables register three photo sets, postSize minus priorSize plus
		// 1 is 4, so inventory photos are numbered from 4.
		int priorSize = m_photoSets.size();
		List<PdfMatrix> tables = new ArrayList<PdfMatrix>();
		boolean addText = addReviewText(rf, tables);
		// The header and the facade name are printed only when some question produced a row.
		if (addText)
		{
			// added is false for the first facade that produces output, so its section starts on a
			// fresh page.
			if (!added) {
				m_doc.newPage();
				if (header != null)
					m_doc.addText(new PdfTextBlock(m_mediumBoldFont, PdfPanel.Orientation.LEFT, header));
			}
			// Later facades get a new page or a blank line, depending on the report type.
			if (count > 1 && m_review.getReportType().pdfFacadeNewPage) m_doc.newPage();
			else if (count > 1) m_doc.newLine();
			m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.LEFT, rf.getName()));
			for (PdfMatrix m: tables) m_doc.addMatrix(m);
			// The list is replaced so that the loop below adds only the inventory table and not
			// the review tables a second time.
			tables = new ArrayList<PdfMatrix>();
		}
		// Taken after addReviewText, because the question tables register their photo sets while
		// they are built.
		int postSize = m_photoSets.size();
		boolean addInventory = false;
		// The inventory table is printed only when inventory printing is on and the facade has
		// inventory items.
		if (m_printInventory && rf.getInventory().size() > 0)
		{
			// When no questions were printed the facade name hasn't been written yet, so it is
			// printed before the inventory.
			if (!addText)
			{
				if (count > 1) m_doc.newPage();
				m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.LEFT, rf.getName()));
			}
			m_doc.newLine();
			addInventory = true;
			// Its return value is not used; addInventory is still reported as true because the
			// facade has inventory items.
			addInventory(rf, tables, postSize - priorSize + 1);
			for (PdfMatrix m: tables) m_doc.addMatrix(m);
		}
		return (addText || addInventory);
	}
	
	/**
	 * Adds the content text of the Review Facades to the provided list of tables
	 * @param rf the Review Facade to extract content from
	 * @param tables the existing list of tables 
	 * @return true if new text added
	 * @throws IOException
	 */
	private boolean addReviewText(ReviewFacade rf, List<PdfMatrix>tables) throws IOException
	{
		// Type 1 facades use the condensed four-across grid; all others use the row-per-question
		// table.
		if (rf.getType() == 1)
			return addReviewTextCondensed(rf, tables);
		else return addReviewTextStandard(rf, tables);
	}

	/**
	 * makes an PDF table with each category across a page with a column for each item listed as pass/fail 
	 * @param rf the Review Facade to extract the content from
	 * @param tables the existing list of tables 
	 * @return true if new text added
	 * @throws IOException
	 */
	private boolean addReviewTextCondensed(ReviewFacade rf, List<PdfMatrix> tables) throws IOException 
	{
		// Builds, for each subheading, a shaded heading table and a grid of two-cell slots (status
		// box and question text), four slots per row. Counts that are not a multiple of four spill
		// into a smaller remainder table.
		boolean retVal = false;
		List<ActionItem> actionItems = new ArrayList<ActionItem>();
		int seq = 1;
		ReviewTextAdapter rta = new ReviewTextAdapter(rf.getReviewText(), new ReviewTextAdapter.ReviewTextSubheadingSort());
		ReviewText rt = rta.first();
		String prevCategory = "";
		boolean isPrintingCategory = false;
		int curPos = 0; // points to an imaginary 2D array of content, does actual content item % 8 at end - each category shows 4 items per row
		int totalCategoryCount = 0;
		PdfCell[] contentCells = null;
		int[] remainderCategoryCellSizes = null;
		PdfCell[] remainderContentCells = null;
		// Photo set numbers restart at 1 for each facade.
		int photoSet = 1;
		while (rt != null)
		{
			String curCategory = rt.getSubheading();
			// Each time the subheading changes, a new set of tables is built; the items of one
			// subheading must come one after another, which the subheading sort provides.
			if (!prevCategory.equals(curCategory))
			{
				prevCategory = curCategory;
				// The count decides how wide the grid must be; zero means the whole category is
				// skipped.
				totalCategoryCount = condensedCategoryShouldBePrinted(rf, rt);
				int remainderCategoryCount = 0;
				if (totalCategoryCount>0) isPrintingCategory = true;
				else isPrintingCategory = false;
				if (isPrintingCategory)
				{
					retVal = true;
					int[] categoryCellSizes = null;
					// One to three items give one row with that many slots, each taking a 5-wide
					// status cell and a text cell.
					if (totalCategoryCount == 1)
					{
						categoryCellSizes = new int[]{5, 95};
						contentCells = new PdfCell[2];
					}
					else if (totalCategoryCount == 2)
					{
						categoryCellSizes = new int[]{5, 45, 5, 45};
						contentCells = new PdfCell[4];						
					}
					else if (totalCategoryCount == 3)
					{
						categoryCellSizes = new int[]{5, 28, 5, 28, 5, 28};
						contentCells = new PdfCell[6];						
					}
					else /* more than 3 */
					{
						// Example: 6 items give remainder 2 and a count of 4, so the main grid has
						// one row of 8 cells and the remainder table one row of 4.
						remainderCategoryCount = totalCategoryCount % 4;
						totalCategoryCount -= totalCategoryCount % 4;
						categoryCellSizes = new int[]{5, 20, 5, 20, 5, 20, 5, 20};
						int totalRowCellCount;
						// After the remainder is taken off, the count is a multiple of four, so
						// each item gets two cells.
						if (totalCategoryCount%4 == 0) totalRowCellCount = totalCategoryCount*2;
						else totalRowCellCount = (totalCategoryCount + (4-(totalCategoryCount%4))) * 2;
						contentCells = new PdfCell[totalRowCellCount];
						// The remainder table uses the same widths as a one-, two- or three-item
						// category.
						if (remainderCategoryCount == 1)
						{
							remainderCategoryCellSizes = new int[2];
							remainderCategoryCellSizes[0] = 5;
							remainderCategoryCellSizes[1] = 95;
							remainderContentCells = new PdfCell[2];
						}
						else if (remainderCategoryCount == 2)
						{
							remainderCategoryCellSizes = new int[4];
							remainderCategoryCellSizes[0] = 5;
							remainderCategoryCellSizes[1] = 45;
							remainderCategoryCellSizes[2] = 5;
							remainderCategoryCellSizes[3] = 45;
							remainderContentCells = new PdfCell[4];
						}
						else if (remainderCategoryCount == 3)
						{
							remainderCategoryCellSizes = new int[6];
							remainderCategoryCellSizes[0] = 5;
							remainderCategoryCellSizes[1] = 28;
							remainderCategoryCellSizes[2] = 5;
							remainderCategoryCellSizes[3] = 28;
							remainderCategoryCellSizes[4] = 5;
							remainderCategoryCellSizes[5] = 28;
							remainderContentCells = new PdfCell[6];
						}
					}
					// A single 100-wide table holds the shaded subheading, kept on the page with
					// its grid.
					PdfMatrix table = new PdfMatrix(new int[]{100});
					PdfTextBlock categoryText = new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.CENTRE);
					categoryText.setText(rt.getSubheading());
					PdfCell categoryCell = new PdfCell();
					categoryCell.addText(categoryText);
					categoryCell.setKeepOnPage(true);
					categoryCell.setBorder(PdfPanel.BORDER_BOX);
					categoryCell.setFill(PdfColour.LIGHT_GREY);
					table.addCell(categoryCell); // one cell holding the category text
					tables.add(table);
					// All cells are created empty now and filled later as the items of this
					// subheading are read.
					table = new PdfMatrix(categoryCellSizes);
					tables.add(table);
					curPos = 0;
					// Cells go into the table before they are filled; filling them later relies on
					// the table keeping these cell objects.
					for (int i=0; i<contentCells.length; i++)
					{
						contentCells[i] = new PdfCell();
						table.addCell(contentCells[i]);
					}
					// The remainder table follows the main grid in the tables list, so it is drawn
					// underneath.
					if (remainderCategoryCount > 0)
					{
						table = new PdfMatrix(remainderCategoryCellSizes);
						tables.add(table);
						for (int i=0; i<remainderContentCells.length; i++)
						{
							remainderContentCells[i] = new PdfCell();
							table.addCell(remainderContentCells[i]);
						}
					}
					// Borders are set so each category block is boxed as a whole and not cell by
					// cell.
					if (totalCategoryCount == 1)
					{
						contentCells[0].setBorder(10); 
						contentCells[1].setBorder(12);
					}
					else if (totalCategoryCount == 2)
					{
						contentCells[0].setBorder(10); 
						contentCells[1].setBorder(PdfPanel.BORDER_BOTTOM);
						contentCells[2].setBorder(PdfPanel.BORDER_BOTTOM);
						contentCells[3].setBorder(12);
					}
					else if (totalCategoryCount == 3)
					{
						contentCells[0].setBorder(10);
						contentCells[1].setBorder(PdfPanel.BORDER_BOTTOM);
						contentCells[2].setBorder(PdfPanel.BORDER_BOTTOM);
						contentCells[3].setBorder(PdfPanel.BORDER_BOTTOM);
						contentCells[4].setBorder(PdfPanel.BORDER_BOTTOM);
						contentCells[5].setBorder(12);
					}
					else if (totalCategoryCount > 3)
					{
						// In rows of 8 cells, the first gets a left border and the last a right
						// border.
						for (int i=0; i<contentCells.length; i++) 
						{
							if (i%8 == 0)
							{
								contentCells[i].setBorder(PdfPanel.BORDER_LEFT); 
							}
							if (i%8 == 7)
							{
								contentCells[i].setBorder(PdfPanel.BORDER_RIGHT);
							}
							// The bottom border goes on the last row of eight only when no
							// remainder table follows it.
							if (i >= (contentCells.length-8) && remainderCategoryCount == 0)
							{
								contentCells[i].setBorder(contentCells[i].getBorder() | PdfPanel.BORDER_BOTTOM);
							}
						}
					}
					// The remainder table uses the same border pattern as a category of that size.
					if (remainderCategoryCount == 1)
					{
						remainderContentCells[0].setBorder(10); 
						remainderContentCells[1].setBorder(12);
					}
					else if (remainderCategoryCount == 2)
					{
						remainderContentCells[0].setBorder(10); 
						remainderContentCells[1].setBorder(PdfPanel.BORDER_BOTTOM);
						remainderContentCells[2].setBorder(PdfPanel.BORDER_BOTTOM);
						remainderContentCells[3].setBorder(12);
					}
					else if (remainderCategoryCount == 3)
					{
						remainderContentCells[0].setBorder(10);
						remainderContentCells[1].setBorder(PdfPanel.BORDER_BOTTOM);
						remainderContentCells[2].setBorder(PdfPanel.BORDER_BOTTOM);
						remainderContentCells[3].setBorder(PdfPanel.BORDER_BOTTOM);
						remainderContentCells[4].setBorder(PdfPanel.BORDER_BOTTOM);
						remainderContentCells[5].setBorder(12);
					}
				}
			}
			if (isPrintingCategory)
			{
				// Items that are NA with no comments and no photos take no slot.
				if (rt.getResponse() != ReviewText.RESPONSE_NA || rt.hasComments() || rt.hasPhotos())
				{
					PdfCell textCell;
					PdfCell imageCell;
					// Slots past the main grid's capacity go into the remainder table. Example:
					// with a count of 4, the fifth item has curPos 8, so 8/2 = 4 and it takes
					// remainder cells 0 and 1.
					if ((curPos/2) >= totalCategoryCount) // 2 column per question
					{
						int pos = ((curPos/2)-totalCategoryCount)*2; // 2 columns per question
						textCell = remainderContentCells[pos+1];
						imageCell = remainderContentCells[pos];
					}
					else 
					{
						textCell = contentCells[curPos+1];
						imageCell = contentCells[curPos];
					}
					textCell.setKeepOnPage(true);
					imageCell.setKeepOnPage(true);
					// The question text is followed by " : " and the comment in dark green when
					// comments exist.
					String textToPrint = rt.getQuestion();
					if (rt.hasComments())
					{
						textToPrint += " : ";
						textCell.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, textToPrint));
						PdfTextBlock comments = new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, rt.getComment()); 
						comments.setColour(PdfColour.DARK_GREEN);
						textCell.addText(comments);
					}
					else textCell.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, textToPrint));
					// The red note shows this facade's own action number, which starts at 1 and is
					// reused on the action pages.
					if (m_incRequiredToFix && rt.getRequiredToFix())
					{
						String actionStr = "(" + Integer.toString(seq) + ")  needs action";
						PdfTextBlock needsFixingBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, actionStr);
						needsFixingBlock.setColour(PdfColour.RED);
						textCell.addText(needsFixingBlock);
						ActionItem item = new ActionItem();
						item.question = rt.getQuestion() + " (" + rt.getSubheading() + ")";
						item.comment = rt.getComment();
						item.seq = seq;
						seq++;
						item.pageNum = m_pageNum;
						actionItems.add(item);
					}
					// Photos are shown as 70 by 90 thumbnails in the cell or, if not, noted with
					// the short sequence label and listed in the photo index.
					if (rt.hasPhotos())
					{
						if (m_incPhotosInComment)
						{
							for (ReviewPhoto rp: rt.getPhotos())
							{
								if (rp.getFile().exists())
								{
									PdfImage image = new PdfImage(rp.getFilename(), PdfPanel.Orientation.CENTRE, true, m_scaleImages?2:1);
									image.setKeepAspectRatio(true);
									image.setHeight(70);
									image.setWidth(90);
									textCell.addImage(image);
								}
							}
						}
						else
						{
							// Photo sets are registered in reading order, which gives the order of
							// the photo index.
							PhotoSet photos = new PhotoSet();
							String photoDesc = rf.getName() + " " + m_photoSeq + " " + Integer.toString(photoSet);
							photos.anchorStringDesc = photoDesc;
							photos.anchorBackStringDesc = "(" + rt.getQuestion() + ")";
							PdfTextBlock photoBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, m_photoSeqShort);
							photoBlock.setColour(PdfColour.BLUE);
							textCell.addText(photoBlock);
							photos.rt = rt;
							photos.rf = rf;
							photos.anchorStringDesc = photoDesc;
							m_photoSets.add(photos);
							photoSet++;
						}
					}
					// The status cell shows a box with a tick or cross; unset items with comments
					// and NA items get no image.
					switch (rt.getResponse())
					{
						case ReviewText.RESPONSE_UNSET:
							if (!rt.hasComments()) imageCell.addImage(m_imgEmptyBox);
							break;
						case ReviewText.RESPONSE_OK:
							imageCell.addImage(m_imgYesBox);
							break;
						case ReviewText.RESPONSE_NOTOK:
							imageCell.addImage(m_imgNoBox);
							break;
						default:
							break;
					}
					// Moves forward only when a slot was filled, keeping the slots packed without
					// gaps.
					curPos = curPos+2; // 2 cells per question
				}
			}
			rt = rta.next();
		}
		// The list is stored only if some item needed action; an empty list would print an empty
		// table.
		if (m_incRequiredToFix && actionItems.size() > 0) m_actionItems.put(rf.getName(), actionItems);
		return retVal;
	}
	
	/**
	 * Identifies what the print status of items in a category should be set to
	 * @param rf the Review Facade level to consider
	 * @param rt the Review Text for which we are considering printing
	 * @return a displayable response, counting the fields which need to be displayed
	 */
	private int condensedCategoryShouldBePrinted(ReviewFacade rf, ReviewText rt)
	{
		// Counts the items of rt's subheading and facade that take a slot: unset, OK and not-OK
		// answers always count, any other response only with comments or photos. It scans the
		// whole facade each time, so the cost grows with the number of subheadings times items.
		int retVal = 0;
		ReviewTextAdapter rta = new ReviewTextAdapter(rf.getReviewText(), new ReviewTextAdapter.ReviewTextSubheadingSort());
		ReviewText rti = rta.first();
		while (rti != null)
		{
			// Both the facade id and the subheading must match, so equal subheadings from other
			// facades aren't counted.
			if (rti.getRfId() == rt.getRfId() && rt.getSubheading().equals(rti.getSubheading()))
			{
				switch (rti.getResponse())
				{
					case ReviewText.RESPONSE_UNSET:
					case ReviewText.RESPONSE_OK:
					case ReviewText.RESPONSE_NOTOK:
						retVal++;
						break;
					default:
						if (rti.hasComments() || rti.hasPhotos()) retVal++;
						break;
				}
			}
			rti = rta.next();
		}
		return retVal;
	}

	/**
	 * Makes PDF tables for each Review Facade with a column for each category and associated items
	 * @param rf the Review Facade to extract text from
	 * @param tables the list of tables
	 * @return true if new text added
	 * @throws IOException
	 */
	private boolean addReviewTextStandard(ReviewFacade rf, List<PdfMatrix> tables) throws IOException
	{
		// Each offset array has one entry per cell in a row: two cells without the sequence
		// column, three with it.
		int[]widthsNoFix = new int[]{50,505};
		int[]widthsFix = new int[]{50,74,505};
		PdfMatrix table;
		// With required-to-fix on, every row gets a numbered first cell, including category and
		// tenant rows, which use an empty cell.
		if (m_incRequiredToFix)
		{
			table = new PdfMatrix();
			table.setAbsoluteOffsets(widthsFix);
		}
		else
		{
			table = new PdfMatrix();
			table.setAbsoluteOffsets(widthsNoFix);
			
		}
		// The first table is registered at once, so it keeps its place in the list even if later
		// photo tables follow it.
		tables.add(table);
		boolean retVal = false;
		ReviewTextAdapter rta = new ReviewTextAdapter(rf.getReviewText(), new ReviewTextAdapter.ReviewTextSubheadingSort());
		ReviewText rt = rta.first();
		String prevCategory = "";
		int photoSet = 1;
		PdfCell cell = new PdfCell();
		int seq = 1;
		List<ActionItem> actionItems = new ArrayList<ActionItem>(); // for action items box at end
		// Tracks whether a category heading has been printed, so the tenant box goes between
		// categories and after the last one, never before the first.
		boolean firstTenantBox = true;
		while (rt != null)
		{
			// A question is printed when answered OK or not OK, or when it has comments or photos;
			// unset and NA answers alone are skipped.
			if (rt.getResponse() == ReviewText.RESPONSE_OK || rt.getResponse() == ReviewText.RESPONSE_NOTOK || rt.hasComments() || rt.hasPhotos())
			{
				retVal = true;
				String curCategory = rt.getSubheading();
				PdfCell cell1 = new PdfCell();

				// A change of subheading closes the previous category with a tenant box, if
				// enabled, and opens a shaded heading row.
				if (!prevCategory.equals(curCategory))
				{
					/* add the tenant box when category changes (except for first category) */
					if (m_incTenant)
					{
						if (!firstTenantBox)
						{
							if (m_incRequiredToFix) table.addCell(cell);
							PdfCell cell2 = new PdfCell();
							cell2.setKeepOnPage(true);
							cell2.setBorder(PdfPanel.BORDER_BOX);
							cell2.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_tenantText + "\n\n"));
							table.addCell(cell2);
							table.addCell(cell);
						}
					}
					// Set even when the tenant box is turned off, since the closing tenant box
					// check below reads it too.
					firstTenantBox = false;
					if (m_incRequiredToFix) table.addCell(cell);
					cell1.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.CENTRE, curCategory));
					cell1.setBorder(PdfPanel.BORDER_BOX);
					cell1.setFill(PdfColour.LIGHT_GREY);
					table.addCell(cell1);
					table.addCell(cell);
					prevCategory = curCategory;
				}
				// The sequence number is shown only when required-to-fix is on, but seq rises for
				// every printed question either way.
				if (m_incRequiredToFix){
					PdfCell cell2 = new PdfCell();
					cell2.setBorder(PdfPanel.BORDER_BOX);
					cell2.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, Integer.toString(seq)));
					table.addCell(cell2);
				}
				// Counting happens after the number is printed, so the first question is 1.
				seq++;
				cell1 = new PdfCell();
				cell1.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, rt.getQuestion()));
				cell1.setBorder(PdfPanel.BORDER_BOX);
				cell1.setKeepOnPage(true);
				// The needs-fixing note and action item go only to questions flagged as required
				// to fix.
				if (m_incRequiredToFix && rt.getRequiredToFix())
				{
					PdfTextBlock needsFixingBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, m_strNeedsFixing);
					needsFixingBlock.setColour(PdfColour.RED);
					cell1.addText(needsFixingBlock);
					ActionItem item = new ActionItem();
					item.question = rt.getQuestion();
					item.comment = rt.getComment();
					item.seq = seq - 1; // the number printed against this question
					item.pageNum = m_pageNum;
					actionItems.add(item);
				}
				if (rt.hasComments())
				{
					String comment = rt.getComment();
					PdfTextBlock commentBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, "" + comment);
					commentBlock.setColour(PdfColour.DARK_GREEN);
					cell1.addText(commentBlock);
				}
				// Inline photos are handled after the row; otherwise a blue reference goes in the
				// question cell and the set is queued for the index.
				if (rt.hasPhotos() && !m_incPhotosInComment){
					PhotoSet photos = new PhotoSet();
					String photoDesc = rf.getName() + " " + m_photoSeq + " " + Integer.toString(photoSet);
					String photoLine = m_photoRef + " '" + photoDesc + "'";
					photos.anchorStringDesc = photoDesc;
					photos.anchorBackStringDesc = "(" + rt.getQuestion() + ")";
					PdfTextBlock photoBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, "" + photoLine);
					photoBlock.setColour(PdfColour.BLUE);
					cell1.addText(photoBlock);
					photos.rt = rt;
					photos.rf = rf;
					photos.anchorStringDesc = photoDesc;
					m_photoSets.add(photos);
					photoSet++;
				}
				table.addCell(cell1);

				/* now the result */
				PdfCell cell2 = new PdfCell();
				// Result cell: tick for OK, cross for not OK, the NA string for NA, and empty for
				// anything else.
				cell2.setBorder(PdfPanel.BORDER_BOX);
				if (rt.getResponse() == ReviewText.RESPONSE_OK)
				{
					if (m_imgYes != null)
					{
						cell2.addImage(m_imgYes);
					}
				}
				else if (rt.getResponse() == ReviewText.RESPONSE_NOTOK)
				{
					if (m_imgNo != null)
					{
						cell2.addImage(m_imgNo);
					}
				}
				else if (rt.getResponse() == ReviewText.RESPONSE_NA)
				{
					cell2.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, m_context.getResources().getString(R.string.strNa)));
				}
				table.addCell(cell2);
				// Inline photos are placed two per row in a separate photo table; a new main table
				// is then started so later questions come after the photos.
				if (rt.hasPhotos() && m_incPhotosInComment)
				{
					// Three or four cells per row: optional empty number cell, left photo, right
					// photo, empty trailing cell.
					int[]widthsPhotoNoFix = new int[]{50,272,505};
					int[]widthsPhotoFix = new int[]{50,74,284,505};
					int count = 0; // count of photos processed
					// The size never changes inside the loop; it ends only through the breaks once
					// every photo is used.
					while (rt.getPhotos().size() > 0)
					{
						PdfMatrix table1;
						if (m_incRequiredToFix)
						{
							table1 = new PdfMatrix();
							table1.setAbsoluteOffsets(widthsPhotoFix);
						}
						else
						{
							table1 = new PdfMatrix();
							table1.setAbsoluteOffsets(widthsPhotoNoFix);
						}
						// Each photo row is its own table, added in order after the question's
						// table.
						tables.add(table1);
						PdfCell cell3 = new PdfCell();
						cell3.setBorder(11);
						PdfCell cell4 = new PdfCell();
						cell4.setBorder(13);
						// cell3 and cell4 are added before they are filled, so the images added
						// later must end up in these same cell objects.
						if (m_incRequiredToFix) table1.addCell(cell);
						table1.addCell(cell3);
						table1.addCell(cell4);
						table1.addCell(cell);
						// Example: with 3 photos, the first pass places photos 0 and 1, and the
						// second places photo 2 and breaks because count equals 3.
						ReviewPhoto rpLhs = rt.getPhotos().get(count);
						count++;
						if (rpLhs.getFile().exists())
						{
							PdfImage imageLhs = new PdfImage(rpLhs.getFilename(), PdfPanel.Orientation.CENTRE, true, m_scaleImages?2:1);
							imageLhs.setKeepAspectRatio(true);
							imageLhs.setHeight(150);
							imageLhs.setWidth(200);
							cell3.addImage(imageLhs);
						}
						// A single photo, or the last of an odd number, leaves the right-hand cell
						// empty.
						if (count != rt.getPhotos().size()) // more photos to print
						{
							ReviewPhoto rpRhs = rt.getPhotos().get(count);
							count++;
							if (rpRhs.getFile().exists())
							{
								PdfImage imageRhs = new PdfImage(rpRhs.getFilename(), PdfPanel.Orientation.CENTRE, true, m_scaleImages?2:1);
								imageRhs.setKeepAspectRatio(true);
								imageRhs.setHeight(150);
								imageRhs.setWidth(200);
								cell4.addImage(imageRhs);
							}
							if (count == rt.getPhotos().size()) break;
						}
						else break;
					}
					// Rows after the photos go into this fresh table, keeping them below the
					// images.
					if (m_incRequiredToFix)
					{
						table = new PdfMatrix();
						table.setAbsoluteOffsets(widthsFix);
					}
					else
					{
						table = new PdfMatrix();
						table.setAbsoluteOffsets(widthsNoFix);
					}
					tables.add(table);					
				}
			}
			rt = rta.next();
		}
		/* add the tenant box at the end */
		if (m_incTenant)
		{
			// Closes the last category with a tenant box, but only when at least one category was
			// printed.
			if (!firstTenantBox)
			{
				if (m_incRequiredToFix) table.addCell(cell);
				PdfCell cell2 = new PdfCell();
				cell2.setKeepOnPage(true);
				cell2.setBorder(PdfPanel.BORDER_BOX);
				cell2.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, m_tenantText + "\n\n"));
				table.addCell(cell2);
				table.addCell(cell);
			}
		}
		// Action items are stored under the facade name for createDocFooter to print.
		if (m_incRequiredToFix && actionItems.size() > 0) m_actionItems.put(rf.getName(), actionItems);
		return retVal;
	}
	
	/**
	 * Progress Update reporting interface used to decouple UI from the generator class 
	 */
	public interface PDFTaskProgress{
		/**
		 * Receives values from 10 to 95 during generate; isCancelled is checked between stages,
		 * not inside them.
		 */
		public void progressUpdate(int percent);
		public boolean isCancelled();
	}
	
	/**
	 * Wrapper for details of a photo set associated with a Review Text item
	 */
	private class PhotoSet
	{
		/**
		 * Links a question and its facade to the labels printed in the table and repeated as the
		 * heading in the photo index.
		 */
		public ReviewText rt;
		public ReviewFacade rf;
		public String anchorStringDesc;
		public String anchorBackStringDesc;
	}
	
	/**
	 * One make-good line for the action pages: the question, optional comment, the sequence number
	 * shown in the facade table, and the page current when the table was built.
	 */
	private class ActionItem
	{ 
		String question;
		int seq;
		int pageNum;
		String comment;
	}
	
	
	/**
	 * Registered on the document in initialise; it decorates each new page and resets the per-page
	 * counters that the generator reads.
	 */
	private class OnPageChange implements PdfDocument.DocumentCallback
	{
		/**
		 * A 10-point font for the header and footer, smaller than any body text.
		 */
		private PdfFontType m_headerFont;
		
		public OnPageChange(){
			m_headerFont = new PdfFontType(10, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.NORMAL);
		}
		
		@Override
		public void onPageChange(PdfPage newPage, int pageNum) throws IOException, PdfException 
		{
			// The first page, which holds the title block, gets no header or footer.
			if (pageNum > 1){
				generateHeader(newPage, pageNum);
				generateFooter(newPage, pageNum);
			}
			// Reset for every page, including the first, and m_pageNum is taken by action items
			// built after this point.
			m_picturesSinceLastNewPage = 0;
			m_rfSinceLastNewPage = 0;
			m_pageNum = pageNum;
		}
		private void generateHeader(PdfPage page, int pageNum) throws IOException, PdfException
		{
			// Two 50/50 cells: the review title on the left and the page number on the right, both
			// underlined.
			PdfMatrix header = new PdfMatrix(new int[]{50,50});
			header.setTopMargin(10);
			header.setBottomMargin(70);
			header.setLeftMargin(40);
			header.setRightMargin(40);
			header.setWidth(PdfDocument.X);
			header.setLength(PdfDocument.Y);
			header.setYCoord(40);
			
			List<PdfPanel> pages = null;
			PdfPanel pagePanel = null;
			
			PdfCell appTag = new PdfCell();
			// Newlines are turned into spaces so a multi-line title stays on one header line.
			String modified = m_reviewTitle.replaceAll("\n", " ");
			appTag.addText(new PdfTextBlock(m_headerFont, PdfPanel.Orientation.LEFT, modified));
			appTag.setBorder(PdfPanel.BORDER_BOTTOM);
			header.addCell(appTag);
			
			PdfCell pagenumTag = new PdfCell();
			pagenumTag.setBorder(PdfPanel.BORDER_BOTTOM);
			pagenumTag.addText(new PdfTextBlock(m_headerFont, PdfPanel.Orientation.RIGHT, Integer.toString(pageNum)));
			header.addCell(pagenumTag);
			
			// Only the first panel of the matrix is copied into the page; its fonts are added
			// first so the raw content can refer to them.
			pages = header.getPanels();
			if (pages.size() > 0){
				pagePanel = pages.get(0);
				page.addFonts(pagePanel.getFonts());
				page.getPanel().addRaw(pagePanel.toString());
			}
		}
		
		private void generateFooter(PdfPage page, int pageNum) throws IOException, PdfException
		{
			int[] widths = new int[]{100};
			PdfMatrix footer = new PdfMatrix(widths);
			footer.setTopMargin(70);
			footer.setBottomMargin(10);
			footer.setLeftMargin(50);
			footer.setRightMargin(50);
			footer.setWidth(PdfDocument.X);
			footer.setLength(PdfDocument.Y);
			footer.setYCoord(792);
			
			List<PdfPanel> pages = null;
			PdfPanel pagePanel = null;
			
			// The footer holds the level 1 text without newlines, centred below a top border.
			PdfCell level1Cell = new PdfCell();
			level1Cell.addText(new PdfTextBlock(m_headerFont, PdfPanel.Orientation.CENTRE, m_level1NoCR));
			level1Cell.setBorder(PdfPanel.BORDER_TOP);
			footer.addCell(level1Cell);
			pages = footer.getPanels();
			if (pages.size() > 0){
				pagePanel = pages.get(0);
				page.addFonts(pagePanel.getFonts());
				page.getPanel().addRaw(pagePanel.toString());
			}
		}
	}
	
	/**
	 * Options for the optional first-page image: file path, size limits, alignment and placement
	 * passed to addImage.
	 */
	public static class SplashImage
	{
		public String filename;
		public int width;
		public int height;
		public PdfPanel.Orientation orientation;
		public PdfPanel.PanelPosition position;
	}
	
}

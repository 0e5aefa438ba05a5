/*
 * Builds a PDF report of a Review: a title page, then a summary of each area with result icons,
 * comments and inventory, then a picture index of the attached photos. generate() runs the steps
 * in a fixed order, reports progress from 10 to 95 percent and checks for cancellation between
 * steps. While the summary tables are built, every item with photos is recorded in m_photoSets,
 * and createPictureIndex later prints those photos, so the summary must run first. A page callback
 * draws the header and footer on pages after the first and resets the picture counter that the
 * index uses to break pages.
 */
package com.caltator.reviewwizard.app;

import android.content.Context;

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
import java.util.List;

public class SimplePDFReviewGenerator {

	/**
	 * The review being reported on; its levels, date and areas supply all the printed text.
	 */
	private Review				m_review;
	private Context 			m_context;
	private PDFTaskProgress		m_progress; 
	private String				m_filename;
	/**
	 * Selects the last PdfImage constructor argument: 2 when set, 1 otherwise.
	 */
	private boolean				m_scaleImages;
	/**
	 * When set, photos are drawn at 200x150 in two-column tables, four to a page; otherwise they
	 * are drawn one by one at 400x300, two to a page.
	 */
	private boolean				m_smallImages;	
	/**
	 * When set, each area with inventory entries gets an inventory table before its review text.
	 */
	private	boolean 			m_printInventory;
	
	// Document members for PDF generation 
	private PdfDocument			m_doc;
	/**
	 * Opened by initialise; generate closes it in its finally block whenever the run does not
	 * succeed.
	 */
	private FileOutputStream	m_out;
	private PdfFontType			m_normalFont;
	private PdfFontType			m_normalObliqueFont;
	private PdfFontType			m_normalBoldFont;
	private PdfFontType			m_mediumFont;
	private PdfFontType			m_mediumBoldFont;
	private PdfFontType			m_bigBoldFont;
	private PdfImage			m_imgYes;
	private PdfImage			m_imgNo;
	private String				m_photoRef;
	private String				m_photoIndex;
	private String				m_photoSeq;
	private String				m_inventoryPhotoSeq;
	private String				m_facadeIndex;
	/**
	 * Filled in report order by addInventory and addReviewText, then read by createPictureIndex to
	 * print each set's photos.
	 */
	private List<PhotoSet>		m_photoSets;
	/**
	 * Level 1 with line breaks turned into spaces, so the footer shows it on one line.
	 */
	private String				m_level1NoCR;
	/**
	 * Counts pictures added since the last page change; OnPageChange sets it back to zero.
	 */
	private int					m_picturesSinceLastNewPage;
	
	/**
	 * Ties one review text with photos to its area; anchorBackStringDesc holds the question
	 * printed above that text's photos in the picture index.
	 */
	private	class PhotoSet {
		String 				anchorStringDesc;
		String 				anchorBackStringDesc;
		ReviewFacade 		rf;
		ReviewText			rt;
	}

	/**
	 * Progress is given as a percentage; isCancelled is polled between generation steps and is not
	 * checked while a step is running.
	 */
	public interface PDFTaskProgress {
		public void progressUpdate(int progress);  
		public boolean isCancelled();
	};

	public SimplePDFReviewGenerator(Context context, 
									Review review, 
									PDFTaskProgress progress,
									boolean scaleImages, 
									boolean smallImages, 
									boolean printInventory) {
		m_context = context;
		m_review = review;
		m_progress = progress;
		m_photoSets = new ArrayList<PhotoSet>();
		m_scaleImages = scaleImages;
		m_smallImages = smallImages; 
		m_printInventory = printInventory;
	}
/**
 * generate - generates the PDF
 * @throws IOException 
 * @throws PdfException 
 *
 */
	public boolean generate() throws IOException, PdfException {
		// Set only after every step has run without cancellation and the document has been closed.
		boolean success = false;
		try {
			initialise();
			m_progress.progressUpdate(10);	
			if ((!m_progress.isCancelled())) {
				createDocHeader();
				m_progress.progressUpdate(15);
				if ((!m_progress.isCancelled())) {
					createContentPage();
					m_progress.progressUpdate(20);
					if ((!m_progress.isCancelled())) {
						createReviewTextByFacade();
						m_progress.progressUpdate(60);
						if ((!m_progress.isCancelled())) {
							createPictureIndex();
							m_progress.progressUpdate(90);
							if ((!m_progress.isCancelled())) {
								createDocFooter();
								if ((!m_progress.isCancelled())) {
									cleardown();
									m_progress.progressUpdate(95);
									success = true; 
								} // cleardown 
							} // createDocFooter
						} // createPictureIndex						
					} // createReviewTextByFacade
				} // createContentPage
			} // createDocHeader
		} finally {
			// A cancelled or failed run never reaches cleardown, so its file is closed here.
			if ((!success) && (m_out != null)) m_out.close();
		}
		return success;	
	}
	/**
	 * setFilename - setter for filename
	 * @param filename 
	 */
	public void setFilename (String filename) {
		m_filename = filename;
	}
	/**
	 * Must run after setFilename, because it opens the output file at once; it also prepares
	 * Helvetica fonts at 12, 16 and 24 points and the 16x16 yes and no icons.
	 */
	private void initialise() throws IOException, PdfException { 
		m_out = new FileOutputStream(m_filename);
		m_doc = new PdfDocument(m_out);
		// The callback is registered before open so that page changes from the start of the
		// document are seen.
		m_doc.setDocumentCallback(new OnPageChange());
		m_doc.open();
		m_normalFont = new PdfFontType(12, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.NORMAL);
		m_normalObliqueFont = new PdfFontType(12, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.ITALIC);
		m_normalBoldFont = new PdfFontType(12, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.BOLD);
		m_mediumFont = new PdfFontType(16, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.NORMAL);
		m_mediumBoldFont = new PdfFontType(16, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.BOLD);
		m_bigBoldFont = new PdfFontType(24, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.BOLD);
		m_imgYes = new PdfImage(m_context.getResources().getString(R.string.strDBPath) + "yes.jpg", PdfPanel.Orientation.CENTRE, false, 1);
		m_imgYes.setHeight(16);
		m_imgYes.setWidth(16);
		m_imgNo = new PdfImage(m_context.getResources().getString(R.string.strDBPath) + "no.jpg", PdfPanel.Orientation.CENTRE, false, 1);
		m_imgNo.setHeight(16);
		m_imgNo.setWidth(16);
		m_photoRef = m_context.getResources().getString(R.string.strHasPhotos);
		m_photoSeq = m_context.getResources().getString(R.string.strPhotoSeq);
		m_photoIndex = m_context.getResources().getString(R.string.strPhotoIndex);
		m_facadeIndex = m_context.getResources().getString(R.string.strSummary);
		// Built from the photo-sequence label followed by the inventory label in brackets and a
		// trailing space.
		m_inventoryPhotoSeq = m_photoSeq + " (" + 
								m_context.getResources().getString(R.string.strInventory) + ") "; 
		m_level1NoCR = m_review.getLevel1().replaceAll("\n"," ");
	}
	/**
	 * Seven blank lines push the title down the first page; the Level 3 lines appear only when
	 * Level 3 is non-null and not an empty string.
	 */
	private void createDocHeader() throws IOException, PdfException {
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.newLine();
		m_doc.addText(new PdfTextBlock(m_bigBoldFont, PdfPanel.Orientation.CENTRE, m_context.getResources().getString(R.string.app_name)));
		m_doc.newLine();
		m_doc.newLine();
		m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.CENTRE, m_review.getLevel1()));
		m_doc.newLine();
		m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, m_review.getLevel2()));
		m_doc.newLine();
		m_doc.newLine();
		m_doc.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.CENTRE, m_review.getDateString()));
		m_doc.newLine();
		m_doc.newLine();
		if ((m_review.getLevel3()!=null) && (!m_review.getLevel3().equals(""))) {
			String level3Heading = "(" + m_context.getResources().getString(R.string.strLevel3) + ")";
			m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, level3Heading));
			m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, m_review.getLevel3()));
		} 
		// Ends the title page so the summary begins on a page that gets a header and footer.
		m_doc.newPage();		
	}
	private void createContentPage() throws IOException, PdfException {
	}
	private void createPictureIndex() throws IOException, PdfException {
		// Without any photo sets there is no index page at all.
		if (m_photoSets.size() == 0) 
			return; // No photos to print - bomb out
		m_doc.newPage();
		m_doc.addText(new PdfTextBlock(m_mediumBoldFont, PdfPanel.Orientation.LEFT, m_photoIndex));
		int totalPhotoCount = 0;
	    for (PhotoSet p : m_photoSets) {
    		totalPhotoCount = totalPhotoCount + p.rt.getPhotos().size();
	    }
		// The index spreads 30 points of progress over all photos, starting from 60; with 6 photos
		// each drawn photo adds 5, ending at 90.
		float percentIncrease = 30f/totalPhotoCount;
		float curPercent = 60;
		int curCount = 0;
		int[] widths = { 50, 50 };
		for (PhotoSet p : m_photoSets) {
			PdfMatrix table = null;
			// The page break is checked only before each photo set: after 2 large or 4 small
			// pictures, the next set starts on a new page.
			if (((m_picturesSinceLastNewPage>1)&&(!m_smallImages))||
			   ((m_picturesSinceLastNewPage>3)&&(m_smallImages))){
				m_doc.newPage();
			}
			// add anchor string
			m_doc.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, p.anchorBackStringDesc));
	    	int photoCount = 1;
	    	for (ReviewPhoto rp : p.rt.getPhotos()) {
	    		File f = rp.getFile();
				// Photos whose file is missing are skipped and do not advance the progress.
				if (f.exists()) {
					// In small mode a fresh two-column table is started whenever none is open.
					if ((m_smallImages) && (table == null)) {
						table = new PdfMatrix(widths);
						curCount = 0;
					}
					PdfImage image = new PdfImage(rp.getFilename(), 
												  PdfPanel.Orientation.CENTRE, 
												  true, 
												  (m_scaleImages)?2:1);
					image.setKeepAspectRatio(true);
					if (m_smallImages) {
						image.setHeight(150);
						image.setWidth(200);
						PdfCell column = new PdfCell();
						column.addImage(image);
						table.addCell(column);
						curCount++;
					} else {
						image.setHeight(300);
						image.setWidth(400);
						m_doc.addImage(image);						
					}
					// A table is added as soon as its two cells are filled; for three photos the
					// first pair goes out here and the third is added after the loop.
					if ((m_smallImages) && (curCount>=2)) {
						m_doc.addMatrix(table);
						table = null;
					}
					if (m_smallImages) {
						m_picturesSinceLastNewPage++;
					} else 
						m_picturesSinceLastNewPage++;
					curPercent+=percentIncrease;
					m_progress.progressUpdate((int) curPercent);
				}				
	    	}
	    	// Adds a half-filled table left over from an odd number of drawn photos.
	    	if ((m_smallImages) && (table!=null)) m_doc.addMatrix(table);
			photoCount++;
		}	
	}
	private void createDocFooter() {
	}
/**
 * cleardown - closes the document
 * @throws PdfException 
 * @throws IOException 
 */
	private void cleardown() throws IOException, PdfException {
		m_doc.close();
		m_doc = null;
	}

/**
 * OnPageChange - implement callback interface and add app name to header
 */
	private class OnPageChange implements PdfDocument.DocumentCallback {
		
		private PdfFontType m_headerFont;
		private String m_appName;
		
		public OnPageChange() {
			// Header and footer text share this 10-point font.
			m_headerFont = new PdfFontType(10, PdfFontType.Glyph.HELVETICA, PdfFontType.Style.NORMAL);
			m_appName = m_context.getResources().getString(R.string.app_name);
		}
		@Override
		public void onPageChange(PdfPage page, int pageNum) throws IOException, PdfException {
			// Page 1, the title page, gets no header or footer.
			if (pageNum>1) {
				generateHeader(page, pageNum);
				generateFooter(page, pageNum);
			}
			// Reinit picture counter
			m_picturesSinceLastNewPage = 0;
		}
		/**
		 * Lays out a two-column strip with the app name on the left and the page number on the
		 * right, both underlined, at 40 points from the top.
		 */
		private void generateHeader(PdfPage page, int pageNum) throws IOException, PdfException{
			// Generate header
			int [] widths = { 50, 50 };
			PdfMatrix header = new PdfMatrix(widths);
			// set margins and coordinates of header
			header.setTopMargin(10);
			header.setBottomMargin(70);
			header.setLeftMargin(40);
			header.setRightMargin(40);
			header.setWidth(PdfDocument.X);
			header.setLength(PdfDocument.Y);
			header.setYCoord(40f);
			// app name and page number
			PdfCell appTag = new PdfCell();
			appTag.addText(new PdfTextBlock(m_headerFont, PdfPanel.Orientation.LEFT, m_appName));
			appTag.setBorder(PdfPanel.BORDER_BOTTOM);
			header.addCell(appTag);
			PdfCell pagenumTag = new PdfCell();
			pagenumTag.setBorder(PdfPanel.BORDER_BOTTOM);
			pagenumTag.addText(new PdfTextBlock(m_headerFont, PdfPanel.Orientation.RIGHT, Integer.toString(pageNum)));
			header.addCell(pagenumTag);
			// Add header to page
			List <PdfPanel> pages = header.getPanels();
			if (pages.size()>0) {
				// This shouldn't even be a list!
				PdfPanel pagePanel = pages.get(0);
				// The panel's fonts are registered with the page before its raw content is
				// appended.
				page.addFonts(pagePanel.getFonts());
				page.getPanel().addRaw(pagePanel.toString());
			}
		}
		/**
		 * Lays out one full-width cell with Level 1 centred under a top rule, at 792 points from
		 * the top.
		 */
		private void generateFooter(PdfPage page, int pageNum) throws IOException, PdfException{
			// Generate footer
			int [] widths = { 100 };
			PdfMatrix footer = new PdfMatrix(widths);
			// set margins and coordinates of footer
			footer.setTopMargin(70);
			footer.setBottomMargin(10);
			footer.setLeftMargin(50);
			footer.setRightMargin(50);
			footer.setWidth(PdfDocument.X);     // A4 default
			footer.setLength(PdfDocument.Y);    // A4 default 
			footer.setYCoord(792f);   // A4 default 
			// <Level1>
			PdfCell level1Cell = new PdfCell();
			level1Cell.addText(new PdfTextBlock(m_headerFont, PdfPanel.Orientation.CENTRE, m_level1NoCR));
			level1Cell.setBorder(PdfPanel.BORDER_TOP);
			footer.addCell(level1Cell);
			// Add footer to page
			List <PdfPanel> pages = footer.getPanels();
			if (pages.size()>0) {
				// This shouldn't even be a list!
				PdfPanel pagePanel = pages.get(0);
				page.addFonts(pagePanel.getFonts());
				page.getPanel().addRaw(pagePanel.toString());
			}
		}
	}
	/**
	 * Fills a four-column table: a header row reading Inventory, then one row per inventory text
	 * with its question, its comment and photo note or a blank, and empty outer columns. Every row
	 * adds exactly four cells so the columns stay aligned. Returns true if at least one inventory
	 * text was found.
	 */
	private boolean addInventory (ReviewFacade rf, PdfMatrix table) throws IOException {
		// table is a 4-column matrix
		PdfCell emptyCell = new PdfCell();
		int photoSet = 1;
		table.addCell(emptyCell);
		PdfCell headerCell = new PdfCell();
		headerCell.addText(new PdfTextBlock(m_normalBoldFont, 
											PdfPanel.Orientation.LEFT, 
											m_context.getResources().getString(R.string.strInventory)));
		table.addCell(headerCell);
		table.addCell(emptyCell);
		table.addCell(emptyCell);
		boolean retVal = false;
		ReviewTextAdapter rta = new ReviewTextAdapter(rf.getInventoryText(), 
				new ReviewTextAdapter.ReviewTextQuestionSort());
		for (ReviewText rt = rta.first(); rt != null; rt = rta.next()) {
			// Empty column 1 to push details of the right
			table.addCell(emptyCell);
			retVal = true;
			PdfCell invName = new PdfCell();
			invName.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.LEFT, rt.getQuestion()));
			table.addCell(invName);			
			// If comments, print comments, photo & photoref together
			if ((rt.hasComments()) || (rt.hasPhotos())) {
				PdfCell commentCell = new PdfCell();
				PdfTextBlock commentBlock;
				commentBlock=new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, rt.getComment());
				commentBlock.setColour(PdfColour.DARK_GREEN);
				commentCell.addText(commentBlock);
				table.addCell(commentCell);
				// Records the text as a photo set and adds the blue photo note under the comment.
				if (rt.hasPhotos()) {
					PhotoSet photos = new PhotoSet ();
					photoSet++;
					PdfTextBlock photoBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, m_photoRef);
					photoBlock.setColour(PdfColour.BLUE);
					commentCell.addText(photoBlock);
					photos.anchorBackStringDesc = 
							rt.getQuestion();
					photos.rt = rt;
					photos.rf = rf;
					m_photoSets.add(photos);
					}				
			} else {
				// Empty column
				table.addCell(emptyCell);
			}
			// Empty column 4 to help push everything (even partial responses) to the right
			table.addCell(emptyCell);
		} // end rt loop
		return retVal;
	}
	/**
	 * The areas share progress from 30 to 60 percent; with 3 areas each adds 10, giving 40, 50 and
	 * 60.
	 */
	private void createReviewTextByFacade() throws IOException, PdfException{
		m_doc.addText(new PdfTextBlock(m_mediumBoldFont, PdfPanel.Orientation.LEFT, m_facadeIndex));
		m_doc.newLine();
		//add facades
		if (m_review.getReviewFacades().size()!=0){
			float curPercent = 30;
			float percentIncrease = 30f/m_review.getReviewFacades().size();
			int count = 1;
			for (ReviewFacade facade : m_review.getReviewFacades()){
				// count only grows for areas that printed something, so the blank line before a
				// heading is skipped just for the first printed area.
				if (generateFacade(facade, count)) count++;
				curPercent+=percentIncrease;
				m_progress.progressUpdate(Math.round(curPercent));
			}
		}
	}
	/**
	 * Builds the inventory table first, so its photo sets come before the area's review-text photo
	 * sets in the picture index. Returns true when either table has content; only then are the
	 * area name and its tables added.
	 */
	private boolean generateFacade(ReviewFacade rf, int count) throws IOException, PdfException {
		boolean addInventory = false;
		int priorSize = m_photoSets.size();
		PdfMatrix inventory = null;
		if ((m_printInventory) && (rf.getInventory().size()>0)) {
			addInventory = true;
			inventory = new PdfMatrix( new int [] {5, 40, 50, 5} );
			addInventory(rf, inventory);
		}
		int postSize = m_photoSets.size();
		// Category, question and result columns at 25, 65 and 10 percent.
		PdfMatrix table = new PdfMatrix( new int [] {25, 65, 10} );
		boolean addText = addReviewText(rf, table, postSize-priorSize+1);
		// An area that prints anything is headed by its name, after a new line from the second one on.
		if (addText || addInventory) {
			if (count > 1) m_doc.newLine();
			m_doc.addText(new PdfTextBlock(m_mediumFont, PdfPanel.Orientation.LEFT, rf.getName()));
		}
		if (addInventory) m_doc.addMatrix(inventory);
		if (addText) {
			m_doc.addMatrix(table);
		}
		return (addText || addInventory); 
	}
	/**
	 * Walks the area's review texts sorted by subheading and adds a three-cell row for each that
	 * has a yes or no response, comments or photos; texts with only a not-applicable response or
	 * none are left out. Returns true if any row was added.
	 */
	private boolean addReviewText(ReviewFacade rf, PdfMatrix table, int photoSet) throws IOException 
	{
		boolean retVal = false;
		ReviewTextAdapter rta = new ReviewTextAdapter(rf.getReviewText(), 
				new ReviewTextAdapter.ReviewTextSubheadingSort());
		ReviewText rt = rta.first();
		String prevCategory = "";
		PdfCell emptyCell =  new PdfCell();
		while (rt != null) {
			// Iterate over section
			if ((rt.getResponse()==ReviewText.RESPONSE_OK)||(rt.getResponse()==ReviewText.RESPONSE_NOTOK) ||
					(rt.hasComments()) || (rt.hasPhotos())) { 
				retVal = true; // we found something!
				String curCategory = rt.getSubheading();
				// Category column for the minute
				PdfCell categoryCell = new PdfCell();
				// If we are changing category, print out the new category in the next cell, bold
				if (!prevCategory.equals(curCategory)) {
					// empty cells
					table.addCell(emptyCell);
					table.addCell(emptyCell);
					table.addCell(emptyCell);
					categoryCell.addText(new PdfTextBlock(m_normalBoldFont, PdfPanel.Orientation.LEFT, curCategory));
					categoryCell.setBorder(PdfPanel.BORDER_BOX);
					prevCategory = curCategory;
				}
				// Then print out the review text/question
				// Add category cell here - this may have been empty
				table.addCell(categoryCell);
				// Question cell
				PdfCell questionCell =  new PdfCell();
				questionCell.addText(new PdfTextBlock(m_normalFont, 
						PdfPanel.Orientation.LEFT, 
						rt.getQuestion()));
				questionCell.setBorder(PdfPanel.BORDER_BOX);			
				if(rt.hasComments()){
					String comment = rt.getComment();
					PdfTextBlock commentBlock;
					commentBlock=new PdfTextBlock(	m_normalObliqueFont, 
													PdfPanel.Orientation.LEFT,
													"" + comment);
					commentBlock.setColour(PdfColour.DARK_GREEN);
					questionCell.addText(commentBlock);
				}
				// if photos exist, enter back reference to be used in photo record
				if(rt.hasPhotos()){
					PhotoSet photos = new PhotoSet ();
					PdfTextBlock photoBlock = new PdfTextBlock(m_normalObliqueFont, PdfPanel.Orientation.LEFT, "" + m_photoRef);
					photoBlock.setColour(PdfColour.BLUE);
					questionCell.addText(photoBlock);
					photos.rt = rt;
					photos.rf = rf;
					photos.anchorBackStringDesc = 
							rt.getQuestion();
					m_photoSets.add(photos);
					photoSet++;
				}
				table.addCell(questionCell);
				// Result cell
				PdfCell resultCell = new PdfCell();
				resultCell.setBorder(PdfPanel.BORDER_BOX);
				// Yes and no are drawn as icons; the not-applicable text is reached only when such
				// an item also has comments or photos.
				if(rt.getResponse()==ReviewText.RESPONSE_OK) //Yes
				{
					if (m_imgYes!=null) resultCell.addImage(m_imgYes);
				}
				else if (rt.getResponse()==ReviewText.RESPONSE_NOTOK) //No
				{
					if (m_imgNo!=null) resultCell.addImage(m_imgNo);
				}
				else if(rt.getResponse()==ReviewText.RESPONSE_NA)
				{
					resultCell.addText(new PdfTextBlock(m_normalFont, PdfPanel.Orientation.CENTRE, m_context.getResources().getString(R.string.strNa)));
				}
				table.addCell(resultCell);
			} // end if
			rt = rta.next();
		} // end rt loop
		return retVal;
	}		
}

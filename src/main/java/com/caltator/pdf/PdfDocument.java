/*
 * Writes a PDF to an output stream in one forward pass. m_currBytes counts the bytes written so
 * far, and each object's offset goes into the xref table just before the object is encoded. The
 * constructor resets the id counter and builds the catalog and three fonts, and open() writes them
 * after the header and starts the first page. Content then goes to the current page's panel, and
 * addPage writes out a full page and starts the next. close() writes the last page, page summary,
 * xref and trailer and closes the stream, so it comes once and last.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

public class PdfDocument  {
    /**
     * Page size in points, the A4 sheet of 595 by 842.
     */
    public static final int X = 595;
    public static final int Y = 842;

    private static final int MARGIN_TOP = 70;
    private static final int MARGIN_BOTTOM = 70;
    private static final int MARGIN_LEFT = 50;
    private static final int MARGIN_RIGHT = 50;

    /**
     * Called with the outgoing page and its 1-based number just before that page is written, so
     * anything it adds to the page is still included.
     */
    public interface DocumentCallback  {
        void onPageChange(PdfPage page, int pageNo) throws IOException, PdfException;
    }

    private OutputStream m_os;
    private PdfXRef m_xref;
    private DocumentCallback m_callback;
    private PdfPage m_currPage;
    private int m_currBytes;
    private PdfPageSummary m_pageSummary;
    private PdfFont m_helv;
    private PdfFont m_helvBold;
    private PdfFont m_helvOblique;
    private FontFactoryImpl m_fontFactory;
    private PdfCatalog m_catalog;
    private int m_pageCount;
    private PdfImageRegistry m_images;

    public PdfDocument(OutputStream os) {
        // Ids 1 to 5 are fixed, so the static counter must restart at 6 for each new document
        // before any page or image takes an id.
        PdfCatalog.resetId();

        m_os = os;
        m_xref = new PdfXRef();
        m_pageSummary = new PdfPageSummary(PdfCatalog.PAGE_ID);
        // The resource names F1, F4 and F5 match what PdfFontType.getFontDef returns for normal,
        // bold and italic Helvetica.
        m_helv = new PdfFont(PdfCatalog.HELVETICA_FONT_ID, "Helvetica", "F1");
        m_helvBold = new PdfFont(PdfCatalog.HELVETICA_BOLD_FONT_ID, "Helvetica-Bold", "F4");
        m_helvOblique = new PdfFont(PdfCatalog.HELVETICA_OBLIQUE_FONT_ID, "Helvetica-Oblique", "F5");

        m_fontFactory = new FontFactoryImpl();
        m_catalog = new PdfCatalog(PdfCatalog.CATALOG_ID, PdfCatalog.PAGE_ID);
        m_pageCount = 1;
        m_images = new DocumentImageRegistry();
        PdfPanel.registerImageFactory(m_images);
    }

    public void open() throws IOException, PdfException {
        PdfHeader header = new PdfHeader();

        m_currBytes = header.encode(m_os);

        // Each offset is taken before encoding because the xref entry must point at the object's
        // first byte; encode returns the number it wrote, which moves the offset on.
        m_xref.addObj(m_catalog.getObjId(), m_currBytes);
        m_currBytes += m_catalog.encode(m_os);

        m_xref.addObj(m_helv.getObjId(), m_currBytes);
        m_currBytes += m_helv.encode(m_os);

        m_xref.addObj(m_helvBold.getObjId(), m_currBytes);
        m_currBytes += m_helvBold.encode(m_os);

        m_xref.addObj(m_helvOblique.getObjId(), m_currBytes);
        m_currBytes += m_helvOblique.encode(m_os);

        addPage();
    }

    public void setDocumentCallback(DocumentCallback callback) {
        m_callback = callback;
    }

    public void close() throws IOException, PdfException {
        if (m_callback != null)  {
            m_callback.onPageChange(m_currPage, m_pageCount);
        }

        // Fonts and images used on the panel are copied into the page before it is encoded, so the
        // page's resources list them.
        m_currPage.addFonts(m_currPage.getPanel().getFonts());
        m_currPage.addImages(m_currPage.getPanel().getImageRefs());
        m_xref.addObj(m_currPage.getObjId(), m_currBytes);
        m_currBytes += m_currPage.encode(m_os);

            PdfStream stream = m_currPage.getStream();
        m_xref.addObj(stream.getObjId(), m_currBytes);
        m_currBytes += stream.encode(m_os);

        m_pageSummary.setPageCount(m_pageCount);
        m_xref.addObj(m_pageSummary.getObjId(), m_currBytes);
        m_currBytes += m_pageSummary.encode(m_os);

        // The table's start offset is saved before the table is written, since the trailer must
        // point at where it begins.
        int xrefOffset = m_currBytes;
        m_currBytes += m_xref.encode(m_os);

        // getId here returns the next unused id, one past the highest object number given out.
        PdfTrailer trailer = new PdfTrailer(PdfCatalog.getId(), PdfCatalog.CATALOG_ID, xrefOffset);
        trailer.encode(m_os);

        m_os.flush();
        m_os.close();
    }

    public void addText(PdfTextBlock block) throws IOException, PdfException {
        // A non-null result means the block did not fit; the same block is passed again on each
        // new page until the panel returns null.
        PdfTextBlock retVal = m_currPage.getPanel().addText(block);

        while (retVal != null)  {
            addPage();

            retVal = m_currPage.getPanel().addText(block);
        }
    }

    public void add(PdfContent content) throws IOException, PdfException {
        if (content instanceof PdfTextBlock) {
            addText((PdfTextBlock) content);
        }  else if (content instanceof PdfImage)  {
            addImage((PdfImage)content);
        }
    }

    public void addMatrix(PdfMatrix matrix) throws IOException, PdfException {
        matrix.setWidth(X);
        matrix.setLength(Y);
        matrix.setTopMargin(MARGIN_TOP);
        matrix.setLeftMargin(MARGIN_LEFT);
        matrix.setRightMargin(MARGIN_RIGHT);
        matrix.setBottomMargin(MARGIN_BOTTOM);
        // The matrix starts where the current page's content has reached, and each panel it
        // returns is appended as raw content; a completed panel forces a new page so the next
        // panel starts on a fresh one.
        matrix.setYCoord(m_currPage.getPanel().getCurrY());

        List<PdfPanel> pages = matrix.getPanels();

        for (PdfPanel panel : pages) {
            m_currPage.getPanel().addRaw(panel.toString());
            m_currPage.getPanel().setCurrY(panel.getCurrY());
            m_currPage.addFonts(panel.getFonts());
            m_currPage.addImages(panel.getImageRefs());

            if (panel.isCompleted())  {
                addPage();
            }
        }
    }

    public void addImage(PdfImage image) throws PdfException, IOException {
        // the image must be added to the registry first - the registry writes it out and closes the bitmap
        m_images.get(image);

        PdfImage retVal = m_currPage.getPanel().addImage(image);

        // Only one retry on a new page: an image that fails there too cannot fit any page, so it
        // raises PdfException.
        if (retVal != null)  {
            addPage();

            retVal = m_currPage.getPanel().addImage(image);

            if (retVal != null) {
                throw new PdfException("Image could not fit on the page - " + image.getFilename());
            }
        }
    }

    public void addImage(PdfImage image, PdfPanel.PanelPosition position, boolean forceOnPage) throws PdfException, IOException {
        m_images.get(image);

        PdfImage retVal = m_currPage.getPanel().addImage(image, position, forceOnPage);

        if (retVal != null)  {
            throw new PdfException("Image could not fit on the page - " + image.getFilename());
        }
    }

    public void newPage() throws IOException, PdfException {
        addPage();
    }

    public void newLine() throws IOException, PdfException {
        // newline returns false when no line is left on the page.
        if (!m_currPage.newline())  {
            addPage();
        }
    }

    private void addPage() throws IOException, PdfException {
        // Skipped when no page exists yet, as on the call from open(); otherwise the outgoing page
        // is finished in the same order as in close(): callback, resources, page, stream.
        if (m_currPage != null)  {
            if (m_callback != null) {
                m_callback.onPageChange(m_currPage, m_pageCount);
            }

            m_currPage.addFonts(m_currPage.getPanel().getFonts());
            m_currPage.addImages(m_currPage.getPanel().getImageRefs());
            m_xref.addObj(m_currPage.getObjId(), m_currBytes);
            m_currBytes += m_currPage.encode(m_os);

            PdfStream stream = m_currPage.getStream();
            m_xref.addObj(stream.getObjId(), m_currBytes);
            m_currBytes += stream.encode(m_os);

            // m_pageCount starts at 1 and grows once per page written, so it holds the number of
            // the page being filled.
            m_pageCount++;
        }

        int pageId = PdfCatalog.getId();
        m_currPage = new PdfPage(X, Y, MARGIN_LEFT, MARGIN_RIGHT, MARGIN_TOP, MARGIN_BOTTOM, pageId, PdfCatalog.PAGE_ID, m_fontFactory);

        m_pageSummary.addPage(pageId);
    }

    private class DocumentImageRegistry extends PdfImageRegistry  {

        /**
         * When getRef finds no entry, the image is opened, written at once as an XObject between
         * page objects, closed and registered with its id and pixel size; otherwise the existing
         * node is returned and nothing is written.
         */
        public ImageNode get(PdfImage image) throws IOException, PdfException {
            ImageNode retVal = getRef(image);

            if (retVal == null)  {
                try {
                    image.open();
                } catch (OutOfMemoryError e)  {
                    // If decoding runs out of memory, one retry is made after setting scale factor
                    // 4.
                    image.setScaleFactor(4);
                    image.open();
                }

                if (image.getBitmap() == null)  {
                    throw new PdfException("Could not open bitmap image - " + image.getFilename());
                }

                // The size is read before close(), which releases the bitmap.
                int height = image.getBitmap().getHeight();
                int width = image.getBitmap().getWidth();

                PdfImageXObject xobject = new PdfImageXObject(image, PdfCatalog.getId());

                m_xref.addObj(xobject.getObjId(), m_currBytes);
                m_currBytes += xobject.encode(m_os);

                image.close();

                retVal = addEntry(image, xobject.getObjId());
                retVal.height = height;
                retVal.width = width;
            }

            return retVal;
        }
    }

    /**
     * Maps a font type to one of the three shared PdfFont objects and returns null for any other
     * combination.
     */
    private class FontFactoryImpl implements PdfFontType.FontFactory  {

        public PdfFont getFont(PdfFontType fontType) {
            if (fontType.getGlyph()  == PdfFontType.Glyph.HELVETICA)  {
                if (fontType.getStyle() == PdfFontType.Style.NORMAL)  {
                    return m_helv;
                }  else if (fontType.getStyle() == PdfFontType.Style.BOLD) {
                    return m_helvBold;
                } else if (fontType.getStyle() == PdfFontType.Style.ITALIC)  {
                    return m_helvOblique;
                }
            }

            return null;
        }
    }

    public static int getMaximumWidth() {
        // A throwaway panel with the document's page geometry, its fourth argument being 595 - 50
        // - 50 = 495, reports the usable size without needing a document.
        PdfPanel panel = new PdfPanel(X, Y, MARGIN_LEFT, X - MARGIN_LEFT - MARGIN_RIGHT, MARGIN_TOP, MARGIN_BOTTOM);
        return panel.getMaximumWidth();
    }

    public static int getMaximumHeight() {
        PdfPanel panel = new PdfPanel(X, Y, MARGIN_LEFT, X - MARGIN_LEFT - MARGIN_RIGHT, MARGIN_TOP, MARGIN_BOTTOM);
        return panel.getMaximumHeight();
    }
}

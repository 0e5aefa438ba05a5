/*
 * Holds a table cell's text blocks and images together with its fill colour, border style and
 * keep-on-page flag.
 */
package com.caltator.pdf;

import java.util.ArrayList;
import java.util.List;

public class PdfCell {
    private int m_borderStyle;
    private PdfColour m_fill;
    private List<PdfContent> m_content = new ArrayList<>();
    private boolean m_keepOnPage;

    public PdfCell()  {
    }

    public PdfCell(PdfTextBlock block)  {
        m_content.add(block);
    }

    /**
     * Builds a new cell with fresh text blocks and images rebuilt from their getters, so edits to
     * the copy's content don't reach this cell's blocks, while the fill colour object itself is
     * shared. Content that is neither a PdfTextBlock nor a PdfImage is not carried into the copy.
     */
    public PdfCell clone()  {
        PdfCell retVal = new PdfCell();

        retVal.m_keepOnPage = m_keepOnPage;
        retVal.m_fill = m_fill;

        for (PdfContent content : m_content)  {
            if (content instanceof  PdfTextBlock) {
                PdfTextBlock block = (PdfTextBlock)content;
                // The text comes from toString() and the colour is set separately, since the
                // constructor takes only font, orientation and text.
                PdfTextBlock newBlock = new PdfTextBlock(block.getFont(), block.getOrientation(), block.toString());
                newBlock.setColour(block.getColour());

                retVal.m_content.add(newBlock);
            }  else if (content instanceof PdfImage)  {
                PdfImage image = (PdfImage)content;
                PdfImage newImage = new PdfImage(image.getFilename(), image.getOrientation(), image.getForceToLandscape(), image.getScaleFactor());

                newImage.setHeight(image.getHeight());
                newImage.setWidth(image.getWidth());
                newImage.setForceToFit(image.getForceToFit());
                newImage.setKeepAspectRatio(image.getKeepAspectRatio());

                retVal.m_content.add(newImage);
            }
        }

        retVal.m_borderStyle = m_borderStyle;

        return retVal;
    }

    public void addText(PdfTextBlock block) {
        m_content.add(block);
    }

    public void addImage(PdfImage image)  {
        m_content.add(image);
    }

    public void clearText() {
        m_content.clear();
    }

    public void setFill(PdfColour fill) {
       m_fill = fill;
    }

    public PdfColour getFill()  {
        return m_fill;
    }

    public void setBorder(int borderStyle) {
        m_borderStyle = borderStyle;
    }

    public int getBorder() {
        return m_borderStyle;
    }

    /**
     * Returns the live list, so callers that add or remove entries change this cell.
     */
    public List<PdfContent> getContent()  {
        return m_content;
    }

    public boolean getKeepOnPage()  {
        return m_keepOnPage;
    }

    public void setKeepOnPage(boolean keepOnPage) {
        m_keepOnPage = keepOnPage;
    }
}

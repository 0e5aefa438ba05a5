package com.caltator.pdf;

/**
 * A data structure to encode the information for a (potentially) multi-line block of text for a page.
 * The text can be split over multiple lines, but only a single font can be used.<br /><br />
 * The orientation determines whether the text is aligned to the left, centre or right side of the panel.
 * @see PdfContent
 */
public class PdfTextBlock extends PdfContent
{
	/**
	 * May be null. PdfPanel treats null contents as fully consumed, and PdfPanel may replace this
	 * with the unplaced remainder.
	 */
	private String m_text;
	private PdfFontType m_font;
	private PdfColour m_colour;
	private PdfPanel.Orientation m_orientation;
	
	//
	// constructors
	//
	public PdfTextBlock(PdfFontType font, PdfPanel.Orientation orientation)
	{
		m_font = font;
		m_orientation = orientation;
	}

	public PdfTextBlock(PdfFontType font, PdfPanel.Orientation orientation, String text)
	{
		m_font = font;
		m_orientation = orientation;
		m_text = text;
	}

	/**
	 * Leaves the orientation null, which the text placement treats as left-aligned.
	 */
	public PdfTextBlock(PdfFontType font)
	{
		m_font = font;
	}
	
	//
	// api
	//

	/**
	 * Sets the contents of the PdfTextBlock
	 * @param text
	 */
	public void setText(String text)
	{
		m_text = text;
	}
	
	/**
	 * Determines the block's font colour.
	 * @param colour
	 */
	public void setColour(PdfColour colour)
	{
		m_colour = colour;
	}
	
	public PdfColour getColour()
	{
		return m_colour;
	}
	
	public PdfFontType getFont()
	{
		return m_font;
	}
	
	public PdfPanel.Orientation getOrientation()
	{
		return m_orientation;
	}
	
	@Override
	public String toString()
	{
		// Returns the raw text, which may be null; PdfPanel reads the block's contents through
		// this.
		return m_text;
	}
}

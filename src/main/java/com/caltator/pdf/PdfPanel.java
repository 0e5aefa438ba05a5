package com.caltator.pdf;

import java.io.IOException;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

/**
 * Representation of a panel from a PDF page.<br / >
 * A panel is a padded region of a page containing text and pictures.
 */
public class PdfPanel
{
	// Border styles for the panel
	public static final int BORDER_TOP = 1;
	/**
	 * Border flags are single bits so they can be OR-ed into one mask for setBorder; BORDER_BOX is
	 * 1 + 2 + 4 + 8 = 15, all four sides.
	 */
	public static final int BORDER_LEFT = 2;
	public static final int BORDER_RIGHT = 4;
	public static final int BORDER_BOTTOM = 8;
	public static final int BORDER_BOX = BORDER_TOP + BORDER_LEFT + BORDER_RIGHT + BORDER_BOTTOM;
	
	// Options for the vertical position of a panel
	public enum PanelPosition {TOP, MIDDLE, BOTTOM};
	// Options for the positioning of an Image
	public enum Orientation {LEFT, RIGHT, CENTRE};

	// Padding inside the panel edges, applied to text and images
	private static final int PADDING = 3;

	/**
	 * Shared by every panel and must be set through registerImageFactory before either addImage
	 * runs, or the registry lookup throws a NullPointerException.
	 */
	private static PdfImageRegistry s_registry;
	
	private PdfColour m_fill;
	
	private int m_docWidth;
	private int m_docLength;

	/**
	 * Layout values are measured down from the top of the page. m_rightBorder is a width relative
	 * to m_leftCoord, and m_bottomBorder is a margin up from the page bottom.
	 */
	private int m_leftCoord;
	private int m_rightBorder;
	private int m_topCoord;
	private int m_bottomBorder;
	
	private float m_currX;
	private float m_currY;
	private float m_currYOnStartup;

	private boolean m_hasText;
	private boolean m_hasRawText;
	private int m_fontSize;
	private int m_firstFontSize;
	
	private StringBuilder m_stream;
	private StringBuilder m_rawStream;
	
	private boolean m_filled;
	private int m_borderStyle;
	
	private Map<String, PdfFontType> m_fonts;
	private Map<String, PdfImageRegistry.ImageNode> m_images;
	
	//
	// constructor
	//
	public PdfPanel(int docWidth, int docLength, int leftCoord, int rightBorder, int topCoord, int bottomBorder)
	{
		m_docWidth = docWidth;
		m_docLength = docLength;

		m_leftCoord = leftCoord;
		m_rightBorder = rightBorder;
		m_topCoord = topCoord;
		m_bottomBorder = bottomBorder;
		
		// The cursor starts one padding inside the top-left corner. The saved start Y lets
		// getInternalCurrY tell whether anything has moved it yet.
		m_currX = leftCoord + PADDING;
		m_currY = m_topCoord + PADDING;
		m_currYOnStartup = m_currY;
		
		m_hasText = false;
		m_hasRawText = false;
		m_fontSize = 12;
		// The private addText only replaces m_firstFontSize when it is 0, so this default of 12
		// stays unless a caller sets 0 first.
		m_firstFontSize = 12;
		
		m_stream = new StringBuilder();
		m_rawStream = new StringBuilder();
		m_filled = false;

		m_fonts = new TreeMap<String, PdfFontType>();
		m_images = new TreeMap<String, PdfImageRegistry.ImageNode>();
	}
	
	public float getCurrX()
	{
		return m_currX;
	}
	
	public float getCurrY()
	{
		return getInternalCurrY();
	}
	
	public void setFirstFontSize(int size)
	{
		m_firstFontSize = size;
	}
	
	public int getFirstFontSize()
	{
		return m_firstFontSize;
	}
	
	public void setCurrX(float x)
	{
		m_currX = x;
	}
	
	public void setCurrY(float y)
	{
		m_currY = y;
	}

	public boolean hasContent()
	{
		return m_hasText || m_hasRawText;
	}

	/**
	 * Adds content (<em>text</em> or an <em>image</em>) to the panel.
	 * The content can be of two types:
	 * <ol>
	 *   <li><code>PdfTextBlock</code> &ndash; a complex text object</li>
	 *   <li><code>PdfImage</code> &ndash; an image object</li>
	 * </ol>
	 * Any other content is ignored and <code>null</code> is returned.
	 * @param content
	 * @return
	 * @throws PdfException
	 * @throws IOException
	 */
	public PdfContent add(PdfContent content) throws PdfException, IOException
	{
		// Returns whatever could not be placed, or null once the content is fully used; a caller
		// should keep re-adding the returned piece to a new panel.
		return (content instanceof PdfTextBlock) ? addText((PdfTextBlock)content) : 
			(content instanceof PdfImage) ? addImage((PdfImage)content) : null;
	}

	/**
	 * Tmp code
	 * @param colour
	 */
	public void setFill(PdfColour colour)
	{
		m_fill = colour;
	}
	
	/**
	 * An internal method that adds an image to the <code>PdfPanel</code>.<br>
	 * <br>
	 * Images are looked up in the registered image registry, then drawn at the current position.
	 * They can be scaled to fit, so long as the image has force to fit set to true.<br>
	 * <br>
	 * @param image
	 * @return
	 * @throws PdfException
	 * @throws IOException
	 */
	public PdfImage addImage(PdfImage image) throws PdfException, IOException
	{
		// get the image out of the registry
		PdfImageRegistry.ImageNode node = s_registry.get(image);

		int height;
		int width;
		
		// The getter for the Height and width properties take the scaling ratio into consideration
		height = image.getKeepAspectRatio() ? image.getScaledHeight(node) : image.getHeight();
		width = image.getKeepAspectRatio() ? image.getScaledWidth(node) : image.getWidth();

		// If the image won't fit at the current position, it is flagged to be forced to fit
		// and returned so it can be added again.
		if(height + m_currY + PADDING > m_docLength - m_bottomBorder && !image.getForceToFit())
		{
			image.setForceToFit(true);
		}
		else if(width + m_currX + PADDING > m_leftCoord + m_rightBorder && !image.getForceToFit())
		{
			image.setForceToFit(true);
		}
		else // it will fit
		{
			// If we've set force to fit (i.e. even if we can't fit more than one sentence
			// on, and the image exceeds our bounds, we scale it down, for proofing purposes.
			if(image.getForceToFit() && (height > getMaximumHeight() || width > getMaximumWidth()))
			{
				image.rescaleToFit(node, getMaximumHeight(), getMaximumWidth());
				height = image.getHeight();
				width = image.getWidth();
			}
			
			// Images are keyed by ref, so adding the same image twice registers it once.
			m_images.put(node.ref, node); // on add we also save the image for use later
			
			// Emits "q w 0 0 h x y cm /ref Do Q". The cm matrix stretches the unit image to width
			// by height at (x, y), and q/Q keep that matrix from affecting later drawing.
			m_rawStream.append("q "); // add the enhanced graphics mode.
			m_rawStream.append(width);
			m_rawStream.append(" 0 0 ");
			m_rawStream.append(height);
			m_rawStream.append(" ");
			
			// assign the orientation with the image
			if(image.getOrientation() == PdfPanel.Orientation.LEFT)
			{
				m_rawStream.append(m_currX);
			}
			else if(image.getOrientation() == PdfPanel.Orientation.CENTRE)
			{
				// Centred x, with integer division: leftCoord 50, rightBorder 200, width 100 gives
				// 50 + (200 + 6 - 100) / 2 = 103.
				m_rawStream.append(m_leftCoord + ((m_rightBorder + (PADDING * 2) - width) / 2));
			}
			else if(image.getOrientation() == PdfPanel.Orientation.RIGHT)
			{
				// Right-aligned x: 50 + 200 - 3 - 100 = 147.
				m_rawStream.append(m_leftCoord + m_rightBorder - PADDING - width);
			}
			
			m_rawStream.append(" ");
			// PDF y grows upward from the page bottom, so the top-down cursor is flipped. With
			// docLength 842, currY 100, height 50 and fontSize 12 this gives 842 - 100 - 50 + 12 =
			// 704.
			m_rawStream.append(m_docLength - m_currY - height + m_fontSize);
			// set the correct position for the start of the line.
			// as above, the location origin is backwards, so we'll correct for this.
			// we also correct for the starting position of the text cursor with ' + m_fontSize'
			
			m_rawStream.append(" cm ");
			m_rawStream.append("/"); // the ref assigned to the image in the content
			m_rawStream.append(node.ref);
			m_rawStream.append(" Do Q\n"); // turn enhanced graphics mode off
			
			// Following content starts one padding below the image.
			m_currY += height + PADDING;
			m_hasRawText = true; // tmp
			
			image = null; // the image is assigned as used by setting the return value to null
		}
		
		return image;
	}
	
	/**
	 * Because m_rightBorder is relative to m_leftCoord, it is already the panel width.
	 */
	public int getMaximumWidth()
	{
		return m_rightBorder;
	}
	
	public int getMaximumHeight()
	{
		// Usable height between the top coordinate and bottom margin, less padding on both sides:
		// 842 - 50 - 50 - 6 = 736.
		return m_docLength - m_topCoord - m_bottomBorder - (PADDING * 2);
	}
	
	/**
	 * Similar to the other addImage method, but rather than being added to the current position based
	 * on previous page content, this one takes a position, top, middle or bottom, and places
	 * the image there. The function will return the image if it is too large.<br />
	 * @param image
	 * @param imagePos
	 * @param forceOnPage
	 * @return
	 * @throws PdfException
	 * @throws IOException
	 */
	public PdfImage addImage(PdfImage image, PdfPanel.PanelPosition imagePos, boolean forceOnPage)
		throws PdfException, IOException
	{
		// get the image out of the registry
		PdfImageRegistry.ImageNode node = s_registry.get(image);

		// here we know the image dimensions, so we'll adjust the scale if necessary.
		int height;
		int width;

		// The getter for the Height and width properties take the scaling ratio into consideration
		height = image.getKeepAspectRatio() ? image.getScaledHeight(node) : image.getHeight();
		width = image.getKeepAspectRatio() ? image.getScaledWidth(node) : image.getWidth();

		// If the image is too large, return the image so it can be renegotiated in the page.
		if(height > getMaximumHeight() && !forceOnPage)
		{
			// Without forceOnPage an oversized image is returned undrawn and its force-to-fit flag
			// is not set.
			return image;
		}
		if(width > getMaximumWidth() && !forceOnPage)
		{
			return image;
		}

		// If we've set forceOnPage (i.e. even if we can't fit more than one sentence
		// on, and the image exceeds our bounds, we scale it down, for proofing purposes.
		if(forceOnPage && (height > getMaximumHeight() || width > getMaximumWidth()))
		{
			image.rescaleToFit(node, getMaximumHeight(), getMaximumWidth());
			height = image.getHeight();
			width = image.getWidth();
		}
		
		m_images.put(node.ref, node); // on add we also save the image for use later
		
		m_rawStream.append("q "); // add the enhanced graphics mode.
		m_rawStream.append(width);
		m_rawStream.append(" 0 0 ");
		m_rawStream.append(height);
		m_rawStream.append(" ");
		
		// assign the orientation with the image - we know the x axis pos
		if(image.getOrientation() == PdfPanel.Orientation.LEFT)
		{
			m_rawStream.append(m_leftCoord + PADDING);
		}
		else if(image.getOrientation() == PdfPanel.Orientation.CENTRE)
		{
			m_rawStream.append(m_leftCoord + ((m_rightBorder + (PADDING * 2) - width) / 2));
		}
		else if(image.getOrientation() == PdfPanel.Orientation.RIGHT)
		{
			m_rawStream.append(m_leftCoord + m_rightBorder - PADDING - width);
		}
		
		/*
		 * (0,0)                                       -> x
		 * ^
		 * |   x (m_topCoord + PADDING)
		 * y
		 */
		
		m_rawStream.append(" ");
		// assign the location based on the panel position - we know the y axis pos
		if(imagePos == PdfPanel.PanelPosition.TOP)
		{
			// Places the image's lower edge so its top sits one padding below m_topCoord: 842 - 50
			// - 3 - 100 = 689.
			m_rawStream.append(m_docLength - m_topCoord - PADDING - height);
		}
		else if(imagePos == PdfPanel.PanelPosition.BOTTOM)
		{			
			// Measured up from the page bottom, one padding above the bottom margin.
			m_rawStream.append(m_bottomBorder + PADDING);
		}
		else if(imagePos == PdfPanel.PanelPosition.MIDDLE)
		{			
			// Centred on the whole page, not the panel: 842 / 2 - 100 / 2 = 371.
			m_rawStream.append((m_docLength / 2) - (height / 2));
		}
		
		m_rawStream.append(" cm ");
		m_rawStream.append("/"); // the ref assigned to the image in the content
		m_rawStream.append(node.ref);
		m_rawStream.append(" Do Q\n"); // turn enhanced graphics mode off
		
		// This variant never moves m_currY, so positioned images do not push later text down.
		m_hasRawText = true; // tmp

		image = null; // the image is assigned as used by setting the return value to null
		
		return image;
	}
	
	/**
	 * Add a block of text to the page. This will break on whitespace, hyphens and newline characters. PDF text doesn't
	 * have a tidy way of doing this, so the length of the content is calculated and the position
	 * adjusted. If the text extends beyond the confines of the available panel then
	 * a subset will be returned.
	 * <br /><br />
	 * <em>Note</em>: The rightBorder property is a relative position, not an absolute one
	 * @param text
	 * @return
	 */
	public PdfTextBlock addText(PdfTextBlock text)
	{
		if(text == null)
		{
			newline();
			// A null block adds a blank line and counts as fully consumed.
			text = null;
		}
		else
		{
			StringBuilder buff = new StringBuilder();
			PdfFontType font = text.getFont();

			if(font.getSize() + m_currY + PADDING > m_docLength - m_bottomBorder)
			{
				// When not even one line fits, the block is returned unchanged so it can go into
				// the next panel.
				m_filled = true; // there isn't enough room for any text on this page.
			}
			else
			{
				m_fontSize = font.getSize();
				// Splitting will occur: on whitespace or control characters, and after a hyphen.
				// The PDF control characters '\' '(' ')' are escaped only when a line is written.
				
				String contents = text.toString();
				
				if(contents != null)
				{
					// A CR LF pair is one line break, not two.
					contents = contents.replace("\r\n", "\n");
					float lastSegmentWidth = 0;
					int beginSplit = 0;
					int lastSplit = 0;
					boolean hasSplit = false;
					int contentsLength = contents.length();
					
					for(int i = 0; i < contentsLength; i++)
					{
						char c = contents.charAt(i);
						float charSize = font.getCharSize(c);
						
						if(canSplit(c))
						{
							// In this case we'd normally chooses to break between words
							hasSplit = true;
							// The break falls after the split character, so a hyphen stays at the
							// end of the current line.
							lastSplit = i + 1;
							
							// Take the current contents, not including a trailing line break.
							if(c == '\r' || c == '\n')
							{
								// A line-break character ends the segment but is not written out.
								buff.append(contents.substring(beginSplit, lastSplit - 1));
							}
							else
							{
								buff.append(contents.substring(beginSplit, lastSplit));
							}
							beginSplit = lastSplit;
							// Records the x at the last break point. It gives the line width for
							// alignment and the start of the word that is carried to the next
							// line.
							lastSegmentWidth = m_currX;
						}
						
						// Ok either the buffer size has been exceeded or a newline has been reached
						if(((m_currX + charSize + PADDING > m_leftCoord + m_rightBorder)) || c == '\r' || c == '\n')
						{
							// If there has been a split, then it will have split at the end of the segment.
							// This hasSplit boolean is the discriminator in this logic. There will be
							// many cases where there end up being several scenarios on one line.
							// if there wasn't a split at this break then we'll simply choose to break between chars.
							if(!hasSplit)
							{
								// With no break point since the last line, the word is cut between
								// characters at i.
								buff.append(contents.substring(lastSplit, i));								
								lastSegmentWidth = m_currX;
								lastSplit = i;
								beginSplit = i;
							}
							hasSplit = false;

							// The private addText resets m_currX, so the position is saved first.
							float currX = m_currX;
							addText(font, buff.toString(), text, lastSegmentWidth - m_leftCoord);
							buff = new StringBuilder();
							// The next line starts already advanced by the partial word measured
							// since the last break: currX 180 and lastSegmentWidth 150 give 50 + 3
							// + 30 = 83.
							m_currX = m_leftCoord + PADDING + (currX - lastSegmentWidth);
							
							// After each line, if another line would cross the bottom margin, the
							// rest of the text from lastSplit stays in the block and the block is
							// returned.
							if(m_fontSize + m_currY + PADDING > m_docLength - m_bottomBorder)
							{
								// keep the remaining content in the block and return it
								String newbuff = contents.substring(lastSplit, contents.length());
								text.setText(newbuff);
								
								m_filled = true; // there isn't enough room for any text on this panel. Adding
												 // this boolean will ensure that a new one is added, after
												 // the remainder of the text is added to the queue.
								return text;
							}
						}
						else
						{
							m_currX += charSize;
						}
					}

					// beginSplit never exceeds the length, so the remaining tail, possibly empty,
					// is always flushed.
					if(contentsLength >= beginSplit)
					{
						buff.append(contents.substring(beginSplit, contentsLength));
						addText(font, buff.toString(), text, m_currX - m_leftCoord);
					}
					text = null;
				}
				else
					text = null;
			}
		}
		
		return text;
	}
	
	public void addRaw(String text)
	{
		// Marks the panel as having content so hasContent reports true.
		m_hasText = true; // tmp
		
		m_rawStream.append(text);
	}

	public boolean canSplit(char c)
	{
		// Everything at or below a space (space, tab, CR, LF and other control characters) is a
		// break point, as is a hyphen.
		return c <= ' ' || c == '-';
	}

	public boolean isEscapeRequired(char c)
	{
		return c == '\\' || c == '(' || c == ')';
	}
	
	public Collection<PdfFontType> getFonts()
	{
		return m_fonts.values();
	}

	public Collection<PdfImageRegistry.ImageNode> getImageRefs()
	{
		return m_images.values();
	}

	/**
	 * These methods aren't added to the stream immediately, they only register
	 * the fonts and images used by the panel.
	 * @param fonts
	 */
	public void addFonts(Collection<PdfFontType> fonts)
	{
		for(PdfFontType font : fonts)
		{
			// Fonts are keyed by definition, so duplicates collapse into one resource entry.
			m_fonts.put(font.getFontDef(), font);
		}
	}

	public void addImageRefs(Collection<PdfImageRegistry.ImageNode> imageRefs)
	{
		for(PdfImageRegistry.ImageNode ref : imageRefs)
		{
			m_images.put(ref.ref, ref);
		}
	}

	//
	// Private Methods
	//
	private void addText(PdfFontType font, String text, PdfTextBlock underlyingText, float width)
	{
		// If this variable hasn't been set throughout the page then we can be reasonably certain this
		// is the largest it will be.
		if(m_firstFontSize == 0)
		{
			// A first font size of 0 is taken as unset and is filled in from the first line drawn.
			m_firstFontSize = m_fontSize;
		}
		
		m_hasText = true;
		
		// An empty line only advances by the font size, without the 6-unit leading, and resets x
		// without padding.
		if(text != null &&  !text.equals(""))
		{
			String fontDefStr = "/" + font.getFontDef() + " " + Integer.toString(m_fontSize) + " Tf\n";		
			m_fonts.put(font.getFontDef(), font);
			
			int leftCoord = m_leftCoord + PADDING;
			
			if(underlyingText != null && underlyingText.getOrientation() == PdfPanel.Orientation.CENTRE)
			{
				// The width passed in is measured from m_leftCoord, so it includes the left
				// padding.
				leftCoord = m_leftCoord + (((m_rightBorder + (PADDING * 2)) - (int)width) / 2);
			}
			else if(underlyingText != null && underlyingText.getOrientation() == PdfPanel.Orientation.RIGHT)
			{
				leftCoord = m_leftCoord + m_rightBorder - PADDING - (int)width;
			}

			m_stream.append(fontDefStr);
			// Tm sets an absolute text matrix, so each line is placed on its own rather than
			// relative to the one before.
			m_stream.append("1 0 0 1 ");
			m_stream.append(leftCoord);
			// Y positions are backwards in PDFs...
			// i.e. (0,0) is the bottom left hand corner
			m_stream.append(" ");
			m_stream.append(m_docLength - m_currY);
			m_stream.append(" Tm\n");

			// underlyingText is dereferenced unconditionally here, so callers must pass a non-null
			// block.
			PdfColour colour = underlyingText.getColour();
			
			if(colour != null && colour.isValid())
			{
				m_stream.append(colour.red);
				m_stream.append(" ");
				m_stream.append(colour.green);
				m_stream.append(" ");
				m_stream.append(colour.blue);
				m_stream.append(" rg\n");
			}
			else
			{
				m_stream.append(PdfColour.BLACK.red);
				m_stream.append(" ");
				m_stream.append(PdfColour.BLACK.green);
				m_stream.append(" ");
				m_stream.append(PdfColour.BLACK.blue);
				m_stream.append(" rg\n");
			}
			
			m_stream.append("(");
			// The PDF control characters are escaped here, once, as the line is written.
			for(int i = 0; i < text.length(); i++)
			{
				if(isEscapeRequired(text.charAt(i)))
					m_stream.append('\\');
				m_stream.append(text.charAt(i));
			}
			m_stream.append(") Tj\n");

			// The fill colour is reset to black after coloured text so it does not carry into
			// later operators.
			if(colour != null && colour.isValid())
			{
				// Unset the fill
				m_stream.append("0 0 0 rg\n");
			}
			
			// Each line advances by the font size plus 6 units of leading.
			m_currY += m_fontSize + 6; // Pretty sure this needs to be standardised
			m_currX = m_leftCoord + PADDING;
		}
		else
		{
			m_currY += m_fontSize;
			m_currX = m_leftCoord;
		}
	}

	/**
	 * Adds a line to the page. If this line exceeds the page limits then the panel is
	 * marked as filled and no line is added.
	 * @return - boolean - True indicates that a line was successfully added.
	 */
	public boolean newline()
	{
		boolean fit = true;
		
		// Check that it won't exceed the bounds of the page
		if(m_fontSize + m_currY > m_docLength - m_bottomBorder)
		{
			m_filled = true; // there isn't enough room for any text on this page.
			fit = false;
		}
		else
		{
			m_currY += m_fontSize;
			m_currX = m_leftCoord + PADDING;			
		}
		
		return fit;		
	}
	
	@Override
	public String toString()
	{
		// The text operators are wrapped in BT/ET only when there is text. The raw stream of
		// images, fill and borders is written first.
		String streamBuff = m_stream.toString();
		
		// Refactor this at some point
		return streamBuff.equals("") ? 
			getOptionalString() : 
			getOptionalString() + "BT\n" + streamBuff + "ET\n";
	}
	
	/**
	 * Extracted in the event that state changes <em>outside</em> of the context of a text block
	 * are required. This will typically be (but not limited to) shapes or borders.
	 * @return
	 */
	public String getOptionalString()
	{
		StringBuilder buffer = new StringBuilder();
		
		// The fill is painted first, so the images and raw content drawn after it stay on top.
		if(m_fill != null && m_fill.isValid())
		{
			// Insert a polygon fill
			buffer.append(m_leftCoord);
			buffer.append(" ");
			// Box edges are shifted up by the first font size because text y is a baseline: 842 -
			// 50 + 12 = 804.
			buffer.append(m_docLength - m_topCoord + m_firstFontSize);
			buffer.append(" m\n");
			buffer.append(m_leftCoord + m_rightBorder);
			buffer.append(" ");
			buffer.append(m_docLength - m_topCoord + m_firstFontSize);
			buffer.append(" l\n");
			buffer.append(m_leftCoord + m_rightBorder);
			buffer.append(" ");
			buffer.append(m_docLength - getInternalCurrY() + m_firstFontSize);
			buffer.append(" l\n");
			buffer.append(m_leftCoord);
			buffer.append(" ");
			buffer.append(m_docLength - getInternalCurrY() + m_firstFontSize);
			buffer.append(" l\n");
			
			buffer.append(m_fill.red);
			buffer.append(" ");
			buffer.append(m_fill.green);
			buffer.append(" ");
			buffer.append(m_fill.blue);
			buffer.append(" rg\n");
			// Four points and f fill the rectangle. The path is closed implicitly, from the top
			// edge down to the current y.
			buffer.append("f\n");
		}
		
		// Can't see a way to easily push this to the section later - and the offset from the left side
		// changes on the block.
		buffer.append(m_rawStream.toString());

		// Each side is tested against its own bit, so any mix of sides can be drawn.
		if((m_borderStyle & BORDER_LEFT) == BORDER_LEFT)
		{
			// Draw the left border
			buffer.append(m_leftCoord);
			buffer.append(" ");
			buffer.append(m_docLength - m_topCoord + m_firstFontSize);
			buffer.append(" m\n");
			buffer.append(m_leftCoord);
			buffer.append(" ");
			buffer.append(m_docLength - getInternalCurrY() + m_firstFontSize);
			buffer.append(" l\n");
			buffer.append(PdfColour.BLACK.red);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.green);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.blue);
			buffer.append(" rg\n");
			buffer.append("S\n");
		}

		if((m_borderStyle & BORDER_TOP) == BORDER_TOP)
		{
			// Draw the top border
			buffer.append(m_leftCoord);
			buffer.append(" ");
			buffer.append(m_docLength - m_topCoord + m_firstFontSize);
			buffer.append(" m\n");
			buffer.append(m_leftCoord + m_rightBorder);
			buffer.append(" ");
			buffer.append(m_docLength - m_topCoord + m_firstFontSize);
			buffer.append(" l\n");
			buffer.append(PdfColour.BLACK.red);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.green);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.blue);
			buffer.append(" rg\n");
			buffer.append("S\n");
		}

		if((m_borderStyle & BORDER_RIGHT) == BORDER_RIGHT)
		{
			// Draw the right border
			buffer.append(m_leftCoord + m_rightBorder);
			buffer.append(" ");
			buffer.append(m_docLength - m_topCoord + m_firstFontSize);
			buffer.append(" m\n");
			buffer.append(m_leftCoord + m_rightBorder);
			buffer.append(" ");
			buffer.append(m_docLength - getInternalCurrY() + m_firstFontSize);
			buffer.append(" l\n");
			buffer.append(PdfColour.BLACK.red);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.green);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.blue);
			buffer.append(" rg\n");
			buffer.append("S\n");
		}

		if((m_borderStyle & BORDER_BOTTOM) == BORDER_BOTTOM)
		{
			// Draw the bottom border
			buffer.append(m_leftCoord);
			buffer.append(" ");
			buffer.append(m_docLength - getInternalCurrY() + m_firstFontSize);
			buffer.append(" m\n");
			buffer.append(m_leftCoord + m_rightBorder);
			buffer.append(" ");
			buffer.append(m_docLength - getInternalCurrY() + m_firstFontSize);
			buffer.append(" l\n");
			buffer.append(PdfColour.BLACK.red);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.green);
			buffer.append(" ");
			buffer.append(PdfColour.BLACK.blue);
			buffer.append(" rg\n");
			buffer.append("S\n");
		}
			
		return buffer.toString();
	}

	//
	// Setter
	//
	public void setBorder(int borderStyle)
	{
		m_borderStyle = borderStyle;
	}
	
	//
	// Getter
	//
	/**
	 * A property indicating that this panel should be considered finalized, and new content should be added to a
	 * new panel. This is identical to <code>m_filled</code>.
	 * @return
	 */
	public boolean isCompleted()
	{
		return m_filled;
	}

	/**
	 * A property indicating that this panel should be considered finalized, and new content should be added to a
	 * new panel. This is identical to <code>m_filled</code>.
	 * @param completed
	 */
	public void setIsCompleted(boolean completed)
	{
		// Setting this to false reopens a panel for more content.
		m_filled = completed;
	}

	/**
	 * This just accounts for the fact there doesn't seem to necessarily be any text in the stream (i.e.
	 * m_currY still being at its starting position), so this just corrects for that.
	 * @return
	 */
	private float getInternalCurrY()
	{
		// Before any content has moved the cursor, one line's height (fontSize + 6) is added so
		// the fill and borders still have height: start 53 with font 12 gives 71.
		return m_currY == m_currYOnStartup ? m_currY + m_fontSize + 6 : m_currY;
	}
	
	public static void registerImageFactory(PdfImageRegistry registry)
	{
		s_registry = registry;
	}
}

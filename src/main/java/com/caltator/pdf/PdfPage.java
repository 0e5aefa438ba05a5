/*
 * Builds one PDF page object: it owns a PdfPanel covering the area inside the borders, collects
 * the fonts and images the page uses, and encodes a page dictionary that points to its parent and
 * to a content stream. The stream's id is reserved at construction, and getStream later wraps the
 * panel's text under that id. Resources are written from the collected maps, so addFonts and
 * addImages must run before encode.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

public class PdfPage extends PdfObject {
	
	private int m_objId;
	private int m_parentId;
	private int m_contentsId;
	private int m_pageWidth;
	private int m_pageLength;
	
	private Map<String, PdfFont> m_fonts;
	private Map<String, String> m_images;

	private PdfFontType.FontFactory m_factory;
	
	private PdfPanel m_panel;
	
	public PdfPage(int pageWidth,
			int pageLength,
			int leftBorder,
			int rightBorder,
			int topBorder,
			int bottomBorder,
			int objId,
			int parentId,
			PdfFontType.FontFactory factory) {
		
		m_objId = objId;
		m_parentId = parentId;
		m_pageWidth = pageWidth;
		m_pageLength = pageLength;
		// Keyed by reference, so resources are written in key order and a repeated resource is
		// written once.
		m_fonts = new TreeMap<String, PdfFont>();
		m_images = new TreeMap<String, String>();
		// Reserved here so /Contents can name the stream before getStream creates it.
		m_contentsId = PdfCatalog.getId();
		m_factory = factory;
		
		// The panel starts at leftBorder and is as wide as the space between the borders: page
		// width 595 with borders 50 and 50 gives 495.
		m_panel = new PdfPanel(pageWidth,
				pageLength,
				leftBorder,
				pageWidth - leftBorder - rightBorder,
				topBorder,
				bottomBorder);
	}
	
	@Override
	public int encode(OutputStream os) throws IOException {
		StringBuilder buff = new StringBuilder();
		buff.append(m_objId);
		buff.append(" 0 obj\n<<\n");
		buff.append("   /Type /Page\n   /Parent ");
		buff.append(m_parentId);
		buff.append(" 0 R\n");
		// The page's own media box overrides the one in the page tree.
		buff.append("   /MediaBox[ 0 0 ");
		buff.append(m_pageWidth);
		buff.append(" ");
		buff.append(m_pageLength);
		buff.append(" ]\n");
		// The /Resources dictionary is left out entirely when the page uses neither fonts nor
		// images.
		if ((m_fonts.size() > 0) || (m_images.size() > 0)) {
			buff.append("   /Resources <<\n");
			if (m_fonts.size() > 0) {
				buff.append("      /Font <<\n         ");
				for (PdfFont f : m_fonts.values()) {
					buff.append("/");
					buff.append(f.getRef());
					buff.append(" ");
					buff.append(f.getObjId());
					buff.append(" 0 R");
				}
				buff.append("\n      >>\n");
			}

			if (m_images.size() > 0) {
				buff.append("      /XObject <<\n         ");
				// Each value is already "name objId 0 R", so one string gives both the resource
				// name and its reference.
				for (String ref : m_images.values()) {
					buff.append("/");
					buff.append(ref);
					buff.append(" ");
				}
				buff.append("\n      >>\n");
			}
			buff.append("   >>\n");
		}
		buff.append("   /Contents ");
		buff.append(m_contentsId);
		buff.append(" 0 R\n>>\nendobj\n\n");
		os.write(buff.toString().getBytes());

		// Everything written is ASCII, so the character count equals the bytes written.
		return buff.length();
	}

	public void addFonts(Collection<PdfFontType> fonts) {
		// get fonts
		for (PdfFontType font : fonts) {
			// The factory maps a font type to the font object; two types giving the same ref
			// collapse into one entry.
			PdfFont underlyingFont = m_factory.getFont(font);
			m_fonts.put(underlyingFont.getRef(), underlyingFont);
		}
	}

	public void addImages(Collection<PdfImageRegistry.ImageNode> imageRefs) {
		for (PdfImageRegistry.ImageNode node : imageRefs) {
			// The whole reference string is the key, so adding the same node again leaves one
			// entry.
			String ref = node.ref + " " + node.objId + " 0 R";
			m_images.put(ref, ref);
		}
	}

	public PdfStream getStream() {
		return new PdfStream(m_contentsId, m_panel.toString());
	}

	public boolean newline() {
		return m_panel.newline();
	}

	public PdfPanel getPanel() {
		return m_panel;
	}

	@Override
	public int getObjId() {
		return m_objId;
	}

}

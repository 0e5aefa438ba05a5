/*
 * Writes the /Pages tree node: a default media box, a /Count, and the page object ids in the order
 * addPage received them. /Count is whatever setPageCount last set, not the number of addPage
 * calls, and is 0 if it was never set.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class PdfPageSummary extends PdfObject {

	private int m_objId;
	private int m_pages;
	private List<Integer> m_pageIds;

	public PdfPageSummary(int objId) {
		m_objId = objId;
		m_pageIds = new ArrayList<Integer>();
	}

	public void setPageCount(int pageCount) {
		m_pages = pageCount;
	}

	public void addPage(int pageId) {
		m_pageIds.add(pageId);
	}

	@Override
	public int encode(OutputStream os) throws IOException {
		StringBuilder buff = new StringBuilder();
		buff.append(m_objId);
		buff.append(" 0 obj\n<<\n");
		buff.append("   /Type /Pages\n");
		// An A4 default; each page gives its own media box, which overrides this one.
		buff.append("   /MediaBox[ 0 0 595 842 ]\n");
		buff.append("   /Count ");
		buff.append(m_pages);
		buff.append("\n   /Kids [ ");
		// Kids follow addPage order, which gives the page order of the document.
		for (Integer pageId : m_pageIds) {
			buff.append(pageId.toString());
			buff.append(" 0 R ");
		}
		buff.append(" ]\n");
		buff.append(">>\nendobj\n");
		buff.append("\n");
		
        os.write(buff.toString().getBytes());

		// The output is ASCII only, so this character count equals the bytes written.
		return buff.length();
	}

	@Override
	public int getObjId() {
		return m_objId;
	}

}

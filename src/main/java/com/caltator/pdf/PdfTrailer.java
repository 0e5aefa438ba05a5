/*
 * Writes the PDF trailer: a dictionary with the object count and root object id, then the
 * cross-reference table's offset after startxref and the %%EOF marker.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfTrailer extends PdfObject
{
	private int m_objectSize;
	private int m_rootId;
	private int m_xrefOffset;
	
	public PdfTrailer(int objectSize, int rootId, int xrefOffset)
	{
		m_objectSize = objectSize;
		m_rootId = rootId;
		m_xrefOffset = xrefOffset;
	}
	
	@Override
	public int encode(OutputStream os) throws IOException
	{
		StringBuilder buff = new StringBuilder();
		
		buff.append("trailer\n<<\n   /Size ");
		buff.append(m_objectSize);
		buff.append("\n   /Root ");
		buff.append(m_rootId);
		buff.append(" 0 R\n>>\nstartxref\n");
		buff.append(m_xrefOffset);
		buff.append("\n%%EOF");

		os.write(buff.toString().getBytes());
		
		// The char count equals the bytes written, as the text is plain ASCII.
		return buff.length();

	}

	@Override
	public int getObjId()
	{
		return 0;
	}

}

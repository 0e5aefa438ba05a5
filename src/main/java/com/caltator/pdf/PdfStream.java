package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfStream extends PdfObject
{
	private int m_objId;
	private String m_stream;
	
	//
	// constructor
	//
	public PdfStream(int objId, String stream)
	{
		m_objId = objId;
		m_stream = stream;
	}
	
	//
	// api
	//
	@Override
	public int encode(OutputStream os) throws IOException
	{
		StringBuilder buff = new StringBuilder();
		
		// Writes an indirect object with a /Length dictionary followed by the stream data.
		buff.append(m_objId);
		buff.append(" 0 obj\n<<\n   /Length ");
		// The content is written in the fonts' WinAnsi encoding (windows-1252), so /Length and the
		// returned size count the bytes written, not chars.
		buff.append(m_stream.getBytes("windows-1252").length); // content length
		buff.append("\n>>\nstream\n");
		buff.append(m_stream); // content
		buff.append("\nendstream\nendobj\n");
		
		buff.append("\n");
		
		byte[] bytes = buff.toString().getBytes("windows-1252");
		os.write(bytes);
		
		return bytes.length;
	}

	@Override
	public int getObjId()
	{
		return m_objId;
	}
}

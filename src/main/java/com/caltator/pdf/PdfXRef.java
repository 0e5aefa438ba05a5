/*
 * Builds the PDF cross-reference table: addObj records each object's byte offset by id, and encode
 * writes one row per object after object 0's free entry.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.TreeMap;

public class PdfXRef extends PdfObject
{
	private Map<Integer, Integer> m_objs;
	
	public PdfXRef()
	{
		m_objs = new TreeMap<Integer, Integer>();
	}
	
	public void addObj(int objId, int offset)
	{
		m_objs.put(objId, offset);
	}
	
	@Override
	public int encode(OutputStream os) throws IOException
	{
		StringBuilder buff = new StringBuilder();
		
		buff.append("xref\n0 ");
		buff.append(m_objs.size() + 1);
		buff.append("\n0000000000 65535 f \n");
		
		for(Integer offset : m_objs.values())
		{
			// The TreeMap yields offsets in id order, and row n stands for object n; offset 15 is
			// written as 0000000015.
			buff.append(String.format("%010d", offset));
			buff.append(" 00000 n \n");
		}

		os.write(buff.toString().getBytes());
		
		return buff.length();
	}

	@Override
	public int getObjId()
	{
		return 0;
	}
}

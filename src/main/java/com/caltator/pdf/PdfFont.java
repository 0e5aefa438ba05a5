/*
 * Writes a Type1 font object with WinAnsiEncoding for a named base font, and carries the resource
 * name that page content uses to select it.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfFont extends PdfObject {
    private int m_objId;
    private String m_ref;
    private String m_fontName;

    public PdfFont(int objId, String fontName, String ref)  {
        m_objId = objId;
        m_ref = ref;
        m_fontName = fontName;
    }

    /**
     * Returns buff.length(), which callers add to the running byte offset, so it has to match the
     * number of bytes written.
     */
    public int encode(OutputStream os) throws IOException {
        StringBuilder buff = new StringBuilder();

        buff.append(m_objId);
        buff.append(" 0 obj\n");
        buff.append("<<\n   /Type /Font\n   /Subtype /Type1\n   /BaseFont /");
        buff.append(m_fontName);
        buff.append("\n   /Encoding /WinAnsiEncoding");
        buff.append("\n>>\n");
        buff.append("endobj\n");
        buff.append("\n");

        os.write(buff.toString().getBytes());

        return buff.length();
    }

    public int getObjId() {
        return m_objId;
    }

    public String getRef() {
        return m_ref;
    }

    public String getFontName() {
        return m_fontName;
    }
}

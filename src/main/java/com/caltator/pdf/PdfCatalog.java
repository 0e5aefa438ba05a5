/*
 * Writes the PDF catalog object that points at the page tree, and hands out object numbers from a
 * static counter shared by every caller in the process.
 */
package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public class PdfCatalog extends PdfObject {
    public static final int CATALOG_ID = 1;
    public static final int PAGE_ID = 2;
    public static final int HELVETICA_FONT_ID = 3;
    public static final int HELVETICA_BOLD_FONT_ID = 4;
    public static final int HELVETICA_OBLIQUE_FONT_ID = 5;

    /**
     * Starts at 6 because ids 1 to 5 are the fixed ids above; resetId puts it back to 6.
     */
    private static int s_objId = 6;

    private int m_objId;
    private int m_pageObjId;

    public PdfCatalog(int objId, int pageObjId)  {
        m_objId = objId;
        m_pageObjId = pageObjId;
    }


    public int encode(OutputStream os) throws IOException {
        StringBuilder buff = new StringBuilder();

        buff.append(m_objId);
        buff.append(" 0 obj\n");
        buff.append("<<\n   /Type /Catalog\n   /Pages ");
        buff.append(m_pageObjId);
        buff.append(" 0 R\n>>\n");
        buff.append("endobj\n");
        buff.append("\n");

        os.write(buff.toString().getBytes());

        return buff.length();
    }

    /**
     * Returns the next free id and advances the counter, so each call yields a distinct number
     * until resetId is called.
     */
    public static synchronized int getId()  {
        int retVal = s_objId;

        s_objId++;

        return retVal;
    }

    public static synchronized void resetId() {
        s_objId = 6;
    }

    public int getObjId() {
        return m_objId;
    }

}

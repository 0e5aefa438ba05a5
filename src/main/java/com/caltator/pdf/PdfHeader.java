package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;

/**
 * All the PDF objects must implement encode() as well as getObjId()
 *
 */
public class PdfHeader extends PdfObject {

    /**
     * Must be written first, because its length is the offset of the first object.
     */
    public int encode(OutputStream os) throws IOException {
        StringBuilder buff = new StringBuilder();

        buff.append("%PDF-1.4\n");

        os.write(buff.toString().getBytes());

        return buff.length();
    }

    /**
     * Returns 1, the same number as the catalog. open() never records the header in the xref.
     */
    public int getObjId()  {
        return 1;
    }
}

package com.caltator.pdf;

import java.io.IOException;
import java.io.OutputStream;

public abstract class PdfObject {
	
	/**
	 * Writes the object and returns the number of bytes written.
	 */
	public abstract int encode(OutputStream os) throws IOException;

	public abstract int getObjId();

}

/*
 * Writes a PdfImage's bitmap as a PDF image XObject: the dictionary, the bitmap compressed to JPEG
 * at quality 50 as the stream body, then the closing keywords. getBitmap() must already hold a
 * bitmap, so the image has to be opened before encode runs.
 */
package com.caltator.pdf;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class PdfImageXObject extends PdfObject {

	private PdfImage m_image;
	private int m_objId;

	PdfImageXObject(PdfImage image, int objId) {
		m_objId = objId;
		m_image = image;
	}

	@Override
	public int encode(OutputStream os) throws IOException {
		StringBuilder buff = new StringBuilder();
		buff.append(m_objId);
		buff.append(" 0 obj\n<<\n");
		buff.append("   /Type /XObject\n");
		buff.append("   /Subtype /Image\n");
		buff.append("   /Width ");
		buff.append(m_image.getBitmap().getWidth());
		buff.append("\n   /Height ");
		buff.append(m_image.getBitmap().getHeight());
		buff.append("\n   /ColorSpace /DeviceRGB\n");
		buff.append("   /BitsPerComponent 8\n");
		buff.append("   /Filter /DCTDecode\n");
		buff.append("   /Length ");

		// The JPEG is produced before the header is written because /Length must give the byte
		// count of the stream data.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		m_image.getBitmap().compress(Bitmap.CompressFormat.JPEG, 50, bos);
		buff.append(bos.size());
		buff.append("\n");
		buff.append(">>\nstream\n");
		os.write(buff.toString().getBytes());
		int prevSize = buff.length();

		buff = new StringBuilder();
		os.write(bos.toByteArray());
		buff.append("\nendstream\n");
		buff.append("endobj\n\n");
		os.write(buff.toString().getBytes());
		// Header and trailer hold only ASCII text, so their character counts equal the bytes
		// written; adding the JPEG size gives the object's total size.
		return bos.size() + prevSize + buff.length();
	}

	@Override
	public int getObjId() {
		return m_objId;
	}

}

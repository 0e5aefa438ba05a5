package com.caltator.pdf;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Images are retrieved using their filename.
 * Bitmaps undergo autorotation into landscape or portrait orientation.
 *
 */
public class PdfImage extends PdfContent {

	private String m_filename;

	private Bitmap m_bitmap;

	private int m_height;
	private int m_width;

	private boolean m_keepAspectRatio;

	private PdfPanel.Orientation m_orientation;

	private boolean m_forceToLandscape;

	private boolean m_forceToFit;

	private int m_scaleFactor;

	public PdfImage(String filename, PdfPanel.Orientation orientation, boolean forceToLandscape, int scaleFactor) {
		m_filename = filename;
		m_orientation = orientation;
		m_scaleFactor = scaleFactor;
		m_forceToLandscape = forceToLandscape;
	}

	public void setScaleFactor(int scaleFactor) {
		m_scaleFactor = scaleFactor;
	}

	public String getFilename() {
		return m_filename;
	}

	public Bitmap getBitmap() {
		return m_bitmap;
	}

	/**
	 * Returns null for a null filename or an undecodable file, and the decoded bitmap as is for a
	 * missing file (null). EXIF is read before decoding; only the 90, 180 and 270 tags get a
	 * rotation matrix, and every other tag value leaves the pixels as stored.
	 */
	public static Bitmap getBitmap(String filename, boolean forceToLandscape, int scaleFactor) throws IOException {

		Bitmap b = null;
		Bitmap retVal = null;
		if (filename == null) {
			return retVal;
		}

		File f = new File(filename);
		if (f.exists()) {
			ExifInterface exif = new ExifInterface(f.getCanonicalPath());
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

			Matrix mat = null;
			int rotation = 0;
			switch (orientation) {
	            case ExifInterface.ORIENTATION_ROTATE_180:
	    			mat = new Matrix();
	    			mat.postRotate(180);
	                rotation = 180;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_270:
	    			mat = new Matrix();
	    			mat.postRotate(270);
	                rotation = 270;
	                break;
	            case ExifInterface.ORIENTATION_ROTATE_90:
	    			mat = new Matrix();
	    			mat.postRotate(90);
	                rotation = 90;
	                break;
			}

			// Values above 1 decode a reduced bitmap, e.g. 4 turns a 4000x3000 photo into
			// 1000x750; 0 and 1 decode at full size.
			if (scaleFactor > 1) {
				BitmapFactory.Options bounds = new BitmapFactory.Options();
				bounds.inSampleSize = scaleFactor;
				b = BitmapFactory.decodeFile(filename, bounds);
			} else {
				b = BitmapFactory.decodeFile(filename);
			}
			if (b == null) {
				return null;
			}

			// Portrait bitmaps tagged 0 or 180 are rotated into landscape; those tagged 90 or 270
			// keep the EXIF matrix. Landscape bitmaps tagged 270 are turned 180 instead, and those
			// tagged 90 are left unrotated.
			if (forceToLandscape) {
				// force to landscape if it is not in landscape mode
				if (b.getHeight() > b.getWidth()) {

					switch (rotation) {
		                case 180:
		                    // picture is upside down, rotate it right-side up
		        			mat = new Matrix();
		        			mat.postRotate(270);
		        			rotation = 270;
		        			break;
		                case 0:
		                	// picture is on standard portrait, rotate it 90 degrees
		        			mat = new Matrix();
		        			mat.postRotate(90);
		        			rotation = 90;
		        			break;
					}

				} else {

					switch (rotation) {
						case 270:
		        			mat = new Matrix();
		        			mat.postRotate(180);
		        			break;
		                case 90:
		                	// picture has been rotated 90 degrees, revert
		        			rotation = 0;
		        			break;
					}

				}

				// A rotation of 0 means nothing to rotate, even when a matrix was built above.
				if (rotation != 0 && mat != null && b != null) {
	    			// The source is recycled only after the rotated copy exists; if createBitmap
	    			// throws, the unrotated bitmap is returned.
	    			try {
		    			// rotate
		    			retVal = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
		    			b.recycle();
		    			b = null;
	    			} catch(IllegalArgumentException e) {
	    				// keep the unrotated bitmap
	    				retVal = b;
	    			}
				}

			} else {

				if (mat != null) {
	    			try {
		    			// rotate
		    			retVal = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), mat, true);
		    			b.recycle();
		    			b = null;
	    			} catch(IllegalArgumentException e) {
	    				// keep the unrotated bitmap
	    				retVal = b;
	    			}
				}

			}

		}

		// Reached without rotation; the decoded bitmap is returned unchanged.
		if (retVal == null) {
			retVal = b;
		}
		return retVal;
	}

	/**
	 * @return the orientation that forced image adaptation
	 */
	public PdfPanel.Orientation getOrientation() {
		return m_orientation;
	}

	public boolean getForceToLandscape() {
		return m_forceToLandscape;
	}

	public int getScaleFactor() {
		return m_scaleFactor;
	}

	public boolean getForceToFit() {
		return m_forceToFit;
	}

	public void setForceToFit(boolean force) {
		m_forceToFit = force;
	}

	/**
	 * Reads the whole file into memory in 8 KB chunks until read() reports end of stream with -1,
	 * and closes the file whether or not a read throws.
	 */
	public ByteArrayOutputStream readFile() throws IOException {
		ByteArrayOutputStream ostream = new ByteArrayOutputStream();
		try (InputStream istream = new BufferedInputStream(new FileInputStream(m_filename))) {
			byte[] buff = new byte[8192];
			int readsize;
			while (true) {
				readsize = istream.read(buff, 0, buff.length);
				if (readsize < 0) {
					break;
				}
				ostream.write(buff, 0, readsize);
				if (readsize <= 0) {
					break;
				}
			}
		}

		return ostream;
	}

	/**
	 * Loads the bitmap only once; later calls keep it until close(). A missing file leaves the
	 * bitmap null.
	 */
	public void open() throws IOException {
		if (m_filename != null) {
			File f = new File(m_filename);
			if (m_bitmap == null) {
				if (f.exists()) {
					m_bitmap = PdfImage.getBitmap(m_filename, m_forceToLandscape, m_scaleFactor);
				}
			}
		}
	}

	public void close() {
		// A bitmap that open() could not load is null; afterwards getBitmap() returns null until
		// open() runs again.
		if (m_bitmap != null)
			m_bitmap.recycle();
		m_bitmap = null;
	}

	public void setHeight(int height) {
		m_height = height;
	}

	public void setWidth(int width) {
		m_width = width;
	}

	public void setKeepAspectRatio(boolean keep) {
		m_keepAspectRatio = keep;
	}

	public boolean getKeepAspectRatio() {
		return m_keepAspectRatio;
	}

	public int getHeight() {
		return m_height;
	}

	public int getWidth() {
		return m_width;
	}

	/**
	 * Resizes the image so it fits the given height and width,
	 * keeping the aspect ratio of the registered image.
	 * @param node registry entry holding the original image dimensions
	 * @param pageHeight available height
	 * @param pageWidth available width
	 */
	public void rescaleToFit(PdfImageRegistry.ImageNode node, int pageHeight, int pageWidth) {

		// Image reaches or exceeds the page limits
		if (m_height >= pageHeight || m_width >= pageWidth) {

			// portrait
			if (node.height > node.width) {
				// Height is clamped first and the width derived from it. Example: original 3000
				// wide by 4000 high, m_height 1000, page height 800 -> ratio 0.75, height 800,
				// width 600.
				if (m_height > pageHeight) {
					m_height = pageHeight;
				}
				float scale = ((float)node.width / node.height);
				// The ratio is truncated to hundredths, e.g. 0.666 becomes 0.66, so derived sizes
				// can come out a pixel or more short.
				int roundedScale = (int) (scale * 100);
				scale = roundedScale / 100F;
				float projectedWidth = m_height * scale;
				m_width = (int) projectedWidth;

				// Still too wide after the height clamp, so width becomes the limit and height is
				// derived from the inverse ratio.
				if (m_width > pageWidth) {
					m_width = pageWidth;
					scale = ((float)node.height / node.width);
					roundedScale = (int) (scale * 100);
					scale = roundedScale / 100F;
					float projectedHeight = m_width * scale;
					m_height = (int) projectedHeight;
				}
			// landscape
			} else {
				// Mirror of the portrait case: width is clamped first and the height derived from
				// it.
				if (m_width > pageWidth) {
					m_width = pageWidth;
				}
				float scale = ((float)node.height / node.width);
				int roundedScale = (int) (scale * 100);
				scale = roundedScale / 100F;
				float projectedHeight = m_width * scale;
				m_height = (int) projectedHeight;

				if (m_height > pageHeight) {
					m_height = pageHeight;
					scale = ((float)node.width / node.height);
					roundedScale = (int) (scale * 100);
					scale = roundedScale / 100F;
					float projectedWidth = m_height * scale;
					m_width = (int) projectedWidth;
				}
			}
		}
	}

	/**
	 * Only portrait originals derive the width from m_height, e.g. 600x800 with m_height 400 gives
	 * 0.75 * 400 = 300. Zero dimensions fall back to m_width, so the division is never by zero.
	 */
	public int getScaledWidth(PdfImageRegistry.ImageNode node) {
		int retVal;

		// original is portrait, the width is derived from m_height
		if ((node.height != 0) && (node.width != 0) && (node.height > node.width)) {
			float scale = ((float)node.width / node.height);
			int roundedScale = (int) (scale * 100);
			scale = roundedScale / 100F;
			float projectedWidth = m_height * scale;
			retVal = (int) projectedWidth;
		// original is landscape
		} else {
			retVal = m_width;
		}

		return retVal;
	}

	/**
	 * Only landscape originals derive the height from m_width; square or zero-sized originals
	 * return m_height unchanged.
	 */
	public int getScaledHeight(PdfImageRegistry.ImageNode node) {
		int retVal;

		// original is landscape, the height is derived from m_width
		if ((node.height != 0) && (node.width != 0) && (node.height < node.width)) {
			float scale = ((float)node.height / node.width);
			int roundedScale = (int) (scale * 100);
			scale = roundedScale / 100F;
			float projectedHeight = m_width * scale;
			retVal = (int) projectedHeight;
		// original is portrait
		} else {
			retVal = m_height;
		}

		return retVal;
	}

}

/*
 * Represents one photo of a review, held as a file path, and produces bitmaps of it on demand. The
 * path comes from setFilename or setFile, and getFile and getUri derive and cache a File and a
 * file Uri from it. getThumbnail builds a small preview from the file's embedded EXIF thumbnail,
 * or else from a quarter-size sample of the image. It rotates the preview to match the EXIF
 * orientation and caches it in m_thumbnail, while getBitmap loads and caches the full image in
 * m_image. Cached bitmaps live until clearBitmaps or clearImage recycles them, and an
 * OutOfMemoryError while building a thumbnail clears both caches and retries once.
 */
package com.caltator.reviewwizard.app;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;

import com.caltator.pdf.PdfImage;

import java.io.File;
import java.io.IOException;

public class ReviewPhoto
{
    protected Context m_context;
    protected RefDBHelper m_db;
    protected ReviewApplication m_app;

    protected long m_reviewId;
    protected String m_filename;
    protected File m_file;
    /**
     * Cached Uri, either set directly or derived from m_file on the first getUri.
     */
    protected Uri   m_uri;

    protected Bitmap m_thumbnail;
    protected Bitmap m_image;
    /**
     * A plain flag kept for callers; no method here reads it.
     */
    protected boolean   m_isExternal;

    /**
     * Recursion depth of the OutOfMemoryError retry in the processing methods. getThumbnail resets
     * it to 0, and each attempt raises it by one.
     */
    protected int m_level;

    /**
     * m_level starts at 0. m_app may be null, in which case thumbnail sizes fall back to 160 by
     * 120.
     */
    public ReviewPhoto(Context context, RefDBHelper db, ReviewApplication app) {
        m_db          = db;
        m_app         = app;
        m_context     = context;
        m_level = 0;
    }

    public long getReviewId() {
        return m_reviewId;
    }

    public void setReviewId(long mReviewId) {
        this.m_reviewId = mReviewId;
    }

    public String getFilename() {
        return m_filename;
    }

    public void setFilename(String m_filename) {
        this.m_filename = m_filename;
    }

    /**
     * Also replaces the file name with the absolute path. A null file clears the cached File but
     * keeps the old name.
     */
    public void setFile(File file) {
        m_file = file;
        if (m_file != null)
            this.setFilename(file.getAbsolutePath());
    }

    /**
     * Returns null when there is no name; otherwise it creates the File from the name once and
     * reuses it afterwards.
     */
    public File getFile()
    {
        if (m_filename == null)
            return null;

        if (m_file == null)
            m_file = new File(m_filename);

        return m_file;
    }

    public void setUri(Uri uri) {
        m_uri = uri;
    }

    public boolean getIsExternal() {
        return m_isExternal;
    }

    public void setIsExternal(boolean isExternal) {
        m_isExternal = isExternal;
    }

    /**
     * Derives a file: Uri only from m_file, which is set by setFile or an earlier getFile. With
     * just a file name set and neither of those called, this returns null.
     */
    public Uri getUri()
    {
        if (m_uri == null && m_file != null)
            m_uri = Uri.fromFile(m_file);

        return m_uri;
    }

    /**
     * Returns false when there is no file name or the delete fails; cached bitmaps are kept.
     */
    public boolean deleteFile()
    {
        boolean retValue = false;
        File file = this.getFile();
        if (file != null)
            retValue = file.delete();

        return retValue;
    }

    /**
     * Recycling frees the pixel memory right away. Setting the fields to null makes the getters
     * rebuild on next use instead of handing out recycled bitmaps.
     */
    public void clearBitmaps() {
        if (m_thumbnail != null)
            m_thumbnail.recycle();

        m_thumbnail = null;

        if (m_image != null)
            m_image.recycle();

        m_image = null;
    }

    /**
     * Works like clearBitmaps but keeps the thumbnail, so only the large image is released.
     */
    public void clearImage() {
        if (m_image != null)
            m_image.recycle();

        m_image = null;
    }

    /**
     * Resets the retry depth, so each call gets one retry after an OutOfMemoryError. Returns null
     * when there is no file, the file does not exist or nothing could be decoded, unless an
     * earlier call already cached a thumbnail.
     */
    public Bitmap getThumbnail ()
    {
        m_level = 0;
        return getThumbnailProcessing();
    }

    /**
     * Each exit lowers m_level by one to balance the increment at the top. In a retry, the first
     * attempt raises m_level to 1. An OutOfMemoryError then clears the caches and, since 1 < 2,
     * calls this method again, which raises the level to 2. A second failure skips the retry and
     * returns the thumbnail, which is now null.
     */
    private Bitmap getThumbnailProcessing ()
    {
        try {
            m_level++;

            File f = getFile();
            if (f != null) {
                if (f.exists()) {
                    if (m_thumbnail == null) {

                        Bitmap bitmap = null;
                        ExifInterface exif = null;

                        try {
                            exif = new ExifInterface(f.getCanonicalPath());
                        } catch (IOException e2) {
                            // no EXIF data available, leave the thumbnail as it is
                            m_level--;
                            return m_thumbnail;
                        }

                        int orientation    = ExifInterface.ORIENTATION_NORMAL;
                        int targ_thumbnail_w = 160;
                        int targ_thumbnail_h = 120;

                        {
                            orientation = exif.getAttributeInt(
                                    ExifInterface.TAG_ORIENTATION,
                                    ExifInterface.ORIENTATION_NORMAL);

                            int ww;
                            int hh;

                            // get the thumbnail
                            if (exif.hasThumbnail()) {
                                byte[] bthumb = exif.getThumbnail();
                                bitmap = BitmapFactory.decodeByteArray(bthumb, 0, bthumb.length);
                            }

                            // set the target thumbnail width and height from
                            // the application setting or default if it
                            // isnt available
                            targ_thumbnail_w = (m_app == null) ? 160 : m_app.getThumbnailImageW();
                            targ_thumbnail_h = (m_app == null) ? 120 : m_app.getThumbnailImageH();

                            // The embedded thumbnail is used at its own size. Clamping only sizes
                            // the rotation region so that it stays within the bitmap; for example,
                            // a 160 by 120 target with a 160 by 120 thumbnail keeps 160 by 120.
                            if (bitmap != null) {
                                // thumbnail was available, get its width and height

                                ww = bitmap.getWidth();
                                hh = bitmap.getHeight();

                                // dont scale up past the size of the thumbnail
                                targ_thumbnail_w = (targ_thumbnail_w > ww) ? ww
                                        : targ_thumbnail_w;
                                targ_thumbnail_h = (targ_thumbnail_h > hh) ? hh
                                        : targ_thumbnail_h;

                            } else {
                                // create a bitmap sample of the image that is
                                // w/4 h/4 in size
                                BitmapFactory.Options options = new BitmapFactory.Options();
                                // Decodes every fourth pixel in each direction, so a 4000 by 3000
                                // photo yields a 1000 by 750 sample and needs about one sixteenth
                                // of the memory.
                                options.inSampleSize = 4;

                                bitmap = BitmapFactory.decodeFile(m_filename, options);
                                if (bitmap == null) {
                                    // not a decodable image, leave the thumbnail as it is
                                    m_level--;
                                    return m_thumbnail;
                                }

                                ww = bitmap.getWidth();
                                hh = bitmap.getHeight();

                                // again dont scale up
                                targ_thumbnail_w = (targ_thumbnail_w > ww) ? ww
                                        : targ_thumbnail_w;
                                targ_thumbnail_h = (targ_thumbnail_h > hh) ? hh
                                        : targ_thumbnail_h;

                                // The target is landscape by default, so for a portrait sample the
                                // two sizes swap. For example, the default 160 by 120 with a 750
                                // by 1000 sample clamps to 160 by 120, then swaps to 120 wide by
                                // 160 high.
                                if (hh > ww) {
                                    int t = targ_thumbnail_h;
                                    targ_thumbnail_h = targ_thumbnail_w;
                                    targ_thumbnail_w = t;
                                }

                                Bitmap scaled = Bitmap.createScaledBitmap(bitmap,
                                        targ_thumbnail_w, targ_thumbnail_h, true);
                                // the sample may be returned as is when no scaling is needed
                                if (scaled != bitmap)
                                    bitmap.recycle();
                                bitmap = scaled;
                            }

                            // Only the three plain rotations are handled. Any other orientation
                            // value, including normal and the mirrored ones, leaves mat null and
                            // the bitmap unrotated.
                            Matrix mat = null;

                            // rotate if necessary
                            switch (orientation) {

                                case ExifInterface.ORIENTATION_ROTATE_90:
                                    mat = new Matrix();
                                    mat.postRotate(90);
                                    break;

                                case ExifInterface.ORIENTATION_ROTATE_180:
                                    mat = new Matrix();
                                    mat.postRotate(180);
                                    break;

                                case ExifInterface.ORIENTATION_ROTATE_270:
                                    mat = new Matrix();
                                    mat.postRotate(270);
                                    break;
                            }

                            if (mat != null) {
                                // Takes the top-left targ_w x targ_h region of bitmap and rotates it.
                                // The clamping above keeps that region inside bitmap.
                                Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                                        targ_thumbnail_w, targ_thumbnail_h, mat, true);
                                bitmap.recycle();
                                bitmap = rotated;
                            }

                            // Cached until clearBitmaps, so later calls return it without reading
                            // the file again.
                            m_thumbnail = bitmap;
                        }
                    }
                }
            }
        }
        catch (OutOfMemoryError ome) {
            // Dropping both caches and requesting garbage collection frees as much memory as
            // possible before the retry; a thumbnail that was already cached is lost as well.
            clearBitmaps();
            System.gc();

            // only do level 1 recursion
            if (m_level < 2) {
                return getThumbnailProcessing ();
            }
        }

        m_level--;
        return m_thumbnail;
    }

    /**
     * f is null only when m_filename is null, and that test comes first, so exists is never called
     * on null. Decoding failures and OutOfMemoryError are swallowed and leave m_image null, so a
     * later call tries again. No EXIF rotation is applied in this method.
     */
    public Bitmap getBitmap ()
    {
        File f = getFile();

        if (m_image == null && m_filename != null && f.exists()) {

            try {
                m_image = PdfImage.getBitmap(m_filename, false, 4);
            } catch (OutOfMemoryError ex) {
            } catch (IOException io) {
            }
        }

        return m_image;
    }

    /**
     * Loads the full-resolution image and rotates it to match the EXIF orientation. It follows the
     * same one-retry depth rule as the thumbnail path, so m_level must be 0 before the call. A
     * file without readable EXIF returns the current image without decoding anything.
     */
    private Bitmap getBitmapProcessing ()
    {
        try {
            m_level++;

            File f = getFile();

            if (m_image == null && m_filename != null && f.exists()) {
                Bitmap bitmap = null;

                ExifInterface exif = null;
                try {
                    exif = new ExifInterface(f.getCanonicalPath());
                } catch (IOException e2) {
                    // no EXIF data available, leave the image as it is
                    m_level--;
                    return m_image;
                }

                int orientation        = ExifInterface.ORIENTATION_NORMAL;

                {
                    orientation = exif.getAttributeInt(
                            ExifInterface.TAG_ORIENTATION,
                            ExifInterface.ORIENTATION_NORMAL);

                    // create a bitmap of the full image
                    bitmap = BitmapFactory.decodeFile(m_filename);

                    Matrix mat = null;

                    // rotate if necessary
                    switch (orientation) {
                        case ExifInterface.ORIENTATION_ROTATE_90:
                            mat = new Matrix();
                            mat.postRotate(90);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_180:
                            mat = new Matrix();
                            mat.postRotate(180);
                            break;

                        case ExifInterface.ORIENTATION_ROTATE_270:
                            mat = new Matrix();
                            mat.postRotate(270);
                            break;
                    }

                    if (mat != null) {

                        // The rotation region defaults to the app image size and is overridden by
                        // the EXIF width and length when they are present.
                        int targ_image_w = m_app.getImageW();
                        int targ_image_h = m_app.getImageH();

                        if (exif != null) {
                            targ_image_w = exif.getAttributeInt(ExifInterface.TAG_IMAGE_WIDTH,
                                    targ_image_w);
                            targ_image_h = exif.getAttributeInt(ExifInterface.TAG_IMAGE_LENGTH,
                                    targ_image_h);
                        }

                        Bitmap rotated = Bitmap.createBitmap(bitmap, 0, 0,
                                targ_image_w, targ_image_h, mat, true);
                        bitmap.recycle();
                        bitmap = rotated;
                    }

                    m_image = bitmap;

                }
            }
        }
        catch (OutOfMemoryError ome) {
            clearBitmaps();
            System.gc();

            // only do level 1 recursion
            if (m_level < 2) {
                return getBitmapProcessing();
            }
        }

        m_level--;
        return m_image;
    }

    /**
     * Two photos are equal when their file paths match; this object's file name must be non-null.
     */
    public boolean equals(ReviewPhoto rhs)
    {
        if (rhs == null)
            return false;

        return m_filename.equals(rhs.m_filename);
    }
}

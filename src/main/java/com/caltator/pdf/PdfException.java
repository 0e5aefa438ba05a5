/*
 * Checked exception carrying a message for failures while building a PDF.
 */
package com.caltator.pdf;

public class PdfException extends Exception {

    public PdfException(String message) {
        super(message);
    }
}

/*
 * Empty base type; PdfDocument.add and PdfCell choose behaviour by its subclass.
 */
package com.caltator.pdf;

public class PdfContent {
}

/*
 * An RGB colour with each channel held as a float, plus a few named colours.
 */
package com.caltator.pdf;

public class PdfColour {
    float red;
    float green;
    float blue;

    PdfColour(float r, float g, float b)  {
        red = r;
        green = g;
        blue = b;
    }

    /**
     * True only when all three channels lie in 0.0 to 1.0 inclusive; for example (1.0, 0.5, 1.2)
     * fails on blue.
     */
    public boolean isValid() {
        return red >= 0.0f && red <= 1.0 && green >= 0.0f && green <= 1.0 && blue >= 0.0f && blue <= 1.0;
    }

    public static PdfColour RED = new PdfColour(1.0f, 0.0f, 0.0f);
    public static PdfColour GREEN = new PdfColour(0.0f, 1.0f, 0.0f);
    public static PdfColour DARK_GREEN = new PdfColour(0.0f, 0.5f, 0.0f);
    public static PdfColour BLUE = new PdfColour(0.0f, 0.0f, 1.0f);
    public static PdfColour BLACK = new PdfColour(0.0f, 0.0f, 0.0f);
    public static PdfColour LIGHT_GREY = new PdfColour(0.75f, 0.75f, 0.75f);
}

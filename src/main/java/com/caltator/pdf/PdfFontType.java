/*
 * Describes a font by size, glyph and style and measures character widths in points from Helvetica
 * AFM metrics. The three width tables are static and are filled from classpath resources when the
 * first instance is created, after which every instance reads them. FontFactory turns a type into
 * a PdfFont object, and getFontDef gives the matching resource name.
 */
package com.caltator.pdf;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class PdfFontType {
    public enum Glyph {
        HELVETICA
    }

    public enum Style {
        NORMAL,
        ITALIC,
        BOLD
    }

    public interface FontFactory {
        public PdfFont getFont(PdfFontType font);
    }

    private int m_size;
    private Glyph m_glyph;
    private Style m_style;
    /**
     * Each table holds 256 widths in units of 1/1000 of the font size, indexed by character code.
     */
    private static int[] m_helvNormal;
    private static int[] m_helvOblique;
    private static int[] m_helvBold;

    public PdfFontType(int size, Glyph glyph, Style style) {
        // Only m_helvNormal is checked, but loadSizes fills all three tables together.
        if (m_helvNormal == null)
            loadSizes();

        m_size = size;
        m_glyph = glyph;
        m_style = style;
    }

    public int getSize() {
        return m_size;
    }

    public Glyph getGlyph() {
        return m_glyph;
    }

    public Style getStyle() {
        return m_style;
    }

    /**
     * Returns the advance width in points, since AFM widths are per 1000 units of font size.
     * Example: width 556 at size 10 gives 5.56. Chars above 0xff get 1000 units, scaled
     * the same way.
     */
    public float getCharSize(char c)  {

        // This default equals the font size itself, e.g. 12.0 points at size 12, and stands
        // whenever no style branch below matches.
        float retVal = 1000 * m_size * 0.001f;

        if (c >= 0x00 && c <= 0xff) {
            if (m_style == Style.NORMAL && m_glyph == Glyph.HELVETICA) {
                retVal = m_helvNormal[c] * m_size * 0.001f;
            } else if (m_style == Style.ITALIC && m_glyph == Glyph.HELVETICA) {
                retVal = m_helvOblique[c] * m_size * 0.001f;
            }  else if (m_style == Style.BOLD && m_glyph == Glyph.HELVETICA)  {
                retVal = m_helvBold[c] * m_size * 0.001f;
            }
        }

        return retVal;
    }

    private void loadSizes() {
        loadHelvNormal();
        loadHelvBold();
        loadHelvOblique();
    }

    private void loadHelvNormal() {
        // A missing resource leaves the table null and any IOException is swallowed; closing the
        // BufferedReader also closes the resource stream.
        try {
            InputStream is = PdfFontType.class.getResourceAsStream("fonts/Helvetica.afm");

            if (is != null) {
                InputStreamReader r = new InputStreamReader(is);
                try (BufferedReader fontReader = new BufferedReader(r)) {
                    m_helvNormal = parseFonts(fontReader);
                }
            }
        } catch (FileNotFoundException e)  {
        } catch (IOException e) {
        }
    }

    private void loadHelvBold() {
        try {
            InputStream is = PdfFontType.class.getResourceAsStream("fonts/Helvetica-Bold.afm");

            if (is != null) {
                InputStreamReader r = new InputStreamReader(is);
                try (BufferedReader fontReader = new BufferedReader(r)) {
                    m_helvBold = parseFonts(fontReader);
                }
            }
        } catch (FileNotFoundException e)  {
        } catch (IOException e) {
        }
    }

    private void loadHelvOblique() {
        try {
            InputStream is = PdfFontType.class.getResourceAsStream("fonts/Helvetica-Oblique.afm");

            if (is != null) {
                InputStreamReader r = new InputStreamReader(is);
                try (BufferedReader fontReader = new BufferedReader(r)) {
                    m_helvOblique = parseFonts(fontReader);
                }
            }
        } catch (FileNotFoundException e)  {
        } catch (IOException e) {
        }
    }

    /**
     * Starts every entry at 1000 and overwrites those listed after StartCharMetrics, matched
     * case-insensitively; reading stops at EndCharMetrics.
     */
    private int[] parseFonts(BufferedReader in) throws IOException  {
        int[] retVal = new int[256];

        for (int i=0; i<retVal.length; i++)  {
            retVal[i] = 1000;
        }

        String line = in.readLine();
        boolean inCharMetrics = false;

        while (line != null)  {
            if (line.toLowerCase().contains("startcharmetrics")) {
                inCharMetrics = true;
            }  else if (inCharMetrics)  {
                // Only lines starting with "C" carry a character code and width.
                if (line.charAt(0) == 'C')  {
                    try {
                        // note - we have to handle negative numbers

                        int pos = line.indexOf(';');

                        if (pos > 0)  {
                            // the character code sits between "C " and the space before the first ';'
                            int charPos = Integer.parseInt(line.substring(2, pos - 1));

                            // Unencoded glyphs are listed with code -1 and are skipped here, so
                            // their slots keep the default width.
                            if (charPos >= 0) {
                                pos = line.indexOf("WX");

                                if (pos > 0) {
                                    int endPos = line.indexOf(';', pos + 2);

                                    if (endPos > 0) {
                                        // For "C 65 ; WX 667 ;" the code substring(2, 4) is "65",
                                        // "WX" sits at 7 and the next ';' at 14, so substring(10,
                                        // 13) gives "667", stored at index 65.
                                        int width = Integer.parseInt(line.substring(pos + 3, endPos - 1));

                                        retVal[charPos] = width;
                                    }
                                }
                            }
                        }
                    } catch (NumberFormatException e)  {
                        // ignore metric lines that don't parse
                    }
                }
            }

            if (line.toLowerCase().contains("endcharmetrics"))  {
                break;
            }

            line = in.readLine();
        }

        return retVal;
    }

    /**
     * Returns the resource name PdfDocument gives each Helvetica font: F1 for normal, F5 for
     * italic, F4 for bold, and F1 when nothing matches.
     */
    public String getFontDef() {
        return (m_style == Style.NORMAL && m_glyph == Glyph.HELVETICA)
                ? "F1"
                :
                (m_style == Style.ITALIC && m_glyph == Glyph.HELVETICA)
                        ? "F5"
                        :
                        (m_style == Style.BOLD && m_glyph == Glyph.HELVETICA)
                                ? "F4"
                                : "F1";

    }
}
